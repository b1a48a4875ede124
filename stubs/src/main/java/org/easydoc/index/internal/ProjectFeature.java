// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

/**
 * Features a project can be given; none is defined by this library's calls.
 */
public enum ProjectFeature {
    ;

    public final String label;

    ProjectFeature(String label) {
        this.label = label;
    }
}
