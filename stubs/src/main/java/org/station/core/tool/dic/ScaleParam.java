// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A scoring request: the scale's code and the chosen options' codes.
 */
@Getter
@Setter
public class ScaleParam {
    private String scaleCode;
    private List<String> codeValues;
}
