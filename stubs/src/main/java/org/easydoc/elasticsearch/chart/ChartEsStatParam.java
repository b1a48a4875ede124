// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.chart;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.CalendarInterval;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.json.JsonData;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.param.BasePermissionParam;
import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.dsl.FieldPaths;
import org.easydoc.elasticsearch.search.dsl.Highlight;
import org.easydoc.elasticsearch.search.dsl.QueryBuilder;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.util.DataTypeUtil;

/**
 * A chart statistic (statConfig) over the documents in base, within startDate..endDate
 * (yyyy-MM-dd, both included; dates are kept as epoch milliseconds) when given. With yoy / mom and a date range, the search is run again
 * for the same period a year before, then for the period just before: each aggregateSearch with
 * this parameter takes the next period in that order.
 */
@Getter
@Setter
public class ChartEsStatParam extends BasePermissionParam implements AggregateSearch<Map<String, Object>> {

    private EsStatConfig statConfig;

    private String startDate;

    private String endDate;

    private Boolean yoy;

    private Boolean mom;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient IndexDefinition definition;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient int round;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient LocalDate[] period;

    public boolean aggInYoy() {
        return Boolean.TRUE.equals(yoy) && range() != null;
    }

    public boolean aggInMom() {
        return Boolean.TRUE.equals(mom) && range() != null;
    }

    @Override
    public void prepareSearch(IndexDefinition definition) {
        this.definition = definition;
        List<String> periods = new ArrayList<>(3);
        periods.add("current");
        if (aggInYoy()) {
            periods.add("yoy");
        }
        if (aggInMom()) {
            periods.add("mom");
        }
        String which = periods.get(round % periods.size());
        round++;
        LocalDate[] current = range();
        if (current == null || "current".equals(which)) {
            period = current;
        } else if ("yoy".equals(which)) {
            period = new LocalDate[]{current[0].minusYears(1), current[1].minusYears(1)};
        } else if (current[0].getDayOfMonth() == 1 && current[1].plusDays(1).getDayOfMonth() == 1) {
            long months = ChronoUnit.MONTHS.between(current[0], current[1].plusDays(1));
            period = new LocalDate[]{current[0].minusMonths(months), current[0].minusDays(1)};
        } else {
            long days = ChronoUnit.DAYS.between(current[0], current[1]) + 1;
            period = new LocalDate[]{current[0].minusDays(days), current[1].minusDays(days)};
        }
    }

    @Override
    public Query query() {
        EsStatConfig config = config();
        short type = config.getDomainType() != null ? config.getDomainType() : QueryHelper.TYPE_EVENT_BASE;
        String domain = StringUtils.isNotBlank(config.getDomainName()) ? config.getDomainName() : null;
        if (domain != null && definition != null && definition.domainByName(domain) != null
                && definition.domainByName(domain).getType() != null) {
            type = definition.domainByName(domain).getType();
        }
        List<Query> filters = new ArrayList<>();
        filters.add(domain != null ? QueryHelper.domainNameQuery(domain) : QueryHelper.typeQuery(type));
        filters.add(getBase().query(QueryHelper.wrapperOnType(type)));
        if (config.getQuery() != null && definition != null) {
            Query q = new QueryBuilder(definition, type, domain, new ArrayList<Highlight>()).build(config.getQuery());
            if (q != null) {
                filters.add(q);
            }
        }
        if (period != null) {
            String field = path(StringUtils.isNotBlank(config.getDateField()) ? config.getDateField() : QueryHelper.DOC_TIME);
            long from = period[0].atStartOfDay(DataTypeUtil.DEFAULT_ZONE_ID).toInstant().toEpochMilli();
            long to = period[1].plusDays(1).atStartOfDay(DataTypeUtil.DEFAULT_ZONE_ID).toInstant().toEpochMilli();
            filters.add(Query.of(q -> q.range(r -> r.untyped(u -> u.field(field).gte(JsonData.of(from)).lt(JsonData.of(to))))));
        }
        return Query.of(q -> q.bool(b -> b.filter(filters)));
    }

    @Override
    public Map<String, Aggregation> aggregations() {
        List<EsStatConfig.StatAgg> dims = dims();
        if (dims.isEmpty()) {
            return Map.of();
        }
        return Map.of(dims.get(0).getName(), aggregation(dims, 0));
    }

    private Aggregation aggregation(List<EsStatConfig.StatAgg> dims, int i) {
        EsStatConfig.StatAgg dim = dims.get(i);
        Map<String, Aggregation> subs = new LinkedHashMap<>();
        if (i + 1 < dims.size()) {
            subs.put(dims.get(i + 1).getName(), aggregation(dims, i + 1));
        } else {
            Aggregation metric = metricAggregation();
            if (metric != null) {
                subs.put("value", metric);
            }
        }
        String field = path(dim.getField());
        return Aggregation.of(a -> {
            Aggregation.Builder.ContainerBuilder c;
            switch (dim.type()) {
                case "date_histogram" -> c = a.dateHistogram(h -> {
                    h.field(field).calendarInterval(calendar(dim.getInterval())).minDocCount(1);
                    if (StringUtils.isNotBlank(dim.getFormat())) {
                        h.format(dim.getFormat());
                    }
                    return h;
                });
                case "histogram" -> c = a.histogram(h -> h.field(field).interval(Double.parseDouble(dim.getInterval())).minDocCount(1));
                default -> c = a.terms(t -> {
                    t.field(field).size(dim.getSize() != null && dim.getSize() > 0 ? dim.getSize() : 100);
                    if (StringUtils.isNotBlank(dim.getMissing())) {
                        t.missing(FieldValue.of(dim.getMissing()));
                    }
                    return t;
                });
            }
            return subs.isEmpty() ? c : c.aggregations(subs);
        });
    }

