/*
 * Pairs one master host with a list of slave hosts.
 */
package com.ixdeto.dts.vo;

import java.util.List;

public class ClusterInfo {
    private HostDTO masterHost;
    private List<HostDTO> slaveHosts;

    /**
     * Stores both references as given and accepts nulls; nothing checks that the master is absent
     * from the slave list.
     */
    public ClusterInfo(HostDTO masterHost, List<HostDTO> slaveHosts) {
        this.masterHost = masterHost;
        this.slaveHosts = slaveHosts;
    }

    public HostDTO getMasterHost() {
        return masterHost;
    }

    public void setMasterHost(HostDTO masterHost) {
        this.masterHost = masterHost;
    }

    public List<HostDTO> getSlaveHosts() {
        return slaveHosts;
    }

    public void setSlaveHosts(List<HostDTO> slaveHosts) {
        this.slaveHosts = slaveHosts;
    }
}
