/*
 * Two result outcomes, FAIL and SUCCESS, declared in that order.
 */
package com.ixdeto.dts.enums;

public enum ApiResultStatus {
	FAIL,
	SUCCESS
}
