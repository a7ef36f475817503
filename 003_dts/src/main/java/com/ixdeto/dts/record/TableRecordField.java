/*
 * One field of a table record: its name, its value as a string, its type and its length.
 */
package com.ixdeto.dts.record;

import com.ixdeto.dts.enums.DTSFieldType;

public interface TableRecordField {

    String getFieldName();

    String getFieldValue();

    DTSFieldType getType();

    int length();
}
