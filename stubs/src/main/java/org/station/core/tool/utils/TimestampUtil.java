// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The current time as readable digits, used as versions and file names.
 */
public final class TimestampUtil {
    private static final DateTimeFormatter READABLE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter READABLE_NANO = DateTimeFormatter.ofPattern("yyyyMMddHHmmssnnnnnnnnn");

    private TimestampUtil() {
    }

    /** e.g. 20261217093015 */
    public static Long nowInReadable() {
        return Long.valueOf(LocalDateTime.now().format(READABLE));
    }

    /** e.g. 20261217093015123456789 */
    public static String nowInReadableWithNano() {
        return LocalDateTime.now().format(READABLE_NANO);
    }
}
