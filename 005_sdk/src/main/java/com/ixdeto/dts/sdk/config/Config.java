/*
 * Picks one ConfigInfo source at startup and keeps it in a static field that the static getters
 * read. When PropConstants is on the classpath the PropConstants-backed implementation is used;
 * otherwise one reading the Spring Environment is used.
 */
package com.ixdeto.dts.sdk.config;

import org.springframework.core.env.Environment;

public class Config {

    private static ConfigInfo configInfo;

    private static final String BEAST_PROP_CONSTANTS_CLASS = "com.ixdeto.kit.prop.PropConstants";
    public static final String ENV_LOCAL = "local";
    public static final String ENV_TEST = "test";
    public static final String ENV_PRE = "pre";
    public static final String ENV_FAT = "fat";
    public static final String ENV_uat = "uat";
    public static final String ENV_PROD = "prod";
    public static final String ENV_PRO = "pro";

    /**
     * BeastConfigInfo is loaded by name only after PropConstants has been found, since
     * BeastConfigInfo calls it. The chosen source is also stored for the static getters, so this
     * must run before any of them.
     */
    public static ConfigInfo loadConfig(Environment environment) {
        Class beastPropConstantsClass = null;

        try {
            beastPropConstantsClass = Class.forName(BEAST_PROP_CONSTANTS_CLASS);
        } catch (ClassNotFoundException e) {

        }

        if (beastPropConstantsClass != null) {
            Class beastConfigInfoClass = null;
            try {
                beastConfigInfoClass = Class.forName("com.ixdeto.dts.sdk.config.BeastConfigInfo");

                try {
                    configInfo = (ConfigInfo) beastConfigInfoClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return configInfo;
        } else {
            configInfo = new ExternalConfigInfo(environment);
            return configInfo;
        }
    }

    /**
     * Dereferences the stored ConfigInfo, so a call made before loadConfig throws
     * NullPointerException.
     */
    public static String getAppId() {
        return configInfo.getAppId();
    }

    public static String getEnv() {
        return configInfo.getEnv();
    }

    public static String getProperties(String key) {
        return configInfo.getProperty(key);
    }
}
