// Stand-in for the maker's com.ixdeto.bgel.Bgel (ixdeto bgel expression library); hands on to Aviator.
package com.ixdeto.bgel;

import com.googlecode.aviator.AviatorEvaluator;

import java.util.Collections;
import java.util.Map;

/**
 * Evaluates an expression over a context's variables with Aviator, e.g.
 * {@code amount > 100 && status == 'PAID'}. Compiled expressions are cached. An unset variable is
 * nil, which compares lower than any value.
 */
public class Bgel {

    public static Object eval(String expression, BgelContext context) {
        Map<String, Object> env = context.getEnv();
        if (env == null) {
            env = Collections.emptyMap();
        }
        return AviatorEvaluator.execute(expression, env, true);
    }
}
