/*
 * Runs the data-subscription channels of every environment and publishes them in ZooKeeper.
 * initialize() loads the per-environment configs and builds a subscriber for each enabled entry
 * through a type-specific factory. Each subscriber is stored by UID and written as an ephemeral
 * node named by this host's IP and server port under an env/uid parent path. reload re-reads
 * configs, adding new subscribers or resetting existing ones; refresh then starts opened,
 * initialized subscribers or stops closed ones. The listeners tie this to ZooKeeper: status
 * changes republish the node, instance updates reload everything, and removal of this host's node
 * republishes it.
 */
package com.ixdeto.dts.subscriber;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.config.ConfigManagement;
import com.ixdeto.dts.config.DTSConfig;
import com.ixdeto.dts.config.SubscriberConfig;
import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.data.DataProcessor;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSSubscriberStatus;
import com.ixdeto.dts.enums.SubscriberConfigType;
import com.ixdeto.dts.exception.DTSInitializeException;
import com.ixdeto.dts.vo.HostDTO;
import com.ixdeto.dts.zk.DTSChildrenListener;
import com.ixdeto.dts.zk.SubscriberInstance;
import com.ixdeto.dts.zk.ZkDriver;
import com.ixdeto.kit.prop.annotation.DynamicPropValue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("subscriberManagement")
public class SubscriberManagement {
	private static Logger logger =
			LoggerFactory.getLogger(SubscriberManagement.class);
	
	@Autowired
	private ConfigManagement configManagement;
	
	@Resource(name = "dataAssembler")
	private DataProcessor dataAssembler;
	
	@DynamicPropValue("zk.address")
	private String zkAddress;
	
	@Value("${server.port}")
	private String port;
	
	/**
	 * Keyed by subscriber UID, and the insertion order also sets the order refreshAll walks.
	 * Writes happen inside synchronized(subscribers); getSubscriber reads without taking the lock.
	 */
	private Map<String, Subscriber> subscribers = new LinkedHashMap<String, Subscriber>();
	
	/**
	 * Handed to every factory built by getFactory. A failed local-host lookup is only logged, so
	 * the caller changing the status never sees the exception.
	 */
	private final SubscriberStatusListener statusListener =
			new SubscriberStatusListener() {
		@Override
		public void onStatusChanged(Subscriber subscriber) {
			try {
				putSubscriberToZk(subscriber);
			} catch (UnknownHostException e) {
				logger.error(" [DTS] 更新ZK的订阅通道状态失败: " + e);
			}
		}
	};
	
	/**
	 * Watches the instances of one subscriber uid under zkSubscriberParentPath.
	 */
	private final DTSChildrenListener<SubscriberInstance> instanceListener = new DTSChildrenListener<SubscriberInstance>() {
		
		@Override
		public void onChildAdded(SubscriberInstance data, String path) {
			logger.info(" [DTS] 监听到ZK的订阅通道有添加实例: " + data.getHost().getIp() + ":" + data.getHost().getPort());
		}
		
		@Override
		public void onChildUpdated(SubscriberInstance data, String path) {
			logger.info(" [DTS] 监听到ZK的订阅通道有更新实例: " + data.getHost().getIp() + ":" + data.getHost().getPort());
			
			try {
				// Any update to one instance node re-reads the configs of all environments and
				// refreshes every subscriber, not just the one at this path.
				reloadAll();
			} catch (Exception e) {
				logger.error(" [DTS] Reload订阅通道异常：" + e);
			}
		}
		
		@Override
		public void onChildRemoved(SubscriberInstance data, String path) {
			logger.info(" [DTS] 监听到ZK的订阅通道有删除实例: " + data.getHost().getIp() + ":" + data.getHost().getPort());
			
			// re-register this node if its own ephemeral entry was removed
			try {
				InetAddress ia = InetAddress.getLocalHost();
				HostDTO localHost = HostDTO.fromAddress(ia, port);
				// Built in the same ip:port form that putSubscriberToZk uses as the node name, so
				// the string comparison matches this host's own node.
				String localAddress = localHost.getIp() + ":" + localHost.getPort();
				String instanceAddress = data.getHost().getIp() + ":" + data.getHost().getPort();
				if (localAddress.equals(instanceAddress)) {
					Subscriber sub = getSubscriber(data.getUid());
					// Only republishes if the UID is still in the map; an unknown UID is skipped
					// silently.
					if (sub != null) putSubscriberToZk(sub);
				}
			} catch (UnknownHostException e) {
				logger.error(" [DTS] 获取本机地址失败: " + e);
			}
		}
	};
	
