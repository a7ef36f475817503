/*
 * Sixteen value types grouped numeric, null, temporal, bit, enum/set, binary, geometry, text, then
 * UNKOWN.
 */
package com.ixdeto.dts.enums;

/**
 * @desc: 字段类型
 */
public enum DTSFieldType {

	INT, LONG, DECIMAL, FLOAT, DOUBLE,
	NULL,
	TIMESTAMP, DATE,
	BIT,
	ENUM, SET, 
	BLOB,
	GEOMETRY,
	STRING, JSON,
	UNKOWN
}
