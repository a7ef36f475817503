package com.ixdeto.dts.vo;

import java.io.Serializable;
import java.util.Set;

/**
 * One subscribed table of an app: its topic, its fields and an optional filter expression. Written
 * to ZooKeeper by the server inside a RegisterInfo and read there by the SDK.
 */
public class RegisterItem implements Serializable {
    private String tableName;
    private Set<String> fieldList;
    private String topic;
    /**
     * True when every field of the table is subscribed, whatever fieldList holds.
     */
    private boolean all;
    /**
     * Expression a record must satisfy to reach the handler; blank means no filter.
     */
    private String filterEl;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Set<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(Set<String> fieldList) {
        this.fieldList = fieldList;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public String getFilterEl() {
        return filterEl;
    }

    public void setFilterEl(String filterEl) {
        this.filterEl = filterEl;
    }
}