	/**
	 * Only ALIYUN_DTS is accepted; a null or any other type fails initialization. Each call
	 * returns a new factory instance.
	 */
	private SubscriberFactory getFactory(SubscriberConfig config) throws DTSInitializeException {
		SubscriberConfigType type = config.getType();
		if (type == null)
			throw new DTSInitializeException("Subscriber type can not be null!");
		if (type == SubscriberConfigType.ALIYUN_DTS) {
			return new AliyunSubscriberFactory(statusListener);
		}
		throw new DTSInitializeException("Unsupported subscriber type '" + config.getType() + "'!");
	}
	
	private String zkSubscriberParentPath(SubscriberConfig subscriberConfig) {
		// For an env whose name() is TEST and uid abc, the parent is ZK_ROOT_NODE +
		// "TEST-subscribers/abc"; instance nodes are its ip:port children.
		return DTSConstant.ZK_ROOT_NODE + subscriberConfig.getEnv().name() + "-subscribers/" + subscriberConfig.getUid();
	}
	
	public List<SubscriberInstance> getClusterInstances(DTSEnv env, String uid) {
		Subscriber subscriber = getSubscriber(uid);
		// Returns null when the UID is unknown or belongs to another env, but an empty list when
		// the ZooKeeper listing fails, so callers must handle both results.
		if (subscriber == null || subscriber.getConfig().getEnv() != env) return null;
		String parentPath = zkSubscriberParentPath(subscriber.getConfig());
		ZkDriver zkDriver = ZkDriver.drive();
		List<String> pathList = null;
		try {
			pathList = zkDriver.getNodePathList(parentPath);
		} catch (Exception e) {
			logger.error(" [DTS ERROR] 从ZK获取Subscriber集群信息失败：" + e);
		}
		if (pathList == null) return Lists.newArrayList();
		List<SubscriberInstance> instanceList = new ArrayList<SubscriberInstance>();
		for (String childPath : pathList) {
			// Each child node is read separately, in the order the listing returned.
			SubscriberInstance instance = zkDriver
					.getNodeData(parentPath + "/" + childPath, SubscriberInstance.class);
			instanceList.add(instance);
		}
		return instanceList;
	}
	
	public void initialize() throws Exception {
		Map<DTSEnv, DTSConfig> configMap = configManagement.loadConfigs();
		// Environments are initialized one after another; an exception in one stops those that
		// follow.
		for (DTSEnv env : configMap.keySet()) {
			DTSConfig config = configMap.get(env);
			initialize(config);
		}
	}
	
	public Subscriber getSubscriber(String uid) {
		return subscribers.get(uid);
	}
	
	private SubscriberInstance zkSubscriberInstance(Subscriber subscriber) throws UnknownHostException {
		SubscriberConfig subscriberConfig = subscriber.getConfig();
		// Config fields are copied first, then the runtime status, this host's address and the
		// master flag are laid over them.
		SubscriberInstance instance = BeanUtil.buildFrom(subscriberConfig, SubscriberInstance.class);
		instance.setStatus(subscriber.getStatus());
		InetAddress ia = InetAddress.getLocalHost();
		HostDTO host = HostDTO.fromAddress(ia, port);
		instance.setHost(host);
		instance.setMaster(subscriber.isMaster());
		return instance;
	}
	
