/*
 * Lets callers act on and query processing records: retry or skip one record in an environment
 * through RetryProcessor, and page through current or history records through RecordDomain. Retry
 * and skip are GET requests that return an empty success result once the processor call returns.
 * The list endpoints take their filters from a JSON body and carry no env in the path. Each
 * handler logs any Throwable and answers with an error code specific to the action.
 */
package com.ixdeto.dts.api.constroller;

import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.domain.RecordDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.recycle.RetryProcessor;
import com.ixdeto.dts.vo.DTSOptResult;
import com.ixdeto.dts.vo.HistoryPageResult;
import com.ixdeto.dts.vo.HistoryRecordQueryDTO;
import com.ixdeto.dts.vo.PageQueryResult;
import com.ixdeto.dts.vo.RecordDTO;
import com.ixdeto.dts.vo.RecordQueryReqDTO;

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
 * API 调用 - 处理异常数据或查询异常数据
 *
 */
@RestController
@RequestMapping("/record")
public class RecordController {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private RetryProcessor retryProcessor;
	
	@Autowired
	private RecordDomain recordDomain;
	
	@RequestMapping(value = "/retry/{env}/{recordId}", method = RequestMethod.GET)
	public DTSOptResult retry(@PathVariable(value = "env") String env, @PathVariable(value = "recordId") String recordId) {
		try {
			// Success means only that retry returned without throwing; the result carries no data.
			retryProcessor.retry(DTSEnv.valueOf(env.toUpperCase()),recordId);
			return DTSOptResult.successInstance();
		} catch (Throwable t) {
			String errorMsg = "重试数据异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_RETRY_RECORD_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/skip/{env}/{recordId}", method = RequestMethod.GET)
	public DTSOptResult skip(@PathVariable(value = "env") String env, @PathVariable(value = "recordId") String recordId) {
		try {
			retryProcessor.skip(DTSEnv.valueOf(env.toUpperCase()),recordId);
			// The failure code here is the skip code, while the logged and returned message is the
			// same text as retry's.
			return DTSOptResult.successInstance();
		} catch (Throwable t) {
			String errorMsg = "重试数据异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_SKIP_RECORD_ERROR, errorMsg);
		}
	}
	
	@RequestMapping(value = "/list", method = RequestMethod.POST)
	public DTSOptResult<PageQueryResult<RecordDTO>> findRecordByCond(@RequestBody RecordQueryReqDTO req) {
		try {
			// This handler reads no field of the request itself; the whole body goes to
			// findRecordByCond.
			PageQueryResult<RecordDTO> pageQueryResult = recordDomain.findRecordByCond(req);
			return DTSOptResult.successInstance(pageQueryResult);
		} catch (Throwable t) {
			String errorMsg = "查询record记录异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_RECORD_ERROR, errorMsg);
		}
	}

	@RequestMapping(value = "/history/list", method = RequestMethod.POST)
	public DTSOptResult<HistoryPageResult> findHistoryRecordByCond(@RequestBody HistoryRecordQueryDTO cond) {
		try {
			// Shares the record query code and message with findRecordByCond, so a client cannot
			// tell the two failures apart by code.
			HistoryPageResult result = recordDomain.findHistoryRecord(cond);
			return DTSOptResult.successInstance(result);
		} catch (Throwable t) {
			String errorMsg = "查询record记录异常";
			log.error(errorMsg, t);
			return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_RECORD_ERROR, errorMsg);
		}
	}

}
