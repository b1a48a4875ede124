// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

/**
 * Features a domain can be given; a domain's features are the comma-separated constant names.
 */
public enum DomainFeature {
    /**
     * Shown to system accounts only.
     */
    HIDDEN("隐藏");

    public final String label;

    DomainFeature(String label) {
        this.label = label;
    }
}
