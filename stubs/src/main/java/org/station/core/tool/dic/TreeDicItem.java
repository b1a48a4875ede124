// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An item of a dictionary, with its child items (null for a leaf).
 */
public record TreeDicItem(String code, String label, String value, String content, String remark,
                          List<TreeDicItem> children) {

    /**
     * Whether the item's label or value contains the search text.
     */
    public boolean match(String text) {
        return StringUtils.contains(label, text) || StringUtils.contains(value, text);
    }
}
