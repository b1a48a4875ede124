// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl;

/**
 * Mapping of one field: a column of a table (oneToOne) or a script (the body of a FieldMapping,
 * or of a RowMapping in a table domain).
 */
public class FieldTransform {

    private final String fieldName;

    private final String tableName;

    private final String columnName;

    private final String script;

    private FieldTransform(String fieldName, String tableName, String columnName, String script) {
        this.fieldName = fieldName;
        this.tableName = tableName;
        this.columnName = columnName;
        this.script = script;
    }

    public static FieldTransform oneToOne(String fieldName, String tableName, String columnName) {
        return new FieldTransform(fieldName, tableName, columnName, null);
    }

    public static FieldTransform ofScript(String fieldName, String script) {
        return new FieldTransform(fieldName, null, null, script);
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The Groovy map entry of this field; rowMode for the fields of a table domain.
     */
    String code(boolean rowMode) {
        StringBuilder sb = new StringBuilder("    ").append(TransformContext.quote(fieldName)).append(": ");
        if (script == null) {
            if (rowMode) {
                sb.append("new RowMappingSimple(").append(TransformContext.quote(columnName)).append(")");
            } else {
                sb.append("new FieldMappingSimple(").append(TransformContext.quote(tableName)).append(", ")
                        .append(TransformContext.quote(columnName)).append(")");
            }
        } else {
            sb.append(rowMode ? "new RowMapping() {\n" : "new FieldMapping() {\n")
                    .append(script.trim()).append("\n    }");
        }
        return sb.append(",\n").toString();
    }
}
