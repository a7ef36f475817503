package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;

import java.util.Objects;

/**
 * An app that receives data in one env. Two apps are equal when appId and env are equal, so an
 * app built from a data rule finds the entry keyed by the same app read from storage.
 */
public class DTSApp extends BaseDO {

    private String appId;
    private String appName;
    private DTSEnv env;
    private String retryTopicName;
    private String recycleTopicName;
    /**
     * Null unless the untreated records were counted.
     */
    private Integer errorCount;

    public DTSApp() {
    }

    public DTSApp(String appId, DTSEnv env, String retryTopicName) {
        this.appId = appId;
        this.env = env;
        this.retryTopicName = retryTopicName;
    }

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

    public String getRecycleTopicName() {
        return recycleTopicName;
    }

    public void setRecycleTopicName(String recycleTopicName) {
        this.recycleTopicName = recycleTopicName;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DTSApp other = (DTSApp) o;
        return Objects.equals(appId, other.appId) && env == other.env;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, env);
    }
}
