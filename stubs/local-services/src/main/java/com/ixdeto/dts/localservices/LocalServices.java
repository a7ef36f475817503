// Stands in for the servers the beast-dts server talks to: starts on 127.0.0.1 ZooKeeper, a Kafka
// broker, an in-memory MongoDB wire-protocol server loaded from local-data.json, and the Aliyun DTS
// stand-in service.
package com.ixdeto.dts.localservices;

import com.ixdeto.dts.localservices.aliyun.AliyunDtsService;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Stream;

import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher of the services the beast-dts server needs, all on 127.0.0.1: ZooKeeper, a Kafka broker,
 * an in-memory MongoDB wire-protocol server (mongo-java-server) loaded from local-data.json, and the
 * Aliyun DTS API stand-in. Ports are the system properties zk.port, kafka.port, mongo.port and
 * aliyun.port. Everything runs until the process is stopped; ZooKeeper and Kafka data live in temp
 * directories removed at shutdown.
 */
public class LocalServices {

	private static final Logger logger = LoggerFactory.getLogger(LocalServices.class);

	private static final String HOST = "127.0.0.1";

	private static final String DATA_FILE = "local-data.json";

	private static Path zkDir;
	private static Path kafkaDir;
	private static NIOServerCnxnFactory zkFactory;
	private static KafkaServerStartable kafka;
	private static MongoServer mongo;
	private static AliyunDtsService aliyun;

	public static void main(String[] args) throws Exception {
		// Registered first, so that a failed start also stops what did start and removes the
		// temp directories.
		Runtime.getRuntime().addShutdownHook(new Thread(LocalServices::stopAll));
		try {
			start();
		} catch (Exception e) {
			logger.error("Local services failed to start", e);
			System.exit(1);
		}
		logger.info("Local services are up; stop with Ctrl-C");
		Thread.currentThread().join();
	}

	private static void start() throws Exception {
		int zkPort = Integer.getInteger("zk.port", 2181);
		int kafkaPort = Integer.getInteger("kafka.port", 9092);
		int mongoPort = Integer.getInteger("mongo.port", 27017);
		int aliyunPort = Integer.getInteger("aliyun.port", 18089);

		zkDir = Files.createTempDirectory("local-zk");
		kafkaDir = Files.createTempDirectory("local-kafka");

		zkFactory = new NIOServerCnxnFactory();
		zkFactory.configure(new InetSocketAddress(HOST, zkPort), 100);
		zkFactory.startup(new ZooKeeperServer(zkDir.toFile(), zkDir.toFile(), 2000));
		logger.info("ZooKeeper on {}:{}", HOST, zkPort);

		Properties kafkaProps = new Properties();
		kafkaProps.put("broker.id", "0");
		kafkaProps.put("zookeeper.connect", HOST + ":" + zkPort);
		kafkaProps.put("listeners", "PLAINTEXT://" + HOST + ":" + kafkaPort);
		kafkaProps.put("log.dirs", kafkaDir.toString());
		kafkaProps.put("auto.create.topics.enable", "true");
		kafkaProps.put("offsets.topic.replication.factor", "1");
		kafkaProps.put("transaction.state.log.replication.factor", "1");
		kafkaProps.put("transaction.state.log.min.isr", "1");
		kafkaProps.put("group.initial.rebalance.delay.ms", "0");
		kafka = KafkaServerStartable.fromProps(kafkaProps);
		kafka.startup();
		logger.info("Kafka on {}:{}", HOST, kafkaPort);

		mongo = new MongoServer(new MemoryBackend());
		mongo.bind(HOST, mongoPort);
		String database = loadData(mongoPort);
		logger.info("MongoDB on {}:{}, database {} loaded from {}", HOST, mongoPort, database, DATA_FILE);

		AliyunDtsService service = new AliyunDtsService(aliyunPort);
		service.start();
		aliyun = service;
		logger.info("Aliyun DTS API stand-in on {}:{}", HOST, aliyunPort);
	}

	/**
	 * Stops, in reverse order, each service that was started, then removes the temp directories.
	 */
	private static void stopAll() {
		if (aliyun != null) stopQuietly("Aliyun DTS API stand-in", aliyun::stop);
		if (mongo != null) stopQuietly("MongoDB", mongo::shutdownNow);
		if (kafka != null) stopQuietly("Kafka", () -> {
			kafka.shutdown();
			kafka.awaitShutdown();
		});
		if (zkFactory != null) stopQuietly("ZooKeeper", zkFactory::shutdown);
		if (kafkaDir != null) stopQuietly("Kafka temp directory", () -> deleteDir(kafkaDir));
		if (zkDir != null) stopQuietly("ZooKeeper temp directory", () -> deleteDir(zkDir));
	}

	/**
	 * Inserts every collection of the data file into the database it names, and returns that name.
	 */
	@SuppressWarnings("unchecked")
	private static String loadData(int mongoPort) throws Exception {
		Document data;
		try (InputStream in = LocalServices.class.getClassLoader().getResourceAsStream(DATA_FILE);
				Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			data = Document.parse(scanner.useDelimiter("\\A").next());
		}
		String database = data.getString("database");
		MongoClient client = new MongoClient(HOST, mongoPort);
		try {
			MongoDatabase db = client.getDatabase(database);
			for (Map.Entry<String, Object> collection : ((Document) data.get("collections")).entrySet()) {
				List<Document> documents = (List<Document>) collection.getValue();
				db.getCollection(collection.getKey()).insertMany(documents);
				logger.info("Loaded {} documents into {}", documents.size(), collection.getKey());
			}
		} finally {
			client.close();
		}
		return database;
	}

	private interface Stopper {
		void stop() throws Exception;
	}

	private static void stopQuietly(String name, Stopper stopper) {
		try {
			stopper.stop();
		} catch (Exception e) {
			logger.warn("Stopping {} failed: {}", name, e.toString());
		}
	}

	private static void deleteDir(Path dir) throws Exception {
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
