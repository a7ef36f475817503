package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;

import java.util.List;

/**
 * Request to let an app receive the changes of a table's fields.
 */
public class DataRuleAddDTO extends BaseDO {

    private String appId;
    private String tableName;
    private List<String> fieldList;
    /**
     * Primitive, so it is false when not sent.
     */
    private boolean allFields;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public boolean isAllFields() {
        return allFields;
    }

    public void setAllFields(boolean allFields) {
        this.allFields = allFields;
    }
}
