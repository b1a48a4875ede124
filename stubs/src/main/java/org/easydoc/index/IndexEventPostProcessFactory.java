// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

/**
 * Gives the event post-process of a project, event and hospital; null when there is none.
 */
public interface IndexEventPostProcessFactory {

    IndexEventPostProcess getInstance(Integer projectId, Integer eventId, Integer hospitalId);
}
