/*
 * Wraps one Kafka cluster address behind a producer template, an admin client and factories for
 * listener containers. The static drive method caches one driver per bootstrap string, so callers
 * that pass the same address share one template and one admin client. Outgoing values are turned
 * into JSON strings before sending. Each consumer call builds a fresh consumer factory with string
 * deserializers and auto-commit turned off, and starts a container in MANUAL ack mode, so offsets
 * are committed only when the listener acknowledges.
 */
package com.ixdeto.dts.kafka;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.KafkaFuture;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.BatchAcknowledgingMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.config.ContainerProperties;

public class KafkaDriver {
	/**
	 * Keyed by the exact bootstrap string, so "a:9092,b:9092" and "b:9092,a:9092" produce two
	 * separate drivers for the same cluster.
	 */
	private static Map<String,KafkaDriver> kafkaDriverMap = new ConcurrentHashMap<>();
	
	private String bootstrapServers;
	private KafkaTemplate kafkaTemplate;
	private AdminClient adminClient;
	
	public static KafkaDriver drive(String bootstrapServers){
		KafkaDriver kafkaDriver = kafkaDriverMap.get(bootstrapServers);
		if(kafkaDriver == null){
			// The lookup is repeated inside the lock because another thread may have stored a
			// driver between the first get and taking the lock; without the second check, two
			// drivers and two admin clients could be built for one address.
			synchronized (kafkaDriverMap) {
				kafkaDriver = kafkaDriverMap.get(bootstrapServers);
				if(kafkaDriver == null){
					kafkaDriver = new KafkaDriver(bootstrapServers);
					kafkaDriverMap.put(bootstrapServers, kafkaDriver);
				}
			}
		}
		return kafkaDriver;
	}

	

	/**
	 * Building a driver here directly skips the cache in drive. The producer factory and the admin
	 * client are both created at once, so the constructor needs the address to be usable.
	 */
	public KafkaDriver(String bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
		Map<String, Object> kafkaTemplateProperties = initKafkaTemplateProperties(bootstrapServers);
		DefaultKafkaProducerFactory producerFactory = new DefaultKafkaProducerFactory(kafkaTemplateProperties);
		// The false argument turns off auto-flush, so a send returns without flushing the producer
		// and records go out in batches.
		this.kafkaTemplate = new KafkaTemplate(producerFactory, false);
		
		Properties properties = new Properties();
		properties.put("bootstrap.servers", bootstrapServers);
		this.adminClient = AdminClient.create(properties);
	}

	/**
	 * Starts, then returns, a container that consumes single records; the caller owns it and must
	 * stop it. Concurrency sets how many consumers split the topic's partitions. Any consumer
	 * beyond the partition count gets no partitions.
	 */
	public ConcurrentMessageListenerContainer startConsumer(String topicName, String groupId,
															AcknowledgingMessageListener listener, int concurrency){
		Map<String, Object> propertiesMap = initKafkaConsumerProperties(groupId);
		DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory(propertiesMap);
		
		ContainerProperties containerProperties = new ContainerProperties(topicName);
		containerProperties.setMessageListener(listener);
		containerProperties.setAckMode(AbstractMessageListenerContainer.AckMode.MANUAL);
		
		ConcurrentMessageListenerContainer container = new ConcurrentMessageListenerContainer(consumerFactory, containerProperties);
		container.setConcurrency(concurrency);

		container.start();
		return container;
	}
	

	/**
	 * Same setup as startConsumer, but the listener receives the whole list from each poll and
	 * acknowledges it as one.
	 */
	public ConcurrentMessageListenerContainer startBatchConsumer(String topicName, String groupId,
			BatchAcknowledgingMessageListener listener, int concurrency) {
		Map<String, Object> propertiesMap = initKafkaConsumerProperties(groupId);
		DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory(propertiesMap);
		
		ContainerProperties containerProperties = new ContainerProperties(topicName);
		containerProperties.setMessageListener(listener);
		containerProperties.setAckMode(AbstractMessageListenerContainer.AckMode.MANUAL);
		
		ConcurrentMessageListenerContainer container = new ConcurrentMessageListenerContainer(consumerFactory, containerProperties);
		container.setConcurrency(concurrency);

		container.start();
		return container;
	}
	
