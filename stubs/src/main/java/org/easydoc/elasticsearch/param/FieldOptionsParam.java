// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.dsl.FieldPaths;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.elasticsearch.vo.LabelValue;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.IndexDefinition;

/**
 * The most frequent values of a field of a domain (for autocomplete), those starting with keyword
 * when it is given, at most size of them (20 by default).
 */
@Getter
@Setter
public class FieldOptionsParam extends BasePermissionParam implements AggregateSearch<LabelValue> {

    private static final String AGG_NAME = "options";

    private String domainName;

    private String fieldName;

    private String keyword;

    private Integer size;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient Short domainType;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient FieldPaths paths;

    @Override
    public void prepareSearch(IndexDefinition definition) {
        DomainInfo domain = definition.domainByName(domainName);
        if (domain == null) {
            throw new IllegalArgumentException("数据域不存在: " + domainName);
        }
        this.domainType = domain.getType();
        this.paths = FieldPaths.of(definition, fieldName);
    }

    @Override
    public Query query() {
        if (StringUtils.isBlank(fieldName)) {
            throw new IllegalArgumentException("字段名为空");
        }
        List<Query> filters = new ArrayList<>(3);
        filters.add(QueryHelper.domainNameQuery(domainName));
        filters.add(getBase().query(QueryHelper.wrapperOnType(domainType)));
        if (StringUtils.isNotBlank(keyword)) {
            filters.add(Query.of(q -> q.prefix(p -> p.field(paths.exact()).value(keyword).caseInsensitive(true))));
        }
        return Query.of(q -> q.bool(b -> b.filter(filters)));
    }

    @Override
    public Map<String, Aggregation> aggregations() {
        int n = size != null && size > 0 ? size : 20;
        return Map.of(AGG_NAME, Aggregation.of(a -> a.terms(t -> t.field(paths.exact()).size(n))));
    }

    @Override
    public List<LabelValue> parseAggregates(Map<String, Aggregate> aggregates) {
        return TermsAggSupport.labelValues(aggregates == null ? null : aggregates.get(AGG_NAME));
    }
}
