/*
 * Exercises the DTS server's data-rule, distribution, history and recycle endpoints end to end
 * against the in-process ZooKeeper, Kafka, MongoDB and Aliyun DTS services that ServerTestBase
 * starts. addRule posts a rule and then finds it again in the app's rule list. startFeed switches
 * on the orders subscriber, and feed posts INSERT records to the local Aliyun DTS service. The
 * tests then read the resulting Kafka topics with consume, or poll the REST API with await until
 * the asynchronous work shows up. All tests share one Spring context and its stores, so several
 * assertions filter by table, app or rule uuid, or check containment instead of exact lists.
 */
package com.ixdeto.dts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixdeto.dts.dao.RecordDao;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSFieldType;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.enums.DTSRetryStatus;
import com.ixdeto.dts.kafka.KafkaDriver;
import com.ixdeto.dts.po.RecordPO;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.DTSRecordFieldBuilder;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.zk.ZkDriver;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.web.client.RestTemplate;

/**
 * Data rules, the pipeline from the Aliyun stand-in's feed to the rules' topics, the history of
 * distributed records, and the records sent back to the recycle topic.
 */
class DataJobsTest extends ServerTestBase {

	/**
	 * Used directly, bypassing REST, to check that saving the same record id twice raises
	 * DuplicateKeyException.
	 */
	@Autowired
	RecordDao recordDao;

	@Test
	void dataRuleIsStoredRegisteredInZooKeeperListedAndDeleted() throws Exception {
		// The major topic name is built as dts.local.<table>-<uuid>, so this rule's topic is
		// dts.local.orders-<uuid>.
		JSONObject rule = addRule("sdk-example", "orders", "id", "status");
		String uuid = rule.getString("uuid");
		assertThat(rule.getString("majorTopicName")).isEqualTo("dts.local.orders-" + uuid);
		assertThat(rule.getJSONArray("appList")).containsExactly("sdk-example");
		assertThat(get("/datarule/LOCAL/list").getJSONArray("data")).extracting(r -> ((JSONObject) r).getString("uuid")).contains(uuid);
		assertThat(get("/datarule/LOCAL/" + uuid).getJSONObject("data").getJSONArray("fieldList")).containsExactly("id", "status");
		// An unknown uuid answers with the server's not-found message in msg instead of data.
		assertThat(get("/datarule/LOCAL/no-such").getString("msg")).isEqualTo("这个规则不存在");

		// Registration is read straight from ZooKeeper: the node /dts/LOCAL/<appId> holds one
		// RegisterInfo per app, with its retry topic, the shared recycle topic, the brokers and
		// one item per rule.
		ZkDriver zk = ZkDriver.drive(InProcessServices.kafka.getZookeeperConnectionString());
		RegisterInfo info = zk.getNodeData("/dts/LOCAL/sdk-example", RegisterInfo.class);
		assertThat(info.getRetryTopic()).isEqualTo("dts.local.retry.sdk-example");
		assertThat(info.getRecycleTopic()).isEqualTo("dts.recycle");
		assertThat(info.getKafkaBootstrapServers()).isEqualTo(InProcessServices.kafka.getBrokersAsString());
		assertThat(info.getRegisterItems()).hasSize(1);
		assertThat(info.getRegisterItems().get(0).getTopic()).isEqualTo(rule.getString("majorTopicName"));
		assertThat(info.getRegisterItems().get(0).getFieldList()).containsExactlyInAnyOrder("id", "status");
		// addRule never sends a filter expression, so this value is supplied on the server side.
		assertThat(info.getRegisterItems().get(0).getFilterEl()).isEqualTo("amount > 100");
		// Topic creation can lag behind the add call, so the topic list is polled until the major
		// topic appears.
		Set<String> topics = await(() -> topics(), t -> t.contains(rule.getString("majorTopicName")));
		assertThat(topics).contains(rule.getString("majorTopicName"));

		// Deleting the app's only rule must empty both the REST rule list and the register items
		// in ZooKeeper.
		assertThat(delete("/datarule/LOCAL/" + uuid + "/app/sdk-example").getString("code")).isEqualTo("00");
		assertThat(get("/datarule/LOCAL/app/sdk-example").getJSONArray("data")).isEmpty();
		assertThat(zk.getNodeData("/dts/LOCAL/sdk-example", RegisterInfo.class).getRegisterItems()).isEmpty();

		// A rule with allFields true and no fieldList is accepted; it is read back as entry 0 of
		// the app's rules, which holds only because the delete above emptied that list.
		JSONObject withoutFieldList = new JSONObject().fluentPut("appId", "sdk-example").fluentPut("tableName", "refunds").fluentPut("allFields", true);
		assertThat(post("/datarule/LOCAL/add", withoutFieldList).getString("code")).isEqualTo("00");
		JSONObject allFields = get("/datarule/LOCAL/app/sdk-example").getJSONArray("data").getJSONObject(0);
		assertThat(allFields.getBooleanValue("allFields")).isTrue();
		assertThat(delete("/datarule/LOCAL/" + allFields.getString("uuid") + "/app/sdk-example").getString("code")).isEqualTo("00");
	}

