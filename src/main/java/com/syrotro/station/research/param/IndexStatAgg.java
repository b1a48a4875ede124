/*
 * Computes, for each domain of an index definition, how many documents it has and how many of them
 * fill each field. aggregations() builds one filter aggregation per domain, keyed by domain name,
 * with one exists-filter sub-aggregation per field, keyed by field name. parseAggregates() walks
 * the same definition, reads the buckets back under those keys and builds a FieldStat per field
 * inside a DomainFieldStat per domain. The definition must be set before either call, because both
 * iterate over it, and query() narrows the counted documents to the caller's region hospitals.
 */
package com.syrotro.station.research.param;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.FilterAggregate;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.chart.ConstStatSupport;
import org.easydoc.elasticsearch.param.BasePermissionParam;
import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.BaseParam;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.index.internal.DomainDataType;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.FieldPool;
import org.easydoc.index.internal.IndexDefinition;

/**
 * ES各索引字段统计
 *
 */

public class IndexStatAgg extends BasePermissionParam implements AggregateSearch<IndexStatAgg.DomainFieldStat> {

    /**
     * Source of the domains and fields; aggregations() and parseAggregates() must see the same
     * definition so that the keys they write and read line up.
     */
    @Setter
    @Getter
    private IndexDefinition definition;

    //需要忽略的域名集合
    @Setter
    @Getter
    private Set<String> ignores;

    /**
     * Builds the request in the definition's order; if two fields in a domain share a name, the
     * later aggregation replaces the earlier one under that key.
     */
    @Override
    public Map<String, Aggregation> aggregations() {
        Map<String, Aggregation> aggMap = new LinkedHashMap<>();
        for (DomainInfo domain : this.definition.getDomains()) {
            Map<String, Aggregation> fieldAggs = new LinkedHashMap<>();
            for (FieldInfo field : domain.getFields()) {
                // Counts the documents in the domain bucket where the field's stored form, named
                // through FieldPool.ctField, exists at all.
                fieldAggs.put(field.getName(), Aggregation.of(agg -> agg.filter(Query.of(q -> q.exists(f -> f.field(FieldPool.ctField(field.getName())))))));
            }
            // The domain bucket keeps only documents of this domain, so each field count below is
            // relative to the domain's own document count.
            Aggregation dagg = Aggregation.of(agg -> agg.filter(QueryHelper.domainNameQuery(domain.getName())).aggregations(fieldAggs));
            aggMap.put(domain.getName(), dagg);
        }
        return aggMap;
    }

    @Override
    public List<DomainFieldStat> parseAggregates(Map<String, Aggregate> aggregates) {
        // With no aggregates at all, the result is an empty list rather than domains with zero
        // counts.
        if (Objects.isNull(aggregates) || aggregates.isEmpty()) {
            return new ArrayList<>();
        }
        List<DomainFieldStat> result = new ArrayList<>(this.definition.getDomains().size());
        for (DomainInfo domain : this.definition.getDomains()) {
            // Ignored domains are still aggregated by the search; they are only left out of the
            // parsed result.
            if (this.ignores != null && this.ignores.contains(domain.getName())) {
                continue;
            }
            Aggregate domainAgg = aggregates.get(domain.getName());
            // A domain whose bucket is absent or not a filter result is left out entirely rather
            // than reported with zero counts.
            if (Objects.isNull(domainAgg) || !domainAgg.isFilter()) {
                continue;
            }
            FilterAggregate domainFilter = domainAgg.filter();
            if (Objects.isNull(domainFilter)) {
                continue;
            }
            Long dCount = domainFilter.docCount();
            DomainFieldStat dfs = new DomainFieldStat(domain, dCount);
            Map<String, Aggregate> subAggregates = domainFilter.aggregations();
            for (FieldInfo field : domain.getFields()) {
                Aggregate fieldAgg = subAggregates.get(field.getName());
                if (Objects.isNull(fieldAgg) || !fieldAgg.isFilter()) {
                    // A missing field bucket is reported as zero filled documents, so every field
                    // of a kept domain appears in the output.
                    dfs.addField(FieldStat.of(field, 0L, dCount));
                    continue;
                }
                FilterAggregate fieldFilter = fieldAgg.filter();
                Long fCount = Objects.nonNull(fieldFilter) ? fieldFilter.docCount() : 0L;
                dfs.addField(FieldStat.of(field, fCount, dCount));
            }
            result.add(dfs);
        }
        return result;
    }

    @Override
    public void prepareSearch(IndexDefinition definition) {

    }

    @Override
    public Query query() {
        BaseParam base = this.getBase();
        List<Query> filters = new ArrayList<>(1);
        // With between 1 and 499 hospital ids, the search is restricted to them; with none, or
        // with 500 or more, no hospital filter is added and all documents match.
        List<Integer> hids = ConstStatSupport.regionHospitalIds(base);
        if (!hids.isEmpty() && hids.size() < 500) {
            filters.add(QueryHelper.hospitalsQuery(hids));
        }
        return filters.isEmpty() ? QueryHelper.match_all_query : filters.get(0);
    }

    /**
     * One domain's result: its document count plus one FieldStat per field, in definition order.
     */
    @Getter
    public static class DomainFieldStat {
        private final String name;

        private final String label;

        private final DomainDataType dataType;

        private final Long count;

        private final List<FieldStat> fields;

        public DomainFieldStat(DomainInfo domain, Long count) {
            this.name = domain.getName();
            this.label = domain.getLabel();
            this.dataType = domain.getDataType();
            this.count = count;
            this.fields = new ArrayList<>();
        }

        void addField(FieldStat stat) {
            this.fields.add(stat);
        }

        /**
         * 当前表的数据完整率
         */
        @JsonProperty
        public Double getRate() {
            // Plain average of the field rates, not weighted by field counts: fields at 75.0 and
            // 50.0 give 62.5; with no fields the rate is 0.
            Double rateAll = 0D;
            for (FieldStat stat : this.fields) {
                rateAll += stat.rate;
            }
            return this.fields.isEmpty() ? 0D : BigDecimal.valueOf(rateAll / this.fields.size()).setScale(3, RoundingMode.HALF_UP).doubleValue();
        }
    }

    /**
     * One field's filled-document count and its fill rate as a percentage of the domain count.
     */
    @Getter
    public static class FieldStat {

        private String name;

        private String label;

        private FieldDataType dataType;

        private Long count;

        private Double rate;

        /**
         * Rate is count * 100 / total rounded half-up to three decimals, for example 45 of 60
         * gives 75.0 and 1 of 3 gives 33.333; a zero count or zero total gives 0.
         */
        public static FieldStat of(FieldInfo field, Long count, Long total) {
            FieldStat stat = new FieldStat();
            stat.name = field.getName();
            stat.label = field.getLabel();
            stat.dataType = field.getDataType();
            stat.count = count;
            //计算完整率
            stat.rate = BigDecimal.valueOf(count > 0 && total > 0 ? count * 100D / total : 0D).setScale(3, RoundingMode.HALF_UP).doubleValue();
            return stat;
        }
    }

}
