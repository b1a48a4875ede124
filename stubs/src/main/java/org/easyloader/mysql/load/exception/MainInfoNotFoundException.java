// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.load.exception;

/**
 * The main row of a record was not found in the EMR database.
 */
public class MainInfoNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MainInfoNotFoundException(String message) {
        super(message);
    }
}