    private Aggregation metricAggregation() {
        EsStatConfig.StatMetric metric = config().getMetric();
        if (metric == null || "count".equals(metric.type())) {
            return null;
        }
        String field = path(metric.getField());
        return switch (metric.type()) {
            case "distinct" -> Aggregation.of(a -> a.cardinality(c -> c.field(field).precisionThreshold(40000)));
            case "sum" -> Aggregation.of(a -> a.sum(s -> s.field(field)));
            case "avg" -> Aggregation.of(a -> a.avg(s -> s.field(field)));
            case "min" -> Aggregation.of(a -> a.min(s -> s.field(field)));
            case "max" -> Aggregation.of(a -> a.max(s -> s.field(field)));
            default -> throw new IllegalArgumentException("不支持的统计指标: " + metric.type());
        };
    }

    /**
     * One row per innermost bucket: each dimension's key under its name and the metric as "value".
     */
    @Override
    public List<Map<String, Object>> parseAggregates(Map<String, Aggregate> aggregates) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<EsStatConfig.StatAgg> dims = dims();
        if (aggregates != null && !dims.isEmpty()) {
            collect(aggregates, dims, 0, new LinkedHashMap<>(), rows, 0L);
        }
        return rows;
    }

    private void collect(Map<String, Aggregate> aggs, List<EsStatConfig.StatAgg> dims, int i,
                         Map<String, Object> row, List<Map<String, Object>> rows, long docCount) {
        if (i == dims.size()) {
            Map<String, Object> done = new LinkedHashMap<>(row);
            done.put("value", metricValue(aggs.get("value"), docCount));
            rows.add(done);
            return;
        }
        String name = dims.get(i).getName();
        Aggregate agg = aggs.get(name);
        if (agg == null) {
            return;
        }
        if (agg.isSterms()) {
            agg.sterms().buckets().array().forEach(b -> next(aggs, dims, i, row, rows, name, b.key().stringValue(), b.docCount(), b.aggregations()));
        } else if (agg.isLterms()) {
            agg.lterms().buckets().array().forEach(b -> next(aggs, dims, i, row, rows, name,
                    b.keyAsString() != null ? b.keyAsString() : b.key(), b.docCount(), b.aggregations()));
        } else if (agg.isDterms()) {
            agg.dterms().buckets().array().forEach(b -> next(aggs, dims, i, row, rows, name,
                    b.keyAsString() != null ? b.keyAsString() : b.key(), b.docCount(), b.aggregations()));
        } else if (agg.isDateHistogram()) {
            agg.dateHistogram().buckets().array().forEach(b -> next(aggs, dims, i, row, rows, name,
                    b.keyAsString() != null ? b.keyAsString() : b.key(), b.docCount(), b.aggregations()));
        } else if (agg.isHistogram()) {
            agg.histogram().buckets().array().forEach(b -> next(aggs, dims, i, row, rows, name,
                    b.key(), b.docCount(), b.aggregations()));
        }
    }

    private void next(Map<String, Aggregate> parent, List<EsStatConfig.StatAgg> dims, int i, Map<String, Object> row,
                      List<Map<String, Object>> rows, String name, Object key, long docCount, Map<String, Aggregate> subs) {
        row.put(name, key);
        collect(subs, dims, i + 1, row, rows, docCount);
        row.remove(name);
    }

    private static Object metricValue(Aggregate agg, long docCount) {
        if (agg == null) {
            return docCount;
        }
        if (agg.isCardinality()) {
            return agg.cardinality().value();
        }
        if (agg.isSum()) {
            return agg.sum().value();
        }
        if (agg.isAvg()) {
            return agg.avg().value();
        }
        if (agg.isMin()) {
            return agg.min().value();
        }
        if (agg.isMax()) {
            return agg.max().value();
        }
        return docCount;
    }

    private EsStatConfig config() {
        if (statConfig == null) {
            throw new IllegalArgumentException("统计配置为空");
        }
        return statConfig;
    }

    private List<EsStatConfig.StatAgg> dims() {
        return statConfig == null || statConfig.getAggs() == null ? List.of() : statConfig.getAggs();
    }

    private LocalDate[] range() {
        LocalDate from = date(startDate);
        LocalDate to = date(endDate);
        if (from == null || to == null || to.isBefore(from)) {
            return null;
        }
        return new LocalDate[]{from, to};
    }

    private static LocalDate date(String text) {
        if (StringUtils.isBlank(text) || text.trim().length() < 10) {
            return null;
        }
        return LocalDate.parse(text.trim().substring(0, 10));
    }

    private String path(String field) {
        return FieldPaths.of(definition, field).exact();
    }

    private static CalendarInterval calendar(String interval) {
        String i = interval == null ? "month" : interval.toLowerCase();
        return switch (i) {
            case "year", "1y" -> CalendarInterval.Year;
            case "quarter", "1q" -> CalendarInterval.Quarter;
            case "week", "1w" -> CalendarInterval.Week;
            case "day", "1d" -> CalendarInterval.Day;
            case "hour", "1h" -> CalendarInterval.Hour;
            default -> CalendarInterval.Month;
        };
    }
}
