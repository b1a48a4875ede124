// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

/**
 * Whether a domain holds one document (MAP) or a list of documents (LIST) per parent.
 */
public enum DomainDataType {
    MAP(1),
    LIST(2);

    public final Integer type;

    DomainDataType(Integer type) {
        this.type = type;
    }
}
