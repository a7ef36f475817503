/*
 * Seven subscriber statuses: NORMAL, UNINITED, STARTING, RUNNING, ABNORMAL, STOPPING and OFF.
 */
package com.ixdeto.dts.enums;

public enum DTSSubscriberStatus {

	NORMAL,
	UNINITED,
	STARTING,
	RUNNING,
	ABNORMAL,
	
	STOPPING,
	OFF
}
