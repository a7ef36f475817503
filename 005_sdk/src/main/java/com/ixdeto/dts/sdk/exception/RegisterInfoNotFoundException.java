package com.ixdeto.dts.sdk.exception;

/**
 * Unchecked. No register info for this app could be read from ZooKeeper.
 */
public class RegisterInfoNotFoundException extends RuntimeException {
    public RegisterInfoNotFoundException(String message) {
        super(message);
    }
}
