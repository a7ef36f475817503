package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;

import java.util.Date;
import java.util.List;

/**
 * Conditions and page of a recycled record query. Blank or empty conditions are not applied.
 */
public class RecordQueryReqDTO extends BaseDO {

    private DTSEnv env;
    private String appId;
    private String subscriberId;
    /**
     * A regular expression found anywhere in the table name, ignoring case.
     */
    private String tableName;
    /**
     * Each is a regular expression that must be found, ignoring case, in the name of one of the
     * record's fields.
     */
    private List<String> fieldNames;
    /**
     * UUID of the data rule.
     */
    private String ruleId;
    private List<DTSOptType> optTypes;
    private Date recycleTimeStart;
    private Date recycleTimeEnd;
    /**
     * 1-based page number; with pagenum it must be set.
     */
    private Integer currpage;
    /**
     * Page size.
     */
    private Integer pagenum;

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

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<DTSOptType> getOptTypes() {
        return optTypes;
    }

    public void setOptTypes(List<DTSOptType> optTypes) {
        this.optTypes = optTypes;
    }

    public Date getRecycleTimeStart() {
        return recycleTimeStart;
    }

    public void setRecycleTimeStart(Date recycleTimeStart) {
        this.recycleTimeStart = recycleTimeStart;
    }

    public Date getRecycleTimeEnd() {
        return recycleTimeEnd;
    }

    public void setRecycleTimeEnd(Date recycleTimeEnd) {
        this.recycleTimeEnd = recycleTimeEnd;
    }

    public Integer getCurrpage() {
        return currpage;
    }

    public void setCurrpage(Integer currpage) {
        this.currpage = currpage;
    }

    public Integer getPagenum() {
        return pagenum;
    }

    public void setPagenum(Integer pagenum) {
        this.pagenum = pagenum;
    }
}
