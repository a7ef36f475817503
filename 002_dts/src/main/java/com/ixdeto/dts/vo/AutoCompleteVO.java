/*
 * Holds autocomplete suggestions split into a list of apps and a list of subscribers.
 */
package com.ixdeto.dts.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixdeto.dts.base.BaseDO;

import java.util.List;

/**
 * With NON_EMPTY, Jackson leaves out a list that is null or empty, so a client may get only one
 * key, or neither.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AutoCompleteVO extends BaseDO {
    
    private List<DTSAppSimpleVO> apps;
    private List<SubscriberSimpleVO> subscribers;
    
    /**
     * Keeps the caller's list references as they are, so later changes to those lists show up
     * here.
     */
    public AutoCompleteVO(List<DTSAppSimpleVO> apps,List<SubscriberSimpleVO> subscribers) {
        this.apps = apps;
        this.subscribers = subscribers;
    }

    public List<DTSAppSimpleVO> getApps() {
        return apps;
    }

    public void setApps(List<DTSAppSimpleVO> apps) {
        this.apps = apps;
    }

    public List<SubscriberSimpleVO> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<SubscriberSimpleVO> subscribers) {
        this.subscribers = subscribers;
    }
}