	private void initialize(DTSConfig config) throws Exception {
		
		synchronized (subscribers) {
			logger.info("[DTS] =====> 初始化环境 [" + config.getEnv().name() + "]");
			ZkDriver zkDriver = ZkDriver.drive(zkAddress);
			List<SubscriberConfig> subscriberConfigs = config.getSubscriberConfigs();
			for (SubscriberConfig subscriberConfig : subscriberConfigs) {
				// Disabled entries are skipped. Unlike reload, every enabled subscriber is
				// initialized here whether or not it is opened.
				if (!subscriberConfig.getEnable()) continue;
				subscriberConfig.setProcessor(dataAssembler);
				SubscriberFactory factory = getFactory(subscriberConfig);
				Subscriber subscriber = factory.getSubscriber(subscriberConfig);
				subscriber.initialize();
				logger.info("[DTS] =====> |-- 初始化订阅者 [" 
						+ subscriberConfig.getType().name() + " : " + subscriberConfig.getName() +"] 成功!");
				// Put in the map before publishing, so listener callbacks triggered by the node
				// can find it by UID.
				subscribers.put(subscriber.getUID(), subscriber);
				
				putSubscriberToZk(subscriber);
				zkDriver.createChildrenListener(zkSubscriberParentPath(subscriberConfig), instanceListener);
			}
		}
		
	}
	
	/**
	 * Only the given environment is reloaded, and only the passed subscriber object is refreshed.
	 */
	private void reload(DTSEnv env, Subscriber subscriber) throws Exception {
		Map<DTSEnv, DTSConfig> configMap = configManagement.loadConfigs();
		DTSConfig config = configMap.get(env);
		reload(config);
		refresh(subscriber);
	}
	
	private void reloadAll() throws Exception {
		Map<DTSEnv, DTSConfig> configMap = configManagement.loadConfigs();
		reloadAll(configMap);
	}
	
	/**
	 * All environments are reloaded before refreshAll, so every refresh sees the final configs.
	 */
	public void reloadAll(Map<DTSEnv, DTSConfig> configMap) throws Exception {
		for (DTSEnv env : configMap.keySet()) {
			DTSConfig config = configMap.get(env);
			reload(config);
		}
		refreshAll();
	}
	
	private SubscriberInstance putSubscriberToZk(Subscriber subscriber) throws UnknownHostException {
		ZkDriver zkDriver = ZkDriver.drive();
		SubscriberConfig subscriberConfig = subscriber.getConfig();
		
		SubscriberInstance instance = zkSubscriberInstance(subscriber);
		HostDTO host = instance.getHost();
		String path = zkSubscriberParentPath(subscriberConfig) + "/" + host.getIp() + ":" + host.getPort();
		String zkValue = JSON.toJSONString(instance);
		zkDriver.putData2EphemeralNode(path, zkValue);
		
		return instance;
	}
	
	private void reload(DTSConfig config) throws Exception {
		
		synchronized (subscribers) {
			logger.info("[DTS] =====> 更新环境 [" + config.getEnv().name() + "]");
			List<SubscriberConfig> subscriberConfigs = config.getSubscriberConfigs();
			for (SubscriberConfig subscriberConfig : subscriberConfigs) {
				// For a UID not yet in the map, a disabled entry is skipped. An enabled one is
				// initialized only if opened, but it is registered either way, so a later reload
				// that opens it initializes it in the else branch.
				if (!subscribers.containsKey(subscriberConfig.getUid())) {
					if (!subscriberConfig.getEnable()) continue;
					subscriberConfig.setProcessor(dataAssembler);
					SubscriberFactory factory = getFactory(subscriberConfig);
					Subscriber subscriber = factory.getSubscriber(subscriberConfig);
					if (subscriberConfig.getOpened()) {
						subscriber.initialize();
						logger.info("[DTS] =====> |-- 更新订阅者 [" 
								+ subscriberConfig.getType().name() + " : " + subscriberConfig.getName() +"] 成功!");
					}
					subscribers.put(subscriber.getUID(), subscriber);
					// Published and watched as initialize() does for the subscribers known at start.
					putSubscriberToZk(subscriber);
					ZkDriver.drive(zkAddress).createChildrenListener(zkSubscriberParentPath(subscriberConfig), instanceListener);
					
				} else {
					Subscriber subscriber = subscribers.get(subscriberConfig.getUid());
					// The enable flag is not checked for known subscribers; the new config always
					// replaces the old one.
					subscriber.resetConfig(subscriberConfig);
					// Initializes a subscriber that was registered while closed once its config
					// reports it opened.
					if (!subscriber.isInited() && subscriber.isOpened()) {
						subscriber.initialize();
						logger.info("[DTS] =====> |-- 更新初始化订阅者 [" 
								+ subscriberConfig.getType().name() + " : " + subscriberConfig.getName() +"] 成功!");
					}
				}
			}
		}
	}
	