	@Test
	void changeRecordsFedToTheStandInReachEachRuleTopicWithOnlyTheRuleFields() throws Exception {
		// The first rule keeps only id and amount; the second has an empty field list, which the
		// last assertion shows delivers every field.
		String someFields = addRule("order-service", "orders", "id", "amount").getString("majorTopicName");
		String allFields = addRule("member-service", "orders").getString("majorTopicName");
		// Fed records only flow once the subscriber is RUNNING, so the feed starts after startFeed
		// returns.
		startFeed();
		feed("orders", 101, 102);

		// Two INSERTs are fed, so two records are awaited on each rule topic.
		List<JSONObject> filtered = consume(someFields, 2, r -> "orders".equals(r.getString("tableName")));
		assertThat(filtered).extracting(r -> r.getJSONObject("fields").getJSONObject("id").getString("value"))
				.containsExactlyInAnyOrder("101", "102");
		// Only the rule's fields survive: note, present in every fed record, is dropped here.
		assertThat(filtered.get(0).getJSONObject("fields").keySet()).containsExactlyInAnyOrder("id", "amount");
		assertThat(filtered.get(0).getString("dbName")).isEqualTo("shop");
		assertThat(filtered.get(0).getString("optType")).isEqualTo("INSERT");
		// The subscriber id names ORDERS_SUB, the seeded subscriber bound to instance dtsorders01
		// that feed writes to.
		assertThat(filtered.get(0).getString("subscriberId")).isEqualTo(ORDERS_SUB);
		List<JSONObject> all = consume(allFields, 2, r -> true);
		assertThat(all).hasSize(2);
		assertThat(all.get(0).getJSONObject("fields").keySet()).containsExactlyInAnyOrder("id", "amount", "note");
	}

	@Test
	void historyOfOneAppPagesWithoutGapsOrRepeats() throws Exception {
		// Two apps hold rules on order_items, so each fed record is distributed once per rule.
		addRule("order-service", "order_items", "item_id");
		String uuid = addRule("member-service", "order_items", "item_id").getString("uuid");
		startFeed();
		feed("order_items", 1, 2, 3, 4, 5);

		// The query pairs order-service's app id with the uuid of member-service's rule; every
		// returned record must still carry appId order-service.
		JSONObject query = new JSONObject().fluentPut("env", "LOCAL").fluentPut("appId", "order-service")
				.fluentPut("ruleUUID", uuid).fluentPut("pageSize", 2);
		// History rows are written asynchronously, so the first page is polled until all 5 are
		// counted.
		JSONObject first = await(() -> post("/record/history/list", query).getJSONObject("data"), p -> p.getLongValue("totalCount") == 5);
		assertThat(first.getLongValue("totalCount")).isEqualTo(5);
		Set<String> ids = new HashSet<>();
		long lastRowKey = 0;
		JSONObject page = first;
		// With pageSize 2 and 5 records the pages hold 2, 2 and 1, so hasNextPage turns false on
		// page 3; strictly rising row keys rule out repeats and the full id set rules out gaps.
		for (int pages = 1; ; pages++) {
			for (Object o : page.getJSONArray("records")) {
				JSONObject record = (JSONObject) o;
				assertThat(record.getString("appId")).isEqualTo("order-service");
				assertThat(record.getString("creator")).isEqualTo("dts-system");
				assertThat(record.getLongValue("rowKey")).isGreaterThan(lastRowKey);
				lastRowKey = record.getLongValue("rowKey");
				// The rule's only field is item_id, so field 0 holds the fed id.
				ids.add(record.getJSONArray("fields").getJSONObject(0).getString("value"));
			}
			if (!page.getBooleanValue("hasNextPage")) {
				assertThat(pages).isEqualTo(3);
				break;
			}
			// The next page starts from the previous page's nextPageRowKey; query is mutated in
			// place and reused.
			page = post("/record/history/list", query.fluentPut("startRowKey", page.getLong("nextPageRowKey"))).getJSONObject("data");
		}
		assertThat(ids).containsExactlyInAnyOrder("1", "2", "3", "4", "5");
	}

