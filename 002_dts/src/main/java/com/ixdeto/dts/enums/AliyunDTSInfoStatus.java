/*
 * Six statuses, from NotStarted through prechecking and starting to Normal or Abnormal.
 */
package com.ixdeto.dts.enums;

public enum AliyunDTSInfoStatus {
	NotStarted,
	Prechecking,
	PrecheckFailed,
	Starting,
	Normal,
	Abnormal
}
