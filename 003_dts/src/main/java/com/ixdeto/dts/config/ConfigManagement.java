/*
 * Builds an in-memory map from each DTSEnv to its DTSConfig out of the ConfigDTOs that
 * ConfigDomain returns, and hands that map out to callers. loadConfigs builds a fresh map and
 * swaps it into the volatile cachedConfigs field in one assignment. getConfigs and getConfig load
 * the map on first use. Opening or closing a subscriber goes straight to ConfigDomain and leaves
 * the cached map as it was until loadConfigs runs again.
 */
package com.ixdeto.dts.config;

import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.domain.ConfigDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.SubscriberConfigType;
import com.ixdeto.dts.vo.ConfigDTO;
import com.ixdeto.dts.vo.SubscriberDTO;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigManagement {

    @Autowired
    private ConfigDomain configDomain;

    /**
     * Null until the first load, then replaced whole by loadConfigs and never edited in place by
     * this class, so a map already handed out stays a fixed snapshot.
     */
    private volatile Map<DTSEnv,DTSConfig> cachedConfigs;

    private SubscriberConfig convertSubscriberConfig(SubscriberDTO subscriberDTO){
        // Only ALIYUN_DTS is mapped; any other type gives null, and convertConfig adds that null
        // to the subscriber list as it is.
        if(subscriberDTO.getType()==SubscriberConfigType.ALIYUN_DTS){
            return BeanUtil.buildFrom(subscriberDTO,AliyunSubscriberConfig.class);
        }
        return null;
    }

    private DTSConfig convertConfig(ConfigDTO configDTO){
        DTSConfig config=BeanUtil.buildFrom(configDTO,DTSConfig.class);
        List<SubscriberDTO> subscriberDTOS=configDTO.getSubscribers();
        List<SubscriberConfig> subscriberConfigs=new LinkedList<>();
        config.setSubscriberConfigs(subscriberConfigs);
        for(SubscriberDTO subscriberDTO:subscriberDTOS){
            SubscriberConfig subscriberConfig=convertSubscriberConfig(subscriberDTO);
            subscriberConfigs.add(subscriberConfig);
        }
        return config;
    }

    public synchronized Map<DTSEnv,DTSConfig> loadConfigs(){
        Map<DTSEnv,DTSConfig> map=new HashMap<>();
        Map<DTSEnv, ConfigDTO> configMap=this.configDomain.getAllConfigs();
        for(DTSEnv env:configMap.keySet()){
            ConfigDTO configDTO=configMap.get(env);
            DTSConfig config=this.convertConfig(configDTO);
            map.put(env,config);
        }
        this.cachedConfigs=map;
        return map;
    }

    public Map<DTSEnv,DTSConfig> getConfigs(){
        if(this.cachedConfigs==null)
            this.loadConfigs();
        return this.cachedConfigs;
    }

    public synchronized DTSConfig getConfig(DTSEnv env){
        if(this.cachedConfigs==null)
            this.loadConfigs();
        return this.cachedConfigs.get(env);
    }

    public void openSubscriber(DTSEnv env,String uid){
        this.configDomain.openSubscriberConfig(env,uid);
    }

    public void closeSubscriber(DTSEnv env,String uid){
        this.configDomain.closeSubscriberConfig(env,uid);
    }
}
