/*
 * Four retry statuses: NORMAL, UNTREATED, ERROR and TREATED, in declaration order.
 */
package com.ixdeto.dts.enums;

public enum DTSRetryStatus {

	NORMAL,
	
	UNTREATED,
	
	ERROR,
	
	TREATED
}
