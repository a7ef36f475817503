/*
 * Turns a JSON string, or an existing record, into a DTSRecord or a DTSRetryRecord. parseJSON
 * first sets the header values, reads the retry values only when the channel is not SUBSCRIBE, and
 * then parses each nested field through DTSRecordFieldBuilder according to its declared type. It
 * can rename the field through a DTSFieldNameMode. Setters only store values; the checks run in
 * buildRecord, and buildRecord picks the record class from the channel.
 */
package com.ixdeto.dts.record;

import cn.hutool.core.lang.Opt;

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

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTSRecordBuilder {

	private Logger log = LoggerFactory.getLogger(getClass());
	private DTSEnv env;
	private String recordId;
	private String subscriberId;
	private String dbName;
	private String tableName;
	private long offset;
	private long sourceTimestamp;
	private String ruleUUID;
	private DTSOptType optType;
	private DTSChannel channel;
	private Map<String, DTSRecordField> fields;
	private String appId;
	private DTSRetryStatus status;
	/**
	 * Defaults to 0, so a retry record built without setRetryCount still passes the not-null
	 * check; parseJSON can overwrite it with null when the key is missing.
	 */
	private Integer retryCount = 0;
	private String message;
	private Date receiveTime;
	
	public DTSRecordBuilder(){
	}
	
	public static DTSRecordBuilder fromJSON(String jsonString) {
		return fromJSON(RawMode.INSTANCE, jsonString);
	}
	
	public static DTSRecordBuilder fromJSON(DTSFieldNameMode fieldNameMode, String jsonString) {
		return new DTSRecordBuilder().parseJSON(fieldNameMode, jsonString);
	}
	
	public static DTSRecordBuilder fromRecord(DTSRecord record) {
		return new DTSRecordBuilder().setRecord(record);
	}
	
	public DTSRecordBuilder parseJSON(DTSFieldNameMode fieldNameMode, String jsonString) {
		JSONObject json = JSONObject.parseObject(jsonString);
		this.setSubscriberId(json.getString("subscriberId"));
		this.setDbName(json.getString("dbName"));
		this.setTableName(json.getString("tableName"));
		// A missing offset or sourceTimestamp becomes 0L, because the setters take a primitive
		// long and unboxing null would throw.
		this.setOffset(Opt.ofNullable(json.getLong("offset")).orElse(0L));
		this.setSourceTimestamp(Opt.ofNullable(json.getLong("sourceTimestamp")).orElse(0L));
		this.setRuleUUID(json.getString("ruleUUID"));
		this.setOptType(json.getObject("optType", DTSOptType.class));
		this.setChannel(json.getObject("channel", DTSChannel.class));
		// env is required: a missing key passes null to valueOf, which throws
		// NullPointerException, and an unknown name throws IllegalArgumentException.
		this.setEnv(DTSEnv.valueOf(json.getString("env")));
		// A null channel also differs from SUBSCRIBE, so the retry keys are read; buildRecord then
		// fails on that null.
		if(this.getChannel() != DTSChannel.SUBSCRIBE) {
			// The JSON key "retryId" fills recordId, which becomes the retry record's retry id.
			this.setRecordId(json.getString("retryId"));
			this.setAppId(json.getString("appId"));
			this.setStatus(json.getObject("status", DTSRetryStatus.class));
			this.setRetryCount(json.getInteger("retryCount"));
			this.setMessage(json.getString("message"));
		}
		this.setReceiveTime(json.getObject("receiveTime", Date.class));
		// The "fields" object is required: when it is absent, getJSONObject returns null and the
		// loop throws. Each entry's key is ignored, and the stored name comes from its "name"
		// value.
		JSONObject jsonFields = json.getJSONObject("fields");
		Map<String, DTSRecordField> fields = new HashMap<>(); 
		for(String key : jsonFields.keySet()) {
			JSONObject field = jsonFields.getJSONObject(key);
			DTSFieldType ftype = field.getObject("type", DTSFieldType.class);
			String fieldName = field.getString("name");
			if(fieldNameMode != null) {
				// The header values are set above, so the naming mode sees a builder with the
				// database, table and channel already filled in.
				fieldName = fieldNameMode.transferFieldName(this, fieldName);
			}
			// The order matters: setNewParseValue sets the type, and setOldParseValue(String)
			// reuses it for oldValue. A value that fails to parse is logged and left null instead
			// of aborting the record.
			DTSRecordFieldBuilder fieldBuilder = new DTSRecordFieldBuilder()
					.setName(fieldName)
					.setType(ftype)
					.setNewParseValue(ftype, field.getString("value"))
					.setOldParseValue(field.getString("oldValue"));
			// Keyed by the name after renaming, so two raw names that map to the same name keep
			// only the later field.
			fields.put(fieldName, fieldBuilder.buildField());
		}
		this.setFields(fields);
		return this;
	}
	
	/**
	 * Returns a new builder and leaves the receiver unchanged. The fields map is shared with the
	 * record.
	 */
	public DTSRecordBuilder setRecord(DTSRecord record) {
		DTSRecordBuilder builder = new DTSRecordBuilder()
				.setEnv(record.getEnv())
				.setSubscriberId(record.getSubscriberId())
				.setDbName(record.getDbName())
				.setTableName(record.getTableName())
				.setOptType(record.getOptType())
				.setChannel(record.getChannel())
				.setOffset(record.getOffset())
				.setSourceTimestamp(record.getSourceTimestamp())
				.setFields(record.getFields())
				.setRuleUUID(record.getRuleUUID())
				.setReceiveTime(record.getReceiveTime());
		
		// Retry-only values are copied only from a DTSRetryRecord; for a plain record, retryCount
		// keeps its default of 0 and the others stay null.
		if(record instanceof DTSRetryRecord) {
			DTSRetryRecord retryRecord = (DTSRetryRecord)record;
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
	 * Validate.notBlank throws NullPointerException for null and IllegalArgumentException for an
	 * empty or whitespace string; notNull throws NullPointerException. subscriberId, offset and
	 * receiveTime are not checked.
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
	 * Runs only for retry records; recordId and message may be null.
	 */
	private void validateRetryRecordParameters() {
		Validate.notBlank(appId, "App ID为空！");
		Validate.notNull(status, "重试状态为空！");
		Validate.notNull(retryCount, "重试次数为空！");
	}

	public DTSRecord buildRecord() {
		// Any channel other than SUBSCRIBE gives a retry record, and a null channel makes the
		// switch throw NullPointerException.
		switch(this.channel) {
			case SUBSCRIBE:
				return buildSubscribeRecord();
			default:
				return buildRetryRecord();
		}
	}
	
	public DTSRecord buildSubscribeRecord() {
		this.validateRecordParameters();
		DTSRecord record = new DTSRecord(env, dbName, subscriberId, tableName, offset, sourceTimestamp, ruleUUID, optType, channel, receiveTime);
		// The builder's map is attached by reference, so later changes made through the builder
		// also appear in the built record.
		record.setFields(fields);
		return record;
	}
	
	public DTSRetryRecord buildRetryRecord() {
		this.validateRecordParameters();
		this.validateRetryRecordParameters();
		DTSRetryRecord retryRecord = new DTSRetryRecord(env, dbName, subscriberId, tableName, offset, sourceTimestamp, ruleUUID, optType, channel, receiveTime);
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
