/*
 * Pairs one DTSEnv with the SubscriberDTO entries configured for it; both fields are null until
 * set.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;

import java.util.List;

/**
 * The subscriber configuration of one env.
 */
public class ConfigDTO extends BaseDO {

    private DTSEnv env;
    private List<SubscriberDTO> subscribers;

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public List<SubscriberDTO> getSubscribers() {
        return subscribers;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getSubscribers.
     */
    public void setSubscribers(List<SubscriberDTO> subscribers) {
        this.subscribers = subscribers;
    }
}
