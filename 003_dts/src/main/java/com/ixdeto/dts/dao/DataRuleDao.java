/*
 * Finds DataRulePO records by env, uuid, table or app, links an app id to a rule or removes it,
 * and counts the rules, and the distinct apps, tied to a table in one env.
 */
package com.ixdeto.dts.dao;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.DataRulePO;

import java.util.List;

public interface DataRuleDao {

    public List<DataRulePO> findDataRules(List<DTSEnv> env);

    public List<DataRulePO> findDataRules(DTSEnv env);

    public DataRulePO findDataRuleByUUID(DTSEnv env, String uuid);

    public List<DataRulePO> findAllDataRule();

    public List<DataRulePO> findEnableDataRule(String tableName);

    public boolean createOrUpdateDataRule(DataRulePO dataRulePO, String appId);

    public void deleteAppFromDataRule(DTSEnv env, String uuid, String appId);

    public List<DataRulePO> findDataRuleByApp(String appId,DTSEnv env);

    public Integer findAppCountByTable(DTSEnv env,String tableName);

    public Integer findRuleCountByTable(DTSEnv env,String tableName);

    public List<DataRulePO> findDataRuleByTable(DTSEnv env,List<String> tables);

}
