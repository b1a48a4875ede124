// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;

/**
 * Turns a query on the documents of one level (e.g. an event condition) into a query that the
 * searched documents can be filtered with (see QueryHelper.queryOnRoot, QueryHelper.wrapperOnType).
 */
@FunctionalInterface
public interface RelativeQueryWrapper {

    Query wrap(Query query);
}
