// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

import java.util.LinkedHashMap;
import java.util.Map;

import org.easydoc.dsl.utils.GroovyDSLUtil;

/**
 * One document whose fields come from field mappings (field name to FieldMapping).
 */
public class DomainMappingSimple extends DomainMapping {

    private final Map<String, ?> fields;

    public DomainMappingSimple(Map<String, ?> fields) {
        this.fields = fields;
    }

    public Object map(Map<String, Object> data) {
        Map<String, Object> doc = new LinkedHashMap<>();
        fields.forEach((name, mapping) -> {
            Object value = GroovyDSLUtil.invoke(mapping, "map", data);
            if (value != null) {
                doc.put(name, value);
            }
        });
        return doc.isEmpty() ? null : doc;
    }
}
