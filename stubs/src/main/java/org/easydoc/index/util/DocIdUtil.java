// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Document ids.
 */
public final class DocIdUtil {

    private DocIdUtil() {
    }

    /**
     * A random id of 32 hex characters.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * An id of 32 hex characters derived from the given parts, the same for the same parts.
     */
    public static String idOf(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part).append('\u0001');
        }
        return DigestUtils.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
