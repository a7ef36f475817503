package com.ixdeto.dts.dao.mongo;

import com.ixdeto.dts.dao.FilterDao;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.FilterPO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class FilterDaoMongoImpl implements FilterDao {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * configGroup is matched against appId and topic against tableName; only enabled filters
     * count.
     */
    @Override
    public FilterPO findFilters(DTSEnv env,String configGroup, String topic) {
        Query query=new Query(Criteria.where("env").is(env)
                .and("enable").is(true)
                .and("appId").is(configGroup)
                .and("tableName").is(topic));
        // No collection is named, so the one mapped for FilterPO is used; null when nothing
        // matches.
        return this.mongoTemplate.findOne(query,FilterPO.class);
    }
}
