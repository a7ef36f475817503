/*
 * Unchecked exception whose message states that the given name is unsupported.
 */
package com.ixdeto.dts.exception;

public class DTSUnsupportedException extends RuntimeException {
    public DTSUnsupportedException(String name) {
        super("[DTS ERROR]: " + name + " is unsupported!");
    }
}
