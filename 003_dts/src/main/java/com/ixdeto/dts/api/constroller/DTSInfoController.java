/*
 * Exposes read-only views of an Aliyun DTS subscription, keyed by environment and subscriber id:
 * its basic info, its tables, its apps and its data rules. Each handler upper-cases env into a
 * DTSEnv, calls DTSInfoDomain (or DataRuleDomain for rules) and wraps the value in a DTSOptResult.
 * All four handlers fail the same way: any Throwable becomes CODE_QUERY_DTSINFO_ERROR with the
 * same fixed message, and the exception itself is not passed on to the caller.
 */
package com.ixdeto.dts.api.constroller;

import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.domain.DTSInfoDomain;
import com.ixdeto.dts.domain.DataRuleDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.vo.AliyunDTSInfo;
import com.ixdeto.dts.vo.DTSAppSimpleVO;
import com.ixdeto.dts.vo.DTSOptResult;
import com.ixdeto.dts.vo.DTSTableInfo;
import com.ixdeto.dts.vo.DataRuleVO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * API 调用 ：获取 Aliyun DTS 订阅信息
 *
 */
@RestController
@RequestMapping("/subscriber/aliyun")
public class DTSInfoController {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private DTSInfoDomain dtsInfoDomain;
	
	@Autowired
	private DataRuleDomain dataRuleDomain;
	
	@RequestMapping(value = "/info/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<AliyunDTSInfo> getAliyunDTSInfo(@PathVariable(value = "env") String env,
			@PathVariable(value="subscriberId") String subscriberId){
		try {
			// An env that matches no DTSEnv constant makes valueOf throw IllegalArgumentException,
			// which the catch below turns into the generic failure; for example "test" is
			// upper-cased to "TEST" and must match a constant of that exact name.
			AliyunDTSInfo info = dtsInfoDomain.getDTSInfo(DTSEnv.valueOf(env.toUpperCase()),subscriberId);
			return DTSOptResult.successInstance(info);
		} catch (Throwable t) {
			String errorMsg = "查询DTS基础信息异常";
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DTSINFO_ERROR, errorMsg);
		}
		
	}

	@RequestMapping(value = "/table/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<List<DTSTableInfo>> getAliyunDTSTable(@PathVariable(value = "env") String env,
			@PathVariable(value="subscriberId") String subscriberId){
		try {
			// Same path shape as getAliyunDTSInfo; the third argument to getDTSTableInfo is fixed
			// at true for every call from this endpoint.
			List<DTSTableInfo> list = dtsInfoDomain.getDTSTableInfo(DTSEnv.valueOf(env.toUpperCase()),subscriberId,true);
			return DTSOptResult.successInstance(list);
		} catch (Throwable t) {
			String errorMsg = "查询DTS基础信息异常";
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DTSINFO_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/app/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<List<DTSAppSimpleVO>> getAliyunDTSApp(@PathVariable(value = "env") String env,
			@PathVariable(value="subscriberId") String subscriberId){
		try {
			List<DTSAppSimpleVO> appList = dtsInfoDomain.getDTSAppInfo(DTSEnv.valueOf(env.toUpperCase()),subscriberId);
			return DTSOptResult.successInstance(appList);
		} catch (Throwable t) {
			String errorMsg = "查询DTS基础信息异常";
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DTSINFO_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/datarule/{env}/{subscriberId}", method = RequestMethod.GET)
	public DTSOptResult<List<DataRuleVO>> getAliyunDTSRuleData(@PathVariable(value = "env") String env,
			@PathVariable(value="subscriberId") String subscriberId){
		try {
			// Rules come from DataRuleDomain rather than DTSInfoDomain, but errors still report
			// the DTS-info code, not a data-rule code.
			List<DataRuleVO> list = dataRuleDomain.getDTSDataRuleInfo(DTSEnv.valueOf(env.toUpperCase()),subscriberId);
			return DTSOptResult.successInstance(list);
		} catch (Throwable t) {
			String errorMsg = "查询DTS基础信息异常";
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_DTSINFO_ERROR, errorMsg);
		}
	}
}
