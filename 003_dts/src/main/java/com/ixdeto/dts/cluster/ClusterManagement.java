/*
 * Registers this server in ZooKeeper as a cluster node for each configured environment, and reads
 * back the hosts registered for one environment. getCurrentServerNode builds a ClusterServerNode
 * from the local host address and server.port. putCurrentServerNodeToZK stores that node as JSON
 * at a path made from env, ip and port. getClusterByEnv lists the children of the env's server
 * node and collects their hosts, re-registering this server when that read fails.
 */
package com.ixdeto.dts.cluster;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.domain.ConfigDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.exception.DTSInfoGetException;
import com.ixdeto.dts.exception.DTSInitializeException;
import com.ixdeto.dts.vo.ClusterEnvDTO;
import com.ixdeto.dts.vo.HostDTO;
import com.ixdeto.dts.zk.ClusterServerNode;
import com.ixdeto.dts.zk.ZkDriver;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ClusterManagement {
    private final static Logger logger = LoggerFactory.getLogger(ClusterManagement.class);

    @DynamicPropValue("zk.address")
    private String zkAddress;

    @Value("${server.port}")
    private String port;
    
    @Autowired
    private ConfigDomain configDomain;
    
    /**
     * Builds the node once and registers it under every env that configDomain.getEnvs() returns.
     * If the local host cannot be resolved, DTSInitializeException is thrown from here.
     */
    public void initialize(){
        logger.info("[DTS] =====> 初始化集群信息");
        
        final ClusterServerNode node = getCurrentServerNode();
        
        final List<DTSEnv> envList = configDomain.getEnvs();
        for(final DTSEnv env:envList){
            putCurrentServerNodeToZK(env,node);
        }
    }

    /**
     * Reads the node stored under each child and collects its HostDTO. Any Exception during
     * listing or reading, including a null list or a null node, ends in DTSInfoGetException.
     */
    public ClusterEnvDTO getClusterByEnv(DTSEnv env) {
        final String path = zkClusterParentPath(env);
        final ZkDriver zkDriver = ZkDriver.drive(zkAddress);
        try {
            final List<String> list = zkDriver.getNodePathList(path);

            List<HostDTO> hostList = Lists.newArrayList();

            for (String child : list) {
                final ClusterServerNode node = zkDriver.getNodeData(path + "/" + child, ClusterServerNode.class);
                hostList.add(node.getHost());
            }
            final ClusterEnvDTO clusterEnvDTO = new ClusterEnvDTO();
            clusterEnvDTO.setEnv(env);
            clusterEnvDTO.setHostList(hostList);

            return clusterEnvDTO;
        } catch (Exception e) {
            //获取失败时重新注册当前节点。
            logger.warn("[DTS WARN] 获取DTS集群信息失败! 重新获取集群节点信息。");
            // This server is re-registered before the throw, so the caller still sees the failure.
            // If re-registering itself throws, that exception propagates instead of
            // DTSInfoGetException.
            final ClusterServerNode node = getCurrentServerNode();
            putCurrentServerNodeToZK(env, node);
            throw new DTSInfoGetException("获取DTS集群信息失败！", e);
        }
    }

    public String zkClusterParentPath(DTSEnv env){
        return DTSConstant.ZK_ROOT_NODE+env.name().trim()+"-server";
    }

    /**
     * A host with ip A and port 8080 under env X maps to ZK_ROOT_NODE + "X-server/A:8080", so each
     * ip:port has one node per env.
     */
    public String zkClusterPath(DTSEnv env, HostDTO hostDTO){
        return zkClusterParentPath(env)+"/"+hostDTO.getIp()+":"+hostDTO.getPort();
    }

    /**
     * Writes the node's JSON through putData2EphemeralNode. Registering the same host again
     * targets the same path, because the path depends only on env, ip and port.
     */
    public void putCurrentServerNodeToZK(DTSEnv env, ClusterServerNode node){
        final ZkDriver zkDriver = ZkDriver.drive(zkAddress);

        String nodeJson = JSONObject.toJSONString(node);
        HostDTO hostDTO = node.getHost();
        String path = zkClusterPath(env,hostDTO);
        zkDriver.putData2EphemeralNode(path, nodeJson);

        logger.info("[DTS] =========> 注册["+env.name()+"]环境的集群节点: "+hostDTO.getIp()+":"+hostDTO.getPort());
    }

    /**
     * Each call resolves the local address afresh and pairs it with the server.port value, which
     * is kept as a String.
     */
    public ClusterServerNode getCurrentServerNode(){
        final ClusterServerNode node = new ClusterServerNode();
        try {
            final InetAddress ia = InetAddress.getLocalHost();
            final HostDTO host = HostDTO.fromAddress(ia,port);

            node.setHost(host);

            return node;
        } catch (Throwable t) {
            logger.error("获取host信息异常", t);
            throw new DTSInitializeException("DTS Server初始化错误！", t);
        }
    }

}