	/**
	 * The open flag is persisted first, so the reload that follows reads it, and the refresh can
	 * start the subscriber. The status is then republished.
	 */
	public void openSubscriber(DTSEnv env, Subscriber subscriber) throws Exception {
		configManagement.openSubscriber(env, subscriber.getUID());
		reload(env, subscriber);
		putSubscriberToZk(subscriber);
	}
	
	public void closeSubscriber(DTSEnv env, Subscriber subscriber) throws Exception {
		// Persists the closed flag, so that refresh sees shouldStop true for an initialized,
		// active subscriber.
		configManagement.closeSubscriber(env, subscriber.getUID());
		reload(env, subscriber);
		putSubscriberToZk(subscriber);
	}
	
	public boolean canStart(Subscriber subscriber) {
		DTSSubscriberStatus status = subscriber.getStatus();
		// Any status other than RUNNING, STARTING or ABNORMAL allows a start, including null.
		return !(status == DTSSubscriberStatus.RUNNING
				|| status == DTSSubscriberStatus.STARTING
				|| status == DTSSubscriberStatus.ABNORMAL);
	}
	
	public boolean shouldStop(Subscriber subscriber) {
		DTSSubscriberStatus status = subscriber.getStatus();
		// True only for a subscriber that is closed but still initialized and in one of the three
		// active states.
		return (!subscriber.isOpened() && subscriber.isInited()
				&& (status == DTSSubscriberStatus.RUNNING
				|| status == DTSSubscriberStatus.STARTING
				|| status == DTSSubscriberStatus.ABNORMAL));
	}
	
	public void refresh(Subscriber subscriber) {
		// Starting needs the subscriber to be opened, initialized and in a startable status.
		// Failures, including Errors, are caught and only logged.
		if (subscriber.isOpened() && subscriber.isInited() && canStart(subscriber)) {
			try {
				subscriber.start();
				logger.info("[DTS] =====> 启动订阅者 [" 
						+ subscriber.getName() + " : " + subscriber.getUID() +"] 成功!");
			} catch (Throwable th) {
				logger.error("[DTS] =====> 错误：启动订阅者 [" 
						+ subscriber.getName() + " : " + subscriber.getUID() +"] 失败!\n   由于：" + th.getMessage());
			}
		} else if (shouldStop(subscriber)){
			// a stopped subscriber is replaced by a fresh, uninitialized one
			try {
				// The config is read before stop so the replacement can be built from it under the
				// same UID.
				SubscriberConfig subscriberConfig = subscriber.getConfig();
				subscriber.stop();
				synchronized (subscribers) {
					subscribers.remove(subscriber.getUID());
					SubscriberFactory factory = getFactory(subscriberConfig);
					subscriber = factory.getSubscriber(subscriberConfig);
					subscribers.put(subscriber.getUID(), subscriber);
				}
				logger.info("[DTS] =====> 关闭订阅者 [" 
						+ subscriber.getName() + " : " + subscriber.getUID() +"] 成功!");
			} catch (Throwable th) {
				logger.error("[DTS] =====> 错误：关闭订阅者 [" 
						+ subscriber.getName() + " : " + subscriber.getUID() +"] 失败!\n   由于：" + th.getMessage());
			}
		}
	}
	
	
	public void refreshAll() {
		synchronized (subscribers) {
			logger.info("[DTS] =====> 刷新订阅者");
			// Iterates over a copy because refresh may remove and re-put entries. The nested
			// synchronized(subscribers) in refresh re-enters this same lock.
			for (Subscriber subscriber : new ArrayList<Subscriber>(subscribers.values())) {
				refresh(subscriber);
			}
		}
	}
	
	
}
