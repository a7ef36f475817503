/*
 * Builds subscribers that all share the one status listener given at construction.
 */
package com.ixdeto.dts.subscriber;

import com.ixdeto.common.validation.Validation;
import com.ixdeto.dts.config.AliyunSubscriberConfig;
import com.ixdeto.dts.config.SubscriberConfig;

public class AliyunSubscriberFactory implements SubscriberFactory {

	private final SubscriberStatusListener statusListener;
	
	public AliyunSubscriberFactory(SubscriberStatusListener statusListener) {
		this.statusListener = statusListener;
	}
	
	@Override
	public Subscriber getSubscriber(SubscriberConfig config) {
		// Rejects any config that is not an AliyunSubscriberConfig before the cast below.
		Validation.assertTrue(config instanceof AliyunSubscriberConfig);
		return new AliyunSubscriber((AliyunSubscriberConfig)config, statusListener);
	}
}
