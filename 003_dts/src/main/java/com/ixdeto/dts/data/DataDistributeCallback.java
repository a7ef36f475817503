/*
 * Receives one rule and the record filtered for it, once per matching rule, from
 * DataDistributor.distribute.
 */
package com.ixdeto.dts.data;

import com.ixdeto.dts.record.DTSRecord;

public interface DataDistributeCallback {

	void onDistribute(DataRule dataRule, DTSRecord record);
	
}
