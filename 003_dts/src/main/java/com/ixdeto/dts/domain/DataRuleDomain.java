/*
 * Turns stored data-rule records into runtime DataRule objects, each listing its apps with retry
 * topic names, and into view objects that carry an error count from RecordDao. It also creates,
 * queries and unlinks rules through DataRuleDao. Adding a rule derives its UUID and major topic
 * name from the table, the field selection and the environment before saving. refreshZK reads one
 * app's rules, builds a RegisterInfo from them and writes it as JSON to a ZooKeeper node keyed by
 * environment and app id. The environment list comes from ConfigDomain and a subscriber's tables
 * come from DTSInfoDomain.
 */
package com.ixdeto.dts.domain;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.dao.DataRuleDao;
import com.ixdeto.dts.dao.RecordDao;
import com.ixdeto.dts.data.DataRule;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.DataRulePO;
import com.ixdeto.dts.util.IDUtils;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.DTSTableInfo;
import com.ixdeto.dts.vo.DataRuleAddDTO;
import com.ixdeto.dts.vo.DataRuleVO;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.zk.RegisterInfoBuilder;
import com.ixdeto.dts.zk.ZkDriver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DataRuleDomain {

	@Autowired
	private DataRuleDao dataRuleDao;
	@Autowired
	private RecordDao recordDao;
	@Autowired
	private ConfigDomain configDomain;
	@Autowired
	private DTSInfoDomain dtsInfoDomain;

	/**
	 * DataRulePO to DataRule
	 * 
	 * @param po
	 * @return
	 */
	private DataRule convertDataRule(DataRulePO po) {
		List<String> fieldList = po.getFieldList();
		DTSEnv env = po.getEnv();
		// The rule gets the record's UUID, table name, allFields flag, field list, major topic
		// name and environment.
		DataRule dataRule = new DataRule(po.getUUID(),po.getTableName(),po.getAllFields(),
				fieldList, po.getMajorTopicName(), env);
		List<String> appIdList = po.getAppList();
		// With a null app list, setAppList is never called, so the DataRule keeps whatever app
		// list its constructor gave it.
		if(appIdList != null){
			List<DTSApp> apps = new LinkedList<DTSApp>();
			for(String appId : appIdList){
				// Each app takes the rule's environment and a retry topic name computed from that
				// environment and the app id.
				DTSApp app = new DTSApp(appId,dataRule.getEnv(),IDUtils.generateRetryTopicName(dataRule.getEnv(),appId));
				apps.add(app);
			}
			dataRule.setAppList(apps);
		}
		return dataRule;
	}

	/**
	 * DataRulePOList to DataRuleList
	 * 
	 * @param poList
	 * @return
	 */
	public List<DataRule> convertDataRuleList(List<DataRulePO> poList) {
		List<DataRule> dataRules = new LinkedList<>();
		for (DataRulePO po : poList) {
			DataRule dataRule = convertDataRule(po);
			dataRules.add(dataRule);
		}
		return dataRules;
	}

	/**
	 * DataRulePO to DataRuleVO
	 * 
	 * @param dataRulePO
	 * @return
	 */
	public DataRuleVO convertToDataRuleVO(DataRulePO dataRulePO) {
		DataRuleVO vo = BeanUtil.buildFrom(dataRulePO, DataRuleVO.class);
		vo.setFieldList(dataRulePO.getFieldList());
		// This runs one count query per view object, so converting n rules costs n extra queries
		// to recordDao.
		vo.setErrorCount(recordDao.countErrCountByDataRuleId(vo.getEnv(), vo.getUUID()));
		return vo;
	}

	/**
	 * DataRulePOList to DataRuleVOList
	 * 
	 * @param poList
	 * @return
	 */
	private List<DataRuleVO> convertToDataRuleVOList(List<DataRulePO> poList) {
		List<DataRuleVO> dataRuleVoList = new ArrayList<>();
		for (DataRulePO po : poList) {
			dataRuleVoList.add(convertToDataRuleVO(po));
		}
		return dataRuleVoList;
	}

	/**
	 * 查询所有有效的DataRule
	 * 
	 * @return
	 */
	public List<DataRule> findAllEnableDataRule() {
		// Only rules in the environments returned by ConfigDomain are loaded.
		List<DTSEnv> envs = configDomain.getEnvs();
		List<DataRulePO> poList = dataRuleDao.findDataRules(envs);
		return convertDataRuleList(poList);
	}

	/**
	 * 根据表名查询DataRule
	 * 
	 * @param tableName
	 * @return
	 */
	public List<DataRule> findEnableDataRule(String tableName) {
		List<DataRulePO> poList = dataRuleDao.findEnableDataRule(tableName);
		return convertDataRuleList(poList);
	}

	/**
	 * 新增数据规则
	 * 
	 * @param dataRuleAddDTO
	 */
	public void addDataRule(DataRuleAddDTO dataRuleAddDTO, DTSEnv env) {
		// CollectionUtils.isEmpty is true for both null and empty lists. Either case sets
		// allFields on the caller's DTO before the UID is computed, so the UID always sees the
		// final flag.
		if (CollectionUtils.isEmpty(dataRuleAddDTO.getFieldList())) {
			dataRuleAddDTO.setAllFields(true);
		}
		String uuid = IDUtils.generateRuleUID(dataRuleAddDTO.getTableName(), dataRuleAddDTO.isAllFields(),
				dataRuleAddDTO.getFieldList(), env);
		String majorTopicName = IDUtils.generateMajorTopicName(env, dataRuleAddDTO.getTableName(), uuid);
		// Properties are copied by name, and the field list is then set explicitly, as
		// convertToDataRuleVO also does.
		DataRulePO dataRulePO = BeanUtil.buildFrom(dataRuleAddDTO, DataRulePO.class);
		dataRulePO.setFieldList(dataRuleAddDTO.getFieldList());
		dataRulePO.setUUID(uuid);
		// A new rule starts enabled and is named after its table with the suffix "规则".
		dataRulePO.setEnable(true);
		dataRulePO.setRuleName(dataRuleAddDTO.getTableName() + "规则");
		dataRulePO.setEnv(env);
		dataRulePO.setAllFields(dataRuleAddDTO.isAllFields());
		dataRulePO.setMajorTopicName(majorTopicName);
		String appId = dataRuleAddDTO.getAppId();
		// The app id goes to the DAO separately from the rule record.
		dataRuleDao.createOrUpdateDataRule(dataRulePO,appId);
	}

	/**
	 * 删除规则对应的应用
	 * 
	 * @param app
	 * @param ruleUUID
	 */
	public void deleteDataRuleOfApp(DTSApp app, String ruleUUID){
		// The ZooKeeper node is not updated here; only refreshZK writes it.
		dataRuleDao.deleteAppFromDataRule(app.getEnv(),ruleUUID, app.getAppId());
	}
	
	/**
	 * 刷新zk dataRule数据
	 * @param app
	 */
	public void refreshZK(DTSApp app) {
		// The conversion is the same one findAllEnableDataRule uses, so each rule comes back with
		// its apps and retry topics.
		List<DataRulePO> dataRulePOList = dataRuleDao.findDataRuleByApp(app.getAppId(), app.getEnv());
		List<DataRule> dataRuleList = convertDataRuleList(dataRulePOList);
		RegisterInfo registerInfo = RegisterInfoBuilder.buildFromDataRule(dataRuleList, app);
		ZkDriver driver = ZkDriver.drive();
		// The environment's enum name is appended directly to ZK_ROOT_NODE. For environment X and
		// app "a1", the path is ZK_ROOT_NODE + "X/a1".
		String nodePath =  DTSConstant.ZK_ROOT_NODE+ app.getEnv().name() + "/" + app.getAppId();
		driver.putData2Node(nodePath, JSON.toJSONString(registerInfo));
	}


	/**
	 * 根据应用查询dataRule
	 * @param env
	 * @param app
	 * @return
	 */
	public List<DataRuleVO> findDataRuleByApp(DTSEnv env, String app) {
		List<DataRulePO> list = dataRuleDao.findDataRuleByApp(app, env);
		return convertToDataRuleVOList(list);

	}

	/**
	 * 根据环境查询dataRule
	 * @param env
	 * @return
	 */
	public List<DataRuleVO> findDataRule(DTSEnv env) {
		List<DataRulePO> list = dataRuleDao.findDataRules(env);
		return convertToDataRuleVOList(list);
	}

	/**
	 * The result includes the error count from convertToDataRuleVO.
	 */
	public DataRuleVO getDataRule(DTSEnv env, String uuid){
		DataRulePO rule = dataRuleDao.findDataRuleByUUID(env, uuid);
		// A missing UUID gives null.
		return rule == null ? null : convertToDataRuleVO(rule);
	}

	/**
	 * 获取DTS订阅表中数据规则信息
	 * @param env		环境
	 * @param subscriberId		dts应用id
	 * @return
	 */
	public List<DataRuleVO> getDTSDataRuleInfo(DTSEnv env, String subscriberId){
		List<DTSTableInfo> tableInfoList = dtsInfoDomain.getDTSTableInfo(env, subscriberId, false);
		// Guava's Lists.transform returns a lazy view, so getTableName runs each time an element
		// of the list is read.
		List<String> tableList = Lists.transform(tableInfoList, dtsTableInfo -> dtsTableInfo.getTableName());
		// This finds the rules in this environment whose table is any of the subscriber's tables.
		List<DataRulePO> dataRulePOList = dataRuleDao.findDataRuleByTable(env, tableList);
		return convertToDataRuleVOList(dataRulePOList);
	}

}
