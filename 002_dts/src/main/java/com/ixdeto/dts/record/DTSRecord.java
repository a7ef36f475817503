/*
 * Holds one change event read from a DTS data stream: its source (environment, database, table,
 * subscriber, rule UUID), its stream offset and source timestamp, the operation type and channel,
 * and a map of field values. Instances are made only inside this package, by DTSRecordBuilder,
 * which calls the constructor and then setFields. The field map is the only member changed after
 * construction.
 */
package com.ixdeto.dts.record;

import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class DTSRecord implements Serializable {

	/**
	 * 环境
	 */
	private final DTSEnv env;
	/**
	 * 数据库名
	 */
	private final String dbName;
	/**
	 * 订阅者Id
	 */
	private final String subscriberId;
	/**
	 * 表名
	 */
	private final String tableName;
	/**
	 * 数据流Offset
	 */
	private final long offset;
	/**
	 * 数据来源时间戳
	 */
	private final long sourceTimestamp;
	/**
	 * 规则UUID (用于不同环境的服务间解析数据流)
	 */
	private final String ruleUUID;
	/**
	 * 操作类型
	 */
	private final DTSOptType optType;
	/**
	 * 数据通道
	 */
	private final DTSChannel channel;
	/**
	 * 数据字段 key -> 字段名
	 */
	private Map<String, DTSRecordField> fields;
    /**
     * 消息收到时间
     */
    private Date receiveTime;
	
	DTSRecord(DTSEnv env, String dbName, String subscriberId, String tableName, 
			long offset, long sourceTimestamp, String ruleUUID, DTSOptType optType, DTSChannel channel, Date receiveTime) {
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

	public DTSEnv getEnv() {
		return env;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public String getDbName() {
		return dbName;
	}

	public String getTableName() {
		return tableName;
	}

	public long getOffset() {
		return offset;
	}

	public long getSourceTimestamp() {
		return sourceTimestamp;
	}
	
	public String getRuleUUID() {
		return ruleUUID;
	}

	public DTSOptType getOptType() {
		return optType;
	}

	public DTSChannel getChannel() {
		return channel;
	}

	public Map<String, DTSRecordField> getFields() {
		return fields;
	}
	
	/**
	 * Package-private so that only the builder attaches the field map. The map is stored as given,
	 * so later changes to it show through getFields.
	 */
	void setFields(Map<String, DTSRecordField> fields) {
		this.fields = fields;
	}
    
    public Date getReceiveTime() {
        return receiveTime;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[DTS Record]");
		if (env != null) {
			builder.append(" in ").append(env.name());
		}
		builder.append(" table: ").append(tableName)
		.append(" offset: ").append(offset)
		.append(" source timestamp: ").append(sourceTimestamp)
		.append(" fields: ");
		// Expects fields to have been set, since it iterates fields.values(). A separator follows
		// every entry but the last: with two fields a=1 and b=2 the tail reads "[a: 1], [b: 2]",
		// in the map's iteration order.
		int i=0;
		for (DTSRecordField field : fields.values()) {
			builder.append("[");
			builder.append(field.getName());
			builder.append(": ");
			builder.append(field.getValue());
			builder.append("]");
			if (i<fields.size()-1)
			builder.append(", ");
			i++;
		}
		return builder.toString();
	}
	
}
