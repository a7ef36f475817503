// Stand-in for the maker's com.ixdeto.kit.id.UniqueIdGenerator (ixdeto kit library).
package com.ixdeto.kit.id;

import java.util.UUID;

/**
 * Generates unique ids; callers use the id's toString().
 */
public class UniqueIdGenerator {

    /**
     * A new random (type 4) UUID.
     */
    public static UUID generateId() {
        return UUID.randomUUID();
    }
}
