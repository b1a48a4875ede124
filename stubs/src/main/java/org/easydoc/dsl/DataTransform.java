// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl;

import java.util.Map;

/**
 * Maps a loaded record (table name to row or rows) to domain contents.
 */
public interface DataTransform {

    TransformResult transform(Map<String, Object> data);

    void close();
}
