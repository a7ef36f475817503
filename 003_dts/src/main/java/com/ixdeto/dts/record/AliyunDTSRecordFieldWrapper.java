/*
 * Adapts one field of an Aliyun DRC DataMessage record to TableRecordField. It decodes the field's
 * bytes to a string, folds the source column types into fewer DTSFieldType values, and exposes the
 * wrapped field through getOriginalObject.
 */
package com.ixdeto.dts.record;

import com.aliyun.drc.client.message.ByteString;
import com.aliyun.drc.client.message.DataMessage;
import com.ixdeto.dts.enums.DTSFieldType;
import com.ixdeto.dts.exception.DTSUnsupportedException;

import java.io.UnsupportedEncodingException;

public class AliyunDTSRecordFieldWrapper implements TableRecordField,Wrapper {
    private final DataMessage.Record.Field originalField;

    public AliyunDTSRecordFieldWrapper(DataMessage.Record.Field originalField) {
        this.originalField = originalField;
    }

    public String getFieldName() {
        return originalField.getFieldname();
    }

    /**
     * Returns null when the value is missing. Otherwise it decodes the bytes with the field's own
     * encoding name, and if that encoding is unsupported it prints the stack trace and falls back
     * to ByteString's no-argument toString.
     */
    public String getFieldValue() {
        ByteString value = originalField.getValue();
        if(value==null) {
            return null;
        }
        try {
            return value.toString(originalField.getEncoding());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value.toString();
        }
    }

    /**
     * Several source types share one result: INT8, INT16, INT24 and INT32 all give INT, INT64
     * gives LONG, and TIMESTAMP, DATE, TIME and DATETIME all give DATE. A null type throws a plain
     * RuntimeException.
     */
    public DTSFieldType getType() {
        DataMessage.Record.Field.Type type = originalField.getType();
        if(type==null) {
            throw new RuntimeException("[DTS ERROR]: field type can not be NULL!");
        }
        switch (type) {
            case NULL:
                return DTSFieldType.NULL;
            case BIT:
                return DTSFieldType.BIT;
            case INT8:
            case INT16:
            case INT24:
            case INT32:
                return DTSFieldType.INT;
            case INT64:
                return DTSFieldType.LONG;
            case FLOAT:
                return DTSFieldType.FLOAT;
            case DOUBLE:
                return DTSFieldType.DOUBLE;
            case DECIMAL:
                return DTSFieldType.DECIMAL;
            case TIMESTAMP:
            case DATE:
            case TIME:
            case DATETIME:
                return DTSFieldType.DATE;
            case ENUM:
                return DTSFieldType.ENUM;
            case SET:
                return DTSFieldType.SET;
            case BLOB:
                return DTSFieldType.BLOB;
            case GEOMETRY:
                return DTSFieldType.GEOMETRY;
            case STRING:
                return DTSFieldType.STRING;
            case JSON:
                return DTSFieldType.JSON;
            case UNKOWN:
                return DTSFieldType.UNKOWN;
        }

        // Reached only for a source type constant that none of the cases above list, and that type
        // is reported as unsupported.
        throw new DTSUnsupportedException("field type '" + type.name() + "'");
    }

    /**
     * Byte length of the raw value; unlike getFieldValue, it reads the value without a null check,
     * so the field must have a value.
     */
    public int length() {
        return originalField.getValue().getLen();
    }

    public Object getOriginalObject() {
        return originalField;
    }
}
