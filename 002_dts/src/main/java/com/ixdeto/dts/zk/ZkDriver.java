package com.ixdeto.dts.zk;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * One Curator client per ZooKeeper address. Node data is JSON text, written as the callers pass
 * it and parsed with fastjson when read; an empty node reads as null. Cached drivers are never
 * closed.
 */
public class ZkDriver {

	private static Map<String, ZkDriver> zkDriverMap = new ConcurrentHashMap<>();
	/**
	 * The driver made first, returned by drive() without an address.
	 */
	private static volatile ZkDriver firstDriver;
	private CuratorFramework client;

	/**
	 * Keyed by the exact address string, like KafkaDriver.drive.
	 */
	public static ZkDriver drive(String address) {
		ZkDriver zkDriver = zkDriverMap.get(address);
		if(zkDriver == null){
			synchronized(zkDriverMap){
				zkDriver = zkDriverMap.get(address);
				if(zkDriver == null){
					zkDriver = new ZkDriver(address);
					zkDriverMap.put(address, zkDriver);
					if(firstDriver == null) firstDriver = zkDriver;
				}
			}
		}
		return zkDriver;
	}

	/**
	 * Null until drive(address) has made a driver.
	 */
	public static ZkDriver drive() {
		return firstDriver;
	}

	private ZkDriver(String address) {
		client = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
		client.start();
	}

	public boolean checkExist(String path) {
		try {
			return client.checkExists().forPath(path) != null;
		} catch (Exception e) {
			throw new RuntimeException("[DTS] ZK节点检查失败: " + path, e);
		}
	}

	/**
	 * Child names, not full paths.
	 */
	public List<String> getNodePathList(String path) throws Exception {
		return client.getChildren().forPath(path);
	}

	public <T> T getNodeData(String path, Class<T> clazz) {
		try {
			return parse(client.getData().forPath(path), clazz);
		} catch (Exception e) {
			throw new RuntimeException("[DTS] 读取ZK节点失败: " + path, e);
		}
	}

	/**
	 * Persistent node, missing parents created empty. Fails if the node exists.
	 */
	public void createNode(String path, String data) {
		try {
			client.create().creatingParentsIfNeeded().forPath(path, toBytes(data));
		} catch (Exception e) {
			throw new RuntimeException("[DTS] 创建ZK节点失败: " + path, e);
		}
	}

	/**
	 * Fails if the node exists, also when it is left by an earlier session that has not expired.
	 */
	public void createEphemeralNode(String path, String data) throws Exception {
		client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, toBytes(data));
	}

	/**
	 * Creates the persistent node or replaces its data.
	 */
	public void putData2Node(String path, String data) {
		try {
			if(client.checkExists().forPath(path) != null) {
				client.setData().forPath(path, toBytes(data));
			}else {
				client.create().creatingParentsIfNeeded().forPath(path, toBytes(data));
			}
		} catch (Exception e) {
			throw new RuntimeException("[DTS] 写入ZK节点失败: " + path, e);
		}
	}

	/**
	 * Creates the ephemeral node or replaces its data. A node held by another session (e.g. this
	 * process before a restart) is deleted and made again, so it goes away with this session.
	 */
	public void putData2EphemeralNode(String path, String data) {
		try {
			Stat stat = client.checkExists().forPath(path);
			if(stat != null && stat.getEphemeralOwner() == client.getZookeeperClient().getZooKeeper().getSessionId()) {
				client.setData().forPath(path, toBytes(data));
				return;
			}
			if(stat != null) {
				client.delete().forPath(path);
			}
			client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, toBytes(data));
		} catch (Exception e) {
			throw new RuntimeException("[DTS] 写入ZK临时节点失败: " + path, e);
		}
	}

	/**
	 * Calls dataChanged with the parsed data on each change of the node's data; a deleted node is
	 * not reported. With notifyCurrent false the data already there is not reported.
	 */
	public <T> void createListener(String path, DTSListener<T> listener, boolean notifyCurrent) {
		final Type type = typeArgument(listener, DTSListener.class);
		final NodeCache nodeCache = new NodeCache(client, path);
		nodeCache.getListenable().addListener(() -> {
			ChildData childData = nodeCache.getCurrentData();
			if(childData == null) return;
			listener.dataChanged(parse(childData.getData(), type));
		});
		try {
			nodeCache.start(!notifyCurrent);
		} catch (Exception e) {
			throw new RuntimeException("[DTS] 监听ZK节点失败: " + path, e);
		}
	}

	/**
	 * Children present at start are reported as added. Child data is kept, so a removed child
	 * comes with its last data.
	 */
	public <T> void createChildrenListener(String path, DTSChildrenListener<T> listener) throws Exception {
		final Type type = typeArgument(listener, DTSChildrenListener.class);
		PathChildrenCache childrenCache = new PathChildrenCache(client, path, true);
		childrenCache.getListenable().addListener((curator, event) -> {
			ChildData childData = event.getData();
			switch (event.getType()) {
			case CHILD_ADDED:
				listener.onChildAdded(parse(childData.getData(), type), childData.getPath());
				break;
			case CHILD_UPDATED:
				listener.onChildUpdated(parse(childData.getData(), type), childData.getPath());
				break;
			case CHILD_REMOVED:
				listener.onChildRemoved(parse(childData.getData(), type), childData.getPath());
				break;
			default:
				break;
			}
		});
		childrenCache.start();
	}

	private static byte[] toBytes(String data) {
		return data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Null for no data; String is returned as the stored text, any other type parsed from JSON.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T parse(byte[] bytes, Type type) {
		if(bytes == null || bytes.length == 0) return null;
		String text = new String(bytes, StandardCharsets.UTF_8);
		if(type == String.class) return (T) text;
		return JSON.parseObject(text, type);
	}

	/**
	 * The type argument the listener's class (usually anonymous) gives the listener interface;
	 * Object when it gives none.
	 */
	private static Type typeArgument(Object listener, Class<?> listenerType) {
		for(Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
			for(Type t : c.getGenericInterfaces()) {
				if(t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == listenerType) {
					Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
					return (arg instanceof Class || arg instanceof ParameterizedType) ? arg : Object.class;
				}
			}
		}
		return Object.class;
	}
}
