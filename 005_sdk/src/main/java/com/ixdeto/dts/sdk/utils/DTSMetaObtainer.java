/*
 * Keeps process-wide metadata in static fields. loadMetaInfo sets APP_NAME and ENV, and
 * getKafkaServers reads ENV, so it must run after loadMetaInfo.
 */
package com.ixdeto.dts.sdk.utils;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.sdk.config.Config;
import com.ixdeto.dts.vo.RegisterInfo;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class DTSMetaObtainer {

	public static final String SDK_VERSION = "1.0.7";
	public static String APP_NAME;
	public static DTSEnv ENV;

	public static final String DTS_LOCAL_DEBUG_ENV_KEY = "dts.localDebugEnv";

	public static void loadMetaInfo() {
		if(StringUtils.isNotBlank(Config.getAppId())){
			APP_NAME = Config.getAppId();
		}else{
			// 获取appName
			String userDir = System.getProperty("user.dir");
			// Falls back to the last path segment of the working directory, e.g.
			// "/srv/order-service" gives "order-service".
			APP_NAME = userDir.substring(userDir.lastIndexOf(File.separator)+1);
		}


		// 获取env
		String env = Config.getEnv();
		if(StringUtils.isNotBlank(env)){
			// Matching ignores case; an unknown name makes valueOf throw IllegalArgumentException.
			ENV = DTSEnv.valueOf(env.toUpperCase());
		}
	}

	/**
	 * Local servers win only when ENV is LOCAL, the debug key is set and those servers are
	 * non-empty; otherwise the main servers are used.
	 */
	public static String getKafkaServers(RegisterInfo registerInfo){

		// 本地开发测试环境
		if (ENV == DTSEnv.LOCAL) {
			String localDebugEnv = Config.getProperties(DTS_LOCAL_DEBUG_ENV_KEY);		// 是否是映射连接
			if (StringUtils.isNotBlank(localDebugEnv)) {
				String localKafkaServers = registerInfo.getLocalKafkaBootstrapServers();
				if(StringUtils.isNotEmpty(localKafkaServers)){
					return localKafkaServers;
				}
			}
		}
		return registerInfo.getKafkaBootstrapServers();
	}
}
