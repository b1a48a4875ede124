/*
 * Loads the base docs of an export from Elasticsearch and sizes header repeats by aggregation. The
 * load methods search by explicit ids when any are given, and otherwise scroll by the parameters
 * up to a configured cap. resetHeaderRepeatByAgg aggregates per domain over batches of base ids
 * and passes each domain's largest per-base doc count to the option.
 */
package com.syrotro.station.research.output;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.StringTermsBucket;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.google.common.collect.Lists;
import com.syrotro.station.research.param.HistoryOutputParam;
import com.syrotro.station.research.param.PatientOutputParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.easydoc.elasticsearch.ElasticDocSearch;
import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.stereotype.Component;
import org.station.core.cache.ParamCache;

@Component
@RequiredArgsConstructor
public class OutputHelper {

    private final ElasticDocSearch searchOperations;

    /**
     * Null ids are dropped first. When ids remain, one search is made on page 1 with the page size
     * set to the id count.
     */
    public List<JoinDoc> loadAllHistory(IndexDefinition definition, HistoryOutputParam param) {
        List<String> baseIds = param.getBaseIds();
        baseIds = Objects.nonNull(baseIds) ? baseIds : Collections.emptyList();
        baseIds = baseIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        param.setPageIndex(1);
        if (CollectionUtils.isNotEmpty(baseIds)) {
            param.setBaseIds(baseIds);
            param.setPageSize(baseIds.size());
            // 根据id搜索
            SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param, JoinDoc.class);
            return result.getItems();
        }

        // 根据搜索条件scroll搜索
        Integer maxLimit = ParamCache.getValueAsInt("event_doc_max_output");
        maxLimit = (Objects.nonNull(maxLimit) && maxLimit > 0) ? maxLimit : 100000; // 最大历史上限

