/*
 * Stored form of one subscriber, embedded in ConfigPO's list rather than kept as its own document,
 * with the key pair and subscription id held inline. It has no logic beyond the false default of
 * opened.
 */
package com.ixdeto.dts.po;

import com.ixdeto.dts.enums.SubscriberConfigType;

import java.util.Date;

/**
 * One subscriber, embedded in a ConfigPO.
 */
public class SubscriberConfigPO {
    /**
     * uid identifies a subscriber within the embedded list; the bean itself does nothing to keep
     * it unique.
     */
    private String uid;
    private String name;
    private SubscriberConfigType type;
    private String accessKey;
    /**
     * The secret is a plain field, stored and copied as given along with the rest of the document.
     */
    private String secret;
    /**
     * Id of the Aliyun subscription instance.
     */
    private String askForGUID;
    /**
     * enable has no default, unlike opened, so a subscriber saved without it reads as null and
     * unboxing it can throw.
     */
    private Boolean enable;
    /**
     * False unless set, so a stored subscriber without it reads as closed.
     */
    private Boolean opened = false;
    /**
     * Both timestamps stay null unless the caller sets them.
     */
    private Date createTime;
    private Date updateTime;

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

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAskForGUID() {
        return askForGUID;
    }

    public void setAskForGUID(String askForGUID) {
        this.askForGUID = askForGUID;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getOpened() {
        return opened;
    }

    public void setOpened(Boolean opened) {
        this.opened = opened;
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
