/*
 * Four operation kinds, INSERT, UPDATE, DELETE and REPLACE, in that order.
 */
package com.ixdeto.dts.enums;

/**
 * @desc: 操作类型
 */
public enum DTSOptType {

	INSERT, UPDATE, DELETE, REPLACE
}
