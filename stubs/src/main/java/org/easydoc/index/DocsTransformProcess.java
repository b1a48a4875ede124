// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.Map;

/**
 * Changes a document source in place before it is validated and stored.
 */
public interface DocsTransformProcess {

    void transform(Map<String, Object> source);
}
