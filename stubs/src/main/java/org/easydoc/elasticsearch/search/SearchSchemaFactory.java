// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import org.easydoc.elasticsearch.search.dsl.SearchSchema;

/**
 * Describes what can be searched in a project (its events, modules, domains and fields); the
 * project provides the bean.
 */
public interface SearchSchemaFactory {

    SearchSchema getSearchSchema(Integer projectId);

    SearchSchema getSearchSchema(Integer projectId, Integer eventId);
}
