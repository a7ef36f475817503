package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;

import java.net.InetAddress;

/**
 * Address of one server or consumer process. Both parts are strings and are compared with equals.
 */
public class HostDTO extends BaseDO {

    private String ip;
    private String port;

    /**
     * The ip is the textual address of the given InetAddress, e.g. "192.0.2.7".
     */
    public static HostDTO fromAddress(InetAddress address, String port) {
        HostDTO hostDTO = new HostDTO();
        hostDTO.setIp(address.getHostAddress());
        hostDTO.setPort(port);
        return hostDTO;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
