package com.ixdeto.dts.po;

import com.ixdeto.dts.enums.DTSEnv;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A filter expression for one app and table, stored in the "filter" collection. The SDK passes
 * only the records for which the script holds.
 */
@Document(collection="filter")
public class FilterPO {
    private DTSEnv env;
    private String appId;
    private String tableName;
    private String script;
    private Boolean enable;

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
