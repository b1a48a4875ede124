// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A search box: its values are looked for in each of its fields (items; their own values are not
 * used), a document matching when any field does. kind applies to items without one ("match"
 * when blank).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldSearch {

    private String label;

    private String kind;

    private List<SearchItem> items;

    private List<Object> values;

    private FieldSearchOption option;

    /**
     * The search as an "or" group of its fields with its values; null when it has no value.
     */
    public SearchQuery asQuery() {
        if (values == null || values.stream().allMatch(v -> v == null || v.toString().isBlank())
                || items == null || items.isEmpty()) {
            return null;
        }
        List<SearchItem> filled = new ArrayList<>(items.size());
        for (SearchItem field : items) {
            SearchItem item = new SearchItem();
            item.setDomainName(field.getDomainName());
            item.setFieldName(field.getFieldName());
            item.setEventId(field.getEventId());
            String k = field.getKind() != null && !field.getKind().isBlank() ? field.getKind() : kind;
            item.setKind(k != null && !k.isBlank() ? k : SearchKind.MATCH.code());
            item.setValues(values);
            filled.add(item);
        }
        SearchQuery query = new SearchQuery();
        query.setLogic("or");
        query.setItems(filled);
        return query;
    }
}
