/*
 * Settings bean for one running subscriber with no logic of its own; AliyunSubscriberConfig
 * extends it with the key pair, and DTSConfig holds a list of them for one env.
 */
package com.ixdeto.dts.config;

import com.ixdeto.dts.data.DataProcessor;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.SubscriberConfigType;

/**
 * What a running subscriber is built from: the stored settings plus the processor that takes its
 * records.
 */
public class SubscriberConfig {
    private String uid;
    private String name;
    private SubscriberConfigType type;
    private DTSEnv env;
    /**
     * Boxed Booleans: enable and opened may be null when unset, so unboxing them straight into a
     * condition can throw NullPointerException.
     */
    private Boolean enable;
    private Boolean opened;
    /**
     * The processor is a live object rather than a stored setting; SubscriberConfigPO holds the
     * stored fields.
     */
    private DataProcessor processor;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SubscriberConfigType getType() {
        return type;
    }

    public void setType(SubscriberConfigType type) {
        this.type = type;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getOpened() {
        return opened;
    }

    public void setOpened(Boolean opened) {
        this.opened = opened;
    }

    public DataProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(DataProcessor processor) {
        this.processor = processor;
    }
}
