package com.ixdeto.dts.config;

/**
 * Settings of an Aliyun DTS subscriber: the key pair and the subscription instance id.
 */
public class AliyunSubscriberConfig extends SubscriberConfig {
    private String accessKey;
    private String secret;
    private String askForGUID;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAskForGUID() {
        return askForGUID;
    }

    public void setAskForGUID(String askForGUID) {
        this.askForGUID = askForGUID;
    }
}
