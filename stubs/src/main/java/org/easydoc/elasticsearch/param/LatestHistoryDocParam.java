// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;

/**
 * The latest event occurrences (newest docTime first), of one patient when rootId is given.
 */
@Getter
@Setter
public class LatestHistoryDocParam extends DocSearchParam {

    private String rootId;

    @Override
    protected short targetType() {
        return QueryHelper.TYPE_EVENT_BASE;
    }

    @Override
    protected void idQueries(Consumer<Query> consumer) {
        if (StringUtils.isNotBlank(rootId)) {
            consumer.accept(idsQuery(QueryHelper.ROOT_ID, List.of(rootId)));
        }
    }

    @Override
    public List<SortOptions> sorts() {
        return List.of(sort(QueryHelper.DOC_TIME, SortOrder.Desc), sort(QueryHelper.BASE_ID, SortOrder.Asc));
    }
}
