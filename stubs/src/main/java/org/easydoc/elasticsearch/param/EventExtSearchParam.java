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
 * Searches event extension documents: of domainName when given, else of every extension domain;
 * baseIds limits to the given events' documents.
 */
@Getter
@Setter
public class EventExtSearchParam extends DocSearchParam {

    private String domainName;

    private List<String> baseIds;

    @Override
    protected short targetType() {
        return QueryHelper.TYPE_EVENT_EXT;
    }

    @Override
    protected String targetDomain() {
        return StringUtils.isNotBlank(domainName) ? domainName : null;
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
