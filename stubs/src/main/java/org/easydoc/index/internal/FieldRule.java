// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

/**
 * Output rule of a field value.
 */
public interface FieldRule {

    /**
     * Date-times are written without seconds.
     */
    boolean ignoreSecond();
}
