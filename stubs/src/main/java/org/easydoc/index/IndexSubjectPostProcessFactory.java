// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

/**
 * Gives the subject post-process of a project; null when there is none.
 */
public interface IndexSubjectPostProcessFactory {

    IndexSubjectPostProcess getInstance(Integer projectId);
}
