/*
 * Runs ZkDriver against an in-process Curator TestingServer started once for the class. One test
 * writes, reads and watches a JSON node; the other watches children and shows how ephemeral nodes
 * of two sessions interact. Both tests share the static driver and the server, and use different
 * paths so their nodes do not collide. The server is closed after all tests; the cached drivers
 * are not.
 */
package com.ixdeto.dts.zk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.ixdeto.dts.consumer.DTSConsumer;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.vo.RegisterInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZkDriverTest {

	private static TestingServer server;
	private static ZkDriver driver;

	@BeforeAll
	static void start() throws Exception {
		// TestingServer starts at once on a port of its own choosing, and its connect string is
		// the key under which drive caches the driver.
		server = new TestingServer();
		driver = ZkDriver.drive(server.getConnectString());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void registerInfoIsWrittenAsJsonReadBackAndItsChangesReported() throws Exception {
		// The same address string returns the cached driver; drive() with no address passes only
		// while this driver was the first made in the JVM.
		assertThat(ZkDriver.drive(server.getConnectString())).isSameAs(driver);
		assertThat(ZkDriver.drive()).isSameAs(driver);

		String path = "/dts/FAT/app1";
		driver.putData2Node(path, JSON.toJSONString(registerInfo("retry-1")));
		assertThat(driver.getNodeData(path, RegisterInfo.class).getEnv()).isEqualTo(DTSEnv.FAT);
		// A null data string is stored as zero bytes, so reading it as RegisterInfo gives null
		// rather than a parse error.
		driver.createNode("/dts/FAT-consumers", null);
		assertThat(driver.getNodeData("/dts/FAT-consumers", RegisterInfo.class)).isNull();
		// getNodePathList gives child names; FAT exists because creatingParentsIfNeeded made it
		// for app1.
		assertThat(driver.getNodePathList("/dts")).contains("FAT", "FAT-consumers");

		BlockingQueue<RegisterInfo> changes = new LinkedBlockingQueue<>();
		// An anonymous class is needed: the type argument RegisterInfo is read from the class's
		// generic interface, and a lambda's class carries none, so data would be parsed as Object.
		driver.createListener(path, new DTSListener<RegisterInfo>() {
			@Override
			public void dataChanged(RegisterInfo data) {
				changes.add(data);
			}
		}, false);
		// the data already there is not reported
		assertThat(changes.poll(1, SECONDS)).isNull();
		// Any event from here on can only come from this write, since notifyCurrent false kept the
		// existing data from being reported.
		driver.putData2Node(path, JSON.toJSONString(registerInfo("retry-2")));
		assertThat(changes.poll(10, SECONDS).getRetryTopic()).isEqualTo("retry-2");
		assertThat(driver.getNodeData(path, RegisterInfo.class).getRetryTopic()).isEqualTo("retry-2");
	}

	@Test
	void consumerNodesReachChildrenListenersTyped() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// The parent must exist before the children cache is started on it.
		driver.createNode("/dts/UAT-consumers", null);
		// Typed String, so child data arrives as the stored text; app1 is an intermediate node
		// created without data, hence the expected null.
		driver.createChildrenListener("/dts/UAT-consumers", new DTSChildrenListener<String>() {
			@Override
			public void onChildAdded(String data, String path) {
				events.add("app " + data + " " + path);
			}

			@Override
			public void onChildUpdated(String data, String path) {
			}

			@Override
			public void onChildRemoved(String data, String path) {
			}
		});

		// the SDK registers from its own session; a second one cannot make the same node
		String path = "/dts/UAT-consumers/app1/127.0.0.1";
		// localhost with the port is a different address string from the connect string, so drive
		// makes a second client with its own session.
		ZkDriver sdkDriver = ZkDriver.drive("localhost:" + server.getPort());
		sdkDriver.createEphemeralNode(path, JSON.toJSONString(consumer("1.0.1")));
		// The ephemeral node belongs to the second driver's session, so creating it from the first
		// driver fails with NodeExistsException instead of taking it over.
		assertThatThrownBy(() -> driver.createEphemeralNode(path, JSON.toJSONString(consumer("1.0.2"))))
				.isInstanceOf(KeeperException.NodeExistsException.class);
		// Only app1 is a direct child of the watched path; its ephemeral child raises no event on
		// this listener.
		assertThat(events.poll(10, SECONDS)).isEqualTo("app null /dts/UAT-consumers/app1");

		driver.createChildrenListener("/dts/UAT-consumers/app1", new DTSChildrenListener<DTSConsumer>() {
			@Override
			public void onChildAdded(DTSConsumer data, String path) {
				events.add("added " + data.getSdkVersion() + " " + path);
			}

			@Override
			public void onChildUpdated(DTSConsumer data, String path) {
				events.add("updated " + data.getSdkVersion() + " " + path);
			}

			@Override
			public void onChildRemoved(DTSConsumer data, String path) {
				events.add("removed " + data.getSdkVersion() + " " + path);
			}
		});
		// Children present at start are reported as added, so the node made before this listener
		// arrives first.
		assertThat(events.poll(10, SECONDS)).isEqualTo("added 1.0.1 " + path);
		// a node of another session is replaced by one of this session, then updated in place
		driver.putData2EphemeralNode(path, JSON.toJSONString(consumer("1.0.2")));
		// putData2EphemeralNode finds another session's owner id, deletes the node and makes it
		// again, so the listener sees a removal carrying the old data, then an add.
		assertThat(events.poll(10, SECONDS)).isEqualTo("removed 1.0.1 " + path);
		assertThat(events.poll(10, SECONDS)).isEqualTo("added 1.0.2 " + path);
		// The node is now owned by this session, so this write is a setData and is reported as an
		// update.
		driver.putData2EphemeralNode(path, JSON.toJSONString(consumer("1.0.3")));
		assertThat(events.poll(10, SECONDS)).isEqualTo("updated 1.0.3 " + path);
	}

	private static RegisterInfo registerInfo(String retryTopic) {
		RegisterInfo info = new RegisterInfo();
		info.setAppName("app1");
		info.setEnv(DTSEnv.FAT);
		info.setRetryTopic(retryTopic);
		return info;
	}

	private static DTSConsumer consumer(String sdkVersion) {
		DTSConsumer consumer = new DTSConsumer();
		consumer.setAppId("app1");
		consumer.setSdkVersion(sdkVersion);
		return consumer;
	}
}
