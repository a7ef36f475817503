/*
 * Persistent form of one change record, mapped by Spring Data MongoDB to the "record" collection.
 * It holds the record's source (environment, database, table, rule, app, subscriber), operation
 * type, channel, field values and retry state. Only plain getters and setters are present: id is
 * the document key, and each other field maps to a document field of the same name.
 */
package com.ixdeto.dts.po;

import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.enums.DTSRetryStatus;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Instances map to documents in the collection named record; under the default mapping, enum
 * fields such as env and status are written by their constant names.
 */
@Document(collection="record")
public class RecordPO implements Serializable {
    /**
     * Marks id as the document _id; with Spring Data MongoDB, a String id that is null on insert
     * gets a generated ObjectId value.
     */
    @Id
    private String id;
    private DTSEnv env;
    private String lastRecordId;
    private String dbName;
    private String tableName;
    private String ruleUUID;
    private String appId;
    private DTSOptType optType;
    private DTSChannel channel;
    /**
     * Stored as an embedded array in the same document, and the setter keeps the caller's list
     * itself rather than a copy.
     */
    private List<RecordFieldPO> fields;
    private DTSRetryStatus status;
    /**
     * Boxed, so a stored document that lacks this field reads back as null rather than zero.
     */
    private Integer retryCount;
    private String message;
    private Date recycleTime;
    private Date updateTime;
    private Date retryTime;
    private String subscriberId;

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

    public List<RecordFieldPO> getFields() {
        return fields;
    }

    public void setFields(List<RecordFieldPO> fields) {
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
