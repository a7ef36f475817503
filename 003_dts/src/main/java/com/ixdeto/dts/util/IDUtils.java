package com.ixdeto.dts.util;

import com.ixdeto.common.utils.MD5Util;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.kit.id.UniqueIdGenerator;

import java.util.Arrays;
import java.util.Collection;

/**
 * ID生成器
 */
public abstract class IDUtils {
	
	/**
	 * 生成规则的唯一UID
	 * @param tableName 表名
	 * @param allFields 是否监听表的所有字段
	 * @param fieldNameList 字段名列表
	 * @param env 环境
	 * @return
	 */
	public static String generateRuleUID(String tableName,boolean allFields,Collection<String> fieldNameList,DTSEnv env) {
		// Builds "table$fields$ENV" and returns its MD5. For example, table t with fields {b, a}
		// in env X hashes "t$a$b$X".
		StringBuilder builder = new StringBuilder();
		builder.append(tableName).append("$");
		// Any all-fields rule on a table gets the same UID, whatever fieldNameList holds.
		if(allFields) {
			builder.append("*all*fields*");
		}else {
			Object farray[] = fieldNameList.toArray();
			// Sorting makes the UID independent of field order. Duplicate names still change it.
			Arrays.sort(farray);
			for(int i=0;i<farray.length;i++) {
				String fname = String.valueOf(farray[i]);
				builder.append(fname);
				builder.append("$");
			}
		}
		builder.append(env.name());
		return MD5Util.makeMD5(builder.toString());
	}
	
	/**
	 * 生成数据规则的对应的主题名称
	 * @param env
	 * @param tableName
	 * @param ruleUUID
	 * @return
	 */
	public static String generateMajorTopicName(DTSEnv env,String tableName,String ruleUUID) {
		// Pattern: "dts.<env lower-case>.<table>-<ruleUUID>".
		return "dts."+env.name().toLowerCase()+"."+tableName+"-"+ruleUUID;
	}
	
	/**
	 * 为下游应用生成重试主题名称
	 * @param env
	 * @param appId
	 * @return
	 */
	public static String generateRetryTopicName(DTSEnv env,String appId) {
		return "dts."+env.name().toLowerCase()+".retry."+appId;
	}
	
	/**
	 * 生成UUID
	 * @return
	 */
	public static String generateUID() {
		return UniqueIdGenerator.generateId().toString();
	}
}
