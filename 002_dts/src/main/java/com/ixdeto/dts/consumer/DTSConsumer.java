/*
 * Mutable bean describing one consumer by app id, environment, host and SDK version; the setters
 * accept any value, including null, and each getter returns null until its setter has run.
 */
package com.ixdeto.dts.consumer;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.vo.HostDTO;

public class DTSConsumer {
	
	private String appId;
	private DTSEnv env;
	private HostDTO host;
	private String sdkVersion;
	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public DTSEnv getEnv() {
		return env;
	}
	public void setEnv(DTSEnv env) {
		this.env = env;
	}
	public HostDTO getHost() {
		return host;
	}
	public void setHost(HostDTO host) {
		this.host = host;
	}
	public String getSdkVersion() {
		return sdkVersion;
	}
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	
}
