// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

import java.util.Map;

/**
 * The value of a column of a table of the record: of the row of the main table, or of the first
 * row of another table having a value in that column.
 */
public class FieldMappingSimple extends FieldMapping {

    private final String table;

    private final String column;

    public FieldMappingSimple(String table, String column) {
        this.table = table;
        this.column = column;
    }

    public Object map(Map<String, Object> data) {
        for (Map<String, Object> row : DomainMappingArray.rowsOf(data, table)) {
            Object v = row.get(column);
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
