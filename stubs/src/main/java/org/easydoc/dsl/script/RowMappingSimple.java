// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

import java.util.Map;

/**
 * The value of a column of the row.
 */
public class RowMappingSimple extends RowMapping {

    private final String column;

    public RowMappingSimple(String column) {
        this.column = column;
    }

    public Object map(Map<String, Object> row) {
        return row.get(column);
    }
}
