/*
 * Unchecked exception for retry errors that puts a retry error label before the message.
 */
package com.ixdeto.dts.exception;

public class DTSRetryException extends RuntimeException {
    public DTSRetryException(String message) {
        super("[DTS ERROR]: 重试错误 ==> " + message);
    }
}
