/*
 * Loads app records from AppDao for one environment or for every configured one, and turns them
 * into DTSApp views. Each view gets the recycle topic name from properties, and optionally an
 * error count from RecordDao. The search merges apps matched by id or name with subscribers that
 * ConfigDomain matches by name. It returns a single-item result when exactly one side has one hit
 * and the other side has none.
 */
package com.ixdeto.dts.domain;

import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.dao.AppDao;
import com.ixdeto.dts.dao.RecordDao;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.AppPO;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.DTSSearchResult;
import com.ixdeto.dts.vo.SubscriberDTO;
import com.ixdeto.kit.prop.PropConstants;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppDomain {

    @Autowired
    private AppDao appDao;

    @Autowired
    private RecordDao recordDao;

    @Autowired
    private ConfigDomain configDomain;

    /**
     * Copies the persisted fields into a new DTSApp with BeanUtil. It sets the
     * "kafka.recycle.topic" property value on every app. Only when loadErrCount is true does it
     * run one RecordDao count query, keyed by the app's env and appId.
     */
    private DTSApp convertApp(AppPO appPO, boolean loadErrCount) {
        DTSApp dtsApp = BeanUtil.buildFrom(appPO, DTSApp.class);
        dtsApp.setRecycleTopicName(PropConstants.getProperties("kafka.recycle.topic"));
        if (loadErrCount) {
            dtsApp.setErrorCount(recordDao.countErrCountByAppId(dtsApp.getEnv(), dtsApp.getAppId()));
        }
        return dtsApp;
    }

    /**
     * Keeps the DAO's order. With loadErrCount true, each app costs one extra count query, so 50
     * apps mean 50 queries.
     */
    private List<DTSApp> convertAppList(List<AppPO> appPOs, boolean loadErrCount) {
        List<DTSApp> apps = new LinkedList<>();
        for (AppPO appPO : appPOs) {
            DTSApp app = convertApp(appPO, loadErrCount);
            apps.add(app);
        }
        return apps;
    }

    /**
     * This method and findApp load error counts; findAllApps and findAppById skip them.
     */
    public List<DTSApp> findApps(DTSEnv env) {
        List<AppPO> appPOs = appDao.findApps(env);
        return convertAppList(appPOs, true);
    }

    public DTSApp findApp(DTSEnv env, String appId) {
        AppPO appPO = appDao.findAppByAppId(env, appId);
        return convertApp(appPO, true);
    }

    /**
     * Spans every env that ConfigDomain parsed from dts.server.envs. That list is empty when the
     * property is blank.
     */
    public List<DTSApp> findAllApps(){
        List<DTSEnv> envs = configDomain.getEnvs();
        List<AppPO> appPOs = appDao.findApps(envs);
        return convertAppList(appPOs, false);
    }

    public DTSApp findAppById(DTSEnv env, String appId){
        AppPO appPO = appDao.findAppByAppId(env, appId);
        return convertApp(appPO, false);
    }

    /**
     * loadErrorCount applies to both the app conversion and the subscriber lookup, so counts are
     * loaded for both result kinds or for neither.
     */
    public DTSSearchResult searchAppOrSubscriber(DTSEnv env, String keyword, boolean loadErrorCount){
        List<AppPO> appPOList = appDao.findAppByIdOrNameLike(env, keyword);
        List<DTSApp> dtsAppList = convertAppList(appPOList, loadErrorCount);
        List<SubscriberDTO> subscriberList = configDomain.findBySubscriberNameLike(env, keyword, loadErrorCount);
        // Example: one app and zero subscribers gives a single-app result. One app and one
        // subscriber falls through to the combined form, and so do zero apps and zero subscribers
        // (two empty lists).
        if(CollectionUtils.isNotEmpty(dtsAppList) && (dtsAppList.size()==1) && (CollectionUtils.isEmpty(subscriberList))){
            DTSApp app = dtsAppList.get(0);
            return new DTSSearchResult(app);
        } else if(CollectionUtils.isNotEmpty(subscriberList) && (subscriberList.size()==1) && (CollectionUtils.isEmpty(dtsAppList))){
            SubscriberDTO subscriber = subscriberList.get(0);
            return new DTSSearchResult(subscriber);
        } else {
            return new DTSSearchResult(dtsAppList, subscriberList);
        }
    }
}