	/**
	 * Creates the topic with replication factor 1 and blocks on get until the broker answers. A
	 * broker-side failure, such as a topic that already exists, is thrown as an
	 * ExecutionException.
	 */
	public void createTopic(String topicName, int numPartitions) throws Exception{
		NewTopic newTopic = new NewTopic(topicName, numPartitions, (short) 1);
		CreateTopicsResult result = adminClient.createTopics(Lists.newArrayList(newTopic));
		KafkaFuture<Void> kafkaFuture = result.all();
		kafkaFuture.get();
	}
	
	public void removeTopic(String topicName){
		// The returned result is not awaited, so this returns before deletion finishes and
		// deletion errors are not reported to the caller.
		adminClient.deleteTopics(Lists.newArrayList(topicName));
	}
	
	public void send(Object data, String topic){
		// The key is null, so the producer's partitioner chooses the partition. The send is
		// asynchronous and its future is dropped.
		this.kafkaTemplate.send(topic, null, JSON.toJSONString(data));
	}
	
	@SuppressWarnings("rawtypes")
	public void send(Object key, Object data, String topic){
		// The key must be a String, because the producer's key serializer is StringSerializer.
		// Records with equal keys go to the same partition.
		this.kafkaTemplate.send(topic, key, JSON.toJSONString(data));
	}
	
	/**
	 * With a 60000 ms session timeout and a max.poll.interval of 1200000 ms, a consumer may take
	 * up to 20 minutes between polls before it is removed from the group.
	 */
	private  Map<String, Object> initKafkaConsumerProperties(String groupId) {
		Map<String, Object> kafkaConsumerProperties = new HashMap<>();
		kafkaConsumerProperties.put("bootstrap.servers",bootstrapServers);
		kafkaConsumerProperties.put("group.id",groupId);
		kafkaConsumerProperties.put("enable.auto.commit","false");
		kafkaConsumerProperties.put("session.timeout.ms", "60000");
		kafkaConsumerProperties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		kafkaConsumerProperties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		kafkaConsumerProperties.put("max.poll.interval.ms", "1200000");
		return kafkaConsumerProperties;
	}
	
	/**
	 * The producer retries a failed send up to 3 times, and linger.ms of 1 lets sends that arrive
	 * within 1 ms share a batch.
	 */
	private Map<String, Object> initKafkaTemplateProperties(String kafkaBootstrapServers){
		Map<String, Object> kafkaTemplateProperties = new HashMap<>();
		kafkaTemplateProperties.put("bootstrap.servers",kafkaBootstrapServers);
		kafkaTemplateProperties.put("retries",3);
		kafkaTemplateProperties.put("batch.size",16384);
		kafkaTemplateProperties.put("linger.ms",1);
		kafkaTemplateProperties.put("buffer.memory",33554432);
		kafkaTemplateProperties.put("key.serializer","org.apache.kafka.common.serialization.StringSerializer");
		kafkaTemplateProperties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		return kafkaTemplateProperties;
	}
	
	public AdminClient getAdminClient() {
		return adminClient;
	}
	/**
	 * Replaces the client that createTopic and removeTopic use; the previous client is left as it
	 * is.
	 */
	public void setAdminClient(AdminClient adminClient) {
		this.adminClient = adminClient;
	}

	/**
	 * Creates a two-partition topic through the cached driver and prints any failure, including
	 * one thrown by get.
	 */
	public static void main(String[] args) throws IOException{
		try {
			KafkaDriver driver = drive("203.0.113.27:9092,203.0.113.27:9093,203.0.113.27:9094");
			NewTopic newTopic = new NewTopic("dm_8", 2, (short) 1);
			CreateTopicsResult createResult = driver.getAdminClient().createTopics(Lists.newArrayList(newTopic));
			KafkaFuture<Void> kafkaFuture = createResult.all();
			kafkaFuture.get();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public String getBootstrapServers() {
		return bootstrapServers;
	}
}
