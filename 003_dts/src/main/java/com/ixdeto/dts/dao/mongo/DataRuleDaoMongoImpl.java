/*
 * Serves DataRuleDao from the MongoDB collection "data_rule", where each DataRulePO ties one
 * table, its chosen fields and a topic to a list of app ids. Most reads keep only rules whose
 * enable flag is true, while findDataRuleByUUID returns a rule whatever its flag.
 * createOrUpdateDataRule and deleteAppFromDataRule add or remove one app id at a time in appList.
 * The count methods summarise enabled rules per env and table.
 */
package com.ixdeto.dts.dao.mongo;

import com.mongodb.client.result.UpdateResult;
import com.ixdeto.dts.dao.DataRuleDao;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.DataRulePO;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class DataRuleDaoMongoImpl implements DataRuleDao {

    private static final String CollectionName="data_rule";

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<DataRulePO> findDataRules(List<DTSEnv> envs){
        // The env names go into a $in filter, so only enabled rules in any of those envs come
        // back.
        List<String> envNames=envs.stream().map(env->env.name()).collect(Collectors.toList());
        Query query=new Query(Criteria.where("env").in(envNames).and("enable").is(true));
        return this.mongoTemplate.find(query, DataRulePO.class,CollectionName);
    }

    @Override
    public List<DataRulePO> findDataRules(DTSEnv env){
        Query query=new Query(Criteria.where("env").is(env.name()).and("enable").is(true));
        return this.mongoTemplate.find(query, DataRulePO.class,CollectionName);
    }

    @Override
    public DataRulePO findDataRuleByUUID(DTSEnv env,String uuid){
        Query query=new Query(Criteria.where("env").is(env.name()).and("uuid").is(uuid));
        return this.mongoTemplate.findOne(query, DataRulePO.class,CollectionName);
    }

    @Override
    public List<DataRulePO> findAllDataRule(){
        Query query=new Query(Criteria.where("enable").is(true));
        return this.mongoTemplate.find(query, DataRulePO.class,CollectionName);
    }

    @Override
    public List<DataRulePO> findEnableDataRule(String tableName){
        // Matches on tableName alone, so enabled rules for that table come back from every env.
        Query query=new Query(Criteria.where("tableName").is(tableName).and("enable").is(true));
        return this.mongoTemplate.find(query, DataRulePO.class,CollectionName);
    }

    @Override
    public boolean createOrUpdateDataRule(DataRulePO dataRulePO,String appId){
        // The uuid alone picks the document, so a rule is keyed by uuid across envs; upsert
        // inserts a new document when no document has that uuid.
        Query query=new Query(Criteria.where("uuid").is(dataRulePO.getUUID()));
        // Each call overwrites every field from dataRulePO, but createTime is written only on
        // insert. addToSet keeps appList free of duplicates: calling twice with app A leaves one
        // A.
        Update update=new Update()
                .set("env",dataRulePO.getEnv())
                .set("uuid",dataRulePO.getUUID())
                .set("ruleName",dataRulePO.getRuleName())
                .set("tableName",dataRulePO.getTableName())
                .set("fieldList",dataRulePO.getFieldList())
                .set("allFields",dataRulePO.getAllFields())
                .set("majorTopicName",dataRulePO.getMajorTopicName())
                .set("enable",dataRulePO.getEnable())
                .setOnInsert("createTime",new Date())
                .set("updateTime",new Date())
                .addToSet("appList",appId);
        UpdateResult result=this.mongoTemplate.upsert(query,update,CollectionName);
        // getUpsertedId is set only when a new document was inserted, so true means created and
        // false means an existing rule was updated.
        return result.getUpsertedId()!=null;
    }

    @Override
    public void deleteAppFromDataRule(DTSEnv env,String uuid,String appId){
        Query query=new Query(Criteria.where("env").is(env).and("uuid").is(uuid).and("appList").is(appId));
        // pull removes every occurrence of appId; the rule itself stays, even when appList ends up
        // empty.
        Update update=new Update().pull("appList",appId).set("updateTime",new Date());
        this.mongoTemplate.updateFirst(query,update, DataRulePO.class,CollectionName);
    }

    @Override
    public List<DataRulePO> findDataRuleByApp(String appId,DTSEnv env){
        Query query=new Query(Criteria.where("appList").is(appId).and("env").is(env).and("enable").is(true));
        return this.mongoTemplate.find(query, DataRulePO.class,CollectionName);
    }

    @Override
    public Integer findAppCountByTable(DTSEnv env, String tableName) {
        Query query=new Query(Criteria.where("env").is(env.name()).and("tableName").is(tableName).and("enable").is(true));
        List<DataRulePO> list=this.mongoTemplate.find(query,DataRulePO.class,CollectionName);
        Set<String> appSet=new HashSet<>();
        for(DataRulePO item:list){
            // The set merges app ids across rules, so rules with [a, b] and [b, c] count as 3
            // apps.
            appSet.addAll(item.getAppList());
        }
        return appSet.size();
    }

    @Override
    public Integer findRuleCountByTable(DTSEnv env, String tableName) {
        Query query=new Query(Criteria.where("env").is(env.name()).and("tableName").is(tableName).and("enable").is(true));
        // count returns a long, which is narrowed here to int.
        return (int)this.mongoTemplate.count(query,DataRulePO.class,CollectionName);
    }

    @Override
    public List<DataRulePO> findDataRuleByTable(DTSEnv env,List<String> tables){
        // Enabled rules in one env whose tableName is any of the given tables.
        Query query=new Query(Criteria.where("env").is(env.name()).and("tableName").in(tables).and("enable").is(true));
        return this.mongoTemplate.find(query,DataRulePO.class,CollectionName);
    }
}
