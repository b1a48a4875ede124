// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import org.easydoc.index.internal.IndexDefinition;

/**
 * Called when a project's document store is created or its structure changed.
 */
public interface IndexBuildPostProcesser {

    void postProcessIndexBuild(IndexDefinition definition);
}
