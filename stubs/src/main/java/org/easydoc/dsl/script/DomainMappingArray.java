// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.easydoc.dsl.utils.GroovyDSLUtil;

/**
 * One document per row of a table of the record, its fields from row mappings (field name to
 * RowMapping).
 */
public class DomainMappingArray extends DomainMapping {

    private final String table;

    private final Map<String, ?> fields;

    public DomainMappingArray(String table, Map<String, ?> fields) {
        this.table = table;
        this.fields = fields;
    }

    public Object map(Map<String, Object> data) {
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Map<String, Object> row : rowsOf(data, table)) {
            Map<String, Object> doc = new LinkedHashMap<>();
            fields.forEach((name, mapping) -> {
                Object value = GroovyDSLUtil.invoke(mapping, "map", row);
                if (value != null) {
                    doc.put(name, value);
                }
            });
            if (!doc.isEmpty()) {
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * The rows of a table of the record: the single row of the main table, the list of another.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rowsOf(Map<String, Object> data, String table) {
        Object value = data == null ? null : data.get(table);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (value instanceof Map<?, ?> m) {
            rows.add((Map<String, Object>) m);
        } else if (value instanceof Collection<?> c) {
            for (Object item : c) {
                if (item instanceof Map<?, ?> m) {
                    rows.add((Map<String, Object>) m);
                }
            }
        }
        return rows;
    }
}