        List<JoinDoc> baseDocs = new ArrayList<>(1000);
        // Each scrolled batch is appended to baseDocs through the callback.
        searchOperations.scrollSearch(definition, param, maxLimit, JoinDoc.class, baseDocs::addAll);
        return baseDocs;
    }


    /**
     * Follows the same flow as loadAllHistory, keyed on root ids.
     */
    public List<JoinDoc> loadAllPatient(IndexDefinition definition, PatientOutputParam param) {
        List<String> rootIds = param.getRootIds();
        rootIds = Objects.nonNull(rootIds) ? rootIds : Collections.emptyList();
        rootIds = rootIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        param.setPageIndex(1);
        if (CollectionUtils.isNotEmpty(rootIds)) {
            param.setRootIds(rootIds);
            param.setPageSize(rootIds.size());
            // 根据id搜索
            SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param, JoinDoc.class);
            return result.getItems();
        }

        // 根据搜索条件scroll搜索
        Integer maxLimit = ParamCache.getValueAsInt("event_doc_max_output");
        maxLimit = (Objects.nonNull(maxLimit) && maxLimit > 0) ? maxLimit : 100000; // 最大历史上限

        List<JoinDoc> rootDocs = new ArrayList<>(1000);
        searchOperations.scrollSearch(definition, param, maxLimit, JoinDoc.class, rootDocs::addAll);
        return rootDocs;
    }

    @Deprecated
    private List<JoinDoc> loadHistoryFromES(IndexDefinition definition, HistoryOutputParam param) {
        param.setPageIndex(1);
        param.setPageSize(1000);
        param.setLastBaseId(null);

        Integer maxLimit = ParamCache.getValueAsInt("event_doc_max_output");
        maxLimit = (Objects.nonNull(maxLimit) && maxLimit > 0) ? maxLimit : 100000; // 最大历史上限
        List<JoinDoc> docs = new ArrayList<>();
        while (true) {
            SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param, JoinDoc.class);
            List<JoinDoc> items = result.getItems();
            if (CollectionUtils.isEmpty(items)) {
                return docs;
            }
            docs.addAll(items);
            int count = items.size();

            if (docs.size() > maxLimit) {
                return docs;
            }

            JoinDoc lastOne = items.get(count - 1);
            param.setLastBaseId(lastOne.getBaseId());
        }
    }


    // 统计病史下最大的展开数(比如疾病下疾病存在循环)
    public void resetHeaderRepeatByAgg(IndexDefinition definition, OutputOption option, List<JoinDoc> mhs) {
        // 按域分组取最大
        List<String> names = option.allMhExtDomains();

        // Base ids go out 500 at a time, and each batch's counts are passed to option.resetRepeat
        // by domain name.
        for (List<JoinDoc> docs : Lists.partition(mhs, 500)) {
            List<String> historyIds = docs.stream().map(JoinDoc::getBaseId).collect(Collectors.toList());

            // With no extended domains, no search is issued.
            if (CollectionUtils.isNotEmpty(names)) {
                DomainMaxRepeatAgg repeatAgg = new DomainMaxRepeatAgg(historyIds, names);
                List<Map<String, Long>> repeats = searchOperations.aggregateSearch(definition, repeatAgg);
                if (CollectionUtils.isNotEmpty(repeats)) {
                    // parseAggregates returns at most one map, so only index 0 is read.
                    repeats.get(0).forEach(option::resetRepeat);
                }
            }
        }
    }


    /**
     * For each domain, finds the largest number of that domain's docs held by one of the given
     * base ids.
     */
    private record DomainMaxRepeatAgg(List<String> historyIds, List<String> domainNames) implements AggregateSearch<Map<String, Long>> {
        public final static String REPEAT_AGG_NAME = "maxrep";

        @Override
        public void prepareSearch(IndexDefinition definition) {
        }

        @Override
        public Query query() {
            // Both the baseId terms and QueryHelper.event_ext_term are applied as non-scoring
            // filters.
            List<FieldValue> fvs = this.historyIds.stream().map(FieldValue::of).collect(Collectors.toList());
            Query idsQuery = Query.of(q -> q.terms(ts -> ts.field("baseId").terms(tf -> tf.value(fvs))));
            return Query.of(q -> q.bool(b -> b.filter(QueryHelper.event_ext_term, idsQuery)));
        }

        @Override
        public Map<String, Aggregation> aggregations() {
            Map<String, Aggregation> aggs = new HashMap<>(this.domainNames.size());

            for (String domainName : this.domainNames) {
                // A terms aggregation on baseId with size 1 keeps only the top bucket, which under
                // default ordering has the highest doc count.
                Aggregation maxRepeatAgg = Aggregation.of(a -> a.terms(t -> t.field("baseId").size(1))); // Top 1
                // Each entry is keyed by domain name so parseAggregates can read it back by the
                // same name.
                aggs.put(domainName, Aggregation
                    .of(a -> a.filter(QueryHelper.domainNameQuery(domainName)).aggregations(REPEAT_AGG_NAME, maxRepeatAgg))
                );
            }
            return aggs;
        }

        @Override
        public List<Map<String, Long>> parseAggregates(Map<String, Aggregate> aggregates) {
            // An empty response yields an empty list, which the caller checks before reading.
            if (Objects.isNull(aggregates) || aggregates.isEmpty()) {
                return new ArrayList<>();
            }

            Map<String, Long> repeats = new HashMap<>(this.domainNames.size());
            for (String domainName : this.domainNames) {
                Aggregate aggregate = aggregates.get(domainName);
                // Domains missing from the response, or returned as another aggregate type, are
                // left out of the map.
                if (Objects.isNull(aggregate) || !aggregate.isFilter()) {
                    continue;
                }
                Aggregate repeatAgg = aggregate.filter().aggregations().get(REPEAT_AGG_NAME);
                if (Objects.isNull(repeatAgg) || !repeatAgg.isSterms()) {
                    continue;
                }
                List<StringTermsBucket> buckets = repeatAgg.sterms().buckets().array();
                if (CollectionUtils.isNotEmpty(buckets)) {
                    // For example, if one base id holds 4 docs of a domain and the others hold
                    // fewer, 4 is stored.
                    repeats.put(domainName, buckets.get(0).docCount());
                }
            }
            return Collections.singletonList(repeats);
        }
    }
}
