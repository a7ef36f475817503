/*
 * Unchecked exception that prefixes its message with a DTS error tag and, when given a cause,
 * appends the cause's message.
 */
package com.ixdeto.dts.exception;

public class DTSInitializeException extends RuntimeException {
    public DTSInitializeException(String message) {
        super("[DTS ERROR]: " + message);
    }

    public DTSInitializeException(String message, Throwable cause) {
        super("[DTS ERROR]: " + message + "\n 由于：" + cause.getMessage(), cause);
    }
}
