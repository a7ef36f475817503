/*
 * Turns a TableRecord into a DTSRecordBuilder preloaded with the database, subscriber, table,
 * operation type and converted fields. Fields are converted by name in two passes. The first pass
 * gathers one DTSRecordFieldBuilder for each distinct name. The second builds those into an
 * insertion-ordered map keyed by field name.
 */
package com.ixdeto.dts.record;

import com.ixdeto.dts.enums.DTSFieldType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableRecordBuilder extends DTSRecordBuilder {

    private static Logger logger = LoggerFactory.getLogger(TableRecordBuilder.class);

    public static TableRecordBuilder fromTableRecord(TableRecord record) {
        return new TableRecordBuilder().setTableRecord(record);
    }

    /**
     * Reads everything from the given record and returns a newly created builder, not this one, so
     * callers must use the returned value.
     */
    public TableRecordBuilder setTableRecord(TableRecord record) {
        Map<String,DTSRecordField> fieldMap = convertFields(record.getFields());
        return (TableRecordBuilder) new TableRecordBuilder()
                .setDbName(record.getDbName())
                .setSubscriberId(record.getSubscriberId())
                .setTableName(record.getTableName())
                .setOptType(record.getOptType())
                .setFields(fieldMap);
    }

    /**
     * 解析原始字段定义
     */
    private Map<String,DTSRecordField> convertFields(List<TableRecordField> tableRecordFieldList) {
        Map<String,DTSRecordField> fieldMap = new LinkedHashMap<String,DTSRecordField>();
        Map<String,DTSRecordFieldBuilder> fieldBuilderMap = new LinkedHashMap<String,DTSRecordFieldBuilder>();

        // The first occurrence of a name sets the type and both the new and old values from that
        // field. A later field with the same name only replaces the new value and reuses the first
        // type. For example, id=1 followed by id=2 gives old 1 and new 2.
        for(TableRecordField tableRecordField:tableRecordFieldList) {
            String name = tableRecordField.getFieldName();
            DTSRecordFieldBuilder fieldBuilder = fieldBuilderMap.get(name);
            if(fieldBuilder!=null) {
                fieldBuilder.setNewParseValue(fieldBuilder.getType(),tableRecordField.getFieldValue());
                continue;
            }
            fieldBuilder = new DTSRecordFieldBuilder();

            try {
                fieldBuilder.setName(tableRecordField.getFieldName());

                DTSFieldType type = tableRecordField.getType();
                fieldBuilder.setType(type);

                fieldBuilder.setNewParseValue(type, tableRecordField.getFieldValue());
                fieldBuilder.setOldParseValue(type, tableRecordField.getFieldValue());

                fieldBuilderMap.put(name,fieldBuilder);
            }catch (Throwable th) {
                logger.error("[DTS ERROR] Field Convert Error: " + fieldBuilder.getName());
                th.printStackTrace();
            }
        }

        // Walks the original list so that output order follows first appearance. A duplicate name
        // is built again and overwrites the same key, which keeps its first position in the
        // LinkedHashMap.
        for(TableRecordField tableRecordField:tableRecordFieldList) {
            String name = tableRecordField.getFieldName();
            DTSRecordFieldBuilder fieldBuilder = fieldBuilderMap.get(name);
            // Skips names whose conversion failed in the first pass.
            if(fieldBuilder==null) {
                continue;
            }
            DTSRecordField field = fieldBuilder.buildField();
            fieldMap.put(field.getName(), field);
        }
        return fieldMap;
    }
}
