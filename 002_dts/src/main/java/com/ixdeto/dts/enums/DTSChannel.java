/*
 * Three channel constants, SUBSCRIBE, RECYCLE and RETRY, in declaration order.
 */
package com.ixdeto.dts.enums;

public enum DTSChannel {
	SUBSCRIBE,
	RECYCLE,
	RETRY
}
