// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;
import java.util.Map;

import org.easydoc.index.internal.IndexDefinition;

/**
 * An aggregation run by ElasticDocSearch.aggregateSearch: prepareSearch, then query() and
 * aggregations() make the request (no hits), and parseAggregates reads the reply.
 */
public interface AggregateSearch<T> {

    void prepareSearch(IndexDefinition definition);

    Query query();

    Map<String, Aggregation> aggregations();

    List<T> parseAggregates(Map<String, Aggregate> aggregates);
}
