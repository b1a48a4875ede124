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
import org.easydoc.elasticsearch.vo.LabelValue;
import org.easydoc.index.internal.IndexDefinition;

/**
 * Counts distinct patients per event (label: the event id) among the event occurrences in the
 * hospitals picked and allowed, then all events together (label "total").
 */
public class PatientCountParam extends BasePermissionParam implements AggregateSearch<LabelValue> {

    private static final String EVENTS = "events";
    private static final String PATIENTS = "patients";

    @Override
    public void prepareSearch(IndexDefinition definition) {
    }

    @Override
    public Query query() {
        return eventsInHospitalsQuery();
    }

    @Override
    public Map<String, Aggregation> aggregations() {
        Aggregation patients = Aggregation.of(a -> a.cardinality(c -> c.field(QueryHelper.ROOT_ID).precisionThreshold(40000)));
        return Map.of(
                EVENTS, Aggregation.of(a -> a.terms(t -> t.field(QueryHelper.EVENT_ID).size(1000))
                        .aggregations(PATIENTS, patients)),
                PATIENTS, patients);
    }

    @Override
    public List<LabelValue> parseAggregates(Map<String, Aggregate> aggregates) {
        List<LabelValue> result = new ArrayList<>();
        if (aggregates == null) {
            return result;
        }
        Aggregate events = aggregates.get(EVENTS);
        if (events != null && events.isLterms()) {
            for (LongTermsBucket b : events.lterms().buckets().array()) {
                Aggregate p = b.aggregations().get(PATIENTS);
                long count = p != null && p.isCardinality() ? p.cardinality().value() : 0L;
                result.add(LabelValue.of(String.valueOf(b.key()), count));
            }
        }
        Aggregate all = aggregates.get(PATIENTS);
        if (all != null && all.isCardinality()) {
            result.add(LabelValue.of("total", all.cardinality().value()));
        }
        return result;
    }
}
