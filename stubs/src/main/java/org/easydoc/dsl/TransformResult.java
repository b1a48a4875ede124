// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The domain contents mapped from one record (domain name to a map or a list of maps), with
 * "_doc_info" holding where the record came from.
 */
public class TransformResult {

    public static final String DOC_INFO = "_doc_info";

    private final Map<String, Object> data;

    public TransformResult(Map<String, Object> data) {
        this.data = data == null ? new LinkedHashMap<>() : data;
    }

    public Map<String, Object> data() {
        return data;
    }

    /**
     * Records where the record came from, under "_doc_info".
     */
    @SuppressWarnings("unchecked")
    public void info(String key, Object value) {
        Object info = data.get(DOC_INFO);
        if (!(info instanceof Map)) {
            info = new LinkedHashMap<String, Object>();
            data.put(DOC_INFO, info);
        }
        ((Map<String, Object>) info).put(key, value);
    }
}
