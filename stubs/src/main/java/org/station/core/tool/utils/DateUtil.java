// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public final class DateUtil {
    private DateUtil() {
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
