/*
 * Answers AppDao queries from MongoDB through MongoTemplate, reading AppPO documents. The env
 * filters built from env.name() compare the stored env field with the enum constant's name as
 * text.
 */
package com.ixdeto.dts.dao.mongo;

import com.ixdeto.dts.dao.AppDao;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.AppPO;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class AppDaoMongoImpl implements AppDao {

    private static final String CollectionName="app";

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<AppPO> findApps(DTSEnv env){
        Query query=new Query(Criteria.where("env").is(env.name()));
        return this.mongoTemplate.find(query, AppPO.class,CollectionName);
    }

    @Override
    public List<AppPO> findAllApps(){
        return this.mongoTemplate.findAll(AppPO.class,CollectionName);
    }
    @Override
    public List<AppPO> findApps(List<DTSEnv> envs) {
        // Converts the envs to names so the $in filter compares strings; an empty list matches no
        // document.
        List<String> envNames=envs.stream().map(env->env.name()).collect(Collectors.toList());
        Query query=new Query(Criteria.where("env").in(envNames));
        return this.mongoTemplate.find(query, AppPO.class,CollectionName);
    }

    @Override
    public AppPO findAppByAppId(DTSEnv env,String appId){
        // Looks up by appId and env together; findOne returns the first match, or null when none
        // exists.
        Query query=new Query(Criteria.where("appId").is(appId).and("env").is(env));
        return this.mongoTemplate.findOne(query,AppPO.class);
    }

    @Override
    public List<AppPO> findAppByIdOrNameLike(DTSEnv env,String keyword){
        // the keyword is matched literally as a substring
        Pattern pattern=Pattern.compile("^.*"+Pattern.quote(String.valueOf(keyword))+".*$", Pattern.CASE_INSENSITIVE);
        // Both regexes share one pattern, so the keyword "ord" finds an app whose appId or appName
        // contains ORD in any case, but only within the given env. A null keyword becomes the text
        // "null" through String.valueOf.
        Query query=new Query(Criteria.where("env").is(env.name()).orOperator(Criteria.where("appId").regex(pattern), Criteria.where("appName").regex(pattern)));
        return this.mongoTemplate.find(query,AppPO.class,CollectionName);
    }
}
