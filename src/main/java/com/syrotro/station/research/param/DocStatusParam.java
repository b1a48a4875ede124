/*
 * Counts documents per value of one field. aggregations() asks for a terms aggregation on the
 * field, the search is limited by query(), which comes from the base permission filter, and
 * parseAggregates turns the returned buckets into label/count pairs. prepareSearch does nothing,
 * so fieldName has to be set before the search is built.
 */
package com.syrotro.station.research.param;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.param.BasePermissionParam;
import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.vo.LabelValue;
import org.easydoc.index.internal.FieldPool;
import org.easydoc.index.internal.IndexDefinition;

@Getter
@Setter
public class DocStatusParam extends BasePermissionParam implements AggregateSearch<LabelValue> {

    /**
     * Name under which the terms aggregation is sent and then looked up again in parseAggregates.
     */
    private static final String AGG_NAME = "ST";

    private String fieldName;

    private Boolean refresh;

    //是否强制刷新
    public Boolean refresh() {
        // A null flag counts as false, so callers get a plain answer without a null check.
        return Boolean.TRUE.equals(refresh);
    }

    @Override
    public Map<String, Aggregation> aggregations() {
        // Only the 20 most frequent values come back as buckets, and rarer values are left out of
        // the result.
        return Map.of(AGG_NAME, Aggregation.of(agg ->
                agg.terms(t -> t.field(FieldPool.ctField(fieldName)).size(20))
        ));
    }

    @Override
    public List<LabelValue> parseAggregates(Map<String, Aggregate> aggregates) {
        Aggregate aggregate = aggregates.get(AGG_NAME);
        if (Objects.nonNull(aggregate)) {
            List<LabelValue> values = new ArrayList<>();
            if (aggregate.isSterms()) {
                // Keyword buckets use their string key as the label and the document count as the
                // value.
                aggregate.sterms().buckets().array().forEach(b -> values.add(LabelValue.of(b.key().stringValue(), b.docCount()))
                );
            } else if (aggregate.isLterms()) {
                // Numeric buckets prefer the formatted key and fall back to the raw long, e.g. key
                // 3 with no format gives label "3".
                aggregate.lterms().buckets().array().forEach(b -> values.add(LabelValue.of(b.keyAsString() != null ? b.keyAsString() : String.valueOf(b.key()), b.docCount()))
                );
            }
            return values;
        }

        // No aggregation under the expected name gives an empty immutable list.
        return List.of();
    }

    @Override
    public Query query() {
        return super.getBase().query();
    }

    @Override
    public void prepareSearch(IndexDefinition definition) {
    }
}
