package com.ixdeto.dts.config;

import com.ixdeto.dts.enums.DTSEnv;

import java.util.List;

/**
 * The subscribers of one env; an entry is null for a subscriber type with no config class.
 */
public class DTSConfig {
    private DTSEnv env;
    private List<SubscriberConfig> subscriberConfigs;

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public List<SubscriberConfig> getSubscriberConfigs() {
        return subscriberConfigs;
    }

    public void setSubscriberConfigs(List<SubscriberConfig> subscriberConfigs) {
        this.subscriberConfigs = subscriberConfigs;
    }
}
