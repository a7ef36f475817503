package com.ixdeto.dts.field;

import com.ixdeto.dts.record.DTSRecordBuilder;

/**
 * Maps a raw field name to the stored name. The builder holds the record read so far; the modes
 * here ignore it.
 */
public interface DTSFieldNameMode {

	public String transferFieldName(DTSRecordBuilder builder, String fieldName);
}
