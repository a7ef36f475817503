/*
 * Tests the REST endpoints of a running server, using get, await and rest from ServerTestBase and
 * the ZooKeeper that InProcessServices.kafka provides. They read apps and subscribers per env, run
 * search and autocomplete, and write consumer nodes into ZooKeeper, then poll until the server
 * lists them. The assertions expect three LOCAL apps and one FAT app to be present already.
 */
package com.ixdeto.dts;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixdeto.dts.zk.ZkDriver;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * Apps, search and nodes: GET /app, /search, /autocomplete and /node.
 */
class AppNodeJobsTest extends ServerTestBase {

	/**
	 * The port the server listens on, compared with what /node/getHostInfo reports.
	 */
	@Value("${server.port}")
	String port;

	@Test
	void appsOfAnEnvAreListedAndOneAppIsFound() {
		// The lower-case env is accepted and lists the LOCAL apps; code 00 is the answer of a good
		// request.
		JSONObject local = get("/app/local/list");
		assertThat(local.getString("code")).isEqualTo("00");
		assertThat(local.getJSONArray("data")).extracting(a -> ((JSONObject) a).getString("appId"))
				.containsExactlyInAnyOrder("sdk-example", "order-service", "member-service");
		assertThat(get("/app/FAT/list").getJSONArray("data")).hasSize(1);

		JSONObject app = get("/app/LOCAL/member-service").getJSONObject("data");
		assertThat(app.getString("appName")).isEqualTo("Member service");
		assertThat(app.getString("retryTopicName")).isEqualTo("dts.local.retry.member-service");
		assertThat(app.getString("recycleTopicName")).isEqualTo("dts.recycle");
		assertThat(app.getInteger("errorCount")).isNotNull();
		// An unknown env is answered with code 11.
		assertThat(get("/app/NOENV/list").getString("code")).isEqualTo("11");
	}

	@Test
	void searchGivesOneAppOneSubscriberOrLists() {
		// Search matches by substring without regard to case: SDK-ex finds sdk-example, and a
		// single app hit comes back with its error count.
		JSONObject app = get("/search/LOCAL/SDK-ex").getJSONObject("data");
		assertThat(app.getString("resultType")).isEqualTo("app");
		assertThat(app.getJSONObject("app").getString("appId")).isEqualTo("sdk-example");
		assertThat(app.getJSONObject("app").getInteger("errorCount")).isNotNull();

		JSONObject subscriber = get("/autocomplete/LOCAL/orders-feed").getJSONObject("data");
		assertThat(subscriber.getString("resultType")).isEqualTo("subscriber");
		assertThat(subscriber.getJSONObject("subscriber").getString("askForGUID")).isEqualTo("dtsorders01");

		// service matches two apps, so the answer is a multi list, and its entries carry no error
		// count, unlike a single hit.
		JSONObject multi = get("/autocomplete/LOCAL/service").getJSONObject("data");
		assertThat(multi.getString("resultType")).isEqualTo("multi");
		assertThat(multi.getJSONArray("apps")).extracting(a -> ((JSONObject) a).getString("appId"))
				.containsExactlyInAnyOrder("order-service", "member-service");
		assertThat(multi.getJSONArray("apps").getJSONObject(0).get("errorCount")).isNull();
	}

	@Test
	void nodesShowThisServerAndTheConsumersRegisteredInZooKeeper() throws Exception {
		JSONObject host = get("/node/getHostInfo");
		assertThat(host.getString("ip")).isEqualTo(InetAddress.getLocalHost().getHostAddress());
		assertThat(host.getString("port")).isEqualTo(port);
		JSONObject cluster = get("/node/FAT/info");
		assertThat(cluster.getString("env")).isEqualTo("FAT");
		// This server is the only host the FAT cluster lists.
		assertThat(cluster.getJSONArray("hostList")).containsExactly(host);

		// The same ZooKeeper the server watches, reached through the cached driver for that
		// address.
		ZkDriver zk = ZkDriver.drive(InProcessServices.kafka.getZookeeperConnectionString());
		// Written as persistent nodes with createNode; the path is the env's consumers node, then
		// the app id, then ip:port.
		zk.createNode("/dts/LOCAL-consumers/sdk-example/127.0.0.1:9001",
				"{\"appId\":\"sdk-example\",\"env\":\"LOCAL\",\"sdkVersion\":\"1.0\",\"host\":{\"ip\":\"127.0.0.1\",\"port\":\"9001\"}}");
		// LOCAL has no local-debug consumers; other envs have
		zk.createNode("/dts/FAT-local-debug-consumers/order-service/127.0.0.1:9002",
				"{\"appId\":\"order-service\",\"env\":\"FAT\",\"host\":{\"ip\":\"127.0.0.1\",\"port\":\"9002\"}}");
		JSONArray consumers = consumers("/node/LOCAL/sdk-example/consumers");
		assertThat(consumers).hasSize(1);
		assertThat(consumers.getJSONObject(0).getString("sdkVersion")).isEqualTo("1.0");
		assertThat(consumers.getJSONObject(0).getString("env")).isEqualTo("LOCAL");
		JSONArray debug = consumers("/node/FAT/order-service/local-debug-consumers");
		assertThat(debug).extracting(c -> ((JSONObject) c).getJSONObject("host").getString("port")).containsExactly("9002");
	}

	/**
	 * The consumers of an app once it has any; until then the server answers with an empty list.
	 */
	private JSONArray consumers(String path) throws InterruptedException {
		// Polls because the server learns of the node through its watch; an empty list is retried
		// until the first consumer shows.
		Object answer = await(() -> JSON.parse(rest.getForObject(path, String.class)), a -> a instanceof JSONArray && !((JSONArray) a).isEmpty());
		assertThat(answer).isInstanceOf(JSONArray.class);
		return (JSONArray) answer;
	}
}
