/*
 * Starts the service once Spring has injected its seven collaborators. afterPropertiesSet
 * initializes subscriber management, the data distributor, senders, the recycle receiver, the
 * downstream syncer, app consumer management and cluster management in that fixed order, then runs
 * a first full load with refreshAll. getOrder gives this bean the lowest precedence in Spring's
 * ordering.
 */
package com.ixdeto.dts.util;

import com.ixdeto.dts.cluster.AppConsumerManagement;
import com.ixdeto.dts.cluster.ClusterManagement;
import com.ixdeto.dts.data.DataDistributor;
import com.ixdeto.dts.recycle.RecycleReceiver;
import com.ixdeto.dts.sender.SenderManagement;
import com.ixdeto.dts.subscriber.SubscriberManagement;
import com.ixdeto.dts.zk.DataDownStreamSyncer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.PriorityOrdered;

/**
 * 启动器
 */
public class DTSStarter implements InitializingBean, PriorityOrdered {
    
    @Autowired
    private SubscriberManagement subscriberManagement;
    
    @Autowired
    private DataDistributor dataDistributor;
    
    @Autowired
    private SenderManagement senderManagement;
    
    @Autowired
    private RecycleReceiver recycleReceiver;
    
    @Autowired
    private DataDownStreamSyncer dataDownStreamSyncer;
    
    @Autowired
    private ClusterManagement clusterManagement;

    @Autowired
    private AppConsumerManagement appConsumerManagement;
    
    /**
     * The order matters: the downstream syncer's initialize reads the distributor's app rule map,
     * so the distributor must start first. An exception from any step propagates and skips every
     * later step, including the full load.
     */
    public void afterPropertiesSet() throws Exception {
        /**
         * 1. 初始化订阅者管理器
         */
        subscriberManagement.initialize();
        
        /**
         * 2. 初始化数据分发器
         */
        dataDistributor.initialize();
        
        /**
         * 3. 初始化生产者
         */
        senderManagement.initialize();
        
        /**
         * 4. 初始化回收者
         */
        recycleReceiver.initialize();
        
        /**
         * 5. 初始化下游同步器
         */
        dataDownStreamSyncer.initialize();

        /**
         * 6. 初始化APP消费管理器
         **/
        appConsumerManagement.initialize();
        
        /**
         * 7. 初始化集群管理器
         */
        clusterManagement.initialize();

        /**
         * 8. 首次全量加载
         */
        subscriberManagement.refreshAll();
    }

    /**
     * Integer.MAX_VALUE is the lowest precedence, so this bean sorts after other ordered beans.
     */
    public int getOrder() {
        return Integer.MAX_VALUE;
    }
}
