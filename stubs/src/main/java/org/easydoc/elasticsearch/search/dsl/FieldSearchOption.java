// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Autocomplete of a search field (the "autocomplete" extension of a field): source "terms" takes
 * the field's most frequent values from the index (/api/research/common/field/options), "dic" a
 * dictionary's items; size is how many to offer.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldSearchOption {

    private String source;

    private String dicCode;

    private Integer size;
}
