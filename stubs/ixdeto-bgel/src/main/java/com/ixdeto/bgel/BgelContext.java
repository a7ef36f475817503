// Stand-in for the maker's com.ixdeto.bgel.BgelContext (ixdeto bgel expression library).
package com.ixdeto.bgel;

import java.util.Map;

/**
 * The variables an expression is evaluated over: name to value.
 */
public class BgelContext {

    private Map<String, Object> env;

    public Map<String, Object> getEnv() {
        return env;
    }

    public void setEnv(Map<String, Object> env) {
        this.env = env;
    }
}
