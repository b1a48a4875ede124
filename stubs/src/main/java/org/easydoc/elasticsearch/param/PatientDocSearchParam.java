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
 * Searches patients (the subject documents); rootIds limits to the given patients.
 */
@Getter
@Setter
public class PatientDocSearchParam extends DocSearchParam {

    private List<String> rootIds;

    @Override
    protected short targetType() {
        return QueryHelper.TYPE_ROOT;
    }

    @Override
    protected void idQueries(Consumer<Query> consumer) {
        if (rootIds != null && !rootIds.isEmpty()) {
            consumer.accept(idsQuery(QueryHelper.ROOT_ID, rootIds));
        }
    }

    @Override
    protected List<SortOptions> defaultSorts() {
        return List.of(sort(QueryHelper.ROOT_ID, SortOrder.Asc));
    }
}
