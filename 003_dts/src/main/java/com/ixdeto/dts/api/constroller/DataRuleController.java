/*
 * Handles data rules per environment over HTTP: listing them in full or by app, fetching one by
 * uuid, adding one and removing one from an app. Reads go straight to DataRuleDomain. The two
 * writes first resolve the DTSApp through AppDomain, then change the rule, then call
 * DataDownStreamSyncer.reloadByApp for that app, so the reload runs after the change is stored.
 * Every handler logs a Throwable and maps it to CODE_QUERY_DATARULE_ERROR.
 */
package com.ixdeto.dts.api.constroller;

import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.domain.AppDomain;
import com.ixdeto.dts.domain.DataRuleDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.DTSOptResult;
import com.ixdeto.dts.vo.DataRuleAddDTO;
import com.ixdeto.dts.vo.DataRuleVO;
import com.ixdeto.dts.zk.DataDownStreamSyncer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * DataRule API
 *
 */
@RestController
@RequestMapping("/datarule")
public class DataRuleController {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private DataRuleDomain dataRuleDomain;
	
	@Autowired
	private AppDomain appDomain;
	
	@Autowired
	private DataDownStreamSyncer dataDownStreamSyncer;
	
	@RequestMapping(value = "/{env}/app/{app}", method = RequestMethod.GET)
	public DTSOptResult<List<DataRuleVO>> findDataRuleByApp(
			@PathVariable(value = "env") String env,
			@PathVariable(value = "app") String app) {
		try {
			List<DataRuleVO> list = dataRuleDomain.findDataRuleByApp(DTSEnv.valueOf(env.toUpperCase()), app);
			return DTSOptResult.successInstance(list);
		} catch (Throwable t) {
			String errorMsg = "查询规则数据发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DATARULE_ERROR, errorMsg);
		}
	}
	
	/**
	 * GET /datarule/dev/list matches the literal /{env}/list mapping instead, since Spring ranks
	 * it as more specific, so no rule can be fetched here with uuid "list".
	 */
	@RequestMapping(value = "/{env}/{uuid}", method = RequestMethod.GET)
	public DTSOptResult<DataRuleVO> getDataRule(@PathVariable(value = "env") String env, @PathVariable(value = "uuid") String uuid) {
		try {
			DataRuleVO rule = dataRuleDomain.getDataRule(DTSEnv.valueOf(env.toUpperCase()),uuid);
			// A missing rule is reported as a failure with its own message rather than as a
			// success holding null.
			if (rule == null) {
				return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DATARULE_ERROR, "这个规则不存在");
			}
			return DTSOptResult.successInstance(rule);
		} catch (Throwable t) {
			String errorMsg = "查询规则数据发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DATARULE_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/{env}/list", method = RequestMethod.GET)
	public DTSOptResult<List<DataRuleVO>> findDataRule(@PathVariable(value = "env") String env) {
		try {
			List<DataRuleVO> list = dataRuleDomain.findDataRule(DTSEnv.valueOf(env.toUpperCase()));
			return DTSOptResult.successInstance(list);
		} catch (Throwable t) {
			String errorMsg = "查询规则数据发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DATARULE_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/{env}/add", method = RequestMethod.POST)
	public DTSOptResult<Boolean> addDataRule(@PathVariable(value = "env") String env, @RequestBody DataRuleAddDTO dataRuleAddDTO) {
		// Parsed before the try, so an unknown env raises IllegalArgumentException to Spring
		// instead of producing a DTSOptResult failure.
		DTSEnv dtsEnv = DTSEnv.valueOf(env.toUpperCase());
		try {
			// The app is looked up before anything is written, so an exception here leaves the
			// rules unchanged; the same app object is then handed to reloadByApp.
			DTSApp app = appDomain.findAppById(dtsEnv,dataRuleAddDTO.getAppId());
			dataRuleDomain.addDataRule(dataRuleAddDTO,dtsEnv);
			// Runs only after addDataRule returns; if the reload throws, the rule stays added but
			// the caller still gets a failure result.
			dataDownStreamSyncer.reloadByApp(app);
			return DTSOptResult.successInstance(true);
		}  catch (Throwable t) {
			String errorMsg = "查询规则数据发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DATARULE_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/{env}/{uuid}/app/{appId}", method = RequestMethod.DELETE)
	public DTSOptResult<Boolean> deleteDataRuleOfApp(@PathVariable(value = "env") String env,
			@PathVariable(value = "uuid") String uuid,
			@PathVariable(value = "appId") String appId) {
		DTSEnv dtsEnv = DTSEnv.valueOf(env.toUpperCase());
		try {
			// Here the domain delete takes the resolved DTSApp, not the raw appId, so the lookup
			// must succeed before anything is removed.
			DTSApp app = appDomain.findAppById(dtsEnv,appId);
			dataRuleDomain.deleteDataRuleOfApp(app,uuid);
			dataDownStreamSyncer.reloadByApp(app);
			return DTSOptResult.successInstance(true);
		}  catch (Throwable t) {
			String errorMsg = "查询规则数据发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DATARULE_ERROR, errorMsg);
		}
	}
}
