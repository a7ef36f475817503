/*
 * Subscriber configuration types; ALIYUN_DTS is the only constant declared.
 */
package com.ixdeto.dts.enums;

public enum SubscriberConfigType {

	ALIYUN_DTS
}
