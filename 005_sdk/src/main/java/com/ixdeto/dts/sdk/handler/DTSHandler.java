/*
 * Combines the handler callbacks with Spring Kafka's single-record acknowledging listener.
 */
package com.ixdeto.dts.sdk.handler;

import org.springframework.kafka.listener.AcknowledgingMessageListener;

public interface DTSHandler<T> extends IDTSHandler<T>, AcknowledgingMessageListener<String,String> {
}
