// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.Map;

import org.easydoc.index.internal.IndexDefinition;

/**
 * Runs on a document source before anything else on import; the returned map is merged into the
 * source.
 */
public interface IndexPreProcess {

    Map<String, Object> doProcess(IndexDefinition definition, Map<String, Object> source, DocIndexOption option);
}
