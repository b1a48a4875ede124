// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

/**
 * Gives the validation of a project, event and hospital; null when there is none.
 */
public interface DocsValidateProcessFactory {

    DocsValidateProcess getInstance(Integer projectId, Integer eventId, Integer hospitalId);
}
