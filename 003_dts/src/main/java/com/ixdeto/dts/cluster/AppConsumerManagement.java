/*
 * Keeps an in-memory registry of consumer instances per application, built from ZooKeeper and kept
 * current by child listeners. initialize scans a consumers parent node for every DTSEnv, and also
 * a local-debug parent node for every env except LOCAL. Each app child found there is scanned for
 * instance nodes. Listeners are registered on the parent, for new apps, and on each app node, for
 * instances added, updated and removed. Instances are stored in appInstanceMap under a key built
 * from env, appId and the debug flag. Each list is guarded by its own monitor and keeps at most
 * one entry per host ip and port.
 */
package com.ixdeto.dts.cluster;

import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.consumer.DTSConsumer;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.zk.DTSChildrenListener;
import com.ixdeto.dts.zk.ZkDriver;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AppConsumerManagement {
    private final static Logger logger = LoggerFactory.getLogger(AppConsumerManagement.class);

    @DynamicPropValue("zk.address")
    private String zkAddress;

    /**
     * Maps keys from getKey to live consumer lists. A list is created on first use and is never
     * taken out of the map, even when it becomes empty.
     */
    private Map<String, List<DTSConsumer>> appInstanceMap = new ConcurrentHashMap<>();

    /**
     * Must run before getConsumerByApp can return anything. Every env is scanned in turn through
     * one driver for the configured zk.address.
     */
    public void initialize(){
        logger.info("[DTS] =====> 初始化App实例信息");

        final ZkDriver zkDriver = ZkDriver.drive(zkAddress);

        for(DTSEnv env:DTSEnv.values()){
            scanAppUnderEnv(zkDriver,env,false);
            // LOCAL gets no local-debug scan, so its debug key is never filled.
            if(DTSEnv.LOCAL != env){
                scanAppUnderEnv(zkDriver,env,true);
            }
        }
    }

    /**
     * Returns null for an app with no instance seen yet. Otherwise it returns the same list the
     * listeners change under that list's monitor, so callers iterating it should lock it the same
     * way.
     */
    public List<DTSConsumer> getConsumerByApp(DTSEnv env, String appId, boolean localDebug){
        String key=getKey(env,appId,localDebug);
        return appInstanceMap.get(key);
    }

    /**
     * For env X this gives ZK_ROOT_NODE + "X-consumers", or ZK_ROOT_NODE +
     * "X-local-debug-consumers" in debug mode.
     */
    private String getParentNodePath(DTSEnv env,boolean localDebug){
        if(localDebug){
            return DTSConstant.ZK_ROOT_NODE+env.name()+"-local-debug-consumers";
        }
        return DTSConstant.ZK_ROOT_NODE+env.name()+"-consumers";
    }

    /**
     * Creates the parent if it is missing so the listener can attach, watches it for new apps,
     * then scans the apps already present. Any exception is printed and this env is skipped, but
     * initialize still goes on to the other envs.
     */
    private void scanAppUnderEnv(ZkDriver zkDriver,DTSEnv env, boolean localDebug){
        final String parentPath = getParentNodePath(env, localDebug);

        try {
            boolean parentNodeExist = zkDriver.checkExist(parentPath);
            if (!parentNodeExist) {
                zkDriver.createNode(parentPath, null);
            }

            zkDriver.createChildrenListener(parentPath, new DTSChildrenListener<String>() {
                @Override
                public void onChildAdded(String data, String path) {
                    try {
                        // The app id is the last path segment, so a path ending in
                        // "-consumers/app1" yields "app1".
                        String[] pathItems = path.split("/");
                        String appId = pathItems[pathItems.length - 1];
                        scanInstanceOfApp(zkDriver, env, parentPath, appId, localDebug);
                    }catch (Exception e){e.printStackTrace();}
                }

                @Override
                public void onChildUpdated(String data, String path) {
                }

                @Override
                public void onChildRemoved(String data, String path) {
                }
            });

            // A failed listing is swallowed and treated like an empty one, which leaves only the
            // listener to find apps.
            List<String> appIdList=null;
            try{
                appIdList = zkDriver.getNodePathList(parentPath);
            }catch(Throwable e){
            }
            if (CollectionUtils.isEmpty(appIdList)) {
                return;
            }
            for (String appId : appIdList) {
                scanInstanceOfApp(zkDriver, env, parentPath, appId, localDebug);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the instances already under one app node, then watches that node so later changes
     * reach the map. Whatever createChildrenListener throws goes to the caller.
     */
    private void scanInstanceOfApp(ZkDriver zkDriver, final DTSEnv env, String parentPath, final String appId, boolean localDebug) throws Exception{
        String appPath = parentPath + "/" + appId;
        List<String> instanceList= null;
        try {
            instanceList = zkDriver.getNodePathList(appPath);
        } catch (Throwable e1) {
            logger.error("[DTS ERROR] 读取ZK节点" + appPath + "失败: " + e1);
        }
        // A failed listing skips the scan, but the app is still watched: the listener reports the
        // instances present when it starts as added.
        if(instanceList!=null){
            logger.info("[DTS] ===========> 发现"+env.name()+"环境下" + appId + "的消费者信息");

            for (String instance : instanceList) {
                addAppInstance(zkDriver, env, appId, appPath, instance, localDebug);
            }
        }
        zkDriver.createChildrenListener(appPath, new DTSChildrenListener<DTSConsumer>() {
            @Override
            public void onChildAdded(DTSConsumer consumer, String path) {
                logger.info(" [DTS] 监听到新的app["+appId+"]下的消费者实例: "+consumer.getHost().getIp());
                putConsumerInstanceToMap(env, appId, consumer,localDebug);
            }

            @Override
            public void onChildUpdated(DTSConsumer consumer, String path) {
                // Replaces the stored entry. putConsumerInstanceToMap ignores an ip:port that is
                // already present, so the old entry must be removed first for the new data to be
                // kept. Holding the list lock across both steps means other threads that lock the
                // list never see the instance missing in between. If there is no list yet, the
                // update is dropped.
                String key = getKey(env,appId,localDebug);
                List<DTSConsumer> consumerList = appInstanceMap.get(key);
                if(consumerList==null){
                    return;
                }
                synchronized(consumerList){
                    removeConsumerFromMap(key, consumer, consumerList);
                    putConsumerInstanceToMap(env, appId, consumer, localDebug);
                }
            }

            @Override
            public void onChildRemoved(DTSConsumer consumer, String path) {
                logger.info(" [DTS] 监听到有app["+appId+"]下的消费者实例: "+consumer.getHost().getIp()+" 关闭");

                String key = getKey(env,appId,localDebug);
                List<DTSConsumer> consumerList = appInstanceMap.get(key);
                // No list means nothing was ever stored for this app, so there is nothing to
                // remove.
                if(consumerList==null){
                    return;
                }
                removeConsumerFromMap(key, consumer, consumerList);
            }
        });
    }

    /**
     * Removes every entry with the same ip and port, compared with equals. Walking from the end
     * means remove(i) only shifts elements that have already been checked.
     */
    private void removeConsumerFromMap(String key, DTSConsumer consumer, List<DTSConsumer> consumerList){
        synchronized(consumerList){
            if(CollectionUtils.isNotEmpty(consumerList)){
                for(int i=consumerList.size()-1;i>=0;i--){
                    DTSConsumer storedConsumer = consumerList.get(i);
                    if(storedConsumer.getHost().getIp().equals(consumer.getHost().getIp()) &&
                            storedConsumer.getHost().getPort().equals(consumer.getHost().getPort())){
                        consumerList.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Reads one instance node as a DTSConsumer. A node that vanished since the listing is skipped.
     * A failed read leaves consumer null, and putConsumerInstanceToMap then ignores it.
     */
    private void addAppInstance(ZkDriver zkDriver,DTSEnv env,String appId,String appPath,String instance, boolean localDebug){
        final String consumerPath = appPath + "/" + instance;
        DTSConsumer consumer = null;
        if(!zkDriver.checkExist(consumerPath)){ //节点不存在，则不管。
            return;
        }

        try {
            consumer = zkDriver.getNodeData(consumerPath, DTSConsumer.class);
        } catch (Throwable e) {
            logger.error("[DTS ERROR] 读取ZK节点" + consumerPath + "失败: " + e);
        }
        putConsumerInstanceToMap(env, appId, consumer, localDebug);
    }

    /**
     * Appends consumer to its key's list unless an entry with the same ip and port is already
     * there. A null consumer is dropped.
     */
    private void putConsumerInstanceToMap(DTSEnv env, String appId,DTSConsumer consumer, boolean localDebug){
        if(consumer==null){
            return;
        }
        String key = getKey(env,appId,localDebug);
        List<DTSConsumer> consumerList = appInstanceMap.get(key);

        // Double-checked creation under the map's monitor stops two threads from installing
        // separate lists for one key. Without it, the later put would replace the first thread's
        // list and lose its consumer.
        if(consumerList==null){
            synchronized (appInstanceMap) {
                consumerList = appInstanceMap.get(key);
                if(consumerList==null){
                    consumerList = new ArrayList<>();
                    appInstanceMap.put(key, consumerList);
                }
            }
        }

        // The first stored entry for an ip:port wins and later ones return without adding, which
        // makes repeated added events for one instance harmless.
        synchronized(consumerList){
            for(DTSConsumer storedConsumer:consumerList){
                if(storedConsumer.getHost().getIp().equals(consumer.getHost().getIp()) &&
                            storedConsumer.getHost().getPort().equals(consumer.getHost().getPort()))
                {
                    return;
                }
            }
            consumerList.add(consumer);
        }
    }

    /**
     * Env X and app1 give "X/app1", or "X-local-debug/app1" in debug mode, so the two modes never
     * share a list.
     */
    private String getKey(DTSEnv env, String appId, boolean localDebug){
        if(localDebug){
            return env.name()+"-local-debug/"+appId;
        }
        return env.name()+"/"+appId;
    }
}
