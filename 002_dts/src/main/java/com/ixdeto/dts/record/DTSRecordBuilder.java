/*
 * Assembles DTSRecord and DTSRetryRecord instances, either by parsing a JSON message or by copying
 * an existing record, using chained setters that each return the builder. parseJSON fills the
 * header values first and then turns each entry of the JSON "fields" object into a DTSRecordField
 * through DTSRecordFieldBuilder, letting a DTSFieldNameMode rename each field. buildRecord picks
 * the record kind from the channel: SUBSCRIBE gives a plain DTSRecord, and any other channel gives
 * a DTSRetryRecord carrying retry ID, app ID, status, count and message. Both build paths validate
 * required values first and throw instead of building an incomplete record.
 */
package com.ixdeto.dts.record;

import com.alibaba.fastjson.JSONObject;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSFieldType;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.enums.DTSRetryStatus;
import com.ixdeto.dts.field.DTSFieldNameMode;
import com.ixdeto.dts.field.RawMode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTSRecordBuilder {
	
	private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 环境
     */
    private DTSEnv env;
    /**
     * 重跑ID
     */
    private String recordId;
    /**
     * 订阅者Id
     */
    private String subscriberId;
    /**
     * 数据库名
     */
    private String dbName;
    /**
     * 表名
     */
    private String tableName;
    /**
     * 数据流Offset
     */
    private long offset;
    /**
     * 数据来源时间戳
     */
    private long sourceTimestamp;
    /**
     * 规则UUID (用于不同环境的服务间解析数据流)
     */
    private String ruleUUID;
    /**
     * 操作类型
     */
    private DTSOptType optType;
    /**
     * 数据通道
     */
    private DTSChannel channel;
    /**
     * 数据字段
     */
    private Map<String, DTSRecordField> fields;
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
    private Integer retryCount = 0;
    /**
     * 消息(包含异常相关信息)
     */
    private String message;
    /**
     * 消息收到时间
     */
    private Date receiveTime;
    
    /**
     * Parses with RawMode.INSTANCE as the field-name mode.
     */
    public static DTSRecordBuilder fromJSON(String jsonString) {
        return fromJSON(RawMode.INSTANCE, jsonString);
    }
    
    /**
     * Each call works on a new builder, so no state carries over between messages.
     */
    public static DTSRecordBuilder fromJSON(DTSFieldNameMode fieldNameMode, String jsonString) {
        return new DTSRecordBuilder().parseJSON(fieldNameMode, jsonString);
    }
    
    public static DTSRecordBuilder fromRecord(DTSRecord record) {
        return new DTSRecordBuilder().setRecord(record);
    }
    
    /**
     * Reads the header values, then the retry extras, then the fields. Headers go first because
     * fieldNameMode.transferFieldName receives this builder and can read the database and table
     * already set. Mutates and returns this builder.
     */
    public DTSRecordBuilder parseJSON(DTSFieldNameMode fieldNameMode, String jsonString) {
        JSONObject json = JSONObject.parseObject(jsonString);
        // A missing offset or sourceTimestamp becomes 0. The env text must name a DTSEnv constant
        // exactly; a missing or unknown value makes DTSEnv.valueOf throw, so parsing stops here.
        this.setSubscriberId(json.getString("subscriberId"))
            .setDbName(json.getString("dbName"))
            .setTableName(json.getString("tableName"))
            .setOffset(Optional.ofNullable(json.getLong("offset")).orElse(0l))
            .setSourceTimestamp(Optional.ofNullable(json.getLong("sourceTimestamp")).orElse(0l))
            .setRuleUUID(json.getString("ruleUUID"))
            .setOptType(json.getObject("optType", DTSOptType.class))
            .setChannel(json.getObject("channel", DTSChannel.class))
            .setEnv(DTSEnv.valueOf(json.getString("env")));
        // Retry extras are read for every channel except SUBSCRIBE, including a missing channel.
        // The JSON key retryId fills recordId. A missing retryCount replaces the default 0 with
        // null, which buildRetryRecord later rejects.
        if (this.getChannel() != DTSChannel.SUBSCRIBE) {
            this.setRecordId(json.getString("retryId"))
                .setAppId(json.getString("appId"))
                .setStatus(json.getObject("status", DTSRetryStatus.class))
                .setRetryCount(json.getInteger("retryCount"))
                .setMessage(json.getString("message"));
        }
        this.setReceiveTime(json.getObject("receiveTime", Date.class));
        // The fields object must be present, because the loop reads its key set. Map keys are the
        // transformed names, not the JSON keys, so two entries that map to the same name keep only
        // the later one.
        JSONObject jsonFields = json.getJSONObject("fields");
        Map<String, DTSRecordField> fields = new HashMap<String, DTSRecordField>();
        for (String key : jsonFields.keySet()) {
            JSONObject field = jsonFields.getJSONObject(key);
            DTSFieldType ftype = field.getObject("type", DTSFieldType.class);
            String fieldName = field.getString("name");
            // A null mode leaves the field name as given.
            if (fieldNameMode != null) {
                fieldName = fieldNameMode.transferFieldName(this, fieldName);
            }
            // The new value is parsed first because it also sets the type, and the single-argument
            // setOldParseValue reuses that type for the old value. Parse failures are logged
            // inside the field builder and leave that value null; they do not abort the record.
            DTSRecordFieldBuilder fieldBuilder = new DTSRecordFieldBuilder().setName(fieldName).setType(
                        ftype).setNewParseValue(ftype, field.getString("value")).setOldParseValue(field.getString("oldValue"));
            fields.put(fieldName, fieldBuilder.buildField());
        }
        this.setFields(fields);
        return this;
    }
    
    /**
     * Returns a new builder and leaves this one untouched, so the caller must use the result. The
     * field map is passed by reference, so the copy and the source record share it.
     */
    public DTSRecordBuilder setRecord(DTSRecord record) {
        DTSRecordBuilder builder = new DTSRecordBuilder()
            .setEnv(record.getEnv())
            .setSubscriberId(record.getSubscriberId())
            .setDbName(record.getDbName())
            .setTableName(record.getTableName())
            .setOffset(record.getOffset())
            .setSourceTimestamp(record.getSourceTimestamp())
            .setOptType(record.getOptType())
            .setChannel(record.getChannel())
            .setFields(record.getFields())
            .setRuleUUID(record.getRuleUUID())
            .setReceiveTime(record.getReceiveTime());
        // Retry extras are copied only when the source is a DTSRetryRecord. Otherwise they stay at
        // their defaults: retryCount 0 and the rest null.
        if (record instanceof DTSRetryRecord) {
            DTSRetryRecord retryRecord = (DTSRetryRecord) record;
            builder.setRecordId(retryRecord.getRetryId())
                .setAppId(retryRecord.getAppId())
                .setStatus(retryRecord.getStatus())
                .setRetryCount(retryRecord.getRetryCount())
                .setMessage(retryRecord.getMessage());
        }
        return builder;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public DTSRecordBuilder setEnv(DTSEnv env) {
        this.env = env;
        return this;
    }
    
    public String getRecordId() {
        return recordId;
    }

    public DTSRecordBuilder setRecordId(String recordId) {
        this.recordId = recordId;
        return this;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public DTSRecordBuilder setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
        return this;
    }

    public String getDbName() {
        return dbName;
    }

    public DTSRecordBuilder setDbName(String dbName) {
        this.dbName = dbName;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public DTSRecordBuilder setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public long getOffset() {
        return offset;
    }

    public DTSRecordBuilder setOffset(long offset) {
        this.offset = offset;
        return this;
    }

    public long getSourceTimestamp() {
        return sourceTimestamp;
    }

    public DTSRecordBuilder setSourceTimestamp(long sourceTimestamp) {
        this.sourceTimestamp = sourceTimestamp;
        return this;
    }

    public String getRuleUUID() {
        return ruleUUID;
    }

    public DTSRecordBuilder setRuleUUID(String ruleUUID) {
        this.ruleUUID = ruleUUID;
        return this;
    }

    public DTSOptType getOptType() {
        return optType;
    }

    public DTSRecordBuilder setOptType(DTSOptType optType) {
        this.optType = optType;
        return this;
    }

    public DTSChannel getChannel() {
        return channel;
    }

    public DTSRecordBuilder setChannel(DTSChannel channel) {
        this.channel = channel;
        return this;
    }

    public Map<String, DTSRecordField> getFields() {
        return fields;
    }

    public DTSRecordBuilder setFields(Map<String, DTSRecordField> fields) {
        this.fields = fields;
        return this;
    }
    
    public String getAppId() {
        return appId;
    }

    public DTSRecordBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public DTSRetryStatus getStatus() {
        return status;
    }

    public DTSRecordBuilder setStatus(DTSRetryStatus status) {
        this.status = status;
        return this;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public DTSRecordBuilder setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public DTSRecordBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Runs on both build paths. notBlank rejects null or whitespace-only strings. subscriberId,
     * offset, sourceTimestamp and receiveTime are not checked, so zero or null values pass.
     */
    private void validateRecordParameters() {
        Validate.notNull(env, "环境为空！");
        Validate.notBlank(dbName, "数据库名为空！");
        Validate.notBlank(tableName, "表名为空！");
        Validate.notBlank(ruleUUID, "规则UUID为空！");
        Validate.notNull(optType, "操作类型为空！");
        Validate.notNull(channel, "数据发送管道为空！");
        Validate.notNull(fields, "数据字段为空！");
    }

    /**
     * Checked only for retry records, after the common checks. appId must not be blank, and status
     * and retryCount must not be null.
     */
    private void validateRetryRecordParameters() {
        Validate.notBlank(appId, "App ID为空！");
        Validate.notNull(status, "重试状态为空！");
        Validate.notNull(retryCount, "重试次数为空！");
    }

    /**
     * A null channel makes the switch throw before any validation runs. Any channel other than
     * SUBSCRIBE leads to the retry build, which also requires the retry values.
     */
    public DTSRecord buildRecord() {
    	switch (channel){
    	case SUBSCRIBE:
    		return buildSubscribeRecord();
    	default:
    		return buildRetryRecord();
    	}
    }
    
    /**
     * Can be called directly whatever the channel. It never checks the retry values, and the
     * resulting record does not carry them.
     */
    public DTSRecord buildSubscribeRecord() {
        this.validateRecordParameters();
        DTSRecord record = new DTSRecord(env, dbName, subscriberId, tableName, offset, 
                sourceTimestamp, ruleUUID, optType, channel, receiveTime);
        record.setFields(fields);
        return record;
    }

    /**
     * recordId becomes the record's retry ID. It is not validated and may be null.
     */
    public DTSRetryRecord buildRetryRecord() {
        this.validateRecordParameters();
        this.validateRetryRecordParameters();
        DTSRetryRecord retryRecord = new DTSRetryRecord(env, dbName, subscriberId, tableName, offset, 
                sourceTimestamp, ruleUUID, optType, channel, receiveTime);
        retryRecord.setRetryId(recordId);
        retryRecord.setFields(fields);
        retryRecord.setAppId(appId);
        retryRecord.setRetryCount(retryCount);
        retryRecord.setStatus(status);
        retryRecord.setMessage(message);
        return retryRecord;
    }

    public DTSRecordBuilder setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
        return this;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

}
