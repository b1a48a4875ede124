// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.exception;

/**
 * A mapping or processing script failed; the code is reported like an HTTP status.
 */
public class DataTransformException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public DataTransformException(int code, String message) {
        super(message);
        this.code = code;
    }

    public DataTransformException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
