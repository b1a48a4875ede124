// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;

import java.util.ArrayList;
import java.util.List;

import org.easydoc.elasticsearch.vo.LabelValue;

/**
 * Reads the buckets of a terms aggregation as value and count, whatever the field's type.
 */
final class TermsAggSupport {

    private TermsAggSupport() {
    }

    static List<LabelValue> labelValues(Aggregate agg) {
        List<LabelValue> values = new ArrayList<>();
        if (agg == null) {
            return values;
        }
        if (agg.isSterms()) {
            agg.sterms().buckets().array().forEach(b -> values.add(LabelValue.of(b.key().stringValue(), b.docCount())));
        } else if (agg.isLterms()) {
            agg.lterms().buckets().array().forEach(b -> values.add(LabelValue.of(
                    b.keyAsString() != null ? b.keyAsString() : String.valueOf(b.key()), b.docCount())));
        } else if (agg.isDterms()) {
            agg.dterms().buckets().array().forEach(b -> values.add(LabelValue.of(
                    b.keyAsString() != null ? b.keyAsString() : String.valueOf(b.key()), b.docCount())));
        }
        return values;
    }
}
