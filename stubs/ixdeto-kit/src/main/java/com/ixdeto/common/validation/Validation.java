// Stand-in for the maker's com.ixdeto.common.validation.Validation (ixdeto common library).
package com.ixdeto.common.validation;

import java.util.Collection;

/**
 * Argument and state checks. Each throws IllegalArgumentException with the given message when the
 * check fails.
 */
public class Validation {

    public static void assertNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertTrue(boolean expression) {
        assertTrue(expression, "assertion failed: the expression is false");
    }

    /**
     * Fails on null or "".
     */
    public static void assertNotEmpty(String text, String message) {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fails on null or an empty collection.
     */
    public static void assertNotEmpty(Collection<?> collection, String message) {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
