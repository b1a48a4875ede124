// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

/**
 * Features a field can be given; a field's features are the comma-separated constant names.
 */
public enum FieldFeature {
    /**
     * Documents of a list domain may be ordered by this field.
     */
    SORTABLE("可排序"),
    /**
     * Shown to system accounts only.
     */
    HIDDEN("隐藏");

    public final String label;

    FieldFeature(String label) {
        this.label = label;
    }
}
