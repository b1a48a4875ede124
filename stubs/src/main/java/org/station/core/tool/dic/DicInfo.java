// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

/**
 * A dictionary: its code, whether its items are cached, its type (TREE, KV or FST) and version.
 */
public record DicInfo(String code, boolean cachable, String type, String version) {
}
