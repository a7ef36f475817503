/*
 * Describes one subscriber as a plain bean: its uid, name, config type, master flag, host, open
 * flag and status.
 */
package com.ixdeto.dts.zk;

import com.ixdeto.dts.enums.DTSSubscriberStatus;
import com.ixdeto.dts.enums.SubscriberConfigType;
import com.ixdeto.dts.vo.HostDTO;

/**
 * 分布式下单订阅中订阅者对象
 */
public class SubscriberInstance {
	
	private String uid;
	
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 配置类型，详细信息见{@link SubscriberConfigType}
	 */
	private SubscriberConfigType type;
	
	/**
	 * 是否为主节点
	 */
	private boolean isMaster;
	
	/**
	 * 服务器ip对象
	 */
	private HostDTO host;
	
	/**
	 * 是否已经开启订阅
	 */
	private Boolean opened;
	
	/**
	 * 状态
	 */
	private DTSSubscriberStatus status;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SubscriberConfigType getType() {
		return type;
	}

	public void setType(SubscriberConfigType type) {
		this.type = type;
	}

	/**
	 * isMaster is a primitive, so an instance whose flag was never set reports false.
	 */
	public boolean isMaster() {
		return isMaster;
	}

	public void setMaster(boolean master) {
		isMaster = master;
	}

	public HostDTO getHost() {
		return host;
	}

	public void setHost(HostDTO host) {
		this.host = host;
	}

	/**
	 * opened is a boxed Boolean that stays null until set, so unboxing the result into a boolean
	 * throws NullPointerException.
	 */
	public Boolean getOpened() {
		return opened;
	}

	public void setOpened(Boolean opened) {
		this.opened = opened;
	}

	/**
	 * status has no default and stays null until it is set.
	 */
	public DTSSubscriberStatus getStatus() {
		return status;
	}

	public void setStatus(DTSSubscriberStatus status) {
		this.status =  status;
	}
}
