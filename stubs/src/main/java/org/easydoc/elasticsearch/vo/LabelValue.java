// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A value of a field and how many documents have it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LabelValue {

    private String label;

    private Long value;

    public static LabelValue of(String label, Long value) {
        return new LabelValue(label, value);
    }
}
