/*
 * Holds one data-change event: the header values (environment, database, table, offset, source
 * timestamp, rule, operation type, channel) and a map of fields keyed by field name. The
 * constructor and setFields are package-private, so records are made inside this package, as
 * DTSRecordBuilder does by constructing first and then attaching the fields.
 */
package com.ixdeto.dts.record;

import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class DTSRecord implements Serializable{

	private final DTSEnv env;
	private final String dbName;
	private final String subscriberId;
	private final String tableName;
	private final long offset;
	private final long sourceTimestamp;
	private final String ruleUUID;
	private final DTSOptType optType;
	private final DTSChannel channel;
	/**
	 * Not set by the constructor; it stays null until setFields is called.
	 */
	private Map<String, DTSRecordField> fields;
	private Date receiveTime;
	
	DTSRecord(DTSEnv env, String dbName, String subscriberId, String tableName, long offset, long sourceTimestamp,
			String ruleUUID, DTSOptType optType, DTSChannel channel, Date receiveTime) {
		super();
		this.env = env;
		this.dbName = dbName;
		this.subscriberId = subscriberId;
		this.tableName = tableName;
		this.offset = offset;
		this.sourceTimestamp = sourceTimestamp;
		this.ruleUUID = ruleUUID;
		this.optType = optType;
		this.channel = channel;
		this.receiveTime = receiveTime;
	}

	/**
	 * 获取当前记录所属的环境
	 */
	public DTSEnv getEnv() {
		return env;
	}
	
	/**
	 * 获取订阅者ID
	 */
	public String getSubscriberId() {
		return subscriberId;
	}

	/**
	 * 获取数据库名称
	 */
	public String getDbName() {
		return dbName;
	}
	
	/**
	 * 获取数据表名称
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 获取当前记录的Offset
	 */
	public Long getOffset(){
		return this.offset;
	}
	
	/**
	 * 获取当前记录的时间戳
	 */
	public Long getSourceTimestamp(){
		return this.sourceTimestamp;
	}
	
	/**
	 * 获取当前记录对应的规则UUID
	 */
	public String getRuleUUID(){
		return this.ruleUUID;
	}


	/**
	 * 获取当前记录的数据操作类型
	 */
	public DTSOptType getOptType(){
		return this.optType;
	}

	/**
	 * 获取数据发送管道
	 */
	public DTSChannel getChannel() {
		return channel;
	}

	/**
	 * 获取数据字段
	 */
	public Map<String, DTSRecordField> getFields() {
		return fields;
	}

	/**
	 * 获取接收时间
	 */
	public Date getReceiveTime() {
		return receiveTime;
	}

	void setFields(Map<String, DTSRecordField> fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[DTS Record]");
		if(env != null) {
			builder.append(" in ").append(env.name());
		}
		builder.append(" table: ").append(tableName).append(" offset: ").append(offset)
				.append(" source timestamp: ").append(sourceTimestamp).append(" fields: ");
		int i=0;
		// Needs fields to be set, since a null map throws here. With fields a=1 and b=2 the tail
		// is "[a: 1], [b: 2]", in the map's iteration order.
		for(DTSRecordField field : fields.values()) {
			builder.append("[");
			builder.append(field.getName());
			builder.append(": ");
			builder.append(field.getValue());
			builder.append("]");
			// A separator is added after every entry but the last; for a size of 2, only index 0
			// gets one.
			if(i<fields.size()-1) {
				builder.append(", ");
			}
			i++;
		}
		return builder.toString();
	}
}
