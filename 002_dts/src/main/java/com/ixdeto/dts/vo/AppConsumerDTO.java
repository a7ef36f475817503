/*
 * Describes one consuming application by its app id, environment, host and SDK version, held as
 * plain getters and setters on a BaseDO subclass.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;

/**
 * 只关注appid/env/host/sdk版本
 */
public class AppConsumerDTO extends BaseDO {

    private String appId;
    private DTSEnv env;
    private HostDTO host;
    /**
     * A free-form string; nothing here checks its format.
     */
    private String sdkVersion;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public HostDTO getHost() {
        return host;
    }

    public void setHost(HostDTO host) {
        this.host = host;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
