package com.ixdeto.dts.sdk.exception;

/**
 * Unchecked. A register item names no topic to consume.
 */
public class EmptyTopicException extends RuntimeException {
    public EmptyTopicException(String message) {
        super(message);
    }
}
