/*
 * Singleton that owns the Kafka side of the SDK: one listener container per register item that has
 * a handler, a single-thread retry container and a recycle sender. initAllKafkaContainer stops and
 * rebuilds only the subscription containers. The retry container and recycle sender are created on
 * first request and kept across config refreshes, so later RegisterInfo values do not change their
 * servers or topics.
 */
package com.ixdeto.dts.sdk;

import com.ixdeto.dts.kafka.KafkaDriver;
import com.ixdeto.dts.sdk.annotation.DTSTable;
import com.ixdeto.dts.sdk.exception.EmptyTopicException;
import com.ixdeto.dts.sdk.handler.IDTSHandler;
import com.ixdeto.dts.sdk.handler.RetryDTSHandler;
import com.ixdeto.dts.sdk.utils.DTSMetaObtainer;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.vo.RegisterItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.BatchAcknowledgingMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;

/**
  *@Description: dts kafka容器管理器
  */
public class DTSKafkaManager {
    private static Logger log = LoggerFactory.getLogger(DTSKafkaManager.class);

    private static DTSKafkaManager dtsKafkaManager;

    private List<ConcurrentMessageListenerContainer> kafkaContainerList = new ArrayList();

    // 重试对应的kafka消息容器，默认是单线程消费
    private ConcurrentMessageListenerContainer retryKafkaContainer;

    // 回收发送器
    private DTSRecycleSender recycleSender;

    /**
     * Lazy creation without locking.
     */
    public static DTSKafkaManager load() {
        if(dtsKafkaManager == null) {
            dtsKafkaManager = new DTSKafkaManager();
        }
        return dtsKafkaManager;
    }

    public static DTSRecycleSender loadRecycleSender() {
        // Returns null until initRecycleSenderIfNeed has run.
        return DTSKafkaManager.load().getRecycleSender();
    }

    public void initRecycleSenderIfNeed(RegisterInfo registerInfo) {
        if(recycleSender != null)
            return;
        this.recycleSender = new DTSRecycleSender(DTSMetaObtainer.getKafkaServers(registerInfo),registerInfo.getRecycleTopic());
        log.info("[BEAST-DTS]成功建立回收通道{}",registerInfo.getRecycleTopic());
    }

    public void initSubscriberContainer(RegisterInfo registerInfo, RegisterItem registerItem,IDTSHandler dtsHandler) {
        DTSTable dtsTable = dtsHandler.getClass().getAnnotation(DTSTable.class);
        // A blank topic aborts with EmptyTopicException before any connection is made.
        if(StringUtils.isBlank(registerItem.getTopic())) {
            String errorMsg = MessageFormat.format("[BEAST-DTS]数据订阅处理器[{0}]没有获取到相关TOPIC",dtsHandler.getClass().getSimpleName());
            throw new EmptyTopicException(errorMsg);
        }
        KafkaDriver kafkaDriver = KafkaDriver.drive(DTSMetaObtainer.getKafkaServers(registerInfo));
        // Single-record listeners are checked first, so a handler implementing both interfaces
        // gets a per-record container; concurrency comes from the handler's DTSTable and the
        // consumer group is the app name.
        if(dtsHandler instanceof AcknowledgingMessageListener) {
            ConcurrentMessageListenerContainer container = kafkaDriver.startConsumer(registerItem.getTopic(), DTSMetaObtainer.APP_NAME,(AcknowledgingMessageListener) dtsHandler,dtsTable.concurrent());
            kafkaContainerList.add(container);
        } else if(dtsHandler instanceof BatchAcknowledgingMessageListener) {
            ConcurrentMessageListenerContainer container = kafkaDriver.startBatchConsumer(registerItem.getTopic(), DTSMetaObtainer.APP_NAME,(BatchAcknowledgingMessageListener) dtsHandler,dtsTable.concurrent());
            kafkaContainerList.add(container);
        }
        log.info("[BEAST-DTS]成功为{}建立数据订阅通道{}",dtsHandler.getClass().getSimpleName(),registerItem.getTopic());
    }

    public void initRetryContainerIfNeed(RegisterInfo registerInfo) {
        if(retryKafkaContainer != null) {
            return;
        }
        // Retry messages are consumed with concurrency 1 by a new RetryDTSHandler.
        retryKafkaContainer = KafkaDriver.drive(DTSMetaObtainer.getKafkaServers(registerInfo)).startConsumer(registerInfo.getRetryTopic(), DTSMetaObtainer.APP_NAME,new RetryDTSHandler(),1);
        log.info("[BEAST-DTS]成功建立重试通道{}",registerInfo.getRetryTopic());
    }

    public void initAllKafkaContainer(RegisterInfo registerInfo) {
        // 停掉所有正在消费的消息
        for(ConcurrentMessageListenerContainer container : kafkaContainerList) {
            container.stop();
        }
        // Stopped containers are dropped from the list so the next refresh does not stop them
        // again.
        kafkaContainerList.clear();

        for(RegisterItem registerItem : registerInfo.getRegisterItems()) {
            // Items whose table has no registered handler get no container.
            IDTSHandler handler = DTSHandlerManager.getHandler(registerItem.getTableName());
            if(handler == null)
                continue;
            initSubscriberContainer(registerInfo,registerItem,handler);
        }
    }

    public DTSRecycleSender getRecycleSender() {
        return recycleSender;
    }
}
