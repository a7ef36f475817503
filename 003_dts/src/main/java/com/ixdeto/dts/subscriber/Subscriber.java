/*
 * Contract for a change-data subscriber: identity, status and config accessors, plus initialize,
 * start and stop, which AliyunSubscriber needs called in that order.
 */
package com.ixdeto.dts.subscriber;

import com.ixdeto.dts.config.SubscriberConfig;
import com.ixdeto.dts.enums.DTSSubscriberStatus;

public interface Subscriber{

	public String getUID();
	
	public String getName();
	
	public DTSSubscriberStatus getStatus();
	
	public boolean isInited();
	
	public boolean isOpened();
	
	public SubscriberConfig getConfig();
	
	public void resetConfig(SubscriberConfig config);
	
	public boolean isMaster();

	public void initialize() throws Exception;
	
	public void start() throws Exception;
	
	public void stop() throws Exception;
}
