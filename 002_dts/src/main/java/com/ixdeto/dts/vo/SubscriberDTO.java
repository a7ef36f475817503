/*
 * Mutable configuration of one subscriber in an env: its uid, name and config type, the accessKey,
 * secret and askForGUID strings, the enable and opened flags, plus a status and an error count.
 * Every field starts null except opened, which starts false.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSSubscriberStatus;
import com.ixdeto.dts.enums.SubscriberConfigType;

public class SubscriberDTO extends BaseDO {

    private String uid;
    private String name;
    /**
     * Enum field held as given; null until set.
     */
    private SubscriberConfigType type;
    private DTSEnv env;
    /**
     * Set from the running subscriber; null when none runs on this server.
     */
    private DTSSubscriberStatus status;
    /**
     * Boxed, so null is possible; unboxing it without a check throws NullPointerException.
     */
    private Integer errorCount;
    private String accessKey;
    private String secret;
    /**
     * Held as given; this class never reads or changes it.
     */
    private String askForGUID;
    /**
     * Unlike opened it has no default, so it is null until set.
     */
    private Boolean enable;
    /**
     * False unless given: a subscriber added without it is stored closed, since the running
     * subscriber unboxes it.
     */
    private Boolean opened = false;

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

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public DTSSubscriberStatus getStatus() {
        return status;
    }

    public void setStatus(DTSSubscriberStatus status) {
        this.status = status;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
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

    /**
     * Can still return null: the false default holds only until setOpened(null) is called.
     */
    public Boolean getOpened() {
        return opened;
    }

    /**
     * Accepts null, which replaces the false default.
     */
    public void setOpened(Boolean opened) {
        this.opened = opened;
    }
}
