/*
 * Pairs one DTSEnv with the HostDTO addresses of its server nodes; both fields are null until set.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.DTSEnv;

import java.util.List;

/**
 * The server nodes registered for one env.
 */
public class ClusterEnvDTO extends BaseDO {

    private DTSEnv env;
    private List<HostDTO> hostList;

    public DTSEnv getEnv() {
        return env;
    }

    public void setEnv(DTSEnv env) {
        this.env = env;
    }

    public List<HostDTO> getHostList() {
        return hostList;
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setHostList(List<HostDTO> hostList) {
        this.hostList = hostList;
    }
}
