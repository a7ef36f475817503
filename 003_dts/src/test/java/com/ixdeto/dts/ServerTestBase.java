/*
 * Starts the server application once for all subclasses on a random port, with its external
 * services replaced by in-process ones whose addresses are injected before the context refreshes.
 * InProcessServices runs as the context initializer: it starts Kafka with ZooKeeper, a
 * memory-backed MongoDB seeded from local-data.json, and the Aliyun DTS service on the port from
 * aliyun.dts.stub.address, and stops all three when the context closes. get, post and delete parse
 * every response body as JSON. await and consume poll until a condition holds or WAIT_MILLIS pass
 * and then return what they have instead of failing, so callers must assert on the result.
 */
package com.ixdeto.dts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixdeto.dts.localservices.aliyun.AliyunDtsService;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.ContextConfiguration;

/**
 * The server as DTSServerApplication wires it, on one shared context, with ZooKeeper and Kafka
 * (EmbeddedKafkaBroker), MongoDB (mongo-java-server, loaded with local-services' local-data.json
 * plus two Aliyun subscribers in LOCAL) and the Aliyun DTS stand-in service, all in-process on
 * 127.0.0.1. The stand-in's port comes from the system property aliyun.dts.stub.address, which
 * 003_dts/pom.xml sets together with the environment variable HTTP_PROXY the aliyun SDK reads.
 */
@SpringBootTest(classes = DTSServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"logging.level.org.apache.kafka=WARN", "logging.level.kafka=WARN", "logging.level.org.apache.zookeeper=WARN" })
@ContextConfiguration(initializers = ServerTestBase.InProcessServices.class)
abstract class ServerTestBase {

	// Uids of the two seeded subscribers, bound to Aliyun instances dtsorders01 and dtsmember02.
	static final String ORDERS_SUB = "orders-sub";
	static final String MEMBERS_SUB = "members-sub";
	// Upper bound, 20 seconds, for every await and consume call.
	static final long WAIT_MILLIS = 20000;

	@Autowired
	TestRestTemplate rest;

	// Services sit in static fields so tests can reach the broker and its admin client.
	static class InProcessServices implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		static EmbeddedKafkaBroker kafka;
		static MongoServer mongo;
		static AliyunDtsService aliyun;

		@Override
		public void initialize(ConfigurableApplicationContext context) {
			// Keeps the ZooKeeper client from attempting SASL against the embedded server.
			System.setProperty("zookeeper.sasl.client", "false");
			// One broker, no controlled shutdown, one partition per topic; offsets replication
			// must be 1 with one broker, and a zero rebalance delay gives consumer groups their
			// partitions at once.
			kafka = new EmbeddedKafkaBroker(1, false, 1)
					.brokerProperty("offsets.topic.replication.factor", "1")
					.brokerProperty("group.initial.rebalance.delay.ms", "0");
			// afterPropertiesSet is what actually starts ZooKeeper and the broker.
			kafka.afterPropertiesSet();
			mongo = new MongoServer(new MemoryBackend());
			// Port 0 binds a free port, read back below.
			mongo.bind("127.0.0.1", 0);
			// seed connects to the bound port, so it must run after bind; the database name it
			// returns ends the URI.
			String mongoUri = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/" + seed();
			aliyun = new AliyunDtsService(URI.create(System.getProperty("aliyun.dts.stub.address")).getPort());
			aliyun.start();
			// Applied before refresh, so the server's beans connect to these services;
			// kafka.address and local.kafka.address name the same broker.
			TestPropertyValues.of("zk.address=" + kafka.getZookeeperConnectionString(),
					"kafka.address=" + kafka.getBrokersAsString(),
					"local.kafka.address=" + kafka.getBrokersAsString(),
					"spring.data.mongodb.uri=" + mongoUri).applyTo(context);
			context.addApplicationListener(event -> {
				if (event instanceof ContextClosedEvent) {
					aliyun.stop();
					mongo.shutdownNow();
					kafka.destroy();
				}
			});
		}

		/**
		 * Loads the launcher's data file and adds two closed Aliyun subscribers to LOCAL, as if
		 * added by POST /subscriber/LOCAL/add before this start; returns the database name.
		 */
		@SuppressWarnings("unchecked")
		private static String seed() {
			Document data;
			try (InputStream in = ServerTestBase.class.getClassLoader().getResourceAsStream("local-data.json");
					Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
				// The \A delimiter makes next() return the whole stream as one token.
				data = Document.parse(scanner.useDelimiter("\\A").next());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			Document collections = (Document) data.get("collections");
			// Only the LOCAL config gets its subscribers list replaced.
			for (Document config : (List<Document>) collections.get("config")) {
				if ("LOCAL".equals(config.getString("env"))) {
					config.put("subscribers", Arrays.asList(subscriber(ORDERS_SUB, "orders-feed", "dtsorders01"),
							subscriber(MEMBERS_SUB, "members-feed", "dtsmember02")));
				}
			}
			try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort())) {
				MongoDatabase db = client.getDatabase(data.getString("database"));
				// Every key under collections becomes a collection holding its listed documents.
				for (Map.Entry<String, Object> collection : collections.entrySet()) {
					db.getCollection(collection.getKey()).insertMany((List<Document>) collection.getValue());
				}
			}
			return data.getString("database");
		}

		private static Document subscriber(String uid, String name, String guid) {
			// enable true but opened false: the subscribers exist but stay closed until a start
			// call.
			return new Document("uid", uid).append("name", name).append("type", "ALIYUN_DTS").append("accessKey", "ak")
					.append("secret", "sk").append("askForGUID", guid).append("enable", true).append("opened", false);
		}
	}

	JSONObject get(String path) {
		return JSON.parseObject(rest.getForObject(path, String.class));
	}

	JSONObject post(String path, Object body) {
		return JSON.parseObject(rest.postForObject(path, body, String.class));
	}

	JSONObject delete(String path) {
		return JSON.parseObject(rest.exchange(path, HttpMethod.DELETE, null, String.class).getBody());
	}

	/**
	 * Calls the supplier until its value passes, for at most WAIT_MILLIS; returns the last value.
	 */
	static <T> T await(Supplier<T> supplier, Predicate<T> done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		T value = supplier.get();
		while (!done.test(value) && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			value = supplier.get();
		}
		return value;
	}

	/**
	 * Reads the topic from its start until count records pass the filter or WAIT_MILLIS pass;
	 * returns the values that passed, parsed.
	 */
	static List<JSONObject> consume(String topic, int count, Predicate<JSONObject> filter) {
		// A fresh group per call, with no auto-commit and earliest reset, reads the topic from
		// offset 0 each time, whatever earlier calls read.
		Map<String, Object> props = KafkaTestUtils.consumerProps("test-" + System.nanoTime(), "false", InProcessServices.kafka);
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		List<JSONObject> values = new ArrayList<>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(Collections.singletonList(topic));
			long deadline = System.currentTimeMillis() + WAIT_MILLIS;
			// Whole poll batches are added, so the list may exceed count; on timeout it may be
			// shorter or empty.
			while (values.size() < count && System.currentTimeMillis() < deadline) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
					JSONObject value = JSON.parseObject(record.value());
					if (filter.test(value)) {
						values.add(value);
					}
				}
			}
		}
		return values;
	}
}
