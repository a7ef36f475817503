/*
 * Two data-rule statuses, UNINITED and NORMAL, in declaration order.
 */
package com.ixdeto.dts.enums;

public enum DTSDataRuleStatus {
	UNINITED,
	NORMAL
}
