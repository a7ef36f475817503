/*
 * Looks up a stored retry record by environment and id through RecordDomain and either resends it
 * through SenderManagement or, for skip, only checks that it exists. Both methods log and throw
 * DTSRetryException when no record is found.
 */
package com.ixdeto.dts.recycle;

import com.ixdeto.dts.domain.RecordDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.exception.DTSRetryException;
import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.dts.sender.SenderManagement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RetryProcessor {

	private static Logger logger = LoggerFactory.getLogger(RetryProcessor.class);
	
	@Autowired
	private RecordDomain recordDomain;
	
	@Autowired
	private SenderManagement senderManagement;
	
	public void retry(DTSEnv env, String recordId) throws DTSRetryException {
		DTSRetryRecord retryRecord = recordDomain.findRetryRecord(env, recordId);
		if(retryRecord == null) {
			logger.error("[DTS ERROR]: 重试错误: 未找到未处理的数据变更记录[" + recordId + "]");
			throw new DTSRetryException("未找到未处理的数据变更记录[" + recordId + "]");
		}else {
			logger.info("[DTS] 重试数据变更 => " + retryRecord);
			// SenderManagement.retry sends to the app's retry topic, not to a data rule's major
			// topic.
			this.senderManagement.retry(retryRecord);
		}
	}
	
	public void skip(DTSEnv env, String recordId) throws DTSRetryException {
		DTSRetryRecord retryRecord = recordDomain.findRetryRecord(env, recordId);
		if(retryRecord == null) {
			logger.error("[DTS ERROR]: 未找到未处理的数据变更记录[" + recordId + "]");
			throw new DTSRetryException("未找到未处理的数据变更记录[" + recordId + "]");
		}
	}
	
}
