/*
 * Creates the DTSHandlerScaner bean when dts.zk.address is set, taking the ZooKeeper address and
 * an optional local debug environment from Config, which DTSConfigurationInitializer fills from
 * the Spring environment.
 */
package com.ixdeto.dts.sdk.springboot;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.sdk.config.Config;
import com.ixdeto.dts.sdk.scaner.DTSHandlerScaner;
import com.ixdeto.dts.sdk.utils.DTSMetaObtainer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = DTSAutoConfiguration.DTS_ZK_ADDRESS_KEY)
public class DTSAutoConfiguration {

    public static final String DTS_ZK_ADDRESS_KEY = "dts.zk.address";

    @Bean
    public DTSHandlerScaner dtsHandlerScaner() {
        String dtsZkAddress = Config.getProperties(DTS_ZK_ADDRESS_KEY);

        if (StringUtils.isBlank(dtsZkAddress)) {
            // A blank address ends setup here, so no scanner is configured.
            return null;
        }

        DTSHandlerScaner dtsHandlerScaner = new DTSHandlerScaner();
        dtsHandlerScaner.setZkAddress(dtsZkAddress);

        String localDebugEnv = Config.getProperties(DTSMetaObtainer.DTS_LOCAL_DEBUG_ENV_KEY);
        if (StringUtils.isBlank(localDebugEnv)) {
            // Without a debug environment, the scanner carries only the address.
            return dtsHandlerScaner;
        }
        // Upper-casing makes the match case-insensitive; a value naming no DTSEnv constant makes
        // valueOf throw IllegalArgumentException, failing creation of this bean.
        DTSEnv env = DTSEnv.valueOf(localDebugEnv.toUpperCase());

        dtsHandlerScaner.setLocalDebugEnv(env);

        return dtsHandlerScaner;
    }

}
