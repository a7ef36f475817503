/*
 * Adapts one Aliyun DRC DataMessage record to TableRecord and adds the environment and subscriber
 * id given at construction. Table name, primary keys and operation come straight from the record,
 * the database name is resolved through the record's MetaMappingUtils, and each field is wrapped
 * in an AliyunDTSRecordFieldWrapper.
 */
package com.ixdeto.dts.record;

import com.aliyun.drc.client.message.DataMessage;
import com.aliyun.drc.utils.MetaMappingUtils;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.exception.DTSUnsupportedException;

import java.util.LinkedList;
import java.util.List;

public class AliyunDTSRecordWrapper implements TableRecord,Wrapper {
    private final DataMessage.Record originalRecord;
    private final MetaMappingUtils metaMappingUtils;
    private List<TableRecordField> fieldList;
    private final DTSEnv env;
    private final String subscriberId;

    public AliyunDTSRecordWrapper(DataMessage.Record originalRecord, DTSEnv env, String subscriberId) {
        this.originalRecord = originalRecord;
        // The mapping helper is fetched once here and reused by every getDbName call.
        this.metaMappingUtils = originalRecord.getMetaMappingUtils();
        this.env = env;
        this.subscriberId = subscriberId;
    }

    public String getId() {
        // The id is the value of the record attribute named record_id.
        return originalRecord.getAttribute("record_id");
    }

    public DTSEnv getEnv() {
        return env;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    /**
     * Only INSERT, UPDATE, DELETE and REPLACE are mapped; any other operation type throws
     * DTSUnsupportedException, which carries the type's name.
     */
    public DTSOptType getOptType() {
        DataMessage.Record.Type type = originalRecord.getOpt();
        switch (type) {
            case INSERT:
                return DTSOptType.INSERT;
            case UPDATE:
                return DTSOptType.UPDATE;
            case DELETE:
                return DTSOptType.DELETE;
            case REPLACE:
                return DTSOptType.REPLACE;
            default:
                throw new DTSUnsupportedException(type.name());
        }
    }

    public String getDbName() {
        // Takes the logical database name from MetaMappingUtils rather than a name read directly
        // off the record.
        return metaMappingUtils.getLogicalDbname(originalRecord);
    }

    public String getTableName() {
        return originalRecord.getTablename();
    }


    public String getPrimaryFieldName() {
        // Returned as the single string the record gives, without splitting it into separate key
        // names.
        return originalRecord.getPrimaryKeys();
    }

    public TableRecordField getPrimaryField() {
        return null;
    }

    /**
     * Wraps the fields on the first call and caches the list, so later calls return the same
     * LinkedList in the record's field order, and any edits to that list persist.
     */
    public List<TableRecordField> getFields() {
        if(fieldList==null) {
            fieldList = new LinkedList<TableRecordField>();
            for(DataMessage.Record.Field field:originalRecord.getFieldList()) {
                TableRecordField tableRecordField = new AliyunDTSRecordFieldWrapper(field);
                fieldList.add(tableRecordField);
            }
        }
        return fieldList;
    }

    public Object getOriginalObject() {
        return originalRecord;
    }
}
