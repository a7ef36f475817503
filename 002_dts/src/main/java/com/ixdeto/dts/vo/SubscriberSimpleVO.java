/*
 * Small view of a subscriber: its uid, name and config type, set through the constructor or the
 * setters.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.SubscriberConfigType;

/**
 * No equals or hashCode override, so two instances with the same uid stay distinct in a list's
 * contains or in a HashSet.
 */
public class SubscriberSimpleVO extends BaseDO {

    private String uid;
    private String name;
    private SubscriberConfigType type;

    public SubscriberSimpleVO() {
    }

    public SubscriberSimpleVO(String uid, String name, SubscriberConfigType type) {
        this.uid = uid;
        this.name = name;
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SubscriberConfigType getType() {
        return type;
    }

    public void setType(SubscriberConfigType type) {
        this.type = type;
    }
}
