/*
 * Keeps one process-wide application name and DTSEnv in a single instance, created when the class
 * loads and returned by load().
 */
package com.ixdeto.dts.sdk.utils;

import com.ixdeto.dts.enums.DTSEnv;

public class DTSMeta {
	
	private static DTSMeta dtsMeta = new DTSMeta();
	
	private String appName;
	private DTSEnv env;
	
	public static DTSMeta load() {
		return dtsMeta;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Writes to the shared instance, not this, so values set through any DTSMeta object are read
	 * back only via load().
	 */
	public void setAppName(String appName) {
		dtsMeta.appName = appName;
	}

	public DTSEnv getEnv() {
		return env;
	}

	public void setEnv(DTSEnv env) {
		dtsMeta.env = env;
	}
	
	
}
