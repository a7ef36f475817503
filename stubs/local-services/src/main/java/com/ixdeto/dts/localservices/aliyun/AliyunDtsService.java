// Stand-in for Aliyun's DTS services, on 127.0.0.1 only:
// - the DTS OpenAPI action DescribeSubscriptionInstanceStatus, as the real aliyun-java-sdk-dts sends it
//   when HTTP_PROXY points at this port (GET http://dts.aliyuncs.com/?Action=...&Format=JSON...);
// - the subscription feed that the com.aliyun.drc stand-in client (stubs/aliyun-dts) pulls from;
// - a feed endpoint that queues change records for an instance.
// The subscription instances come from the classpath resource /aliyun-dts-instances.json.
package com.ixdeto.dts.localservices.aliyun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.aliyun.drc.client.message.DataMessage.Record;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoints besides the OpenAPI action (which is any request with an Action parameter):
 * <ul>
 * <li>POST /subscriptions/{id}/records: queues one change record, or a JSON array of them, for the
 * instance. A record has database, table, operation (INSERT, UPDATE, DELETE, REPLACE, DDL, BEGIN,
 * COMMIT), optional recordId (default: its sequence number) and primaryKeys, and fields, each with
 * name, type (a DataMessage.Record.Field.Type name), value and, for UPDATE, oldValue.</li>
 * <li>POST /subscriptions/{id}/pull?client=..&amp;ack=..&amp;restart=..: the stand-in client's pull.
 * Drops the queued records up to sequence number ack (the client acknowledged them, and the instance's
 * consumption checkpoint moves to the time the last of them was fed), then answers the queued records
 * not yet handed to the client, in feed order, waiting up to a second for one. restart=true hands out
 * the unacknowledged records again. One client at a time holds the instance: a pull from another
 * client answers {"heldBy": the holder's ConsumptionClient} and changes nothing, until the holder has
 * not pulled for HOLD_MILLIS; then the next client that pulls takes the instance over and is handed
 * every record not yet acknowledged.</li>
 * </ul>
 */
public class AliyunDtsService {

	private static final Logger logger = LoggerFactory.getLogger(AliyunDtsService.class);

	private static final String INSTANCES_RESOURCE = "/aliyun-dts-instances.json";
	private static final String STATUS_ACTION = "DescribeSubscriptionInstanceStatus";
	private static final long PULL_WAIT_MILLIS = 1000;
	private static final long HOLD_MILLIS = 10000;
	private static final int PULL_BATCH = 100;
	private static final Pattern SUBSCRIPTION_PATH = Pattern.compile("/subscriptions/([^/]+)/(records|pull)");

	private final int port;
	private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
	/**
	 * Starts at the start time in microseconds, so acknowledgements a client sends from before a
	 * restart of this service never match the new records.
	 */
	private final AtomicLong nextSeq = new AtomicLong(System.currentTimeMillis() * 1000);
	private HttpServer server;
	private ExecutorService executor;

	public AliyunDtsService(int port) {
		this.port = port;
		try (InputStream in = AliyunDtsService.class.getResourceAsStream(INSTANCES_RESOURCE)) {
			JSONArray instances = JSON.parseArray(new String(readAll(in), StandardCharsets.UTF_8));
			for (int i = 0; i < instances.size(); i++) {
				JSONObject instance = instances.getJSONObject(i);
				subscriptions.put(instance.getString("id"), new Subscription(instance));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Pulls wait for records, so each exchange gets its own thread.
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "aliyun-dts-service");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		logger.info("Aliyun DTS stand-in holds instances {}", subscriptions.keySet());
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			if (params.containsKey("Action")) {
				describe(exchange, params);
				return;
			}
			Matcher matcher = SUBSCRIPTION_PATH.matcher(exchange.getRequestURI().getPath());
			if (!matcher.matches() || !"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 404, message("no such endpoint: " + exchange.getRequestMethod() + " "
						+ exchange.getRequestURI().getPath()));
				return;
			}
			Subscription subscription = subscriptions.get(matcher.group(1));
			if (subscription == null) {
				reply(exchange, 404, message("unknown subscription instance " + matcher.group(1)));
			} else if ("records".equals(matcher.group(2))) {
				feed(exchange, subscription);
			} else {
				pull(exchange, subscription, params);
			}
		} catch (Exception e) {
			logger.warn("Aliyun DTS stand-in failed on {}: {}", exchange.getRequestURI(), e.toString());
			reply(exchange, 500, message(e.toString()));
		}
	}

	/**
	 * Answers the OpenAPI request with the JSON that DescribeSubscriptionInstanceStatusResponse's
	 * unmarshaller reads, or an Aliyun-style error.
	 */
	private void describe(HttpExchange exchange, Map<String, String> params) throws IOException {
		String requestId = UUID.randomUUID().toString().toUpperCase();
		String action = params.get("Action");
		String id = params.get("SubscriptionInstanceId");
		if (!STATUS_ACTION.equals(action)) {
			reply(exchange, 404, error(requestId, "InvalidAction.NotFound",
					"Specified api " + action + " is not found, please check your url and method."));
			return;
		}
		if (id == null || id.isEmpty()) {
			reply(exchange, 400, error(requestId, "MissingSubscriptionInstanceId",
					"SubscriptionInstanceId is mandatory for this action."));
			return;
		}
		Subscription subscription = subscriptions.get(id);
		if (subscription == null) {
			reply(exchange, 404, error(requestId, "InvalidSubscriptionInstanceId.NotFound",
					"The specified subscription instance " + id + " does not exist."));
			return;
		}
		JSONObject instance = subscription.instance;
		JSONObject response = new JSONObject(true);
		response.put("RequestId", requestId);
		response.put("SubscriptionInstanceID", instance.getString("id"));
		response.put("SubscriptionInstanceName", instance.getString("name"));
		response.put("PayType", instance.getString("payType"));
		response.put("Status", instance.getString("status"));
		response.put("ErrorMessage", instance.getString("errorMessage"));
		synchronized (subscription) {
			// Before the first acknowledged record the checkpoint is the start of the data range.
			response.put("ConsumptionCheckpoint", subscription.checkpoint < 0 ? instance.getString("beginTimestamp")
					: Instant.ofEpochMilli(subscription.checkpoint).truncatedTo(ChronoUnit.SECONDS).toString());
			response.put("ConsumptionClient", subscription.consumer);
		}
		response.put("BeginTimestamp", instance.getString("beginTimestamp"));
		response.put("EndTimestamp", instance.getString("endTimestamp"));
		JSONObject dataType = new JSONObject(true);
		dataType.put("DDL", instance.getBooleanValue("ddl"));
		dataType.put("DML", instance.getBooleanValue("dml"));
		response.put("SubscriptionDataType", dataType);
		JSONArray objects = new JSONArray();
		JSONArray databases = instance.getJSONArray("databases");
		for (int i = 0; i < databases.size(); i++) {
			JSONObject database = databases.getJSONObject(i);
			JSONArray tables = database.getJSONArray("tables");
			JSONObject object = new JSONObject(true);
			object.put("DatabaseName", database.getString("name"));
			object.put("WholeDatabase", String.valueOf(tables.isEmpty()));
			object.put("TableList", new JSONObject().fluentPut("Table", tables));
			objects.add(object);
		}
		response.put("SubscriptionObject", new JSONObject().fluentPut("SynchronousObject", objects));
		reply(exchange, 200, response);
	}

	private void feed(HttpExchange exchange, Subscription subscription) throws IOException {
		Object body;
		try {
			body = JSON.parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			reply(exchange, 400, message("not JSON: " + e.getMessage()));
			return;
		}
		JSONArray records = body instanceof JSONArray ? (JSONArray) body : new JSONArray().fluentAdd(body);
		List<JSONObject> queued = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			JSONObject record = records.getJSONObject(i);
			String invalid = checkRecord(record);
			if (invalid != null) {
				reply(exchange, 400, message("record " + i + ": " + invalid));
				return;
			}
			long seq = nextSeq.incrementAndGet();
			JSONObject entry = new JSONObject(true);
			entry.put("seq", seq);
			entry.put("time", System.currentTimeMillis());
			entry.put("database", record.getString("database"));
			entry.put("table", record.getString("table"));
			entry.put("operation", record.getString("operation"));
			entry.put("recordId", record.containsKey("recordId") ? record.getString("recordId") : String.valueOf(seq));
			entry.put("primaryKeys", record.getString("primaryKeys"));
			entry.put("fields", record.getJSONArray("fields"));
			queued.add(entry);
		}
		int pending;
		synchronized (subscription) {
			subscription.pending.addAll(queued);
			pending = subscription.pending.size();
			subscription.notifyAll();
		}
		logger.info("Queued {} record(s) for {}, {} pending", queued.size(), subscription.instance.getString("id"), pending);
		JSONObject answer = new JSONObject(true);
		answer.put("queued", queued.size());
		answer.put("pending", pending);
		reply(exchange, 200, answer);
	}

	/**
	 * Returns what makes the record unusable for the stand-in client, or null.
	 */
	private static String checkRecord(JSONObject record) {
		for (String key : new String[] {"database", "table", "operation"}) {
			if (record.getString(key) == null) {
				return "missing " + key;
			}
		}
		try {
			Record.Type.valueOf(record.getString("operation"));
		} catch (IllegalArgumentException e) {
			return "unknown operation " + record.getString("operation");
		}
		JSONArray fields = record.getJSONArray("fields");
		for (int i = 0; fields != null && i < fields.size(); i++) {
			JSONObject field = fields.getJSONObject(i);
			if (field.getString("name") == null || field.getString("type") == null) {
				return "field " + i + " needs name and type";
			}
			try {
				Record.Field.Type.valueOf(field.getString("type"));
			} catch (IllegalArgumentException e) {
				return "field " + field.getString("name") + " has unknown type " + field.getString("type");
			}
		}
		return null;
	}

	private void pull(HttpExchange exchange, Subscription subscription, Map<String, String> params)
			throws IOException, InterruptedException {
		long ack = Long.parseLong(params.getOrDefault("ack", "0"));
		String client = params.get("client");
		JSONArray batch = new JSONArray();
		synchronized (subscription) {
			if (!client.equals(subscription.holder)) {
				if (System.currentTimeMillis() - subscription.lastPull < HOLD_MILLIS) {
					reply(exchange, 200, new JSONObject().fluentPut("heldBy", subscription.consumer));
					return;
				}
				subscription.holder = client;
				subscription.handed = 0;
			}
			subscription.consumer = exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + client;
			if (Boolean.parseBoolean(params.get("restart"))) {
				subscription.handed = 0;
			}
			while (!subscription.pending.isEmpty() && subscription.pending.getFirst().getLongValue("seq") <= ack) {
				subscription.checkpoint = subscription.pending.removeFirst().getLongValue("time");
				subscription.handed = Math.max(0, subscription.handed - 1);
			}
			long deadline = System.currentTimeMillis() + PULL_WAIT_MILLIS;
			for (long left = PULL_WAIT_MILLIS; subscription.handed == subscription.pending.size() && left > 0;
					left = deadline - System.currentTimeMillis()) {
				subscription.wait(left);
			}
			int end = Math.min(subscription.pending.size(), subscription.handed + PULL_BATCH);
			batch.addAll(subscription.pending.subList(subscription.handed, end));
			subscription.handed = end;
			subscription.lastPull = System.currentTimeMillis();
		}
		reply(exchange, 200, new JSONObject().fluentPut("records", batch));
	}

	private static JSONObject error(String requestId, String code, String message) {
		JSONObject error = new JSONObject(true);
		error.put("RequestId", requestId);
		error.put("HostId", "dts.aliyuncs.com");
		error.put("Code", code);
		error.put("Message", message);
		return error;
	}

	private static JSONObject message(String message) {
		return new JSONObject().fluentPut("message", message);
	}

	private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (rawQuery == null) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * One instance: its data-file entry and its feed. pending holds the fed records not yet
	 * acknowledged, in feed order; the first handed of them have been handed to the client.
	 */
	private static class Subscription {
		private final JSONObject instance;
		private final LinkedList<JSONObject> pending = new LinkedList<>();
		private int handed;
		private String consumer = "";
		private String holder;
		private long lastPull;
		private long checkpoint = -1;

		private Subscription(JSONObject instance) {
			this.instance = instance;
		}
	}
}
