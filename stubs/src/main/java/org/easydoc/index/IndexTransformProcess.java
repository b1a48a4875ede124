// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.Map;
import java.util.Set;

import org.easydoc.index.internal.IndexDefinition;

/**
 * A named transform of documents (a view, an output transform, ...) run on demand.
 */
public interface IndexTransformProcess {

    /**
     * Name the transform is looked up by.
     */
    String target();

    Set<String> includes();

    Map<String, Object> doProcess(IndexDefinition definition, Map<String, Object> source);

    Map<String, Object> doProcess(IndexDefinition definition, String method, Map<String, Object> source);
}
