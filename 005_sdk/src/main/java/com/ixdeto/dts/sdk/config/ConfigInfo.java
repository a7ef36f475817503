/*
 * Source of the app id, the environment name and named properties.
 */
package com.ixdeto.dts.sdk.config;

public interface ConfigInfo {
    String getAppId();

    String getEnv();

    String getProperty(String key);
}
