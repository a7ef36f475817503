/*
 * Finds one filter for an env, app and table through MongoTemplate.findOne, which yields the first
 * match or null when none exists. No collection name is passed, so MongoTemplate uses the
 * collection mapped for FilterPO.
 */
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
     * Only enabled filters count.
     */
    @Override
    public FilterPO findFilter(DTSEnv env,String appId, String tableName) {
        // All four conditions must hold at once.
        Query query=new Query(Criteria.where("env").is(env)
                .and("enable").is(true)
                .and("appId").is(appId)
                .and("tableName").is(tableName));
        return this.mongoTemplate.findOne(query,FilterPO.class);
    }
}
