package com.ixdeto.dts.base;

import java.io.Serializable;

/**
 * Base of the plain data objects that are copied, stored or sent as JSON. It adds nothing but
 * Serializable.
 */
public class BaseDO implements Serializable {
}
