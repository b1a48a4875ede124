// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.List;
import java.util.Map;

/**
 * Checks a document source before it is stored; returns the error messages (none when valid).
 */
public interface DocsValidateProcess {

    List<String> validate(Map<String, Object> source);
}
