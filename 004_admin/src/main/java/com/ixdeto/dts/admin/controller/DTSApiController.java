/*
 * Exposes the admin REST API for transfer apps, subscribers, data rules and sync records, mostly
 * relaying each call with its env path segment to DTSFeignClient and returning that DTSOptResult
 * unchanged. A few endpoints combine or reshape results. One resolves a data rule's app ids into
 * full apps, and autocomplete merges list and single matches into simple views. Two cluster
 * endpoints split hosts or instances into a master and the rest, and getClusterInfo also lists
 * "beast-dts-server" instances through discovery and queries each one directly over the shared
 * RestTemplate.
 */
package com.ixdeto.dts.admin.controller;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.ixdeto.dts.admin.feign.DTSFeignClient;
import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.vo.AliyunDTSInfo;
import com.ixdeto.dts.vo.AutoCompleteVO;
import com.ixdeto.dts.vo.ClusterInfo;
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
import com.ixdeto.dts.vo.SubscriberClusterVO;
import com.ixdeto.dts.vo.SubscriberDTO;
import com.ixdeto.dts.vo.SubscriberInstanceDTO;
import com.ixdeto.dts.vo.SubscriberSimpleVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class DTSApiController {
	
	/**
	 * Remote DTS service client; nearly every endpoint below delegates straight to it.
	 */
	@Resource
	private DTSFeignClient dtsFeignClient;
	
	/**
	 * Used only by getClusterInfo, to list the running server instances.
	 */
	@Resource
	private DiscoveryClient discoveryClient;
	
	/**
	 * The RestTemplate bean from AdminConfiguration, used to call each server node directly.
	 */
	@Resource
	private RestTemplate restTemplate;
	
	/**
	 * A thin pass-through, like most endpoints here: env selects the environment remotely and the
	 * Feign result is returned as is.
	 */
	@RequestMapping(value="app/{env}/list", method=RequestMethod.GET)
	public DTSOptResult<List<DTSApp>> findApps(@PathVariable("env")String env){
		return dtsFeignClient.findApps(env);
	}
	
	@RequestMapping(value="app/{env}/{appId}", method=RequestMethod.GET)
	public DTSOptResult<DTSApp> findApp(@PathVariable("env")String env, @PathVariable("appId")String appId){
		return dtsFeignClient.findApp(env, appId);
	}
	
	@RequestMapping(value = "/app/{env}/datarule/{uuid}", method = RequestMethod.GET)
    public DTSOptResult<List<DTSApp>> findAppByDataRuleId(@PathVariable("env") String env, @PathVariable("uuid") String uuid){
	    // Reuses this controller's own getDataRule, so the rule comes from the same Feign call as
	    // the /datarule endpoint.
	    DTSOptResult<DataRuleVO> dataRuleResult = getDataRule(env, uuid);
	    if (dataRuleResult.getCode().equals(DTSConstant.CODE_SUCCESS)) {
	        List<String> appList = dataRuleResult.getData().getAppList();
	        List<DTSApp> dtsAppList = new ArrayList<>();
	        // One findApp remote call per app id, so a rule listing two app ids makes two calls
	        // and yields a two-element list; each result's data is added as is, even when it is
	        // null.
	        for (String app : appList) {
	            dtsAppList.add(findApp(env, app).getData());
	        }
	        return DTSOptResult.successInstance(dtsAppList);
	    } else {
	        // Any non-success code from the rule lookup is replaced by the rule-query error code;
	        // the original code and message are not passed on.
	        return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DATARULE_ERROR);
	    }
	}
	
	@RequestMapping(value = "/app/{env}/subscriber/{subscriberId}", method = RequestMethod.GET)
    public DTSOptResult<List<DTSAppSimpleVO>> getAppListBySubscriberId(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId){
	    return dtsFeignClient.getAliyunDTSApp(env, subscriberId);
    }
	
	@RequestMapping(value="/search/{env}/{key}", method=RequestMethod.GET)
	public DTSOptResult<DTSSearchResult> searchAppOrSubscriber(@PathVariable("env") String env, @PathVariable("key")String key){
	    return dtsFeignClient.searchAppOrSubscriber(env, key);
	}
	
	@RequestMapping(value="/autocomplete/{env}/{key}", method=RequestMethod.GET)
	public DTSOptResult<AutoCompleteVO> autocomplete(@PathVariable("env") String env, @PathVariable("key")String key){
	    // Uses the separate autocomplete Feign call rather than the search call, then reshapes its
	    // result.
	    DTSOptResult<DTSSearchResult> searchResult = dtsFeignClient.autocomplete(env, key);
	    // A missing payload becomes an empty search result, so the field reads below need no null
	    // check on the payload itself.
	    if (searchResult.getData() == null) searchResult.setData(new DTSSearchResult());
	    List<DTSAppSimpleVO> apps = new ArrayList<>();
	    // List matches are added first, then the single app if present, so two list hits plus one
	    // single hit give three entries.
	    if(CollectionUtils.isNotEmpty(searchResult.getData().getApps())){
	        // Lists.transform returns a lazy view; addAll copies it into the ArrayList, so the
	        // mapping runs once here.
	        apps.addAll(Lists.transform(searchResult.getData().getApps(), (e)-> new DTSAppSimpleVO(e.getAppId(), e.getAppName())));
	    }
	    if (searchResult.getData().getApp() != null) {
	        apps.add(new DTSAppSimpleVO(searchResult.getData().getApp().getAppId(), searchResult.getData().getApp().getAppName()));
	    }
	    
	    // Subscribers are gathered the same way: list matches first, then the single subscriber if
	    // set.
	    List<SubscriberSimpleVO> subscribers = new ArrayList<>();
	    if(CollectionUtils.isNotEmpty(searchResult.getData().getSubscribers())){
	        subscribers.addAll(Lists.transform(searchResult.getData().getSubscribers(), (s)-> new SubscriberSimpleVO(s.getUid(), s.getName(), s.getType())));
	    }
	    if (searchResult.getData().getSubscriber() != null) {
	        subscribers.add(new SubscriberSimpleVO(searchResult.getData().getSubscriber().getUid(), searchResult.getData().getSubscriber().getName(),
	                searchResult.getData().getSubscriber().getType()));
	    }
	    // Success is returned whatever the upstream code was; a search that brought no data gives
	    // two empty lists.
	    return DTSOptResult.successInstance(new AutoCompleteVO(apps, subscribers));
	}
	
	@RequestMapping(value = "/subscriber/{env}/list", method = RequestMethod.GET)
    public DTSOptResult<List<SubscriberDTO>> findSubscriber(@PathVariable("env") String env){
	    return dtsFeignClient.findSubscriber(env);
    }
	
	@RequestMapping(value = "/subscriber/{env}/{uuid}", method = RequestMethod.GET)
    public DTSOptResult<SubscriberDTO> findSubscriberById(@PathVariable("env") String env, @PathVariable("uuid") String uuid){
        return dtsFeignClient.findSubscriberById(env, uuid);
    }
	
	@RequestMapping(value = "/subscriber/{env}/add", method = RequestMethod.POST)
	DTSOptResult addSubscriber(@PathVariable("env") String env, @RequestBody SubscriberDTO config) {
	    return dtsFeignClient.addSubscriber(env, config);
	}
	
	@RequestMapping(value = "/subscriber/status/{env}/{subscriberId}", method = RequestMethod.GET)
	public Map getAliyunDTSStatus(@PathVariable("env")String env, @PathVariable("subscriberId")String subscriberId) {
	    // Returns a plain map rather than a DTSOptResult; status is null whenever the info lookup
	    // brings no data.
	    DTSOptResult<AliyunDTSInfo> result = getAliyunDTSInfo(env, subscriberId);
	    // The double-brace block is an anonymous HashMap subclass; it can read subscriberId and
	    // result because both are effectively final.
	    return new HashMap<String, Object>(){{
	        this.put("subscriberId", subscriberId);
	        this.put("status", result.getData() == null ? null : result.getData().getStatus());
	    }};
	}
	
	@RequestMapping(value = "/subscriber/cluster/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<ClusterInfo> getClusterInfo(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId) {
	    DTSOptResult<AliyunDTSInfo> result = getAliyunDTSInfo(env, subscriberId);
	    // a failed lookup is passed on
	    if (result.getData() == null) return DTSOptResult.failureInstance(result.getCode(), result.getMsg());
	    String consumptionClient = result.getData().getConsumptionClient();
	    String masterClient = null;
	    // the consuming client is given as "ip:port"; its ip marks the master node
	    if(StringUtils.isNotBlank(consumptionClient)) {
	        // Only the text before the first colon is kept; a value without a colon is used whole
	        // as the master ip.
	        masterClient = consumptionClient.split(":")[0];
	    }
	    // The service id is fixed and env is not used here, so every discovered instance counts as
	    // a cluster member.
	    List<ServiceInstance> hostList = discoveryClient.getInstances("beast-dts-server");
	    HostDTO masterHost = null;
	    List<HostDTO> slaveHosts = new ArrayList<HostDTO>();
	    for(ServiceInstance host : hostList) {
	        // Each node is asked for its own host info, one blocking call per instance, in
	        // discovery order.
	        String url = "http://" + host.getHost() + ":" + host.getPort() + "/node/getHostInfo";
	        HostDTO hostDTO = restTemplate.getForObject(url, HostDTO.class);
	        // A node's reported ip is compared with the consuming client's ip. With no consuming
	        // client set, or no match, masterHost stays null and every node goes to slaveHosts. If
	        // several nodes match, the last one is kept as master and the earlier ones land in
	        // neither group.
	        if(hostDTO.getIp().equals(masterClient)) {
	            masterHost = hostDTO;
	        } else {
	            slaveHosts.add(hostDTO);
	        }
	    }
	    ClusterInfo clusterInfo = new ClusterInfo(masterHost, slaveHosts);
	    return DTSOptResult.successInstance(clusterInfo);
	}
	
	@RequestMapping(value = "/subscriber/cluster/instance/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<SubscriberClusterVO> getSubscriberCluster(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId){
	    DTSOptResult<List<SubscriberInstanceDTO>> instanceRet = dtsFeignClient.findSubscriberCluster(env, subscriberId);
	    List<SubscriberInstanceDTO> instanceDTOList = instanceRet.getData();
	    // Null data is treated as a failed cluster lookup, and its code and message are passed on
	    // unchanged.
	    if (instanceDTOList == null) return DTSOptResult.failureInstance(instanceRet.getCode(), instanceRet.getMsg());
	    SubscriberClusterVO subscriberClusterVO = new SubscriberClusterVO();
	    List<SubscriberInstanceDTO> slaveInstances = new ArrayList<>();
	    // The slave list is set even when nothing is added, so callers get an empty list rather
	    // than null when only a master exists.
	    subscriberClusterVO.setSlaveInstances(slaveInstances);
	    for (SubscriberInstanceDTO instanceDTO : instanceDTOList){
	        // Each instance flagged as master overwrites the master slot, so with several flagged
	        // the last one wins and none of them is listed as a slave.
	        if (instanceDTO.isMaster()) {
	            subscriberClusterVO.setMasterInstance(instanceDTO);
	        } else {
	            slaveInstances.add(instanceDTO);
	        }
	    }
	    return DTSOptResult.successInstance(subscriberClusterVO);
	}
	
	@RequestMapping(value = "/subscriber/start", method = RequestMethod.POST)
	public DTSOptResult<String> startSubscriber(@RequestBody JSONObject param){
	    // env and subscriberId come from the JSON body here, not the path; a missing key gives
	    // null from getString, which is passed on as is.
	    String env = param.getString("env");
	    String subscriberId = param.getString("subscriberId");
	    return dtsFeignClient.startSubscriber(env, subscriberId);
	}
	
	@PostMapping("/subscriber/stop")
	public DTSOptResult<String> stopSubscriber(@RequestBody JSONObject param){
	    // Takes the same body shape as the start endpoint.
	    String env = param.getString("env");
	    String subscriberId = param.getString("subscriberId");
	    return dtsFeignClient.stopSubscriber(env, subscriberId);
	}
	
	@RequestMapping(value = "/subscriber/aliyun/info/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<AliyunDTSInfo> getAliyunDTSInfo(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId) {
	    return dtsFeignClient.getAliyunDTSInfo(env, subscriberId);
	}
	
	@RequestMapping(value = "/subscriber/aliyun/table/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<List<DTSTableInfo>> getAliyunDTSTable(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId){
	    return dtsFeignClient.getAliyunDTSTable(env, subscriberId);
	}
	
	@RequestMapping(value = "/datarule/{env}/app/{appId}", method = RequestMethod.GET)
	public DTSOptResult<List<DataRuleVO>> findDataRuleByApp(@PathVariable("env") String env, @PathVariable("appId") String appId){
 		return dtsFeignClient.findDataRuleByApp(env, appId);
	}
	
	@RequestMapping(value = "/datarule/{env}/{uuid}", method = RequestMethod.GET)
	public DTSOptResult<DataRuleVO> getDataRule(@PathVariable("env") String env, @PathVariable("uuid") String uuid){
		return dtsFeignClient.getDataRule(env, uuid);
	}
	
	@RequestMapping(value = "/datarule/{env}/list", method = RequestMethod.GET)
	public DTSOptResult<List<DataRuleVO>> findDataRule(@PathVariable("env") String env){
		return dtsFeignClient.findDataRule(env);
	}
	
	@RequestMapping(value = "/datarule/{env}/subscriber/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<List<DataRuleVO>> getAliyunDTSDataRule(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId) {
	    return dtsFeignClient.getAliyunDTSDataRule(env, subscriberId);
	}
	
	@RequestMapping(value = "/record/retry/{env}/{recordId}", method = RequestMethod.GET)
	public DTSOptResult retry(@PathVariable("env") String env,@PathVariable("recordId") String recordId) {
	    return dtsFeignClient.retry(env, recordId);
	}
	
	@RequestMapping(value = "/record/skip/{env}/{recordId}", method = RequestMethod.GET)
	public DTSOptResult skip(@PathVariable("env") String env,@PathVariable("recordId") String recordId) {
	    return dtsFeignClient.skip(env, recordId);
	}
	
	@PostMapping("/record/list")
	public DTSOptResult<PageQueryResult<RecordDTO>> findRecordByCond(@RequestBody RecordQueryReqDTO req){
	    // No env path segment here; the whole request body is forwarded to the record query
	    // unchanged.
	    return dtsFeignClient.findRecordByCond(req);
	}
	
}
