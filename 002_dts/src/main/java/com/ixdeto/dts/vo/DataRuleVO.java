/*
 * Mutable view of one data rule: its env, name and table, the fields it covers or the allFields
 * flag, its main topic, whether it is enabled, the ids of its receiving apps, its count of
 * untreated records, and its create and update times. Every field is a reference type, so each is
 * null until set, the two flags included.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;

import java.util.Date;
import java.util.List;

/**
 * A data rule as the server shows it. The bean property is "UUID" (getUUID/setUUID), so it is
 * copied from the stored rule by that name; Jackson writes and reads it as "uuid".
 */
public class DataRuleVO extends BaseDO {

    private String uuid;
    private DTSEnv env;
    private String ruleName;
    private String tableName;
    /**
     * Field names as given; the setter keeps the caller's list itself.
     */
    private List<String> fieldList;
    /**
     * Boxed, unlike DataRuleAddDTO.allFields, so null here is distinct from false, and unboxing it
     * without a check throws NullPointerException.
     */
    private Boolean allFields;
    /**
     * Only the name is stored; no topic is created or checked here.
     */
    private String majorTopicName;
    /**
     * Boxed like allFields, so Boolean.TRUE.equals(getEnable()) treats null as false without a
     * NullPointerException.
     */
    private Boolean enable;
    /**
     * Ids of the apps that receive this rule's data.
     */
    private List<String> appList;
    /**
     * Untreated records of this rule.
     */
    private Integer errorCount;
    /**
     * Both times are stored as the given Date objects, not copies.
     */
    private Date createTime;
    private Date updateTime;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public Boolean getAllFields() {
        return allFields;
    }

    public void setAllFields(Boolean allFields) {
        this.allFields = allFields;
    }

    public String getMajorTopicName() {
        return majorTopicName;
    }

    public void setMajorTopicName(String majorTopicName) {
        this.majorTopicName = majorTopicName;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<String> getAppList() {
        return appList;
    }

    public void setAppList(List<String> appList) {
        this.appList = appList;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
