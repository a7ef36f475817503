/*
 * Builds one DTSRecordField from a name, a type, a new value and an old value, either copied from
 * an existing field or parsed from strings by type. Parsing goes through setParseValue, which
 * always records the type, then converts the string in parseFieldValue. Conversion errors are
 * logged, not thrown, so a bad value leaves that slot unchanged, which is null on a fresh builder.
 */
package com.ixdeto.dts.record;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.ixdeto.dts.enums.DTSFieldType;
import com.ixdeto.dts.exception.DTSParseValueException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTSRecordFieldBuilder {
	private static Logger logger = LoggerFactory.getLogger(DTSRecordFieldBuilder.class);
	private String name;
	private Object value;
	private Object oldValue;
	private DTSFieldType type;
	
	public static Map<String, DTSRecordFieldBuilder> fromRecordFields(Map<String, DTSRecordField> fields) {
		Map<String, DTSRecordFieldBuilder> map = new HashMap<>();
		// Keeps each key as given; an empty map gives an empty map, and a null map throws.
		for(Map.Entry<String, DTSRecordField> entry : fields.entrySet()) {
			map.put(entry.getKey(), fromRecordField(entry.getValue()));
		}
		return map;
	}
	
	public static DTSRecordFieldBuilder fromRecordField(DTSRecordField field) {
		return new DTSRecordFieldBuilder().setRecordField(field);
	}
	
	public DTSRecordFieldBuilder() {}
	
	/**
	 * Returns a new builder and leaves the receiver unchanged.
	 */
	public DTSRecordFieldBuilder setRecordField(DTSRecordField field) {
		DTSRecordFieldBuilder builder = new DTSRecordFieldBuilder()
				.setName(field.getName())
				.setValue(field.getValue())
				.setType(field.getType());
		// setOldValue returns void, so it cannot be chained with the setters above.
		builder.setOldValue(field.getOldValue());
		return builder;
	}

	public String getName() {
		return name;
	}

	public DTSRecordFieldBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public DTSRecordFieldBuilder setValue(Object value) {
		this.value = value;
		return this;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public void setOldValue(Object oldValue) {
		this.oldValue = oldValue;
	}
	
	public DTSRecordFieldBuilder setNewParseValue(DTSFieldType type, String value) {
		return setParseValue(type, value, false);
	}
	
	/**
	 * Uses the type set earlier, so call this after setType or setNewParseValue. With no type set,
	 * a non-null string fails in the switch and ends up logged as a parse error.
	 */
	public DTSRecordFieldBuilder setOldParseValue(String value) {
		return setOldParseValue(this.type, value);
	}
	
	public DTSRecordFieldBuilder setOldParseValue(DTSFieldType type, String value) {
		return setParseValue(type, value, true);
	}
	
	private DTSRecordFieldBuilder setParseValue(DTSFieldType type, String value, boolean old) {
		// The type is stored before parsing, so it stays set even when parsing fails.
		this.type = type;
		try {
			if(old) {
				oldValue = parseFieldValue(type, value);
			}else {
				this.value = parseFieldValue(type, value);
			}
			
		} catch (Throwable th) {
			if(th instanceof DTSParseValueException) {
				logger.error(((DTSParseValueException) th).getMessageWithFieldName(this.name));
			} else {
				logger.error("[DTS ERROR]: " + th.getCause() + " --> type: " + type.name() + ", value: " + value);
			}
		}
		return this;
	}

	public DTSFieldType getType() {
		return type;
	}

	public DTSRecordFieldBuilder setType(DTSFieldType type) {
		this.type = type;
		return this;
	}
	
	public DTSRecordField buildField() {
		return new DTSRecordField(name, value, oldValue, type);
	}

	private Object parseFieldValue(DTSFieldType type, String value){
		// A null string yields null before the type is looked at, so an absent value never causes
		// an error.
		if(value == null){
			return null;
		}
		try{
			switch (type) {
			case BIT:
				// Parses into a byte, so "1" gives 1, but "256" is out of range and is reported as
				// a parse error.
				return Byte.valueOf(value);
			case INT:
				return Integer.parseInt(value);
			case LONG:
				return Long.parseLong(value);
			case FLOAT:
				return Float.parseFloat(value);
			case DOUBLE:
				return Double.parseDouble(value);
			case DECIMAL:
				// BigDecimal keeps the exact digits and scale, so "0.10" stays at scale 2.
				return new BigDecimal(value);
			case STRING:
				return value;
			case DATE:
				return parseDate(value);
			case JSON:
				// Only JSON objects and arrays pass this cast; a scalar such as "5" parses to a
				// number, and the cast then fails and is wrapped below.
				return (JSON) JSON.parse(value);
			default:
				return null;
			}
		}catch(Throwable th) {
			// Every failure, including a null type in the switch, becomes a DTSParseValueException
			// that carries the type and the raw string.
			throw new DTSParseValueException(type, value, th); 
		}
	}
	
	private Date parseDate(String str) {
		// A numeric string is read as epoch milliseconds, for example "0" gives
		// 1970-01-01T00:00:00Z, unless it has eight digits (yyyyMMdd). Any other string is tried
		// against the listed patterns.
		if(NumberUtil.isNumber(str) && !(str.length() == 8 && str.chars().allMatch(Character::isDigit))) {
			return new Date(Long.parseLong(str));
		}
		// A string that matches none of these patterns throws, and parseFieldValue wraps the
		// error.
		return DateUtil.parse(str, "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd", "yyyyMMdd","yyyy/MM/dd HH:mm:ss","yyyy\\MM\\dd HH:mm:ss");
	}
}
