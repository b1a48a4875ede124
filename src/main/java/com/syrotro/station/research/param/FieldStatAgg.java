/*
 * Measures how often the fields of one domain are filled in, per hospital, then rolled up by
 * region. prepareSearch fills domainInfo from domainName and picks the grouping level from the
 * base filter; query() needs domainInfo, and so do aggregations() and parsing when no fieldName is
 * set. aggregations() builds a per-hospital terms aggregation holding one exists filter per field.
 * parseAggregates turns each hospital bucket into a FieldStat with document and filled counts, and
 * merges buckets by region code unless grouping is per hospital.
 */
package com.syrotro.station.research.param;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.FilterAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.LongTermsBucket;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.syrotro.station.main.cache.GeoInfoCache;
import com.syrotro.station.main.cache.HospitalLocalCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.param.BasePermissionParam;
import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.BaseParam;
import org.easydoc.elasticsearch.search.RelativeQueryWrapper;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.FieldPool;
import org.easydoc.index.internal.IndexDefinition;

@Getter
@Setter
public class FieldStatAgg extends BasePermissionParam implements AggregateSearch<FieldStatAgg.FieldStat> {

    /**
     * Grouping flags, checked in the order hospital, area, city; when none is set, results are
     * grouped by province.
     */
    private boolean inCity = false;
    private boolean inArea = false;
    private boolean inHosp = false;

    private String       domainName;
    private DomainInfo   domainInfo;
    private String       fieldName;

    private Aggregation hagg(Map<String, Aggregation> aggsMap) {
        // At most 5000 hospital buckets are returned, each carrying the field sub-aggregations, so
        // any hospitals beyond that are missing from the statistics.
        return Aggregation.of(agg -> agg.terms(t -> t.field("hospitalId").size(5000)).aggregations(aggsMap));
    }

    @Override
    public Map<String, Aggregation> aggregations() {

        final Map<String, Aggregation> aggMap = new LinkedHashMap<>();

        // With a field name only that field is checked; otherwise every field of the domain gets
        // its own exists filter, keyed by field name.
        if (StringUtils.isNotBlank(fieldName)) {
            aggMap.put(fieldName, Aggregation.of(agg -> agg.filter(Query.of(q -> q.exists(f -> f.field(FieldPool.ctField(fieldName)))))));
        } else {
            for (FieldInfo field : domainInfo.getFields()) {
                aggMap.put(field.getName(), Aggregation.of(agg -> agg.filter(Query.of(q -> q.exists(f -> f.field(FieldPool.ctField(field.getName())))))));
            }
        }

        // The "hagg" key is the name parseAggregates looks up.
        return Map.of("hagg", hagg(aggMap));
    }

    @Override
    public List<FieldStat> parseAggregates(Map<String, Aggregate> aggregates) {
        // Null or empty aggregates give a new, mutable empty list.
        if (Objects.isNull(aggregates) || aggregates.isEmpty()) {
            return new ArrayList<>();
        }

        List<FieldStat> results = new ArrayList<>(32);

        parseHaggAggregates(aggregates.get("hagg"), results);

        // Below hospital level several hospitals share a region code, so their counts are added
        // together, e.g. 100 docs/40 filled plus 50/20 in one province gives 150/60, rate 40.
        if (!inHosp) {
            results = results.stream()
                    .collect(Collectors.groupingBy(FieldStat::getCode, Collectors.reducing((a, b) -> {
                        a.setDcount(a.dcount + b.dcount);
                        a.setFcount(a.fcount + b.fcount);
                        return a;
                    })))
                    .values()
                    .stream()
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .sorted(Comparator.comparing(FieldStat::getRate).reversed())
                    .toList();
        }

        return results;
    }

