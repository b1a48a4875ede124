// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.List;

/**
 * Gives the transforms of a project and event.
 */
public interface IndexTransformProcessFactory {

    List<IndexTransformProcess> getInstances(Integer projectId, Integer eventId);
}
