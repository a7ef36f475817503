/*
 * Combines the handler callbacks with Spring Kafka's batch listener that receives acknowledgments.
 */
package com.ixdeto.dts.sdk.handler;

import org.springframework.kafka.listener.BatchAcknowledgingMessageListener;

public interface DTSBatchHandler<T> extends IDTSHandler<T>, BatchAcknowledgingMessageListener<String, String> {}
