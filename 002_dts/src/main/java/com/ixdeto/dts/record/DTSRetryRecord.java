/*
 * Extends DTSRecord with the values a retried message carries: retry ID, app ID, retry status,
 * retry count and a message with error details. The constructor and most setters are
 * package-private, so DTSRecordBuilder fills these values after construction.
 */
package com.ixdeto.dts.record;

import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.enums.DTSRetryStatus;

import java.util.Date;

public class DTSRetryRecord extends DTSRecord {

    /**
     * Retry ID
     */
    private String retryId;
    /**
     * APP ID
     */
    private String appId;
    /**
     * 重跑状态
     */
    private DTSRetryStatus status;
    /**
     * 重跑次数
     */
    private Integer retryCount;
    /**
     * 消息(包含异常相关信息)
     */
    private String message;

    DTSRetryRecord(DTSEnv env, String dbName, String subscriberId, String tableName,
            long offset, long sourceTimestamp, String ruleUUID, DTSOptType optType, 
            DTSChannel channel, Date receiveTime) {
        super(env, dbName, subscriberId, tableName, offset, sourceTimestamp, ruleUUID, optType, channel, receiveTime);
    }

    public String getRetryId() {
        return retryId;
    }

    /**
     * Public, unlike the other setters, so the retry ID can be changed from outside this package
     * after the record is built.
     */
    public void setRetryId(String retryId) {
        this.retryId = retryId;
    }

    public String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    public DTSRetryStatus getStatus() {
        return status;
    }

    void setStatus(DTSRetryStatus status) {
        this.status = status;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

}
