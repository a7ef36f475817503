/*
 * Matches a key against apps and subscribers in one environment, through
 * AppDomain.searchAppOrSubscriber. The class has no base mapping, so both endpoints sit at the
 * root, /search/{env}/{key} and /autocomplete/{env}/{key}. The two differ only in the boolean
 * passed to the search.
 */
package com.ixdeto.dts.api.constroller;

import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.domain.AppDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.vo.DTSOptResult;
import com.ixdeto.dts.vo.DTSSearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * API 调用 ：搜索或匹配App，subscriber关键字
 *
 */
@RestController
public class SearchController {

    private Logger log = LoggerFactory.getLogger(this.getClass());
    
	@Autowired
	private AppDomain appDomain;
	
	/**
	 * The key is a single path segment, so a key containing a slash cannot reach this handler.
	 */
	@RequestMapping(value = "/search/{env}/{key}", method = RequestMethod.GET)
	public DTSOptResult<DTSSearchResult> searchAppOrSubscriber(@PathVariable(value = "env") String env, 
			@PathVariable(value = "key") String key) {
		try {
			// Passes true here and false in autocomplete; any Throwable, including an unknown env,
			// is logged and returned as CODE_SEARCH_ERROR.
			DTSSearchResult result = appDomain.searchAppOrSubscriber(DTSEnv.valueOf(env.toUpperCase()),key,true);
			return DTSOptResult.successInstance(result);
		} catch (Throwable t) {
			String errorMsg = "搜索发生异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_SEARCH_ERROR, errorMsg);
		}
	}

    @RequestMapping(value = "/autocomplete/{env}/{key}", method = RequestMethod.GET)
    public DTSOptResult<DTSSearchResult> autocomplete(@PathVariable(value = "env") String env,
            @PathVariable(value = "key") String key) {
        try {
            // Same error handling and code as searchAppOrSubscriber above.
            DTSSearchResult result = appDomain.searchAppOrSubscriber(DTSEnv.valueOf(env.toUpperCase()),key,false);
            return DTSOptResult.successInstance(result);
        } catch (Throwable t) {
            String errorMsg = "搜索发生异常";
            log.error(errorMsg, t);
            return DTSOptResult.failureInstance(DTSConstant.CODE_SEARCH_ERROR, errorMsg);
        }
    }
}
