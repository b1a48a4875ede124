// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import org.easydoc.index.internal.IndexDefinition;

/**
 * Builds the definition of a project, or of one event of a project.
 */
public interface IndexDefinitionFactory {

    IndexDefinition getByProject(Integer projectId);

    IndexDefinition getByProjectAndEvent(Integer projectId, Integer eventId);
}
