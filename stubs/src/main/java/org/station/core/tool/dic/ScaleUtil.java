// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Helpers that scoring scripts reach as _util.
 */
public final class ScaleUtil {
    private ScaleUtil() {
    }

    /**
     * The sum of the scores (numeric values) of the chosen options.
     */
    public static double sumScore(List<ScaleItem> items, List<String> codeValues) {
        return items.stream()
                .filter(o -> codeValues.contains(o.code()))
                .mapToDouble(o -> NumberUtils.toDouble(o.value()))
                .sum();
    }
}
