// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapping of one domain: one document from field mappings (simple), one document per row of a
 * table (ofArray), or contents computed by a script (the body of a DomainMapping). version is the
 * grammar version of the mapping (1).
 */
public class DomainTransform {

    private final String domainName;

    private final String tableName;

    private final String script;

    private final int version;

    private final List<FieldTransform> fields = new ArrayList<>();

    private DomainTransform(String domainName, String tableName, String script, int version) {
        this.domainName = domainName;
        this.tableName = tableName;
        this.script = script;
        this.version = version;
    }

    public static DomainTransform simple(String domainName, int version) {
        return new DomainTransform(domainName, null, null, version);
    }

    public static DomainTransform ofArray(String domainName, String tableName, int version) {
        return new DomainTransform(domainName, tableName, null, version);
    }

    public static DomainTransform ofScript(String domainName, String script, int version) {
        return new DomainTransform(domainName, null, script, version);
    }

    public DomainTransform field(FieldTransform field) {
        fields.add(field);
        return this;
    }

    public String getDomainName() {
        return domainName;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The Groovy registration of this domain.
     */
    String code() {
        StringBuilder sb = new StringBuilder("domain(").append(TransformContext.quote(domainName)).append(") { etl ->\n");
        if (script != null) {
            sb.append("  new DomainMapping() {\n").append(script.trim()).append("\n  }\n");
        } else {
            boolean rows = tableName != null;
            sb.append(rows ? "  new DomainMappingArray(" + TransformContext.quote(tableName) + ", [\n"
                    : "  new DomainMappingSimple([\n");
            if (fields.isEmpty()) {
                sb.append("    :\n");
            }
            for (FieldTransform f : fields) {
                sb.append(f.code(rows));
            }
            sb.append("  ])\n");
        }
        return sb.append("}\n").toString();
    }
}
