package com.ixdeto.dts.zk;

import com.alibaba.fastjson.JSON;
import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.dao.FilterDao;
import com.ixdeto.dts.data.DataDistributor;
import com.ixdeto.dts.data.DataRule;
import com.ixdeto.dts.po.FilterPO;
import com.ixdeto.dts.sender.SenderManagement;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.vo.RegisterItem;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 数据下游订阅监听同步器
 */
@Component
public class DataDownStreamSyncer {
	
	private Logger log = LoggerFactory.getLogger(getClass());
	
	@DynamicPropValue("zk.address")
	private String zkAddress;
	
	@Resource
	private DataDistributor dataDistributor;
	
	@Resource
	private SenderManagement senderManagement;
	
	@Resource
	private FilterDao filterDao;
	
	private ZkDriver zkDriver;
	
	/**
	 * App nodes this process already listens to; each gets one listener.
	 */
	private final Set<String> watchedNodePaths = ConcurrentHashMap.newKeySet();
	
	/**
	 * The ZK driver is created once and reused. Every app known to the distributor is registered.
	 */
	public void initialize() {
		Map<DTSApp, List<DataRule>> appDataRuleMap = dataDistributor.getAppDataRule();
		if(zkDriver==null) {
			zkDriver = ZkDriver.drive(zkAddress);
		}
		for(Map.Entry<DTSApp, List<DataRule>> entry : appDataRuleMap.entrySet()) {
			DTSApp app = entry.getKey();
			List<DataRule> dataRuleList = entry.getValue();
			/**
			 * 注册APP数据订阅信息到ZK
			 */
			initDownStream4App(dataRuleList,app);
		}
	}
	
	public void reloadByApp(DTSApp app) throws Exception {
		dataDistributor.reload();
		// The listener of a node made here for the first time is attached after the node's data, so
		// it never reports it; the senders, and with them the rules' topics, are reloaded here.
		senderManagement.reload();
		Map<DTSApp, List<DataRule>> appDataRuleMap = dataDistributor.getAppDataRule();
		if(zkDriver==null) {
			zkDriver = ZkDriver.drive(zkAddress);
		}
		// An app whose last rule is gone is no longer in the map; its node then lists no rules.
		List<DataRule> dataRuleList = appDataRuleMap.getOrDefault(app, new ArrayList<>());
		initDownStream4App(dataRuleList,app);
	}
	
	/**
	 * 注册app 到zk
	 * @param dataRuleList
	 * @param app
	 */
	public void initDownStream4App(List<DataRule> dataRuleList,DTSApp app) {
		// One node per app, e.g. "/dts/<ENV>/<appId>".
		String nodePath = DTSConstant.ZK_ROOT_NODE + app.getEnv().name() + "/" + app.getAppId();
		RegisterInfo newRegisterInfo = RegisterInfoBuilder.buildFromDataRule(dataRuleList,app);
		// Filter scripts are attached before comparing, so a script change alone also rewrites the
		// node.
		loadElScript(newRegisterInfo);
		if(zkDriver.checkExist(nodePath)) {
			RegisterInfo oldRegisterInfo = zkDriver.getNodeData(nodePath, RegisterInfo.class);
			// Nodes are compared by their JSON form. When nothing changed, the node is not written.
			if(!JSON.toJSONString(newRegisterInfo).equals(JSON.toJSONString(oldRegisterInfo))) {
				zkDriver.putData2Node(nodePath, JSON.toJSONString(newRegisterInfo));
			}
		}else {
			zkDriver.createNode(nodePath, JSON.toJSONString(newRegisterInfo));
		}
		
		// Any node change reloads the distributor and then the senders. Exceptions are only
		// logged, so the listener keeps running.
		if(watchedNodePaths.add(nodePath)) zkDriver.createListener(nodePath, new DTSListener<RegisterInfo>() {
			@Override
			public void dataChanged(RegisterInfo data) {
				log.info("[DTS] 监听到ZK APP节点[{}]数据发生变化:{}",data.getAppName(),JSON.toJSONString(data));
				try {
					dataDistributor.reload();
					senderManagement.reload();
				}catch(Exception e) {
					log.error("[DTS ERROR]： "+e.getMessage()+" Cause: "+e.getCause());
				}
			}
		}, false);
	}

	/**
	 * Items with no filter record keep their filterEl unset.
	 */
	private void loadElScript(RegisterInfo registerInfo) {
		List<RegisterItem> registerItems =  registerInfo.getRegisterItems();
		for(RegisterItem item : registerItems) {
			FilterPO filterPO = filterDao.findFilter(registerInfo.getEnv(), registerInfo.getAppName(), item.getTableName());
			if(filterPO==null) continue;
			item.setFilterEl(filterPO.getScript());
		}
	}
	
}
