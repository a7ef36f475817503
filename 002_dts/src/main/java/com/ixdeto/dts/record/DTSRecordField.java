package com.ixdeto.dts.record;

import com.ixdeto.dts.enums.DTSFieldType;

import java.io.Serializable;

/**
 * One field of a DTSRecord: name, type and the parsed new and old values. Instances come from
 * DTSRecordFieldBuilder. As JSON (KafkaDriver.send) a field is written through its getters as the
 * keys name, type, value and oldValue, which DTSRecordBuilder.parseJSON reads back; a null value
 * leaves its key out.
 */
public class DTSRecordField implements Serializable {

	private final String name;
	/**
	 * Parsed by type, e.g. Integer, Long, BigDecimal, Date, String or a fastjson JSON object.
	 */
	private final Object value;
	private final Object oldValue;
	private final DTSFieldType type;

	public DTSRecordField(String name, Object value, Object oldValue, DTSFieldType type) {
		this.name = name;
		this.value = value;
		this.oldValue = oldValue;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public DTSFieldType getType() {
		return type;
	}

}
