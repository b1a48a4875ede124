// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import java.util.Set;

import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;

/**
 * Where a field is searched in the index, following the mapping the indexer gives it (see
 * OpenSearchDocIndexer): a content field takes the type of the first domain declaring it; TEXT
 * fields are analysed text with an exact ".keyword" sub-field, undeclared text gets the same from
 * dynamic mapping, other fields are exact (keyword, number, date) themselves.
 *
 * @param base  the field itself (exists queries)
 * @param exact where values compare exactly (term, terms, prefix, wildcard, range, sort, terms
 *              aggregations)
 * @param text  the analysed field for "contains" searches, or null
 */
public record FieldPaths(String base, String exact, String text) {

    private static final Set<String> METADATA = Set.of(QueryHelper.ROOT_ID, QueryHelper.BASE_ID,
            QueryHelper.HOSPITAL_ID, QueryHelper.EVENT_ID, QueryHelper.DOMAIN_NAME, QueryHelper.DOMAIN_TYPE,
            QueryHelper.DOC_TIME, "uid", "projectId", "createTime", "modifyTime", "_score", "_doc");

    /**
     * The paths of a metadata name (as it is) or of a content field name.
     */
    public static FieldPaths of(IndexDefinition definition, String fieldName) {
        if (METADATA.contains(fieldName)) {
            return new FieldPaths(fieldName, fieldName, null);
        }
        String base = QueryHelper.ctField(fieldName);
        FieldDataType type = mappedType(definition, fieldName);
        if (type == null || type == FieldDataType.TEXT || type == FieldDataType.TEXT_ARRAY) {
            return new FieldPaths(base, base + ".keyword", base);
        }
        return new FieldPaths(base, base, null);
    }

    /**
     * The data type the index maps a content field with, or null when no domain declares it.
     */
    public static FieldDataType mappedType(IndexDefinition definition, String fieldName) {
        if (definition == null || fieldName == null) {
            return null;
        }
        for (DomainInfo domain : definition.getDomains()) {
            FieldInfo field = domain.fieldByName(fieldName);
            if (field != null) {
                return field.getDataType();
            }
        }
        return null;
    }
}
