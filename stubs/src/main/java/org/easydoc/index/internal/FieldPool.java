// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

/**
 * Names of document fields in the OpenSearch index: the values of a domain document are under
 * "content".
 */
public final class FieldPool {

    public static final String CONTENT = "content";

    private FieldPool() {
    }

    public static String ctField(String fieldName) {
        return CONTENT + "." + fieldName;
    }
}
