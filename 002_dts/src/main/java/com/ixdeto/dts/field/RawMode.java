/*
 * Returns field names unchanged; the stateless shared INSTANCE can serve every caller.
 */
package com.ixdeto.dts.field;

import com.ixdeto.dts.record.DTSRecordBuilder;

public class RawMode implements DTSFieldNameMode {
	
	public static final RawMode INSTANCE = new RawMode();
	
	@Override
	public String transferFieldName(DTSRecordBuilder builder, String fieldName) {
		return fieldName;
	}

}
