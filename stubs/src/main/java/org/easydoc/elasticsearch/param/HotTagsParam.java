// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.dsl.FieldPaths;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.elasticsearch.vo.LabelValue;
import org.easydoc.index.internal.IndexDefinition;

/**
 * The most used data tags (the "dataTags" field) of the documents of a domain type (1 patients,
 * 4 histories), at most size of them (20 by default).
 */
@Getter
@Setter
public class HotTagsParam extends BasePermissionParam implements AggregateSearch<LabelValue> {

    public static final String TAGS_FIELD = "dataTags";

    private static final String AGG_NAME = "tags";

    private Short domainType;

    private Integer size;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient String tagsPath;

    @Override
    public void prepareSearch(IndexDefinition definition) {
        this.tagsPath = FieldPaths.of(definition, TAGS_FIELD).exact();
    }

    @Override
    public Query query() {
        short type = domainType != null ? domainType : QueryHelper.TYPE_EVENT_BASE;
        Query base = getBase().query(QueryHelper.wrapperOnType(type));
        return Query.of(q -> q.bool(b -> b.filter(QueryHelper.typeQuery(type), base)));
    }

    @Override
    public Map<String, Aggregation> aggregations() {
        int n = size != null && size > 0 ? size : 20;
        return Map.of(AGG_NAME, Aggregation.of(a -> a.terms(t -> t.field(tagsPath != null ? tagsPath : QueryHelper.ctField(TAGS_FIELD)).size(n))));
    }

    @Override
    public List<LabelValue> parseAggregates(Map<String, Aggregate> aggregates) {
        return TermsAggSupport.labelValues(aggregates == null ? null : aggregates.get(AGG_NAME));
    }
}
