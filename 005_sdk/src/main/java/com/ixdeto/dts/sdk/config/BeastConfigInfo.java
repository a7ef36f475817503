/*
 * Supplies the app id, environment and properties by delegating each call to PropConstants, with
 * the environment resolved from the JVM system properties.
 */
package com.ixdeto.dts.sdk.config;

import com.ixdeto.kit.prop.PropConstants;

public class BeastConfigInfo implements ConfigInfo {
    @Override
    public String getAppId() {
        return PropConstants.getAppId();
    }

    @Override
    public String getEnv() {
        return PropConstants.getEnv(System.getProperties());
    }

    @Override
    public String getProperty(String key) {
        return PropConstants.getProperties(key);
    }
}
