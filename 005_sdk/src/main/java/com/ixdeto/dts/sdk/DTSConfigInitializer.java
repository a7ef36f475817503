/*
 * Registers this process with ZooKeeper and loads its subscription config from there, caching both
 * results in volatile fields set inside synchronized methods. initConsumer builds a DTSConsumer
 * from the local host, the server.port property and DTSMetaObtainer, then writes it as JSON to an
 * ephemeral node, retrying on failure. initIfNeed reads a RegisterInfo from the app's config node
 * and installs a listener. On each change, that listener rebinds handler items, restarts the Kafka
 * subscription containers and replaces the cached RegisterInfo. When the configured environment is
 * local and a debug env was supplied, both node paths use the debug env instead.
 */
package com.ixdeto.dts.sdk;

import com.alibaba.fastjson.JSON;
import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.consumer.DTSConsumer;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.sdk.config.Config;
import com.ixdeto.dts.sdk.exception.RegisterInfoNotFoundException;
import com.ixdeto.dts.sdk.utils.DTSMetaObtainer;
import com.ixdeto.dts.vo.HostDTO;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.zk.DTSListener;
import com.ixdeto.dts.zk.ZkDriver;

import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  *@Description: 客户端连接配置初始化器
  */
public class DTSConfigInitializer {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Attempt limit for creating the consumer node; with the 3-second pause after each failure,
     * the loop gives up after 30 failures, roughly 90 seconds.
     */
    private static final int MAX_ZK_CONSUMER_NODE_COUNT = 30;

    private static DTSConfigInitializer dtsConfigInitializer;

    private ZkDriver zkDriver;

    private String zkAddress;

    private DTSEnv localDebugEnv;

    private volatile RegisterInfo registerInfo;

    private volatile DTSConsumer consumer;

    /**
     * Lazy singleton without locking: only the first call's zkAddress and localDebugEnv take
     * effect, and later calls get that same instance whatever they pass.
     */
    public static DTSConfigInitializer load(String zkAddress,DTSEnv localDebugEnv) {
        if(dtsConfigInitializer == null) {
            dtsConfigInitializer = new DTSConfigInitializer(zkAddress);
            dtsConfigInitializer.setLocalDebugEnv(localDebugEnv);
        }
        return dtsConfigInitializer;
    }

    public DTSConfigInitializer(String zkAddress) {
        this.zkAddress = zkAddress;
        zkDriver = ZkDriver.drive(zkAddress);
    }

    private String getZkConsumerPath() {
        String envName = consumer.getEnv().name();
        String env = Config.getEnv();
        if(this.localDebugEnv != null && StringUtils.isNoneEmpty(env) && (Config.ENV_LOCAL.equals(env.toLowerCase()))) {
            envName = this.localDebugEnv.name()+"-local-debug";
        }
        return DTSConstant.ZK_ROOT_NODE+envName+"-consumers/"+consumer.getAppId()+"/"+consumer.getHost().getIp();
    }

    public synchronized DTSConsumer initConsumer() {
        // Once a consumer exists it is returned without writing the node again.
        if(consumer != null) return consumer;
        try {
            InetAddress ia = InetAddress.getLocalHost();
            String port = System.getProperty("server.port");
            // A missing or blank server.port is recorded as "-1".
            if(StringUtils.isBlank(port))
                port = "-1";
            HostDTO host = HostDTO.fromAddress(ia,port);
            consumer = new DTSConsumer();
            consumer.setAppId(DTSMetaObtainer.APP_NAME);
            consumer.setEnv(DTSMetaObtainer.ENV);
            consumer.setHost(host);
            consumer.setSdkVersion(DTSMetaObtainer.SDK_VERSION);
        } catch (Throwable t) {
            // The error is logged, not rethrown; if it happens before the consumer object is
            // created, no node is written and null is returned.
            log.error("[BEAST-DTS] 获取本地服务host信息异常",t);
        }
        if(consumer != null) {
            String nodePath = getZkConsumerPath();
            for(int i=0;i < MAX_ZK_CONSUMER_NODE_COUNT ; i++) {
                try {
                    // On success the loop stops; on failure it sleeps 3 seconds, logs the attempt
                    // number and, on the 30th failure, throws a RuntimeException that the
                    // InterruptedException catch below does not intercept.
                    zkDriver.createEphemeralNode(nodePath,JSON.toJSONString(consumer));
                    log.info("[BEAST-DTS] 创建dts消费者成功！");
                    break;
                } catch (Throwable t) {
                    try {
                        Thread.sleep(3000);
                        log.warn("[BEAST-DTS] 创建dts消费者临时节点失败 ["+nodePath+"]!, 第" + (i+1) + "次重试");
                        if(i == MAX_ZK_CONSUMER_NODE_COUNT -1) {
                            throw new RuntimeException("[BEAST-DTS] 创建dts消费者节点["+nodePath+"]失败！",t);
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before aborting so callers can still see the
                        // interruption.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("[BEAST-DTS] 创建dts消费者节点["+nodePath+"]失败！",e);
                    }
                }
            }
        }
        return consumer;
    }

    /**
     * For env X and app "a" the path is ZK_ROOT_NODE + "X/a"; unlike the consumer path, no suffix
     * is added in local debug mode.
     */
    private String getZkRegisterNodePath() {
        String envName = DTSMetaObtainer.ENV.name();
        String env = Config.getEnv();
        if(this.localDebugEnv != null && StringUtils.isNoneEmpty(env) && (Config.ENV_LOCAL.equals(env.toLowerCase()))) {
            envName = this.localDebugEnv.name();
        }
        return DTSConstant.ZK_ROOT_NODE+envName+"/"+DTSMetaObtainer.APP_NAME;
    }

    public synchronized RegisterInfo initIfNeed() throws Exception{
        // Later calls return the cached config; a missing node or null node data throws
        // RegisterInfoNotFoundException and leaves the cache empty, so a later call retries.
        if(registerInfo != null) return registerInfo;

        String nodePath = getZkRegisterNodePath();
        log.info("[BEAST-DTS]从ZK上的节点{}上获取下发配置",nodePath);
        if(!zkDriver.checkExist(nodePath)) {
            throw new RegisterInfoNotFoundException("[BEAST-DTS]ZK上缺少下发节点信息");
        }
        registerInfo = zkDriver.getNodeData(nodePath, RegisterInfo.class);
        if(registerInfo == null) {
            throw new RegisterInfoNotFoundException("[BEAST-DTS]从ZK加载不到下发信息");
        }
        log.info("[BEAST-DTS]成功从ZK上获取客户端配置:\n{}",JSON.toJSONString(registerInfo));
        zkDriver.createListener(nodePath, new DTSListener<RegisterInfo>() {
            @Override
            public void dataChanged(RegisterInfo data) {
                log.info("[BEAST-DTS]获取到下发配置:\n{}",JSON.toJSONString(data));
                // Handlers are rebound before the containers restart, and the cache is replaced
                // last, so if either step throws, registerInfo keeps the previous config.
                DTSHandlerManager.refreshHandlerConfig(data);
                DTSKafkaManager.load().initAllKafkaContainer(data);
                registerInfo = data;
            }
        },false);
        return registerInfo;
    }

    public String getZkAddress() {
        return zkAddress;
    }

    public void setZkAddress(String zkAddress) {
        this.zkAddress = zkAddress;
    }

    public DTSEnv getLocalDebugEnv() {
        return localDebugEnv;
    }

    public void setLocalDebugEnv(DTSEnv localDebugEnv) {
        this.localDebugEnv = localDebugEnv;
    }
}