	@Test
	void recycledRecordsAreListedRetriedToTheAppRetryTopicAndSkipped() throws Exception {
		// Records sent before the recycle consumer holds its partition would be skipped, since it
		// starts at the topic's end.
		awaitRecycleConsumer();
		KafkaDriver kafka = KafkaDriver.drive(InProcessServices.kafka.getBrokersAsString());
		// Four recycled records: order-service gets 7 and 8 on refunds and 10 on payments,
		// member-service gets 9.
		kafka.send(recycled("7", "order-service", "refunds"), "dts.recycle");
		kafka.send(recycled("8", "order-service", "refunds"), "dts.recycle");
		kafka.send(recycled("9", "member-service", "refunds"), "dts.recycle");
		kafka.send(recycled("10", "order-service", "payments"), "dts.recycle");
		// errorCount counts all three of order-service's recycled records, across both tables.
		assertThat(await(() -> get("/app/LOCAL/order-service").getJSONObject("data").getIntValue("errorCount"), n -> n == 3)).isEqualTo(3);
		// Filtering by tableName REFUND and the field-name fragments shown leaves the two
		// order-service refunds records (totalCnt 2); pagenum 1 gives one record per page,
		// currpage picks the page, and the window spans an hour either side of now.
		JSONObject query = new JSONObject().fluentPut("env", "LOCAL").fluentPut("appId", "order-service")
				.fluentPut("tableName", "REFUND").fluentPut("fieldNames", new JSONArray().fluentAdd("fund_").fluentAdd("refund"))
				.fluentPut("optTypes", new JSONArray().fluentAdd("UPDATE")).fluentPut("currpage", 1).fluentPut("pagenum", 1)
				.fluentPut("recycleTimeStart", System.currentTimeMillis() - 3600000).fluentPut("recycleTimeEnd", System.currentTimeMillis() + 3600000);
		JSONObject page = post("/record/list", query).getJSONObject("data");
		assertThat(page.getIntValue("totalCnt")).isEqualTo(2);
		assertThat(page.getJSONArray("result")).hasSize(1);
		JSONObject first = page.getJSONArray("result").getJSONObject(0);
		// appName is not set by recycled, so it comes from the app's stored data.
		assertThat(first.getString("appName")).isEqualTo("Order service");
		assertThat(first.getString("status")).isEqualTo("UNTREATED");
		String second = post("/record/list", query.fluentPut("currpage", 2)).getJSONObject("data")
				.getJSONArray("result").getJSONObject(0).getString("id");
		assertThat(second).isNotEqualTo(first.getString("id"));

		// A retry sends the stored record to dts.local.retry.order-service with channel RETRY and
		// retryId equal to the recycle id; retrying the same id again answers 21.
		assertThat(get("/record/retry/LOCAL/" + first.getString("id")).getString("code")).isEqualTo("00");
		List<JSONObject> retried = consume("dts.local.retry.order-service", 1, r -> "refunds".equals(r.getString("tableName")));
		assertThat(retried).hasSize(1);
		assertThat(retried.get(0).getString("channel")).isEqualTo("RETRY");
		assertThat(retried.get(0).getString("retryId")).isEqualTo(first.getString("id"));
		assertThat(retried.get(0).getJSONObject("fields").getJSONObject("refund_id").getString("value"))
				.isEqualTo(first.getJSONArray("fields").getJSONObject(0).getString("value"));
		assertThat(get("/record/retry/LOCAL/" + first.getString("id")).getString("code")).isEqualTo("21");
		// A skip works once and the repeat answers 22; after the retry and the skip the same query
		// counts no records.
		assertThat(get("/record/skip/LOCAL/" + second).getString("code")).isEqualTo("00");
		assertThat(get("/record/skip/LOCAL/" + second).getString("code")).isEqualTo("22");
		assertThat(post("/record/list", query.fluentPut("currpage", 1)).getJSONObject("data").getIntValue("totalCnt")).isZero();

		RecordPO stored = new RecordPO();
		stored.setId("stored-once");
		recordDao.saveRecord(stored);
		assertThatThrownBy(() -> recordDao.saveRecord(stored)).isInstanceOf(DuplicateKeyException.class);
	}

