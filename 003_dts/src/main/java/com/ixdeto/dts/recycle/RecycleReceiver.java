/*
 * Consumes JSON messages from a configured Kafka recycle topic, rebuilds each into a
 * DTSRetryRecord and passes it to RecycleProcessor for storage. initialize must run before start,
 * because it creates the KafkaDriver from the configured address and start reads that field;
 * calling start alone finds the driver still null.
 */
package com.ixdeto.dts.recycle;

import com.ixdeto.dts.kafka.KafkaDriver;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.stereotype.Component;

@Component
public class RecycleReceiver {

	private static Logger logger = LoggerFactory.getLogger(RecycleReceiver.class);
	
	@DynamicPropValue(value = "kafka.recycle.topic")
	private String recycleTopicName;
	
	@DynamicPropValue(value = "kafka.recycle.group")
	private String recycleGroupId;
	
	@DynamicPropValue(value = "kafka.recycle.concurrency")
	private Integer recycleConcurrency;
	
	@DynamicPropValue(value = "kafka.address")
	private String kafkaAddress;
	
	private KafkaDriver kafkaDriver;
	
	@Autowired
	private RecycleProcessor recycleProcessor;
	
	public void initialize() throws Exception {
		this.kafkaDriver = KafkaDriver.drive(this.kafkaAddress);
		this.start();
	}
	
	public void start() throws Exception {
		this.kafkaDriver.startConsumer(this.recycleTopicName, this.recycleGroupId, (AcknowledgingMessageListener<String, String>) (record, acknowledgment) -> {
			// A null record returns early without being acknowledged.
			if(record == null) return;
			try {
				String json = String.valueOf(record.value());
				DTSRecordBuilder builder = DTSRecordBuilder.fromJSON(json);
				DTSRetryRecord retryRecord = builder.buildRetryRecord();
				recycleProcessor.process(retryRecord);
			}catch(Throwable t) {
				logger.error("[DTS ERROR] 回收数据时发生错误: " + t.getMessage() + " Cause: " + t.getCause());
			}
			// Acknowledgement comes after the try block, so a message is acknowledged even when
			// parsing or saving failed; such a failure is only logged.
			acknowledgment.acknowledge();
		}, this.recycleConcurrency);
	}
	
}
