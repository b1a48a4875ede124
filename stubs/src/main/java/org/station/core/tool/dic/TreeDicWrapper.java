// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

import java.util.List;

/**
 * A dictionary's version with its items.
 */
public record TreeDicWrapper(String version, List<TreeDicItem> items) {
}
