// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.LongTermsBucket;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.elasticsearch.vo.EventAggVo;
import org.easydoc.index.internal.IndexDefinition;

/**
 * Counts the occurrences (event base documents) of each event in the hospitals picked and
 * allowed; the event in base is not a condition here.
 */
public class EventSearchParam extends BasePermissionParam implements AggregateSearch<EventAggVo> {

    private static final String AGG_NAME = "events";

    @Override
    public void prepareSearch(IndexDefinition definition) {
    }

    @Override
    public Query query() {
        return eventsInHospitalsQuery();
    }

    @Override
    public Map<String, Aggregation> aggregations() {
        return Map.of(AGG_NAME, Aggregation.of(a -> a.terms(t -> t.field(QueryHelper.EVENT_ID).size(1000))));
    }

    @Override
    public List<EventAggVo> parseAggregates(Map<String, Aggregate> aggregates) {
        List<EventAggVo> result = new ArrayList<>();
        Aggregate agg = aggregates == null ? null : aggregates.get(AGG_NAME);
        if (agg != null && agg.isLterms()) {
            for (LongTermsBucket b : agg.lterms().buckets().array()) {
                result.add(new EventAggVo((int) b.key(), b.docCount()));
            }
        }
        return result;
    }
}