    private void parseHaggAggregates(Aggregate aggregate, List<FieldStat> results) {
        if (Objects.isNull(aggregate)) {
            return;
        }

        // Only long-terms buckets are read; any other aggregate type leaves results empty.
        if (aggregate.isLterms()) {
            for (LongTermsBucket bucket : aggregate.lterms().buckets().array()) {

                // The long bucket key is narrowed to an int hospital id for the cache lookups.
                Integer hid   = Long.valueOf(bucket.key()).intValue();
                long    count = bucket.docCount();
                // Filled count for the named field, or the average over all domain fields.
                long    fCount = parseSubAgg(bucket.aggregations());

                FieldStat item = new FieldStat()
                        .setDcount(count)
                        .setFcount(fCount);

                // Hospital level uses the hospital id as the code; the other levels take the
                // hospital's area, city or province code and name it from the geo cache.
                if (inHosp) {
                    item.setCode("" + hid).setName(HospitalLocalCache.getName(hid));

                } else if (inArea) {
                    final String code = HospitalLocalCache.get(hid).area();
                    item.setCode(code).setName(GeoInfoCache.get(code).name());

                } else if (inCity) {
                    final String code = HospitalLocalCache.get(hid).city();
                    item.setCode(code).setName(GeoInfoCache.get(code).name());

                } else {
                    final String code = HospitalLocalCache.get(hid).prov();
                    item.setCode(code).setName(GeoInfoCache.get(code).name());
                }

                results.add(item);
            }
        }
    }

    private long parseSubAgg(Map<String, Aggregate> aggs) {
        if (Objects.nonNull(aggs)) {

            // 所有字段平均
            if (!StringUtils.isNotBlank(fieldName)) {
                long fcount = 0;
                for (FieldInfo field : domainInfo.getFields()) {
                    Aggregate agg = aggs.get(field.getName());
                    if (Objects.nonNull(agg) && agg.isFilter()) {
                        FilterAggregate filter = agg.filter();
                        fcount += (filter != null ? filter.docCount() : 0);
                    }
                }
                return (fcount / domainInfo.getFields().size());
            }
            // 指定字段
            else {
                Aggregate agg = aggs.get(fieldName);
                if (Objects.nonNull(agg) && agg.isFilter()) {
                    FilterAggregate filter = agg.filter();
                    return (filter != null ? filter.docCount() : 0);
                }
            }

        }

        // Missing sub-aggregations, or a missing or non-filter entry for the named field, count as
        // zero filled.
        return 0;
    }

    @Override
    public Query query() {
        // The base filter is built through a wrapper chosen by the domain's type and combined with
        // a domain name condition; both are filter clauses, so they restrict hits without scoring
        // them.
        final RelativeQueryWrapper wrapper    = QueryHelper.wrapperOnType(domainInfo.getType());
        final Query                baseQuery  = getBase().query(wrapper);
        final Query                domainQuery = QueryHelper.domainNameQuery(domainName);

        return Query.of(q -> q.bool(b ->
                b.filter(baseQuery).filter(domainQuery))
        );
    }

    @Override
    public void prepareSearch(IndexDefinition definition) {
        // Must run before query(), and before aggregations() or parsing that rely on domainInfo.
        domainInfo = definition.domainByName(domainName);

        BaseParam bp = getBase();

        // The finest filter given sets the grouping one level below it: hospital ids or an area
        // code mean per hospital, area codes or a city code mean per area, city codes or a
        // province code mean per city, and anything else means per province.
        if (CollectionUtils.isNotEmpty(bp.getHospitalIds()) || StringUtils.isNotBlank(bp.getAreaCode())) {
            inHosp = true;

        } else if (CollectionUtils.isNotEmpty(bp.getAreaCodes()) || StringUtils.isNotBlank(bp.getCityCode())) {
            inArea = true;

        } else if (CollectionUtils.isNotEmpty(bp.getCityCodes()) || StringUtils.isNotBlank(bp.getProvCode())) {
            inCity = true;
        }
    }

    /**
     * Result for one group; the setters return this so calls chain, and getRate works from the
     * counts rather than the stored rate.
     */
    @Getter
    public static class FieldStat {
        private String code;
        private String name;
        private Long   dcount;
        private Long   fcount;
        private Integer rate;

        public FieldStat setCode(String code) {
            this.code = code;
            return this;
        }

        public FieldStat setName(String name) {
            this.name = name;
            return this;
        }

        public FieldStat setDcount(Long dcount) {
            this.dcount = dcount;
            return this;
        }

        public FieldStat setFcount(Long fcount) {
            this.fcount = fcount;
            return this;
        }

        public FieldStat setRate(Integer rate) {
            this.rate = rate;
            return this;
        }

        public Integer getRate() {
            // Filled percentage, truncated, e.g. 40 filled of 150 docs gives 26; a zero count on
            // either side gives 0.
            return (dcount > 0 && fcount > 0) ? (int) ((fcount * 100) / dcount) : 0;
        }
    }
}
