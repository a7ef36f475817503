// Stand-in for Aliyun's DTS subscription connection settings (com.aliyun.drc.clusterclient.RegionContext).
// The stand-in service checks no credentials and has one network path, so the values are only kept.
package com.aliyun.drc.clusterclient;

public class RegionContext {

    private String accessKey;
    private String secret;
    private boolean usePublicIp;
    private boolean useBinary;
    private boolean useDrcNet;

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setUsePublicIp(boolean usePublicIp) {
        this.usePublicIp = usePublicIp;
    }

    public void setUseBinary(boolean useBinary) {
        this.useBinary = useBinary;
    }

    public void setUseDrcNet(boolean useDrcNet) {
        this.useDrcNet = useDrcNet;
    }
}
