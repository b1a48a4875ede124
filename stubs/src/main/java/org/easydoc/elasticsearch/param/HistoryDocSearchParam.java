// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.dsl.QueryHelper;

/**
 * Searches event occurrences (histories: the event base documents) of the event in base, or of
 * every event; baseIds limits to the given ones. Newest first unless orders says otherwise.
 */
@Getter
@Setter
public class HistoryDocSearchParam extends DocSearchParam {

    private List<String> baseIds;

    @Override
    protected short targetType() {
        return QueryHelper.TYPE_EVENT_BASE;
    }

    @Override
    protected void idQueries(Consumer<Query> consumer) {
        if (baseIds != null && !baseIds.isEmpty()) {
            consumer.accept(idsQuery(QueryHelper.BASE_ID, baseIds));
        }
    }

    @Override
    protected List<SortOptions> defaultSorts() {
        return List.of(sort(QueryHelper.DOC_TIME, SortOrder.Desc), sort(QueryHelper.BASE_ID, SortOrder.Asc));
    }
}
