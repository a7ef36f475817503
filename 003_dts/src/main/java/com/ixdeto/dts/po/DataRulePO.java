/*
 * Mongo document bean for one data rule in one env: a table name, a field selection, a major topic
 * name, an enable flag and the ids of the apps it names. It carries no logic; nothing here keeps
 * its fields consistent with each other.
 */
package com.ixdeto.dts.po;

import com.ixdeto.dts.enums.DTSEnv;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * A data rule as stored in the "data_rule" collection. The bean property is "UUID"
 * (getUUID/setUUID, as DataRuleVO has it, so BeanUtils copies it); it is stored under the key
 * "uuid" that the queries of DataRuleDaoMongoImpl name.
 */
@Document(collection="data_rule")
public class DataRulePO {
    @Field("uuid")
    private String UUID;
    private DTSEnv env;
    private String ruleName;
    private String tableName;
    /**
     * fieldList and allFields are independent fields, so both can be set at once; this class does
     * not decide which one counts.
     */
    private List<String> fieldList;
    /**
     * Boxed Booleans allFields and enable read as null when a stored document lacks them, so
     * unboxing them can throw NullPointerException.
     */
    private Boolean allFields;
    private String majorTopicName;
    private Boolean enable;
    /**
     * Ids of the apps that receive this rule's data.
     */
    private List<String> appList;
    /**
     * Both timestamps are plain fields set by whoever saves the rule; nothing here fills them.
     */
    private Date createTime;
    private Date updateTime;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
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
