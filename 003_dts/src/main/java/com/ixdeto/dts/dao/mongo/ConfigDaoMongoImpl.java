/*
 * Stores the configuration in the MongoDB collection "config", as a ConfigPO document per env that
 * holds a list of subscribers. addSubscriber appends to that list with $push, while
 * updateSubscriber and openOrCloseSubscriber edit the caller's copy of the list and write it back
 * whole. Each write sets updateTime and raises version by one. The two whole-list writes also
 * require the stored version to equal lastVersion, so if another writer moved it on first, nothing
 * matches and Validation.assertTrue fails.
 */
package com.ixdeto.dts.dao.mongo;

import com.mongodb.client.result.UpdateResult;
import com.ixdeto.common.validation.Validation;
import com.ixdeto.dts.dao.ConfigDao;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.ConfigPO;
import com.ixdeto.dts.po.SubscriberConfigPO;
import com.ixdeto.dts.util.IDUtils;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class ConfigDaoMongoImpl implements ConfigDao {

    private static final String CollectionName="config";


    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<ConfigPO> getAllConfigs(){
        return this.mongoTemplate.findAll(ConfigPO.class,CollectionName);
    }

    @Override
    public List<ConfigPO> getConfigs(List<DTSEnv> env){
        List<String> envNames=env.stream().map(e->e.name()).collect(Collectors.toList());
        Query query=new Query(Criteria.where("env").in(envNames));
        return this.mongoTemplate.find(query, ConfigPO.class,CollectionName);
    }

    @Override
    public ConfigPO getConfigByEnv(DTSEnv env){
        Query query=new Query(Criteria.where("env").is(env.name()));
        return this.mongoTemplate.findOne(query,ConfigPO.class,CollectionName);
    }


    /**
     * Field checks shared by addSubscriber and updateSubscriber, run before any query is built.
     */
    private void validateAliyunSubscriber(SubscriberConfigPO subscriberConfigPO){
        Validation.assertNotNull(subscriberConfigPO.getType(),"订阅者类型为空!");
        Validation.assertNotNull(subscriberConfigPO.getAccessKey(),"订阅者的AccessKey为空!");
        Validation.assertNotNull(subscriberConfigPO.getSecret(),"订阅者的Secret为空!");
        Validation.assertNotNull(subscriberConfigPO.getAskForGUID(),"订阅者的AskForGUID为空!");
        Validation.assertNotNull(subscriberConfigPO.getEnable(),"订阅者是否可用为空!");
    }


    @Override
    public void addSubscriber(ConfigPO configPO,SubscriberConfigPO subscriberConfigPO){
        /*validate*/
        Validation.assertNotNull(configPO.getId(),"配置信息ID为空!");
        validateAliyunSubscriber(subscriberConfigPO);

        /*update query*/
        Query query=new Query(Criteria.where("id").is(configPO.getId()));

        Update update=new Update();
        // The uid is generated here, so any uid the caller set is replaced; the create and update
        // times are both now.
        subscriberConfigPO.setCreateTime(new Date());
        subscriberConfigPO.setUpdateTime(new Date());
        subscriberConfigPO.setUid(IDUtils.generateUID());
        update.set("updateTime",new Date());
        // This query has no version guard: the push is a single-document update, so it appends
        // even when the caller's ConfigPO is stale. version still rises, so later guarded writes
        // see the change.
        update.inc("version",1);
        update.push("subscribers",subscriberConfigPO);
        UpdateResult result=this.mongoTemplate.updateFirst(query,update,ConfigPO.class,CollectionName);
        /*validate result*/
        Validation.assertTrue(result.isModifiedCountAvailable()&&result.getModifiedCount()>0,"添加订阅者失败,请稍后再试!");
    }

    @Override
    public void updateSubscriber(ConfigPO configPO,SubscriberConfigPO subscriberConfigPO,Integer lastVersion){
        Validation.assertNotNull(configPO.getId(),"配置信息ID为空!");
        Validation.assertNotNull(lastVersion,"上一次配置信息版本为空!");
        Validation.assertNotNull(subscriberConfigPO.getUid(),"订阅者UID为空!");
        validateAliyunSubscriber(subscriberConfigPO);

        // Matches only while the stored version still equals lastVersion: with lastVersion 4 and a
        // stored 5, nothing is modified and the final assertion fails.
        Query query=new Query(Criteria.where("id").is(configPO.getId()).and("version").is(lastVersion));

        Update update=new Update();
        // The createTime set here is replaced by the stored subscriber's own createTime when a uid
        // matches below.
        subscriberConfigPO.setCreateTime(new Date());
        subscriberConfigPO.setUpdateTime(new Date());
        update.set("updateTime",new Date());
        update.inc("version",1);

        // replace the subscriber that has the same uid
        List<SubscriberConfigPO> subscriberConfigPOs=configPO.getSubscribers();
        for(SubscriberConfigPO subPo : subscriberConfigPOs) {
            String uid = subPo.getUid();
            if (uid != null && uid.equals(subscriberConfigPO.getUid())) {
                subscriberConfigPO.setCreateTime(subPo.getCreateTime());
                // Removing inside the for-each loop works only because break follows at once. The
                // replacement goes to the end of the list, so the subscriber's position changes.
                subscriberConfigPOs.remove(subPo);
                subscriberConfigPOs.add(subscriberConfigPO);
                break;
            }
        }

        // The whole list is written, not one element; if no uid matched, the list goes back as it
        // was read, and version is still raised.
        update.set("subscribers",subscriberConfigPOs);

        UpdateResult result=this.mongoTemplate.updateFirst(query,update,ConfigPO.class,CollectionName);
        /*validate result*/
        Validation.assertTrue(result.isModifiedCountAvailable()&&result.getModifiedCount()>0,"修改订阅者失败，请稍后再试!");

    }

    @Override
    public void openOrCloseSubscriber(ConfigPO configPO,String uid,Boolean open,Integer lastVersion){
        Validation.assertNotNull(configPO.getId(),"配置信息ID为空!");
        Validation.assertNotNull(lastVersion,"上一次配置信息版本为空!");
        Validation.assertNotNull(uid,"订阅者UID为空!");

        // Sets opened on the subscriber whose uid matches, in the caller's list; an unknown uid
        // leaves the list unchanged, but the write below still goes ahead.
        List<SubscriberConfigPO> subscriberConfigPOs=configPO.getSubscribers();
        for(SubscriberConfigPO subPo:subscriberConfigPOs){
            String subUid=subPo.getUid();
            if(subUid!=null&&subUid.equals(uid)){
               Validation.assertTrue(subPo.getOpened()!=open,"订阅者已打开/已关闭");
               subPo.setOpened(open);
               break;
            }
        }

        // Same version guard as updateSubscriber, so a stale configPO makes the write fail instead
        // of overwriting newer subscribers.
        Query query=new Query(Criteria.where("id").is(configPO.getId()).and("version").is(lastVersion));
        Update update=new Update();
        update.set("updateTime",new Date());
        update.inc("version",1);
        update.set("subscribers",subscriberConfigPOs);

        UpdateResult result=this.mongoTemplate.updateFirst(query,update,ConfigPO.class,CollectionName);
        Validation.assertTrue(result.isModifiedCountAvailable()&&result.getModifiedCount()>0,"关闭订阅者失败，请稍后再试!");
    }


}
