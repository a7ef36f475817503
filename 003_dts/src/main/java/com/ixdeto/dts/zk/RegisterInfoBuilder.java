/*
 * Turns an app and its data rules into the registration record for the app's downstream node. The
 * record holds the app id, the environment, the Kafka addresses and recycle topic read from
 * properties, the app's retry topic, and one item per rule.
 */
package com.ixdeto.dts.zk;

import com.ixdeto.dts.data.DataRule;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.vo.RegisterItem;
import com.ixdeto.kit.prop.PropConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 构造器
 *
 */
public class RegisterInfoBuilder {

	/**
	 * An empty rule list yields a record with an empty item list. Filter scripts are not set here;
	 * the caller fills them in afterwards.
	 */
	public static RegisterInfo buildFromDataRule(List<DataRule> dataRuleList,DTSApp app) {
		RegisterInfo registerInfo = new RegisterInfo();
		registerInfo.setAppName(app.getAppId());
		registerInfo.setEnv(app.getEnv());
		registerInfo.setKafkaBootstrapServers(PropConstants.getProperties("kafka.address"));
		registerInfo.setLocalKafkaBootstrapServers(PropConstants.getProperties("local.kafka.address"));
		registerInfo.setRecycleTopic(PropConstants.getProperties("kafka.recycle.topic"));
		registerInfo.setRetryTopic(app.getRetryTopicName());
		List<RegisterItem> registerItemList = new ArrayList<RegisterItem>();
		// Items keep the rule list's order, and duplicate rules are not removed.
		for(DataRule dataRule : dataRuleList) {
			RegisterItem registerItem = new RegisterItem();
			registerItem.setTableName(dataRule.getTableName());
			registerItem.setFieldList(dataRule.getFieldSet());
			registerItem.setTopic(dataRule.getMajorTopicName());
			registerItem.setAll(dataRule.isAllFields());
			registerItemList.add(registerItem);
		}
		registerInfo.setRegisterItems(registerItemList);
		return registerInfo;
	}
}
