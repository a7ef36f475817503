/*
 * Carries a search outcome in one of three shapes, marked by resultType: a single app, a single
 * subscriber, or lists of both. Each shape's constructor sets the tag and only the fields for that
 * shape.
 */
package com.ixdeto.dts.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_NULL drops unused fields, so a single-app result serializes only resultType and app.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DTSSearchResult {
    
    public static enum ResultType{
        app,multi,subscriber
    }
    
    private ResultType resultType;
    private DTSApp app;
    private SubscriberDTO subscriber;
    private List<DTSApp> apps;
    private List<SubscriberDTO> subscribers;
    
    /**
     * Leaves resultType and every field null, so Jackson writes an empty object.
     */
    public DTSSearchResult(){
        
    }
    
    public DTSSearchResult(DTSApp app){
        this.resultType = ResultType.app;
        this.app = app;
    }
    
    public DTSSearchResult(SubscriberDTO subscriber){
        this.resultType = ResultType.subscriber;
        this.subscriber = subscriber;
    }
    
    /**
     * Marks the multi shape even when both lists are empty or null.
     */
    public DTSSearchResult(List<DTSApp> apps,List<SubscriberDTO> subscribers){
        this.resultType = ResultType.multi;
        this.apps = apps;
        this.subscribers = subscribers;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public DTSApp getApp() {
        return app;
    }

    /**
     * Setters never touch resultType, so setting app on a multi result leaves it tagged multi.
     */
    public void setApp(DTSApp app) {
        this.app = app;
    }

    public SubscriberDTO getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(SubscriberDTO subscriber) {
        this.subscriber = subscriber;
    }

    public List<DTSApp> getApps() {
        return apps;
    }

    public void setApps(List<DTSApp> apps) {
        this.apps = apps;
    }

    public List<SubscriberDTO> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<SubscriberDTO> subscribers) {
        this.subscribers = subscribers;
    }

}
