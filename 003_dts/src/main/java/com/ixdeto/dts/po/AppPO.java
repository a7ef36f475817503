package com.ixdeto.dts.po;

import com.ixdeto.dts.enums.DTSEnv;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An app as stored in the "app" collection, one document per app and env.
 */
@Document(collection="app")
public class AppPO {
    private String appId;
    private String appName;
    private DTSEnv env;
    /**
     * Topic on which the app receives retried records.
     */
    private String retryTopicName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public String getRetryTopicName() {
        return retryTopicName;
    }

    public void setRetryTopicName(String retryTopicName) {
        this.retryTopicName = retryTopicName;
    }
}
