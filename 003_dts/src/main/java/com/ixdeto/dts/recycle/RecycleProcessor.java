/*
 * Persists each retry record handed over by the recycle consumer through
 * RecordDomain.saveRecycleRecord, with no filtering or transformation.
 */
package com.ixdeto.dts.recycle;

import com.ixdeto.dts.domain.RecordDomain;
import com.ixdeto.dts.record.DTSRetryRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecycleProcessor {

	@Autowired
	private RecordDomain recordDomain;
	
	public void process(DTSRetryRecord retryRecord) {
		recordDomain.saveRecycleRecord(retryRecord);
	}
	
}
