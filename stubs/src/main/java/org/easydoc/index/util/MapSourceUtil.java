// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers on document source maps.
 */
public final class MapSourceUtil {

    private MapSourceUtil() {
    }

    /**
     * Puts the entries of source into target; where both hold a map under a key, the maps are
     * merged the same way, otherwise the source value wins.
     */
    @SuppressWarnings("unchecked")
    public static void merge(Map<String, Object> target, Map<?, ?> source) {
        if (source == null) {
            return;
        }
        source.forEach((k, v) -> {
            String key = String.valueOf(k);
            Object old = target.get(key);
            if (old instanceof Map<?, ?> om && v instanceof Map<?, ?> vm) {
                Map<String, Object> merged = new java.util.LinkedHashMap<>((Map<String, Object>) om);
                merge(merged, vm);
                target.put(key, merged);
            } else {
                target.put(key, v);
            }
        });
    }

    /**
     * The non-null values of a field in the docs of a domain.
     */
    public static List<Object> takeValues(Map<String, List<Map<String, Object>>> source, String domainName,
                                          String fieldName) {
        List<Object> values = new ArrayList<>();
        if (source == null) {
            return values;
        }
        List<Map<String, Object>> docs = source.get(domainName);
        if (docs != null) {
            for (Map<String, Object> doc : docs) {
                Object v = doc == null ? null : doc.get(fieldName);
                if (v != null) {
                    values.add(v);
                }
            }
        }
        return values;
    }
}
