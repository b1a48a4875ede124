// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks: a failed check throws IllegalArgumentException with the given message.
 */
public final class Assert {
    private Assert() {
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNull(Object object, String message) {
        isTrue(object != null, message);
    }

    public static void isNull(Object object, String message) {
        isTrue(object == null, message);
    }

    public static <T> T nonNullThenGet(T object, String message) {
        notNull(object, message);
        return object;
    }

    public static void hasText(String text, String message) {
        isTrue(StringUtils.isNotBlank(text), message);
    }

    public static void notBlank(String text, String message) {
        hasText(text, message);
    }

    public static void notEmpty(Collection<?> collection, String message) {
        isTrue(collection != null && !collection.isEmpty(), message);
    }
}
