/*
 * Mongo document bean for one env's subscriber configuration, with the subscribers embedded as
 * SubscriberConfigPO elements instead of being kept as documents of their own. It has no
 * behaviour; the version and both timestamps are set by whoever saves it.
 */
package com.ixdeto.dts.po;

import com.ixdeto.dts.enums.DTSEnv;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The subscriber configuration of one env, stored in the "config" collection with the subscribers
 * embedded. version rises with every change.
 */
@Document(collection="config")
public class ConfigPO {
    @Id
    private String id;
    private DTSEnv env;
    /**
     * Boxed, so a document saved without a version reads back as null, not 0.
     */
    private Integer version;
    private List<SubscriberConfigPO> subscribers;
    /**
     * Neither timestamp is filled here; both stay null unless the caller sets them.
     */
    private Date createTime;
    private Date updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<SubscriberConfigPO> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<SubscriberConfigPO> subscribers) {
        this.subscribers = subscribers;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
