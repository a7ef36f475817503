/*
 * Sends each DTS record given to it to a recycle topic through a Kafka driver that is built once
 * from the bootstrap servers.
 */
package com.ixdeto.dts.sdk;

import com.ixdeto.dts.kafka.KafkaDriver;
import com.ixdeto.dts.record.DTSRecord;

public class DTSRecycleSender {

	private KafkaDriver kafkaDriver;
	
	private String recycleTopic;
	
	public DTSRecycleSender(String bootstrapServers, String recycleTopic) {
		this.recycleTopic = recycleTopic;
		this.kafkaDriver = KafkaDriver.drive(bootstrapServers);
	}
	
	public void recycle(DTSRecord record) {
		// Every call sends to the topic fixed by the constructor.
		kafkaDriver.send(record,recycleTopic);
	}
}
