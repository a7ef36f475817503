/*
 * Copies the Spring environment into Config, then loads DTS meta information, during context
 * initialization.
 */
package com.ixdeto.dts.sdk.springboot;

import com.ixdeto.dts.sdk.config.Config;
import com.ixdeto.dts.sdk.utils.DTSMetaObtainer;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

public class DTSConfigurationInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        // Initializers run before the context refreshes, so Config holds these values before the
        // auto-configuration bean method reads them.
        Config.loadConfig(environment);
        DTSMetaObtainer.loadMetaInfo();
    }
}
