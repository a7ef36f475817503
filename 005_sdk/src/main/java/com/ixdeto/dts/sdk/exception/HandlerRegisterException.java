package com.ixdeto.dts.sdk.exception;

/**
 * Unchecked. A handler bean cannot be registered, e.g. it has no table annotation or no register
 * item matches its table.
 */
public class HandlerRegisterException extends RuntimeException {
    public HandlerRegisterException(String message) {
        super(message);
    }
}
