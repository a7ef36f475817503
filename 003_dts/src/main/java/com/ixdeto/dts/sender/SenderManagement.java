/*
 * Keeps KafkaSenders cached by topic name, one map for the main cluster and one for an optional
 * local debug cluster, and routes records through them. initialize creates the drivers and must
 * run before reload, which registers a sender for each enabled rule's major topic and each app's
 * retry topic, then creates topics for the main-cluster senders. send writes a record to the
 * rule's major topic, mirrors it locally when debugging applies and saves a history record; retry
 * resends to the app's retry topic on the main cluster. Senders missing at send time are created
 * lazily.
 */
package com.ixdeto.dts.sender;

import com.ixdeto.common.validation.Validation;
import com.ixdeto.dts.data.DataRule;
import com.ixdeto.dts.domain.AppDomain;
import com.ixdeto.dts.domain.DataRuleDomain;
import com.ixdeto.dts.domain.RecordDomain;
import com.ixdeto.dts.kafka.KafkaDriver;
import com.ixdeto.dts.record.DTSRecord;
import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SenderManagement {

    private static final Logger logger = LoggerFactory.getLogger(SenderManagement.class);

    /**
     * Main-cluster senders keyed by topic name; cleared on every reload, and the only map whose
     * topics refreshAllTopics creates.
     */
    private Map<String, DataSender> sendersMap = new ConcurrentHashMap<>();
    /**
     * Local debug senders keyed by topic name; never cleared, so entries outlive reloads.
     */
    private Map<String, DataSender> localSendersMap = new ConcurrentHashMap<>();

    @DynamicPropValue(value = "kafka.address")
    private String kafkaAddress;

    @DynamicPropValue(value = "local.kafka.address")
    private String localKafkaAddress;

    @DynamicPropValue(value = "local.debug.enable")
    private Boolean localDebugEnable;

    @DynamicPropValue(value = "kafka.topic.major.partitions")
    private Integer majorTopicPartitions;

    @DynamicPropValue(value = "kafka.topic.retry.partitions")
    private Integer retryTopicPartitions;

    private KafkaDriver kafkaDriver;
    private KafkaDriver localKafkaDriver;

    @Autowired
    private DataRuleDomain dataRuleDomain;

    @Autowired
    private AppDomain appDomain;

    @Autowired
    private RecordDomain recordDomain;

    public void initialize() throws Exception {
        this.kafkaDriver = KafkaDriver.drive(this.kafkaAddress);
        // A missing local.debug.enable property is treated as false so the unboxing below cannot
        // fail.
        if (this.localDebugEnable == null) {
            this.localDebugEnable = false;
        }
        // The local driver is created only with debugging on and a non-blank local address;
        // otherwise localKafkaDriver stays null and needLocalSender returns false.
        if (this.localDebugEnable && StringUtils.isNotBlank(this.localKafkaAddress)) {
            logger.info(" [DTS] 初始化本地调试kafka: " + this.localKafkaAddress);
            this.localKafkaDriver = KafkaDriver.drive(this.localKafkaAddress);
        }
        reload();
    }

    public void reload() throws Exception {
        List<DataRule> dataRules = this.dataRuleDomain.findAllEnableDataRule();
        // Clearing before re-adding drops main senders for rules that are no longer enabled; a
        // send arriving in between recreates its sender lazily.
        sendersMap.clear();
        reloadMajorSenders(dataRules);
        List<DTSApp> apps = this.appDomain.findAllApps();
        reloadRetrySenders(apps);
        // Runs after both kinds of sender are registered, so major and retry topics on the main
        // cluster both get created.
        refreshAllTopics();
    }

    private boolean needLocalSender() {
        if (this.localDebugEnable == null) {
            return false;
        }
        // Mirroring also needs the local address to differ from the main one, so the same cluster
        // is not written twice; both set to the same brokers gives false.
        return (this.localDebugEnable && this.localKafkaDriver != null && !this.localKafkaAddress.equals(this.kafkaAddress));
    }

    private synchronized void reloadMajorSenders(List<DataRule> rules) throws Exception {
        for (DataRule rule : rules) {
            // addMajorSender skips a topic already in the map, so several rules sharing one major
            // topic yield a single sender.
            this.addMajorSender(rule, false);
            if (this.needLocalSender()) {
                this.addMajorSender(rule, true);
            }
        }
    }

    private synchronized void reloadRetrySenders(List<DTSApp> apps) throws Exception {
        for (DTSApp app : apps) {
            this.addRetrySender(app, false);
            if (this.needLocalSender()) {
                this.addRetrySender(app, true);
            }
        }
    }

    private void refreshAllTopics() throws Exception {
        for (DataSender sender : this.sendersMap.values()) {
            if (sender instanceof KafkaSender) {
                ((KafkaSender) sender).checkAndCreateTopic();
            }
        }
    }

    public void send(DataRule rule, DTSRecord record) {
        Validation.assertNotNull(rule, "[DTS ERROR]: 发送数据的规则为空！");
        Validation.assertNotNull(record, "[DTS ERROR]: 发送的数据记录为空！");
        DataSender sender = this.getMajorSender(rule, false);
        // getMajorSender creates a missing sender under the lock and reads it back before
        // returning it.
        logger.info(" [DTS] sender topic: " + sender.getTopicName() + " : Address: " + sender.getAddress());
        sender.send(record);
        if (this.needLocalSender()) {
            DataSender localSender = this.getMajorSender(rule, true);
            logger.info(" [DTS] LOCAL DEBUG : sender topic: " + localSender.getTopicName() + " : Address: " + localSender.getAddress());
            localSender.send(record);
        }
        // The history record is saved only after the main send and any local mirror returned
        // without throwing.
        this.recordDomain.saveHistoryRecord(rule, record);
    }

    public void send(DataRule rule, List<DTSRecord> records) {
        Validation.assertNotNull(rule, "[DTS ERROR]: 发送数据的规则为空！");
        Validation.assertNotEmpty(records, "[DTS ERROR]: 发送的数据记录列表UUID为空！");
        // Records go through send one at a time, so an exception on one stops the rest while
        // earlier ones stay sent and recorded.
        for (DTSRecord record : records) {
            this.send(rule, record);
        }
    }

    public void retry(DTSRetryRecord retryRecord) {
        Validation.assertNotNull(retryRecord, "[DTS ERROR]: 重试发送的数据记录为空！");
        Validation.assertNotNull(retryRecord.getAppId(), "[DTS ERROR]: 重试发送数据的APP为空！");
        // The app is looked up in the record's own environment, and only the main-cluster sender
        // is used, never the local one.
        DTSApp app = this.appDomain.findAppById(retryRecord.getEnv(), retryRecord.getAppId());
        DataSender sender = this.getRetrySender(app, false);
        sender.send(retryRecord);
    }

    private String getMajorTopicName(DataRule rule) {
        return rule.getMajorTopicName();
    }

    private String getRetryTopicName(DTSApp app) {
        return app.getRetryTopicName();
    }

    private Map<String, DataSender> getSendersMap(boolean isLocal) {
        if (isLocal) {
            return this.localSendersMap;
        } else {
            return this.sendersMap;
        }
    }

    private DataSender getMajorSender(DataRule rule, boolean isLocal) {
        String topicName = this.getMajorTopicName(rule);
        Map<String, DataSender> map = this.getSendersMap(isLocal);
        // A lock-free read comes first; only a miss takes the instance lock and rechecks with
        // containsKey, so concurrent callers create one sender per topic.
        DataSender sender = map.get(topicName);
        if (sender == null) {
            synchronized (this) {
                if (!map.containsKey(topicName)) {
                    this.addMajorSender(rule, isLocal);
                }
                // A sender created here does not go through checkAndCreateTopic, so its topic is
                // not created by this method.
                sender = map.get(topicName);
            }
        }
        return sender;
    }

    private DataSender getRetrySender(DTSApp app, boolean isLocal) {
        String topicName = this.getRetryTopicName(app);
        Map<String, DataSender> map = this.getSendersMap(isLocal);
        DataSender sender = map.get(topicName);
        if (sender == null) {
            synchronized (this) {
                if (!map.containsKey(topicName)) {
                    this.addRetrySender(app, isLocal);
                }
                sender = map.get(topicName);
            }
        }
        return sender;
    }

    private synchronized void addMajorSender(DataRule rule, boolean isLocal) {
        String topicName = this.getMajorTopicName(rule);
        Map<String, DataSender> map = this.getSendersMap(isLocal);
        DataSender sender = map.get(topicName);
        if (sender == null) {
            if (isLocal) {
                sender = new KafkaSender(topicName, this.localKafkaDriver, this.majorTopicPartitions);
            } else {
                sender = new KafkaSender(topicName, this.kafkaDriver, this.majorTopicPartitions);
            }
            map.put(topicName, sender);
        }
    }


    /**
     * Mirrors addMajorSender but keys by the app's retry topic and uses the retry partition count;
     * a retry topic whose name matches an existing major topic reuses that sender.
     */
    private synchronized void addRetrySender(DTSApp app, boolean isLocal) {
        String topicName = this.getRetryTopicName(app);
        Map<String, DataSender> map = this.getSendersMap(isLocal);
        DataSender sender = map.get(topicName);
        if (sender == null) {
            if (isLocal) {
                sender = new KafkaSender(topicName, this.localKafkaDriver, this.retryTopicPartitions);
            } else {
                sender = new KafkaSender(topicName, this.kafkaDriver, this.retryTopicPartitions);
            }
            map.put(topicName, sender);
        }
    }

}
