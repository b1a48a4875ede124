// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One condition: a field of a domain, a kind (SearchKind code, "eq" when blank) and its values.
 * range takes [from, to] (either may be null); exists and missing take none. eventId, when set,
 * limits the condition to the documents of that event.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchItem {

    private String domainName;

    private String fieldName;

    private String kind;

    private List<Object> values;

    private Integer eventId;

    public SearchKind searchKind() {
        return SearchKind.of(kind);
    }
}
