/*
 * Carries an application's registration: its name, environment, two Kafka bootstrap server
 * strings, retry and recycle topic names, and the list of items it registers.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.enums.DTSEnv;

import java.io.Serializable;
import java.util.List;

/**
 * Implements Serializable directly instead of extending BaseDO. Java serialization needs each
 * RegisterItem in the list to be serializable as well, or writing fails with
 * NotSerializableException. The serial version id is computed from the class shape, so adding or
 * removing a field changes it.
 */
public class RegisterInfo implements Serializable {
    private String appName;
    private DTSEnv env;
    /**
     * Two server strings are kept apart, one general and one local; this class does not choose
     * between them or check their format.
     */
    private String kafkaBootstrapServers;
    private String localKafkaBootstrapServers;
    private String retryTopic;
    private String recycleTopic;
    private List<RegisterItem> registerItems;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<RegisterItem> getRegisterItems() {
        return registerItems;
    }

    public void setRegisterItems(List<RegisterItem> registerItems) {
        this.registerItems = registerItems;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public String getKafkaBootstrapServers() {
        return kafkaBootstrapServers;
    }

    public void setKafkaBootstrapServers(String kafkaBootstrapServers) {
        this.kafkaBootstrapServers = kafkaBootstrapServers;
    }

    public String getLocalKafkaBootstrapServers() {
        return localKafkaBootstrapServers;
    }

    public void setLocalKafkaBootstrapServers(String localKafkaBootstrapServers) {
        this.localKafkaBootstrapServers = localKafkaBootstrapServers;
    }

    public String getRetryTopic() {
        return retryTopic;
    }

    public void setRetryTopic(String retryTopic) {
        this.retryTopic = retryTopic;
    }

    public String getRecycleTopic() {
        return recycleTopic;
    }

    public void setRecycleTopic(String recycleTopic) {
        this.recycleTopic = recycleTopic;
    }
}
