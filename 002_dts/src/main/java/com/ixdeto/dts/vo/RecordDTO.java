/*
 * Mutable transfer form of one recycled record. Its record fields match HistoryRecordDTO from id
 * through subscriberId, and it adds appName, ruleName and subscriberName, which are separate
 * values that stay null unless set alongside the copy. Every field is a reference type with a
 * plain getter and setter, so any of them can be null, and enums and numbers need a null check
 * before use.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.enums.DTSRetryStatus;

import java.util.Date;
import java.util.List;

/**
 * A recycled record as stored on the server (RecordPO), with the names of its app, rule and
 * subscriber added for display.
 */
public class RecordDTO extends BaseDO {

    /**
     * Stored record id; it identifies the record to retry or skip.
     */
    private String id;
    /**
     * Enum field; compare it with == and check for null before a switch.
     */
    private DTSEnv env;
    /**
     * Retry id the record had when it came back for recycling.
     */
    private String lastRecordId;
    private String dbName;
    private String tableName;
    /**
     * Held as a plain string; this class does not check it against any rule.
     */
    private String ruleUUID;
    private String appId;
    /**
     * optType, channel and status are enums held as given; a switch on one of them throws
     * NullPointerException while it is null.
     */
    private DTSOptType optType;
    private DTSChannel channel;
    /**
     * On the server, copying the stored record puts the stored fields (RecordFieldPO) here as they
     * are.
     */
    private List<RecordFieldDTO> fields;
    private DTSRetryStatus status;
    /**
     * Boxed Integer, so null is possible; unboxing it for arithmetic without a check throws
     * NullPointerException.
     */
    private Integer retryCount;
    private String message;
    /**
     * The three times are stored as the given Date objects, not copies, so changing one afterwards
     * changes it here.
     */
    private Date recycleTime;
    private Date updateTime;
    private Date retryTime;
    /**
     * Subscriber id only; subscriberName below is set on its own.
     */
    private String subscriberId;
    /**
     * These three names are plain strings with no link to appId, ruleUUID or subscriberId here;
     * nothing in this class keeps them in step.
     */
    private String appName;
    private String ruleName;
    private String subscriberName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public String getLastRecordId() {
        return lastRecordId;
    }

    public void setLastRecordId(String lastRecordId) {
        this.lastRecordId = lastRecordId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRuleUUID() {
        return ruleUUID;
    }

    public void setRuleUUID(String ruleUUID) {
        this.ruleUUID = ruleUUID;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public DTSOptType getOptType() {
        return optType;
    }

    public void setOptType(DTSOptType optType) {
        this.optType = optType;
    }

    public DTSChannel getChannel() {
        return channel;
    }

    public void setChannel(DTSChannel channel) {
        this.channel = channel;
    }

    public List<RecordFieldDTO> getFields() {
        return fields;
    }

    /**
     * Stores the caller's list itself; null is accepted, and no element type is checked beyond
     * RecordFieldDTO.
     */
    public void setFields(List<RecordFieldDTO> fields) {
        this.fields = fields;
    }

    public DTSRetryStatus getStatus() {
        return status;
    }

    public void setStatus(DTSRetryStatus status) {
        this.status = status;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getRecycleTime() {
        return recycleTime;
    }

    public void setRecycleTime(Date recycleTime) {
        this.recycleTime = recycleTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(Date retryTime) {
        this.retryTime = retryTime;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getSubscriberName() {
        return subscriberName;
    }

    public void setSubscriberName(String subscriberName) {
        this.subscriberName = subscriberName;
    }
}
