/*
 * Fetches the history documents of a given list of rootIds in a single fixed page. Paging is
 * pinned to page 1 with 5000 per page, and customQueries adds a terms filter on rootId through the
 * consumer the parent search supplies.
 */
package com.syrotro.station.research.param;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;
import java.util.function.Consumer;

import org.easydoc.elasticsearch.param.HistoryDocSearchParam;
import org.easydoc.elasticsearch.search.RelativeQueryWrapper;

public class HitHistoryDocSearchParam extends HistoryDocSearchParam {

    private List<String> rootIds;


    public void setRootIds(List<String> rootIds) {
        this.rootIds = rootIds;
    }

    /**
     * A fixed size of 5000, so more matches than that are not returned.
     */
    public Integer getPageSize() {
        return 5000;
    }

    public Integer getPageIndex() {
        return 1;
    }

    @Override
    protected void customQueries(RelativeQueryWrapper wrapper, Consumer<Query> consumer) {
        // Each rootId becomes one term value; setRootIds must be called before queries are built.
        List<FieldValue> fvs = rootIds.stream().map(FieldValue::of).toList();

        Query query = Query.of(q -> q.terms(t -> t.field("rootId").terms(tf -> tf.value(fvs))));
        consumer.accept(query);
    }
}
