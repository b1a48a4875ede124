// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.exception;

/**
 * A document operation failed.
 */
public class DocIndexException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DocIndexException(String message) {
        super(message);
    }
}
