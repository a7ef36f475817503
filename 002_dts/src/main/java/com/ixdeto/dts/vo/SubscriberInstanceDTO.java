/*
 * Describes one subscriber instance: its uid, name, config type, whether it is the master, its
 * host, an opened flag and a status.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSSubscriberStatus;
import com.ixdeto.dts.enums.SubscriberConfigType;

public class SubscriberInstanceDTO extends BaseDO {
    private String uid;
    private String name;
    private SubscriberConfigType type;
    /**
     * A primitive boolean, so it defaults to false, while opened is a Boolean that stays null
     * until set.
     */
    private boolean isMaster;
    private HostDTO host;
    private Boolean opened;
    private DTSSubscriberStatus status;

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

    /**
     * The accessor pair isMaster and setMaster names the bean property master, so Jackson writes
     * it as master, not isMaster.
     */
    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public HostDTO getHost() {
        return host;
    }

    public void setHost(HostDTO host) {
        this.host = host;
    }

    public Boolean getOpened() {
        return opened;
    }

    public void setOpened(Boolean opened) {
        this.opened = opened;
    }

    public DTSSubscriberStatus getStatus() {
        return status;
    }

    public void setStatus(DTSSubscriberStatus status) {
        this.status = status;
    }
}
