/*
 * Gives access to the underlying source object that an adapter wraps.
 */
package com.ixdeto.dts.record;

public interface Wrapper {
    public Object getOriginalObject();
}
