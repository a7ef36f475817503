/*
 * Takes one table record at a time for processing.
 */
package com.ixdeto.dts.data;

import com.ixdeto.dts.record.TableRecord;

public interface DataProcessor {
	
	void process(TableRecord record);
	
}