	/**
	 * The add response is only checked for code 00, so the rule is found in the app's list by
	 * table name and equal field list; the first match is returned, and none raises an
	 * AssertionError showing the list.
	 */
	private JSONObject addRule(String appId, String table, String... fields) {
		JSONObject body = new JSONObject().fluentPut("appId", appId).fluentPut("tableName", table)
				.fluentPut("fieldList", new JSONArray().fluentAddAll(Arrays.asList(fields)));
		assertThat(post("/datarule/LOCAL/add", body).getString("code")).isEqualTo("00");
		JSONArray rules = get("/datarule/LOCAL/app/" + appId).getJSONArray("data");
		for (Object rule : rules) {
			if (table.equals(((JSONObject) rule).getString("tableName"))
					&& ((JSONObject) rule).getJSONArray("fieldList").equals(body.getJSONArray("fieldList"))) {
				return (JSONObject) rule;
			}
		}
		throw new AssertionError("rule not found: " + rules);
	}

	/**
	 * Starts ORDERS_SUB and blocks until its status reads RUNNING, or the await limit passes.
	 */
	private void startFeed() throws Exception {
		post("/subscriber/start/LOCAL/" + ORDERS_SUB, null);
		assertThat(await(() -> get("/subscriber/LOCAL/" + ORDERS_SUB).getJSONObject("data").getString("status"), "RUNNING"::equals))
				.isEqualTo("RUNNING");
	}

	/**
	 * Feeds one INSERT per id into the stand-in's instance dtsorders01 (database shop).
	 */
	private void feed(String table, int... ids) {
		JSONArray records = new JSONArray();
		for (int id : ids) {
			// orders records key on id, every other table on item_id; all get amount 12.50 and
			// note "n"+id, e.g. id 101 gets note n101.
			String key = table.equals("orders") ? "id" : "item_id";
			records.add(new JSONObject().fluentPut("database", "shop").fluentPut("table", table).fluentPut("operation", "INSERT")
					.fluentPut("fields", new JSONArray()
							.fluentAdd(field(key, "INT32", String.valueOf(id)))
							.fluentAdd(field("amount", "DECIMAL", "12.50"))
							.fluentAdd(field("note", "STRING", "n" + id))));
		}
		// The base address is the same aliyun.dts.stub.address property that ServerTestBase uses
		// to start the service.
		new RestTemplate().postForObject(System.getProperty("aliyun.dts.stub.address") + "/subscriptions/dtsorders01/records",
				records, String.class);
	}

	private static JSONObject field(String name, String type, String value) {
		return new JSONObject().fluentPut("name", name).fluentPut("type", type).fluentPut("value", value);
	}

	/**
	 * Builds an UNTREATED record in the RECYCLE channel with a single INT field refund_id, and
	 * rule uuid "rule-" plus the table name.
	 */
	private static Object recycled(String refundId, String appId, String table) {
		return new DTSRecordBuilder().setEnv(DTSEnv.LOCAL).setDbName("shop").setTableName(table).setRuleUUID("rule-" + table)
				.setOptType(DTSOptType.UPDATE).setChannel(DTSChannel.RECYCLE).setAppId(appId).setStatus(DTSRetryStatus.UNTREATED)
				.setSubscriberId(ORDERS_SUB).setMessage("handler failed")
				.setFields(Collections.singletonMap("refund_id", new DTSRecordFieldBuilder().setName("refund_id")
						.setType(DTSFieldType.INT).setNewParseValue(DTSFieldType.INT, refundId).buildField()))
				.buildRetryRecord();
	}

	/**
	 * The admin callback cannot throw checked exceptions, so failures are rethrown unchecked.
	 */
	private static Set<String> topics() {
		Set<String> topics = new HashSet<>();
		InProcessServices.kafka.doWithAdmin(admin -> {
			try {
				topics.addAll(admin.listTopics().names().get());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return topics;
	}

	/**
	 * RecycleReceiver's consumer starts at the topic's end, so records are sent once it holds the
	 * topic's partition.
	 */
	private static void awaitRecycleConsumer() throws Exception {
		// The group description is polled until some member has a partition assigned.
		ConsumerGroupDescription group = await(() -> {
			ConsumerGroupDescription[] found = new ConsumerGroupDescription[1];
			InProcessServices.kafka.doWithAdmin(admin -> {
				try {
					found[0] = admin.describeConsumerGroups(Collections.singleton("beast-dts-server-recycle")).all().get()
							.get("beast-dts-server-recycle");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			return found[0];
		}, g -> g.members().stream().anyMatch(m -> !m.assignment().topicPartitions().isEmpty()));
		assertThat(group.members()).isNotEmpty();
		// The extra second lets the consumer settle its start position at the topic's end before
		// the caller sends.
		Thread.sleep(1000);
	}
}
