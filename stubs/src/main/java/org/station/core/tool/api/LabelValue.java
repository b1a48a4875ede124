// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A label and its value, with optional children (a dictionary or tree item).
 */
@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LabelValue {
    private String label;
    private String value;
    private List<LabelValue> children;

    public LabelValue(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
