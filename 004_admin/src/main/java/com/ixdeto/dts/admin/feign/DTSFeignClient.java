/*
 * Declares the remote HTTP API of the beast-dts-server service so admin code can call it as plain
 * Java methods, with Spring Cloud OpenFeign building the implementation at runtime. Every call
 * except getHostInfo and findRecordByCond is scoped by an env path segment. Every answer except
 * getHostInfo comes wrapped in DTSOptResult. The calls cover apps, subscribers and their
 * instances, Aliyun DTS details, data rules, and record retry, skip and paged listing. No state is
 * held here, so each method is one independent request.
 */
package com.ixdeto.dts.admin.feign;

import com.ixdeto.dts.vo.AliyunDTSInfo;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.DTSAppSimpleVO;
import com.ixdeto.dts.vo.DTSOptResult;
import com.ixdeto.dts.vo.DTSSearchResult;
import com.ixdeto.dts.vo.DTSTableInfo;
import com.ixdeto.dts.vo.DataRuleVO;
import com.ixdeto.dts.vo.HostDTO;
import com.ixdeto.dts.vo.PageQueryResult;
import com.ixdeto.dts.vo.RecordDTO;
import com.ixdeto.dts.vo.RecordQueryReqDTO;
import com.ixdeto.dts.vo.SubscriberDTO;
import com.ixdeto.dts.vo.SubscriberInstanceDTO;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

/**
 * The value is a service name, not a URL; OpenFeign resolves it to an instance through the
 * application's service discovery and load balancing, so the server must be registered under
 * exactly this name.
 */
@FeignClient("beast-dts-server")
public interface DTSFeignClient {

    /**
     * 查询应用列表
     */
    @RequestMapping(value = "/app/{env}/list", method = {GET})
    DTSOptResult<List<DTSApp>> findApps(@PathVariable("env") String env);

    /**
     * 查询单个应用
     */
    @RequestMapping(value = "/app/{env}/{appId}", method = {GET})
    DTSOptResult<DTSApp> findApp(@PathVariable("env") String env, @PathVariable("appId") String appId);

    /**
     * Search and autocomplete take the same parameters and return the same result type, differing
     * only in the server route; the key travels as a path segment, not a query parameter.
     */
    @RequestMapping(value = "/search/{env}/{key}", method = {GET})
    DTSOptResult<DTSSearchResult> searchAppOrSubscriber(@PathVariable("env") String env, @PathVariable("key") String key);

    @RequestMapping(value = "/autocomplete/{env}/{key}", method = {GET})
    DTSOptResult<DTSSearchResult> autocomplete(@PathVariable("env") String env, @PathVariable("key") String key);

    @RequestMapping(value = "/subscriber/{env}/list", method = {GET})
    DTSOptResult<List<SubscriberDTO>> findSubscriber(@PathVariable("env") String env);

    @RequestMapping(value = "/subscriber/{env}/{uuid}", method = {GET})
    DTSOptResult<SubscriberDTO> findSubscriberById(@PathVariable("env") String env, @PathVariable("uuid") String uuid);

    /**
     * The subscriber is serialised as the JSON request body, and the reply payload is a raw Map,
     * so callers read its keys without type checks.
     */
    @RequestMapping(value = "/subscriber/{env}/add", method = {POST})
    DTSOptResult<Map> addSubscriber(@PathVariable("env") String env, @RequestBody SubscriberDTO subscriber);

    /**
     * This call takes no env and returns its DTO unwrapped, so there is no DTSOptResult status to
     * inspect.
     */
    @RequestMapping(value = "/node/getHostInfo", method = {GET})
    HostDTO getHostInfo();

    /**
     * Lists the instances of one subscriber, identified by the same uuid used in
     * findSubscriberById.
     */
    @RequestMapping(value = "/subscriber/{env}/{uuid}/cluster", method = {GET})
    DTSOptResult<List<SubscriberInstanceDTO>> findSubscriberCluster(@PathVariable("env") String env, @PathVariable("uuid") String uuid);

    /**
     * Start and stop send no body; the env and subscriber id travel only in the path.
     */
    @RequestMapping(value = "/subscriber/start/{env}/{subscriberId}", method = {POST})
    DTSOptResult<String> startSubscriber(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId);
    
    @RequestMapping(value = "/subscriber/stop/{env}/{subscriberId}", method = {POST})
    DTSOptResult<String> stopSubscriber(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId);

    /**
     * The four aliyun calls share one shape, env plus subscriberId, and each returns a different
     * view of that subscriber.
     */
    @RequestMapping(value = "/subscriber/aliyun/info/{env}/{subscriberId}", method = {GET})
    DTSOptResult<AliyunDTSInfo> getAliyunDTSInfo(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId);

    @RequestMapping(value = "/subscriber/aliyun/table/{env}/{subscriberId}", method = {GET})
    DTSOptResult<List<DTSTableInfo>> getAliyunDTSTable(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId);

    @RequestMapping(value = "/subscriber/aliyun/app/{env}/{subscriberId}", method = {GET})
    DTSOptResult<List<DTSAppSimpleVO>> getAliyunDTSApp(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId);

    @RequestMapping(value = "/subscriber/aliyun/datarule/{env}/{subscriberId}", method = {GET})
    DTSOptResult<List<DataRuleVO>> getAliyunDTSDataRule(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId);

    /**
     * Data rules can be fetched per app, per uuid, or as a whole-environment list.
     */
    @RequestMapping(value = "/datarule/{env}/app/{app}", method = { GET })
    DTSOptResult<List<DataRuleVO>> findDataRuleByApp(@PathVariable("env") String env, @PathVariable("app") String app);

    @RequestMapping(value = "/datarule/{env}/{uuid}", method = {GET})
    DTSOptResult<DataRuleVO> getDataRule(@PathVariable("env") String env, @PathVariable("uuid") String uuid);

    @RequestMapping(value = "/datarule/{env}/list", method = { GET })
    DTSOptResult<List<DataRuleVO>> findDataRule(@PathVariable("env") String env);

    /**
     * Retry and skip act on one record by id and return a raw DTSOptResult, so the payload type is
     * not checked at compile time.
     */
    @RequestMapping(value = "/record/retry/{env}/{recordId}", method = {GET})
    DTSOptResult retry(@PathVariable("env") String env, @PathVariable("recordId") String recordId);

    @RequestMapping(value = "/record/skip/{env}/{recordId}", method = {GET})
    DTSOptResult skip(@PathVariable("env") String env, @PathVariable("recordId") String recordId);

    /**
     * This is the only record query that carries its filters in a JSON body instead of the path,
     * and it returns one page of RecordDTO.
     */
    @RequestMapping(value = "/record/list", method = {POST})
    DTSOptResult<PageQueryResult<RecordDTO>> findRecordByCond(@RequestBody RecordQueryReqDTO query);
}
