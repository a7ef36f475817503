// Stand-in for the maker's com.ixdeto.common.utils.DateUtil (ixdeto common library).
package com.ixdeto.common.utils;

import java.time.Instant;
import java.util.Date;

/**
 * Date parsing.
 */
public class DateUtil {

    /**
     * Parses an ISO-8601 UTC timestamp such as "2018-08-01T10:00:00Z" (a fraction of a second is
     * optional). Null gives null; a malformed value throws
     * java.time.format.DateTimeParseException.
     */
    public static Date parseUTCDate(String utc) {
        if (utc == null) {
            return null;
        }
        return Date.from(Instant.parse(utc));
    }
}
