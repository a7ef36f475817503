/*
 * Carries the host of one cluster node as a plain bean.
 */
package com.ixdeto.dts.zk;

import com.ixdeto.dts.vo.HostDTO;

/**
 * 集群节点信息
 *
 */
public class ClusterServerNode {
	
	private HostDTO host;
	
	public HostDTO getHost() {
		return host;
	}

	public void setHost(HostDTO host) {
		this.host = host;
	}
}
