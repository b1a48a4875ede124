// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.exception;

import lombok.Getter;

/**
 * A business error with its code (e.g. "500403"); answered as R with that code.
 */
@Getter
public class CodedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    public CodedException(String code, String message) {
        super(message);
        this.code = code;
    }
}
