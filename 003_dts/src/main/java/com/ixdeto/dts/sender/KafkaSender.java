/*
 * Sends DTS records to one Kafka topic through a KafkaDriver, and can create that topic with a
 * fixed partition count. SenderManagement builds one instance per topic name and calls
 * checkAndCreateTopic during reload, treating an already existing topic as success.
 */
package com.ixdeto.dts.sender;

import com.ixdeto.dts.kafka.KafkaDriver;
import com.ixdeto.dts.record.DTSRecord;

import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSender implements DataSender {

    private static Logger logger = LoggerFactory.getLogger(KafkaSender.class);

    private final String topicName;
    private final KafkaDriver kafkaDriver;

    private final int partitions;

    public KafkaSender(String topicName, KafkaDriver kafkaDriver, int partitions) {
        this.topicName = topicName;
        this.kafkaDriver = kafkaDriver;
        this.partitions = partitions;
    }

    /**
     * TopicExistsException, whether thrown directly or carried as the direct cause, is only
     * logged, so repeated reloads do not fail on existing topics; any other failure is logged and
     * rethrown.
     */
    public void checkAndCreateTopic() throws Exception {
        try {
            this.kafkaDriver.createTopic(this.topicName, this.partitions);
            logger.info("[DTS] 创建Topic '" + this.topicName + "' 成功");
        } catch (TopicExistsException e) {
            logger.info("[DTS] Topic '" + this.topicName + "' 已存在");
        } catch (Throwable t) {
            // the "topic exists" error may arrive wrapped in another exception
            Throwable cause = t.getCause();
            if (cause instanceof TopicExistsException) {
                logger.info("[DTS] Topic '" + this.topicName + "' 已存在");
            } else {
                logger.error("[DTS ERROR]: 创建Topic '" + this.topicName + "' 失败, " + t.getMessage());
                throw t;
            }
        }
    }

    @Override
    public void send(DTSRecord record) {
        // The first argument joins database and table name with a dot, for example database shop
        // and table order give shop.order.
        this.kafkaDriver.send(record.getDbName() + "." + record.getTableName(), record, this.topicName);
    }

    @Override
    public String getTopicName() {
        return topicName;
    }

    @Override
    public String getAddress() {
        return this.kafkaDriver.getBootstrapServers();
    }
}
