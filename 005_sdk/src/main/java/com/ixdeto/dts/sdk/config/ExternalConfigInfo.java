/*
 * Answers configuration lookups from a Spring Environment, reading the app id and environment from
 * fixed property keys and any other key as given.
 */
package com.ixdeto.dts.sdk.config;

import org.springframework.core.env.Environment;

public class ExternalConfigInfo implements ConfigInfo{

    /**
     * Property keys looked up in the Environment; a key that is not set yields null.
     */
    private static final String PROP_APP_ID = "dts.external.app.id";

    private static final String PROP_ENV = "dts.external.env";

    private Environment environment;

    public ExternalConfigInfo(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String getAppId() {
        return environment.getProperty(PROP_APP_ID);
    }

    @Override
    public String getEnv() {
        return environment.getProperty(PROP_ENV);
    }

    @Override
    public String getProperty(String key) {
        return environment.getProperty(key);
    }
}
