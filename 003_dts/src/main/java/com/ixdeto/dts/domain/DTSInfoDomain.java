/*
 * Asks the Alibaba Cloud DTS API for the subscription instance status of a configured subscriber
 * and maps it into three views: instance info, subscribed tables with optional counts, and apps
 * whose data rules reference those tables. Each path first resolves the subscriber config through
 * ConfigDomain.getSubscriberConfig, then calls getAliyunDTSStatusResponse. That method caches the
 * last successful response per subscriber uid and serves it when the live call throws.
 * getDTSAppInfo builds on getDTSTableInfo for its table names.
 */
package com.ixdeto.dts.domain;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.dts.model.v20180801.DescribeSubscriptionInstanceStatusRequest;
import com.aliyuncs.dts.model.v20180801.DescribeSubscriptionInstanceStatusResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.google.common.collect.Lists;
import com.ixdeto.common.utils.DateUtil;
import com.ixdeto.common.validation.Validation;
import com.ixdeto.dts.dao.AppDao;
import com.ixdeto.dts.dao.DataRuleDao;
import com.ixdeto.dts.dao.RecordDao;
import com.ixdeto.dts.enums.AliyunDTSInfoStatus;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.exception.DTSInfoGetException;
import com.ixdeto.dts.po.AppPO;
import com.ixdeto.dts.po.DataRulePO;
import com.ixdeto.dts.vo.AliyunDTSInfo;
import com.ixdeto.dts.vo.DTSAppSimpleVO;
import com.ixdeto.dts.vo.DTSTableInfo;
import com.ixdeto.dts.vo.SubscriberDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DTSInfoDomain {
    private Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private ConfigDomain configDomain;

    @Autowired
    private DataRuleDomain dataRuleDomain;

    @Autowired
    private DataRuleDao dataRuleDao;

    @Autowired
    private RecordDao recordDao;

    @Autowired
    private AppDao appDao;

    /**
     * Keyed by subscriber uid. A successful call replaces the entry, and entries are never
     * removed. A concurrent map is used because this singleton component can be called from
     * several request threads at once.
     */
    private Map<String, DescribeSubscriptionInstanceStatusResponse> aliyunInstanceCacheMap = new ConcurrentHashMap<>();


    public AliyunDTSInfo getDTSInfo(DTSEnv env, String subscriberId) {
        Validation.assertNotNull(env, "env为空");
        Validation.assertNotEmpty(subscriberId, "subscriberId为空");

        SubscriberDTO config = configDomain.getSubscriberConfig(env, subscriberId);
        Validation.assertNotNull(config, "没有这个subscriber的信息");

        // Any Throwable from fetching or mapping becomes DTSInfoGetException with a fixed message.
        // Examples are a status string with no AliyunDTSInfoStatus constant, or a null response
        // when the call failed and nothing was cached.
        try {

            DescribeSubscriptionInstanceStatusResponse response = getAliyunDTSStatusResponse(config);

            AliyunDTSInfo aliyunDTSInfo = new AliyunDTSInfo();
            aliyunDTSInfo.setId(response.getSubscriptionInstanceID());
            aliyunDTSInfo.setName(response.getSubscriptionInstanceName());
            aliyunDTSInfo.setPayType(response.getPayType());
            aliyunDTSInfo.setDataTypeDDL(response.getSubscriptionDataType().getDDL());
            aliyunDTSInfo.setDataTypeDML(response.getSubscriptionDataType().getDML());
            aliyunDTSInfo.setStatus(AliyunDTSInfoStatus.valueOf(response.getStatus()));
            aliyunDTSInfo.setErrorMessage(response.getErrorMessage());
            // The checkpoint and begin/end timestamps arrive as UTC strings and are parsed with
            // DateUtil.parseUTCDate.
            aliyunDTSInfo.setConsumptionCheckpoint(DateUtil.parseUTCDate(response.getConsumptionCheckpoint()));
            aliyunDTSInfo.setBeginTimestamp(DateUtil.parseUTCDate(response.getBeginTimestamp()));
            aliyunDTSInfo.setEndTimestamp(DateUtil.parseUTCDate(response.getEndTimestamp()));
            aliyunDTSInfo.setConsumptionClient(response.getConsumptionClient());

            return aliyunDTSInfo;
        } catch (Throwable t) {
            String errorMsg = "获取DTS订阅信息发生错误";
            throw new DTSInfoGetException(errorMsg);
        }
    }

    /**
     * Builds a new client on each call, using a fixed region and the subscriber's own access key
     * and secret. The subscriber's askForGUID serves as the subscription instance id. Returns null
     * when the call throws and no earlier response was cached.
     */
    private DescribeSubscriptionInstanceStatusResponse getAliyunDTSStatusResponse(SubscriberDTO config) {
        IClientProfile profile = DefaultProfile.getProfile("cn-hangzhou", config.getAccessKey(), config.getSecret());
        DefaultAcsClient client = new DefaultAcsClient(profile);

        DescribeSubscriptionInstanceStatusRequest request = new DescribeSubscriptionInstanceStatusRequest();
        request.setSubscriptionInstanceId(config.getAskForGUID());

        DescribeSubscriptionInstanceStatusResponse response = null;

        try {
            response = client.getAcsResponse(request);
            aliyunInstanceCacheMap.put(config.getUid(), response);
        } catch (Throwable t) {
            // fall back to the last successful response for this subscriber
            response = aliyunInstanceCacheMap.get(config.getUid());
        }

        return response;
    }

    /**
     * Exceptions here propagate as thrown, without the DTSInfoGetException wrapping that
     * getDTSInfo applies.
     */
    public List<DTSTableInfo> getDTSTableInfo(DTSEnv env, String subscriberId, boolean loadCount) {
        Validation.assertNotNull(env, "env为空");
        Validation.assertNotEmpty(subscriberId, "subscriberId为空");

        SubscriberDTO config = configDomain.getSubscriberConfig(env, subscriberId);
        Validation.assertNotNull(config, "没有这个subscriber的信息");


        DescribeSubscriptionInstanceStatusResponse response = getAliyunDTSStatusResponse(config);

        List<DescribeSubscriptionInstanceStatusResponse.SynchronousObject> list = response.getSubscriptionObject();

        // Flattens the table lists of all subscription objects in order, keeping a table twice if
        // two objects list it.
        List<String> tableList = new ArrayList<>();
        for (DescribeSubscriptionInstanceStatusResponse.SynchronousObject subObj : list) {
            tableList.addAll(subObj.getTableList());
        }

        List<DTSTableInfo> resultList = new ArrayList<>();
        for (String tableName : tableList) {
            // Counts cost three queries per table, so 10 tables mean 30 queries.
            if (loadCount) {
                Integer appCount = dataRuleDao.findAppCountByTable(env, tableName);
                Integer ruleCount = dataRuleDao.findRuleCountByTable(env, tableName);
                Integer errorCount = recordDao.countErrCountByTable(env, tableName);

                resultList.add(new DTSTableInfo(subscriberId, tableName, appCount, ruleCount, errorCount));
            } else {
                resultList.add(new DTSTableInfo(subscriberId, tableName));
            }
        }

        return resultList;
    }

    /**
     * Reuses getDTSTableInfo without counts just to collect table names. Lists.transform gives a
     * view over that list rather than a new list.
     */
    public List<DTSAppSimpleVO> getDTSAppInfo(DTSEnv env, String subscriberId) {

        List<DTSTableInfo> tableInfoList = getDTSTableInfo(env, subscriberId, false);
        List<String> tableList = Lists.transform(tableInfoList, (dtsTableInfo) -> dtsTableInfo.getTableName());
        List<DataRulePO> dataRulePOList = dataRuleDao.findDataRuleByTable(env, tableList);
        List<DTSAppSimpleVO> list = new ArrayList<>();
        for (DataRulePO item : dataRulePOList) {
            // Each app id in each matching rule triggers one app lookup. Repeats are dropped with
            // list.contains, which relies on DTSAppSimpleVO's equals, and the first-seen order is
            // kept.
            for (String appId : item.getAppList()) {
                AppPO app = appDao.findAppByAppId(env, appId);
                DTSAppSimpleVO simpleVO = new DTSAppSimpleVO(app.getAppId(), app.getAppName());
                if (!list.contains(simpleVO)) {
                    list.add(simpleVO);
                }
            }
        }
        return list;
    }
}
