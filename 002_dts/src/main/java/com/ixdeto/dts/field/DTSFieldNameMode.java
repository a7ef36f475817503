package com.ixdeto.dts.field;

import com.ixdeto.dts.record.DTSRecordBuilder;

/**
 * Maps a raw field name to the stored name. The modes shown ignore sender.
 */
public interface DTSFieldNameMode {

	public String transferFieldName(DTSRecordBuilder sender, String fieldName);
}
