/*
 * Gathers the inputs for a history query: environment, app id, rule UUID, a starting row key and a
 * page size.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;

public class HistoryRecordQueryDTO extends BaseDO {
    
    private DTSEnv env;
    private String appId;
    private String ruleUUID;
    /**
     * startRowKey and pageSize are boxed, so null means not given. This class sets no default and
     * checks no range.
     */
    private Long startRowKey;
    private Integer pageSize;
    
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
    public String getRuleUUID() {
        return ruleUUID;
    }
    public void setRuleUUID(String ruleUUID) {
        this.ruleUUID = ruleUUID;
    }
    public Long getStartRowKey() {
        return startRowKey;
    }
    public void setStartRowKey(Long startRowKey) {
        this.startRowKey = startRowKey;
    }
    public Integer getPageSize() {
        return pageSize;
    }
    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
    
}
