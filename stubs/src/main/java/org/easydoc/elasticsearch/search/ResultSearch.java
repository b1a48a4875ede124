// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;

import org.easydoc.index.internal.IndexDefinition;

/**
 * A search returning a page of documents, run by ElasticDocSearch.simpleSearch / scrollSearch.
 * prepareSearch is called first, then query() and sorts().
 */
public interface ResultSearch<T> {

    /**
     * Whether the exact total is counted; when false the total is a lower bound.
     */
    Boolean trackTotal();

    /**
     * 1-based page number.
     */
    Integer getPageIndex();

    Integer getPageSize();

    void prepareSearch(IndexDefinition definition);

    Query query();

    default List<SortOptions> sorts() {
        return List.of();
    }
}
