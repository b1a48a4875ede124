// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.easydoc.elasticsearch.search.dsl.DocPredicate;
import org.easydoc.elasticsearch.search.dsl.Highlight;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.index.internal.document.JoinDoc;

/**
 * How the hits of a result table are filled: the columns' values from the hit's related
 * documents, masked where the caller may not see sensitive values, and with the searched words
 * wrapped in &lt;em&gt;.
 */
public class ResultOption {

    private static final String PRE = "<em>";
    private static final String POST = "</em>";

    private final DocPredicate docPredicate;
    private final List<Highlight> highlights;
    private final List<ResultColumn> columns;
    private final Map<String, Map<String, Masking>> maskings;
    private final List<String> distinctFields;

    public ResultOption(DocPredicate docPredicate, List<Highlight> highlights, List<ResultColumn> columns,
                        Map<String, Map<String, Masking>> maskings, List<String> distinctFields) {
        this.docPredicate = docPredicate;
        this.highlights = highlights == null ? List.of() : highlights;
        this.columns = columns == null ? List.of() : columns;
        this.maskings = maskings == null ? Map.of() : maskings;
        this.distinctFields = distinctFields == null ? List.of() : distinctFields;
    }

    /**
     * The domains the columns show.
     */
    public Set<String> domains() {
        Set<String> domains = new LinkedHashSet<>();
        for (ResultColumn column : columns) {
            if (!column.asVirtual() && column.getDomainName() != null) {
                domains.add(column.getDomainName());
            }
        }
        return domains;
    }

    /**
     * Masks and highlights the hit's own fields, and adds each column of another domain as
     * "domainName.fieldName": the value of its single document, or the list of values of its
     * documents that meet the search conditions on that domain (all of them when none does).
     *
     * @param contentMap the related documents' contents by domain name
     */
    public void resetContent(JoinDoc doc, Map<String, List<Map<String, Object>>> contentMap) {
        Map<String, Object> content = doc.getContent();
        String own = doc.getDomainName();
        if (own != null) {
            for (Map.Entry<String, Object> e : content.entrySet()) {
                e.setValue(present(own, e.getKey(), e.getValue()));
            }
        }
        for (ResultColumn column : columns) {
            String dn = column.getDomainName();
            if (column.asVirtual() || dn == null || dn.equals(own)) {
                continue;
            }
            List<Map<String, Object>> docs = contentMap == null ? null : contentMap.get(dn);
            if (docs == null || docs.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> shown = docs;
            if (docPredicate != null) {
                Predicate<Map<String, Object>> p = docPredicate.predicate(dn);
                List<Map<String, Object>> hits = docs.stream().filter(p).toList();
                shown = hits.isEmpty() ? docs : hits;
            }
            List<Object> values = new ArrayList<>(shown.size());
            for (Map<String, Object> d : shown) {
                Object v = d.get(column.getFieldName());
                if (v instanceof Collection<?> c) {
                    values.addAll(c);
                } else if (v != null) {
                    values.add(v);
                }
            }
            if (values.isEmpty()) {
                continue;
            }
            String key = dn + "." + column.getFieldName();
            Object value = values.size() == 1 && shown.size() == 1 && !distinctFields.contains(key) ? values.get(0) : values;
            content.put(key, present(dn, column.getFieldName(), value));
        }
    }

    private Object present(String domainName, String fieldName, Object value) {
        Map<String, Masking> fieldMasks = maskings.get(domainName);
        Masking masking = fieldMasks == null ? null : fieldMasks.get(fieldName);
        if (masking != null) {
            value = masking.mask(value);
        }
        for (Highlight h : highlights) {
            if (domainName.equals(h.getDomainName()) && fieldName.equals(h.getFieldName())) {
                Object[] out = {value};
                if (h.replaceHits(value, PRE, POST, v -> out[0] = v)) {
                    return out[0];
                }
            }
        }
        return value;
    }
}
