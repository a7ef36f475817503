package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSFieldType;

/**
 * One field of a stored record, with its values as text. The server's stored field (RecordFieldPO)
 * extends it, so the field lists of RecordDTO and HistoryRecordDTO hold the stored fields as they
 * are copied.
 */
public class RecordFieldDTO extends BaseDO {

    private String name;
    private String value;
    private String oldValue;
    private DTSFieldType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public DTSFieldType getType() {
        return type;
    }

    public void setType(DTSFieldType type) {
        this.type = type;
    }
}
