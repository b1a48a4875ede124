// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.Map;

import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;

/**
 * Post-process of an event's documents.
 */
public interface IndexEventPostProcess extends IndexPostProcess {

    default Map<String, Object> doProcess(IndexDefinition definition, EventDoc eventDoc) {
        return doProcess(definition, eventDoc.withContents(includes()));
    }
}
