/*
 * Creates a Subscriber for a given SubscriberConfig.
 */
package com.ixdeto.dts.subscriber;

import com.ixdeto.dts.config.SubscriberConfig;

public interface SubscriberFactory {

	public Subscriber getSubscriber(SubscriberConfig config);
}
