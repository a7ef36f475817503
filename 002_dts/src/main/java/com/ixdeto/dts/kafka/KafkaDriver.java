/*
 * Wraps one Kafka cluster, identified by its bootstrap server string, with a shared producer
 * template, an admin client and builders for consumer containers. drive caches one driver per
 * distinct string in a static map, so its callers share the producer and admin client. Values go
 * out as fastjson JSON strings; consumers read strings and must acknowledge records themselves,
 * since auto-commit is off and the ack mode is MANUAL.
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
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.KafkaFuture;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.BatchAcknowledgingMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.ContainerProperties.AckMode;

public class KafkaDriver {

	/**
	 * Keys are compared as exact strings, so the same brokers listed in another order or spacing
	 * get a second driver.
	 */
	private static Map<String, KafkaDriver> kafkaDriverMap = new ConcurrentHashMap<>();
	private String bootstrapServers;
	private KafkaTemplate kafkaTemplate;
	private AdminClient adminClient;
	
	public static KafkaDriver drive(String bootstrapServers) {
		KafkaDriver kafkaDriver = kafkaDriverMap.get(bootstrapServers);
		if(kafkaDriver == null){
			// The second get inside the lock stops two threads that both missed from each building
			// a driver, so one instance per key is stored.
			synchronized(kafkaDriverMap){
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
	 * Creates the producer factory and admin client eagerly; drive avoids repeating this for a
	 * server string already seen.
	 */
	public KafkaDriver(String bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
		Map<String, Object> kafkaTemplateProperties = initKafkaTemplateProperties(bootstrapServers);
		DefaultKafkaProducerFactory producerFactory = new DefaultKafkaProducerFactory<String, String>(kafkaTemplateProperties);
		// The true flag enables autoFlush, flushing the producer after every send.
		kafkaTemplate = new KafkaTemplate(producerFactory, true);
		Properties properties=new Properties();
		properties.put("bootstrap.servers", bootstrapServers);
		adminClient = AdminClient.create(properties);
	}
	
	/**
	 * Builds a fresh consumer factory on each call and starts the container at once; concurrency
	 * is the number of consumer threads, and threads beyond the topic's partition count stay idle.
	 * The caller owns the returned container and its stopping.
	 */
	public ConcurrentMessageListenerContainer startConsumer(String topicName, String groupId, AcknowledgingMessageListener listener, int concurrency) {
		Map<String, Object> propertiesMap = initKafkaConsumerProperties(groupId);
		DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory<String, String>(propertiesMap);
		ContainerProperties containerProperties = new ContainerProperties(topicName);
		containerProperties.setMessageListener(listener);
		// Offsets are committed only when the listener calls acknowledge; unacknowledged records
		// are delivered again after a restart or rebalance.
		containerProperties.setAckMode(AckMode.MANUAL);
		ConcurrentMessageListenerContainer container = new ConcurrentMessageListenerContainer<String, String>(consumerFactory, containerProperties);
		container.setConcurrency(concurrency);
		container.start();
		return container;
	}
	
	/**
	 * Like startConsumer, but the listener gets each poll as one list of up to 200 records.
	 */
	public ConcurrentMessageListenerContainer startBatchConsumer(String topicName, String groupId, BatchAcknowledgingMessageListener listener, int concurrency) {
		Map<String, Object> propertiesMap = initKafkaConsumerProperties(groupId);
		DefaultKafkaConsumerFactory consumerFactory = new DefaultKafkaConsumerFactory<String, String>(propertiesMap);
		ContainerProperties containerProperties = new ContainerProperties(topicName);
		containerProperties.setMessageListener(listener);
		containerProperties.setAckMode(AckMode.MANUAL);
		ConcurrentMessageListenerContainer container = new ConcurrentMessageListenerContainer<String, String>(consumerFactory, containerProperties);
		container.setConcurrency(concurrency);
		container.start();
		return container;
	}
	
	/**
	 * Replication factor is fixed at 1; get blocks until the brokers answer and throws
	 * ExecutionException on failure, for example when the topic already exists.
	 */
	public void createTopic(String topicName, int numPartitions) throws Exception {
		NewTopic newTopic = new NewTopic(topicName, numPartitions, (short)1);
		CreateTopicsResult result = adminClient.createTopics(Lists.newArrayList(newTopic));
		KafkaFuture<Void> kafkaFuture = result.all();
		kafkaFuture.get();
	}
	
	/**
	 * Does not wait on the deletion result, so the topic may still exist when this returns.
	 */
	public void removeTopic(String topicName) {
		adminClient.deleteTopics(Lists.newArrayList(topicName));
	}
	
	/**
	 * A null key leaves the partition choice to the producer's partitioner.
	 */
	public void send(Object data, String topic) {
		kafkaTemplate.send(topic, null, JSON.toJSONString(data));
	}

	/**
	 * The key goes to a StringSerializer, so it has to be a String; equal keys map to the same
	 * partition.
	 */
	public void send(Object key, Object data, String topic) {
		kafkaTemplate.send(topic, key, JSON.toJSONString(data));
	}

	private Map<String, Object> initKafkaConsumerProperties(String groupId){
		
		Map<String, Object> kafkaConsumerProperties = new HashMap<String, Object>();
		kafkaConsumerProperties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		kafkaConsumerProperties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
		kafkaConsumerProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
		kafkaConsumerProperties.put("session.timeout.ms", "60000");
		// Given as classes: spring-kafka 2.3 resolves a class name through the container's
		// application context, which these containers lack.
		kafkaConsumerProperties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, org.apache.kafka.common.serialization.StringDeserializer.class);
		kafkaConsumerProperties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, org.apache.kafka.common.serialization.StringDeserializer.class);
		// A listener slower than 100 seconds between polls leaves the group; at up to 200 records
		// per poll that is about 500 ms per record.
		kafkaConsumerProperties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "100000");
		kafkaConsumerProperties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 200);
		return kafkaConsumerProperties;
	}
	
	private Map<String, Object> initKafkaTemplateProperties(String kafkaBootstrapServers){
		
		Map<String, Object> kafkaTemplateProperties = new HashMap<String, Object>();
		kafkaTemplateProperties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrapServers);
		// Up to 3 retries, batches of up to 16384 bytes per partition, 1 ms linger to fill a
		// batch, and 33554432 bytes (32 MiB) of send buffer.
		kafkaTemplateProperties.put(ProducerConfig.RETRIES_CONFIG, 3);
		kafkaTemplateProperties.put(ProducerConfig.BATCH_SIZE_CONFIG, 16384);
		kafkaTemplateProperties.put(ProducerConfig.LINGER_MS_CONFIG, 1);
		kafkaTemplateProperties.put(ProducerConfig.BUFFER_MEMORY_CONFIG, 33554432);
		kafkaTemplateProperties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
		kafkaTemplateProperties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
		return kafkaTemplateProperties;
	}

	public AdminClient getAdminClient() {
		return adminClient;
	}

	public void setAdminClient(AdminClient adminClient) {
		this.adminClient = adminClient;
	}
	
	/**
	 * Creates a two-partition topic on the brokers of the kafka.address system property (the
	 * written list is its default) and prints any failure.
	 */
	public static void main(String[] args) throws IOException {
		try {
			KafkaDriver driver = KafkaDriver.drive(System.getProperty("kafka.address", "203.0.113.10:9092,203.0.113.10:9093,203.0.113.10:9094"));
			NewTopic newTopic = new NewTopic("dm_8", 2, (short)1);
			CreateTopicsResult createResult = driver.getAdminClient().createTopics(Lists.newArrayList(newTopic));
			KafkaFuture<Void> kafkaFuture = createResult.all();
			kafkaFuture.get();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The exact string given at construction, which is also the cache key when the driver is built
	 * through drive.
	 */
	public String getBootstrapServers() {
		return bootstrapServers;
	}
	
}
