/*
 * Reads and edits per-environment DTS configuration records that ConfigDao stores, each holding a
 * list of subscriber configs. init parses the dts.server.envs property into the env list used by
 * getAllConfigs and by AppDomain.findAllApps. Reads convert only ALIYUN_DTS subscribers into DTOs,
 * overlay live status from SubscriberManagement, and may add per-subscriber error counts from
 * RecordDao. Writes first load the env's ConfigPO, then hand it with a version number to ConfigDao
 * to add, update, open or close a subscriber.
 */
package com.ixdeto.dts.domain;

import com.google.common.collect.Lists;
import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.common.validation.Validation;
import com.ixdeto.dts.config.SubscriberConfig;
import com.ixdeto.dts.dao.ConfigDao;
import com.ixdeto.dts.dao.RecordDao;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.SubscriberConfigType;
import com.ixdeto.dts.po.ConfigPO;
import com.ixdeto.dts.po.SubscriberConfigPO;
import com.ixdeto.dts.subscriber.Subscriber;
import com.ixdeto.dts.subscriber.SubscriberManagement;
import com.ixdeto.dts.vo.ConfigDTO;
import com.ixdeto.dts.vo.SubscriberDTO;
import com.ixdeto.kit.id.UniqueIdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConfigDomain {
    @Autowired
    private ConfigDao configDao;

    @Autowired
    private RecordDao recordDao;

    @Value("${dts.server.envs}")
    private String serverEnvs;

    /**
     * Filled once in init; getEnvs hands out this same list instance.
     */
    private List<DTSEnv> envs;

    @Autowired
    private SubscriberManagement subscriberManagement;

    @PostConstruct
    public void init() {
        // Example: "dev, prod" splits into "dev" and " prod", then trim and uppercase give
        // DTSEnv.valueOf("DEV") and valueOf("PROD"). A name with no matching constant makes
        // valueOf throw IllegalArgumentException, which fails bean initialisation.
        if (StringUtils.isNotBlank(serverEnvs)){
            String[] envArr = serverEnvs.split(",");
            envs = Arrays.stream(envArr).map(e -> DTSEnv.valueOf(e.trim().toUpperCase())).collect(Collectors.toList());
        } else {
            envs = Lists.newArrayList();
        }
    }

    /**
     * Subscribers of any type other than ALIYUN_DTS are dropped. Each kept DTO gets its env from
     * the parent config. Status is overwritten only when SubscriberManagement holds a subscriber
     * for that uid; otherwise the status stays whatever BeanUtil copied.
     */
    private ConfigDTO convertConfig(ConfigPO po) {
        ConfigDTO configDTO = BeanUtil.buildFrom(po, ConfigDTO.class);

        List<SubscriberConfigPO> subscriberConfigPOs = po.getSubscribers();
        List<SubscriberDTO> subscriberConfigs = new LinkedList<>();
        for (SubscriberConfigPO subscriberConfigPO : subscriberConfigPOs) {
            if (subscriberConfigPO.getType() == SubscriberConfigType.ALIYUN_DTS) {
                SubscriberDTO subscriberConfig = BeanUtil.buildFrom(subscriberConfigPO, SubscriberDTO.class);
                subscriberConfig.setEnv(configDTO.getEnv());

                Subscriber subscriber = subscriberManagement.getSubscriber(subscriberConfig.getUid());
                if(subscriber != null) {
                    subscriberConfig.setStatus(subscriber.getStatus());
                }

                subscriberConfigs.add(subscriberConfig);
            }
        }
        configDTO.setSubscribers(subscriberConfigs);
        return configDTO;
    }

    /**
     * Keyed by env, so if the DAO returned two configs for one env the later one would replace the
     * earlier. No error counts are loaded here.
     */
    public Map<DTSEnv, ConfigDTO> getAllConfigs() {
        List<ConfigPO> poList = configDao.getConfigs(envs);
        Map<DTSEnv, ConfigDTO> configs = new HashMap<>();
        for (ConfigPO po : poList) {
            ConfigDTO configDTO = convertConfig(po);
            configs.put(configDTO.getEnv(), configDTO);
        }
        return configs;
    }

    /**
     * Returns null when the env has no config. With loadErrCount true, it runs one count query per
     * kept subscriber.
     */
    public ConfigDTO getConfigByEnv(DTSEnv env, boolean loadErrCount) {
        ConfigPO configPO = configDao.getConfigByEnv(env);
        if (configPO == null) {
            return null;
        }

        ConfigDTO config = convertConfig(configPO);
        if(loadErrCount) {
            for(SubscriberDTO item : config.getSubscribers()){
                item.setErrorCount(recordDao.countErrCountBySubscriberId(env, item.getUid()));
            }
        }

        return config;
    }

    /**
     * Searches the raw PO list, including non-ALIYUN_DTS subscribers, and skips entries whose uid
     * is null. Returns null when nothing matches.
     */
    private SubscriberConfigPO getSubscriberConfigPOFromConfig(ConfigPO configPO, String uid) {
        for (SubscriberConfigPO subscriberConfigPO : configPO.getSubscribers()) {
            String subUID = subscriberConfigPO.getUid();
            if (subUID != null && subUID.equals(uid)) {
                return subscriberConfigPO;
            }
        }
        return null;
    }

    /**
     * Passes the version just read from the stored config along with the uid;
     * closeSubscriberConfig does the same with false.
     */
    public void openSubscriberConfig(DTSEnv env, String uid) {
        ConfigPO configPO = configDao.getConfigByEnv(env);
        configDao.openOrCloseSubscriber(configPO, uid, true, configPO.getVersion());
    }

    public void closeSubscriberConfig(DTSEnv env, String uid) {
        ConfigPO configPO = configDao.getConfigByEnv(env);
        configDao.openOrCloseSubscriber(configPO, uid, false, configPO.getVersion());
    }

    /**
     * Loads error counts for every subscriber in the env, even though at most one is returned, and
     * only sees ALIYUN_DTS subscribers.
     */
    public SubscriberDTO getSubscriberConfig(DTSEnv env, String uid) {
        ConfigDTO configDTO = getConfigByEnv(env, true);
        if (configDTO == null) {
            return null;
        }
        for (SubscriberDTO subscriberConfig : configDTO.getSubscribers()) {
            String subUID = subscriberConfig.getUid();
            if (subUID != null && subUID.equals(uid)) {
                return subscriberConfig;
            }
        }
        return null;
    }

    public List<DTSEnv> getEnvs(){
        return envs;
    }

    /**
     * A blank uid is replaced by a generated id, and a supplied uid is kept. The returned uid lets
     * callers address the new subscriber.
     */
    public String addSubscriberConfig(DTSEnv env, SubscriberDTO subscriberDTO){
        SubscriberConfigPO subscriberConfigPO = BeanUtil.buildFrom(subscriberDTO,SubscriberConfigPO.class);
        if(StringUtils.isBlank(subscriberConfigPO.getUid())){
            subscriberConfigPO.setUid(UniqueIdGenerator.generateId().toString());
        }

        ConfigPO configPO = configDao.getConfigByEnv(env);
        Validation.assertNotNull(configPO, "不存在该环境[" + env.name() + "]的配置信息!");

        // New subscribers are always stored as enabled, whatever the DTO held.
        subscriberConfigPO.setEnable(true);
        configDao.addSubscriber(configPO, subscriberConfigPO);
        return subscriberConfigPO.getUid();
    }

    /**
     * Partial update: only the non-null values among accessKey, secret, askForGUID and enable
     * overwrite the stored subscriber; other stored fields are left as they were. The caller's
     * lastVersion, not the version just read, is passed to the DAO.
     */
    public void updateSubscriberConfig(DTSEnv env, SubscriberConfig subscriberConfig, Integer lastVersion) {
        String uid = subscriberConfig.getUid();
        Validation.assertNotNull(uid, "订阅者UID为空!");

        ConfigPO configPO = configDao.getConfigByEnv(env);
        Validation.assertNotNull(configPO, "不存在该环境的配置[" + env.name() + "]");

        SubscriberConfigPO updateSubscriberConfigPO = getSubscriberConfigPOFromConfig(configPO, uid);
        Validation.assertNotNull(updateSubscriberConfigPO, "您要修改的订阅者配置不存在!");
        SubscriberConfigPO newSubscriberConfig = BeanUtil.buildFrom(subscriberConfig, SubscriberConfigPO.class);
        if(newSubscriberConfig.getAccessKey() != null) updateSubscriberConfigPO.setAccessKey(newSubscriberConfig.getAccessKey());
        if(newSubscriberConfig.getSecret() != null) updateSubscriberConfigPO.setSecret(newSubscriberConfig.getSecret());
        if(newSubscriberConfig.getAskForGUID() != null) updateSubscriberConfigPO.setAskForGUID(newSubscriberConfig.getAskForGUID());
        if(newSubscriberConfig.getEnable() != null) updateSubscriberConfigPO.setEnable(newSubscriberConfig.getEnable());

        // updateTime is stamped even when no field changed.
        updateSubscriberConfigPO.setUpdateTime(new Date());
        configDao.updateSubscriber(configPO, updateSubscriberConfigPO, lastVersion);
    }

    /**
     * Case-insensitive substring match, so an empty name matches every subscriber. Returns an
     * empty list when the env has no config.
     */
    public List<SubscriberDTO> findBySubscriberNameLike(DTSEnv env, String name, boolean loadErrorCount){
        List<SubscriberDTO> list = new ArrayList<>();
        ConfigDTO configDTO = getConfigByEnv(env, loadErrorCount);
        if(configDTO != null){
            for(SubscriberDTO item : configDTO.getSubscribers()){
                if(item.getName().toUpperCase().contains(name.toUpperCase())){
                    list.add(item);
                }
            }
        }
        return list;
    }
}
