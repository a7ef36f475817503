/*
 * Uppercases each field name with the default locale, ignoring the builder.
 */
package com.ixdeto.dts.field;

import com.ixdeto.dts.record.DTSRecordBuilder;

public class UpperCaseMode implements DTSFieldNameMode {

	@Override
	public String transferFieldName(DTSRecordBuilder builder, String fieldName) {
		return fieldName.toUpperCase();
	}

}
