/*
 * Mutable copy of one stored history record for transfer. It carries the same record fields as
 * RecordDTO, from id through subscriberId, plus rowKey, creator and the two server-side times, but
 * not RecordDTO's app, rule and subscriber names. Every field is a reference type with a plain
 * getter and setter, so each stays null until set, and numbers and enums need a null check before
 * use.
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
 * A history record as stored on the server (HistoryRecord).
 */
public class HistoryRecordDTO extends BaseDO {

    /**
     * Position in the history; pages start at a rowKey.
     */
    private Long rowKey;
    private String creator;
    /**
     * serverSideCreateTime and serverSideUpdateTime are separate from updateTime below; all three
     * are only held here, and this class never sets or changes them itself.
     */
    private Date serverSideCreateTime;
    private Date serverSideUpdateTime;
    private String id;
    private DTSEnv env;
    /**
     * Kept beside id as a value of its own; RecordDTO documents it as the retry id the record had
     * when recycled.
     */
    private String lastRecordId;
    private String dbName;
    private String tableName;
    private String ruleUUID;
    private String appId;
    /**
     * optType, channel and status are enums, so a switch on any of them throws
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
     * Boxed, so null is possible; add to it or compare it only after a null check.
     */
    private Integer retryCount;
    private String message;
    /**
     * recycleTime, updateTime and retryTime are stored as the given Date objects, so a caller
     * changing one afterwards changes it here too.
     */
    private Date recycleTime;
    private Date updateTime;
    private Date retryTime;
    /**
     * Plain string id held as given; nothing here checks it against a subscriber.
     */
    private String subscriberId;

    public Long getRowKey() {
        return rowKey;
    }

    /**
     * Boxed Long: a primitive long autoboxes in, but comparing two rowKeys with == compares
     * references, so use equals.
     */
    public void setRowKey(Long rowKey) {
        this.rowKey = rowKey;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getServerSideCreateTime() {
        return serverSideCreateTime;
    }

    public void setServerSideCreateTime(Date serverSideCreateTime) {
        this.serverSideCreateTime = serverSideCreateTime;
    }

    public Date getServerSideUpdateTime() {
        return serverSideUpdateTime;
    }

    public void setServerSideUpdateTime(Date serverSideUpdateTime) {
        this.serverSideUpdateTime = serverSideUpdateTime;
    }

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
     * Keeps the caller's list itself; no copy is made and null is accepted.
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
}
