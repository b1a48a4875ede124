// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.chart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.dsl.SearchQuery;

/**
 * The statistic of a chart (stored as its statJson). It counts the documents of domainName (or of
 * the domains of domainType, 4 event occurrences by default) meeting query, within the request's
 * date range on dateField ("docTime" by default; another name is a content field). aggs are the
 * dimensions, nested in their order; each row of the result has one value per dimension, under
 * the dimension's name, and the metric under "value".
 * <pre>
 * {"domainType": 4, "dateField": "docTime",
 *  "aggs": [{"name": "year", "type": "date_histogram", "field": "docTime", "interval": "year", "format": "yyyy"},
 *           {"name": "sex", "type": "terms", "field": "sex", "size": 10, "missing": "未知"}],
 *  "metric": {"type": "distinct", "field": "rootId"}}
 * </pre>
 * Dimension types: terms (size, missing), date_histogram (interval: year, quarter, month, week,
 * day; format), histogram (interval: a number). Metric types: count (documents, the default),
 * distinct (distinct values of field), sum, avg, min, max. Field names of the metadata (docTime,
 * hospitalId, eventId, rootId, baseId) are used as they are, others are content fields.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EsStatConfig {

    private Short domainType;

    private String domainName;

    private SearchQuery query;

    private String dateField;

    private List<StatAgg> aggs;

    private StatMetric metric;

    /**
     * Checks the dimensions and the metric; throws IllegalArgumentException on the first fault.
     */
    public void validate() {
        if (aggs == null || aggs.isEmpty()) {
            throw new IllegalArgumentException("统计维度为空");
        }
        Set<String> names = new HashSet<>();
        for (StatAgg agg : aggs) {
            if (agg == null || StringUtils.isBlank(agg.getName())) {
                throw new IllegalArgumentException("统计维度名称为空");
            }
            if (!names.add(agg.getName()) || "value".equals(agg.getName())) {
                throw new IllegalArgumentException("统计维度名称重复: " + agg.getName());
            }
            if (StringUtils.isBlank(agg.getField())) {
                throw new IllegalArgumentException("统计维度字段为空: " + agg.getName());
            }
            String type = agg.type();
            if (!List.of("terms", "date_histogram", "histogram").contains(type)) {
                throw new IllegalArgumentException("不支持的统计维度类型: " + type);
            }
            if ("histogram".equals(type)) {
                try {
                    Double.parseDouble(agg.getInterval());
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("数值分段间隔不合法: " + agg.getInterval());
                }
            }
        }
        if (metric != null) {
            String type = metric.type();
            if (!List.of("count", "distinct", "sum", "avg", "min", "max").contains(type)) {
                throw new IllegalArgumentException("不支持的统计指标: " + type);
            }
            if (!"count".equals(type) && StringUtils.isBlank(metric.getField())) {
                throw new IllegalArgumentException("统计指标字段为空");
            }
        }
    }

    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatAgg {

        private String name;

        private String type;

        private String field;

        private Integer size;

        private String interval;

        private String format;

        private String missing;

        public String type() {
            return StringUtils.isBlank(type) ? "terms" : type;
        }
    }

    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatMetric {

        private String type;

        private String field;

        public String type() {
            return StringUtils.isBlank(type) ? "count" : type;
        }
    }
}
