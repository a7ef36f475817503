/*
 * Serves read-only lookups of apps per environment over HTTP, delegating to AppDomain and wrapping
 * each outcome in a DTSOptResult. Both endpoints upper-case the env path segment and parse it into
 * a DTSEnv. Any Throwable, including an unknown env, is logged and turned into a failure with the
 * same query error code.
 */
package com.ixdeto.dts.api.constroller;

import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.domain.AppDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.DTSOptResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/app")
public class AppController {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private AppDomain appDomain;
	
	/**
	 * Spring prefers this literal path over /{env}/{appId}, so GET /app/dev/list lands here and
	 * never reaches findApp with appId "list".
	 */
	@RequestMapping(value = "/{env}/list", method = RequestMethod.GET)
	public DTSOptResult<List<DTSApp>> findApps(@PathVariable(value = "env") String env) {
		try {
			List<DTSApp> dtsAppList = appDomain.findApps(DTSEnv.valueOf(env.toUpperCase()));
			return DTSOptResult.successInstance(dtsAppList);
		} catch (Throwable t) {
			String errorMsg = "查询APP发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_APP_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/{env}/{appId}", method = RequestMethod.GET)
	public DTSOptResult<DTSApp> findApp(@PathVariable(value = "env") String env, @PathVariable(value = "appId") String appId) {
		try {
			// The found app goes straight to successInstance with no null check.
			DTSApp dtsApp = appDomain.findApp(DTSEnv.valueOf(env.toUpperCase()), appId);
			return DTSOptResult.successInstance(dtsApp);
		} catch (Throwable t) {
			String errorMsg = "查询APP发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_APP_ERROR, errorMsg);
		}
	}
}
