// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

/**
 * An item of a scale (a scoring dictionary): an option's code, label and score (its value), and
 * the code of the question it belongs to.
 */
public record ScaleItem(String code, String label, String value, String parentCode) {
}
