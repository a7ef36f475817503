/*
 * Drives the subscriber endpoints against the two seeded LOCAL subscribers and the in-process
 * Aliyun DTS service. Subscribers are added by POST and checked through the list, lookup and
 * cluster endpoints, start and stop are checked for status changes and for repeated and unknown
 * calls, and the aliyun endpoints are checked against the instance data that service returns.
 */
package com.ixdeto.dts;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * Subscribers: POST /subscriber/{env}/add, GET list, one, cluster, start and stop, and the Aliyun
 * DTS answers about a subscriber (its instance in the stand-in service).
 */
class SubscriberJobsTest extends ServerTestBase {

	@Test
	void addedSubscriberIsListedAndFound() {
		JSONObject body = new JSONObject().fluentPut("name", "audit-feed").fluentPut("type", "ALIYUN_DTS")
				.fluentPut("accessKey", "ak2").fluentPut("secret", "sk2").fluentPut("askForGUID", "dtsmember02");
		// The response data carries the generated subscriberId.
		JSONObject added = post("/subscriber/LOCAL/add", body);
		assertThat(added.getString("code")).isEqualTo("00");
		String uid = added.getJSONObject("data").getString("subscriberId");

		// The lower-case env also lists LOCAL, and the seeded subscribers appear next to the new
		// one.
		assertThat(get("/subscriber/local/list").getJSONArray("data"))
				.extracting(s -> ((JSONObject) s).getString("uid")).contains(uid, ORDERS_SUB, MEMBERS_SUB);
		JSONObject found = get("/subscriber/LOCAL/" + uid).getJSONObject("data");
		assertThat(found.getString("name")).isEqualTo("audit-feed");
		assertThat(found.getString("askForGUID")).isEqualTo("dtsmember02");
		assertThat(found.getString("env")).isEqualTo("LOCAL");
		// A new subscriber is enabled but not opened, with no errors.
		assertThat(found.getBoolean("enable")).isTrue();
		assertThat(found.getBoolean("opened")).isFalse();
		assertThat(found.getInteger("errorCount")).isZero();
		// An add to FAT with no askForGUID answers code 14.
		assertThat(post("/subscriber/FAT/add", body.fluentPut("askForGUID", null)).getString("code")).isEqualTo("14");
	}

	@Test
	void subscriberStartsRunsInClusterAndStops() throws Exception {
		JSONObject later = new JSONObject().fluentPut("name", "later-feed").fluentPut("type", "ALIYUN_DTS")
				.fluentPut("accessKey", "ak3").fluentPut("secret", "sk3").fluentPut("askForGUID", "dtsmember02");
		// Added after the server's start, so it only reaches the cluster view through the reload
		// checked below.
		String laterUid = post("/subscriber/LOCAL/add", later).getJSONObject("data").getString("subscriberId");
		assertThat(post("/subscriber/start/LOCAL/" + MEMBERS_SUB, null).getString("code")).isEqualTo("00");
		assertThat(await(() -> status(MEMBERS_SUB), "RUNNING"::equals)).isEqualTo("RUNNING");
		// Starting an already running subscriber answers 18.
		assertThat(post("/subscriber/start/LOCAL/" + MEMBERS_SUB, null).getString("code")).isEqualTo("18");

		// The cluster is polled until it shows exactly one RUNNING instance.
		JSONArray cluster = await(() -> get("/subscriber/LOCAL/" + MEMBERS_SUB + "/cluster").getJSONArray("data"),
				c -> c.size() == 1 && "RUNNING".equals(c.getJSONObject(0).getString("status")));
		assertThat(cluster.getJSONObject(0).getString("status")).isEqualTo("RUNNING");
		assertThat(cluster.getJSONObject(0).getBoolean("opened")).isTrue();
		assertThat(cluster.getJSONObject(0).getJSONObject("host").getString("ip")).isNotEmpty();
		// the start reloaded LOCAL, which took in the subscriber added after the server's start
		assertThat(get("/subscriber/LOCAL/" + laterUid + "/cluster").getJSONArray("data"))
				.extracting(i -> ((JSONObject) i).getString("status")).containsExactly("OFF");

		assertThat(post("/subscriber/stop/LOCAL/" + MEMBERS_SUB, null).getString("code")).isEqualTo("00");
		assertThat(status(MEMBERS_SUB)).isEqualTo("OFF");
		// A repeated stop also answers 18; an unknown uid answers 16 to both start and stop.
		assertThat(post("/subscriber/stop/LOCAL/" + MEMBERS_SUB, null).getString("code")).isEqualTo("18");
		assertThat(post("/subscriber/start/LOCAL/no-such", null).getString("code")).isEqualTo("16");
		assertThat(post("/subscriber/stop/LOCAL/no-such", null).getString("code")).isEqualTo("16");
	}

	@Test
	void aliyunInfoTablesAppsAndRulesComeFromTheStandIn() {
		JSONObject rule = new JSONObject().fluentPut("appId", "member-service").fluentPut("tableName", "users")
				.fluentPut("fieldList", new JSONArray().fluentAdd("user_id"));
		// The rule on users gives that table one rule and one app in the counts below.
		assertThat(post("/datarule/LOCAL/add", rule).getString("code")).isEqualTo("00");

		JSONObject info = get("/subscriber/aliyun/info/LOCAL/" + MEMBERS_SUB).getJSONObject("data");
		// Id, name, status and pay type come from the Aliyun service's answer for instance
		// dtsmember02.
		assertThat(info.getString("id")).isEqualTo("dtsmember02");
		assertThat(info.getString("name")).isEqualTo("member-subscription");
		assertThat(info.getString("status")).isEqualTo("Normal");
		assertThat(info.getString("payType")).isEqualTo("PrePaid");
		assertThat(info.getBoolean("dataTypeDDL")).isFalse();
		assertThat(info.get("beginTimestamp")).isNotNull();

		JSONArray tables = get("/subscriber/aliyun/table/LOCAL/" + MEMBERS_SUB).getJSONArray("data");
		// Tables come back in the service's order, users then user_address.
		assertThat(tables).extracting(t -> ((JSONObject) t).getString("tableName")).containsExactly("users", "user_address");
		assertThat(tables.getJSONObject(0).getInteger("ruleCount")).isEqualTo(1);
		assertThat(tables.getJSONObject(0).getInteger("appCount")).isEqualTo(1);
		assertThat(get("/subscriber/aliyun/app/LOCAL/" + MEMBERS_SUB).getJSONArray("data"))
				.extracting(a -> ((JSONObject) a).getString("appName")).containsExactly("Member service");
		assertThat(get("/subscriber/aliyun/datarule/LOCAL/" + MEMBERS_SUB).getJSONArray("data"))
				.extracting(r -> ((JSONObject) r).getString("tableName")).containsExactly("users");
		// An unknown subscriber answers code 15.
		assertThat(get("/subscriber/aliyun/info/LOCAL/no-such").getString("code")).isEqualTo("15");
	}

	private String status(String uid) {
		return get("/subscriber/LOCAL/" + uid).getJSONObject("data").getString("status");
	}
}
