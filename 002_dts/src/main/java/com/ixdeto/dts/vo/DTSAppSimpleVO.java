/*
 * Value object of an app's id and name whose equality and hash both come from the two fields
 * together, so collections treat instances with the same pair as one.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;

import java.util.Objects;

/**
 * An app's id and name. Equal when both are equal, so a list can skip repeats with contains.
 */
public class DTSAppSimpleVO extends BaseDO {

    private String appId;
    private String appName;

    public DTSAppSimpleVO() {
    }

    public DTSAppSimpleVO(String appId, String appName) {
        this.appId = appId;
        this.appName = appName;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DTSAppSimpleVO other = (DTSAppSimpleVO) o;
        // Objects.equals lets nulls match: two instances with null appId and the same name are
        // equal.
        return Objects.equals(appId, other.appId) && Objects.equals(appName, other.appName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, appName);
    }
}
