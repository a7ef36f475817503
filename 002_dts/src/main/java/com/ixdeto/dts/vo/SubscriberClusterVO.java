/*
 * Groups subscriber instances into one master and a list of slaves, using full instance records
 * rather than hosts.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;

import java.util.List;

public class SubscriberClusterVO extends BaseDO {

    private SubscriberInstanceDTO masterInstance;
    /**
     * Stays null, not empty, until a setter is called.
     */
    private List<SubscriberInstanceDTO> slaveInstances;

    public SubscriberInstanceDTO getMasterInstance() {
        return masterInstance;
    }

    public void setMasterInstance(SubscriberInstanceDTO masterInstance) {
        this.masterInstance = masterInstance;
    }

    public List<SubscriberInstanceDTO> getSlaveInstances() {
        return slaveInstances;
    }

    public void setSlaveInstances(List<SubscriberInstanceDTO> slaveInstances) {
        this.slaveInstances = slaveInstances;
    }
}
