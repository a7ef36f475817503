/*
 * Callback receiving the subscriber whose status changed, used to republish it.
 */
package com.ixdeto.dts.subscriber;

public interface SubscriberStatusListener {
	void onStatusChanged(Subscriber subscriber);
}
