/*
 * Four environment constants, LOCAL, FAT, UAT and PRO; DTSConsumer holds one.
 */
package com.ixdeto.dts.enums;

public enum DTSEnv {
	LOCAL,
	FAT,
	UAT,
	PRO
}
