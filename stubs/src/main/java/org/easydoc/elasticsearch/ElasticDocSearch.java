// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.Time;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.ScrollRequest;
import co.elastic.clients.elasticsearch.core.ScrollResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.core.search.TotalHits;
import co.elastic.clients.elasticsearch.core.search.TotalHitsRelation;
import co.elastic.clients.json.JsonpDeserializer;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.endpoints.SimpleEndpoint;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.easydoc.elasticsearch.event.IndexRefreshEvent;
import org.easydoc.elasticsearch.search.AggregateSearch;
import org.easydoc.elasticsearch.search.ResultSearch;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.elasticsearch.search.dsl.FieldPaths;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldPool;
import org.easydoc.index.internal.IndexDefinition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Runs searches on a project's index in the search engine (base URL: the property
 * easydoc.elasticsearch.url). Requests are built with the Elasticsearch Java client's types,
 * serialized with its JSON mapper and sent over plain HTTP, so any engine speaking that REST API
 * serves (here a local OpenSearch node); replies are read with the client's deserializers
 * (typed_keys=true, which the search endpoint adds, lets aggregations parse). Before a request is
 * sent, the relative queries of QueryHelper are completed by collecting the keys (rootId /
 * baseId) of the documents matching their inner query (composite aggregation pages), and terms
 * aggregations on text-mapped content fields are moved to their ".keyword" sub-field.
 * <p>
 * The index of a project is {@link IndexDefinition#indexName()}, written by OpenSearchDocIndexer:
 * one document per JoinDoc, metadata at the top level (rootId, baseId, domainName keyword;
 * hospitalId, eventId integer; domainType short; docTime date), field values under "content"
 * (text fields with a ".keyword" sub-field, see FieldPaths). Hits are read back into the asked
 * class with Jackson. A missing index searches as empty.
 */
@Slf4j
@Component
public class ElasticDocSearch {

    /**
     * Hits fetched per round of a scroll.
     */
    private static final int SCROLL_BATCH = 1000;

    /**
     * Terms per terms query (the engine's default index.max_terms_count is 65536).
     */
    private static final int TERMS_CHUNK = 60000;

    /**
     * Keys a relative query may stand for.
     */
    private static final int RELATIVE_LIMIT = 1_000_000;

    private static final Time SCROLL_KEEP = Time.of(t -> t.time("2m"));

    private final String baseUrl;
    private final HttpClient http;
    private final ObjectMapper objectMapper;
    private final JacksonJsonpMapper jsonpMapper;

    public ElasticDocSearch(@Value("${easydoc.elasticsearch.url:http://127.0.0.1:9200}") String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        this.objectMapper = new ObjectMapper().findAndRegisterModules()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.jsonpMapper = new JacksonJsonpMapper(objectMapper);
    }

    // ------------------------------------------------------------------------------------------
    // searches
    // ------------------------------------------------------------------------------------------

    /**
     * One page of the documents a search asks for, as items of the given class.
     */
    public <T> SearchResult<T> simpleSearch(IndexDefinition definition, ResultSearch<?> search, Class<T> clazz) {
        search.prepareSearch(definition);
        Query query = resolve(search.query(), definition);
        int pageIndex = search.getPageIndex() == null || search.getPageIndex() < 1 ? 1 : search.getPageIndex();
        int pageSize = search.getPageSize() == null || search.getPageSize() < 0 ? 20 : search.getPageSize();
        boolean track = !Boolean.FALSE.equals(search.trackTotal());
        List<SortOptions> sorts = search.sorts() == null ? List.of() : search.sorts();
        SearchRequest request = SearchRequest.of(s -> s.index(definition.indexName())
                .query(query).from((pageIndex - 1) * pageSize).size(pageSize)
                .sort(sorts).trackTotalHits(t -> t.enabled(track))
                .ignoreUnavailable(true).allowNoIndices(true));
        SearchResponse<Map> response = search(request);
        List<T> items = convert(response.hits().hits(), clazz);
        TotalHits total = response.hits().total();
        long count = total != null ? total.value() : (long) (pageIndex - 1) * pageSize + items.size();
        String relation = total != null && total.relation() == TotalHitsRelation.Eq ? "eq" : "gte";
        return new SearchResult<>(count, relation, pageIndex, pageSize, items);
    }

    /**
     * All the documents a search matches (its paging ignored), at most maxLimit, handed to the
     * consumer in batches. Returns how many were handed.
     */
    public <T> int scrollSearch(IndexDefinition definition, ResultSearch<?> search, Integer maxLimit,
                                Class<T> clazz, Consumer<List<T>> consumer) {
        int limit = maxLimit == null || maxLimit < 0 ? Integer.MAX_VALUE : maxLimit;
        search.prepareSearch(definition);
        Query query = resolve(search.query(), definition);
        List<SortOptions> sorts = search.sorts() == null ? List.of() : search.sorts();
        SearchRequest request = SearchRequest.of(s -> s.index(definition.indexName())
                .query(query).size(Math.min(SCROLL_BATCH, Math.max(limit, 1))).sort(sorts)
                .scroll(SCROLL_KEEP).ignoreUnavailable(true).allowNoIndices(true));
        SearchResponse<Map> response = search(request);
        String scrollId = response.scrollId();
        HitsMetadata<Map> hits = response.hits();
        int done = 0;
        try {
            while (hits != null && !hits.hits().isEmpty() && done < limit) {
                List<Hit<Map>> batch = hits.hits();
                if (batch.size() > limit - done) {
                    batch = batch.subList(0, limit - done);
                }
                consumer.accept(convert(batch, clazz));
                done += batch.size();
                if (done >= limit || scrollId == null) {
                    break;
                }
                String id = scrollId;
                ScrollResponse<Map> next = scroll(ScrollRequest.of(s -> s.scrollId(id).scroll(SCROLL_KEEP)));
                scrollId = next.scrollId() != null ? next.scrollId() : scrollId;
                hits = next.hits();
            }
        } finally {
            if (scrollId != null) {
                clearScroll(scrollId);
            }
        }
        return done;
    }

    /**
     * Runs an aggregation (no hits) and reads its result with the search.
     */
    public <T> List<T> aggregateSearch(IndexDefinition definition, AggregateSearch<T> search) {
        search.prepareSearch(definition);
        Query query = resolve(search.query(), definition);
        Map<String, Aggregation> aggregations = search.aggregations() == null ? Map.of()
                : keywordTerms(definition, search.aggregations());
        SearchRequest request = SearchRequest.of(s -> s.index(definition.indexName())
                .query(query).size(0).aggregations(aggregations)
                .ignoreUnavailable(true).allowNoIndices(true));
        SearchResponse<Map> response = search(request);
        Map<String, Aggregate> aggregates = response.aggregations() == null ? Map.of() : response.aggregations();
        return search.parseAggregates(aggregates);
    }

    /**
     * The mapping of the project's index, as the engine reports it (JSON).
     */
    public String getIndexMapping(IndexDefinition definition) {
        HttpResponse<String> response = send("GET", "/" + definition.indexName() + "/_mapping", Map.of(), null);
        if (response.statusCode() == 404) {
            return null;
        }
        check(response);
        return response.body();
    }

    /**
     * Makes documents written to the project's index searchable now.
     */
    @EventListener(IndexRefreshEvent.class)
    public void onIndexRefresh(IndexRefreshEvent event) {
        if (event.getDefinition() == null) {
            return;
        }
        HttpResponse<String> response = send("POST", "/" + event.getDefinition().indexName() + "/_refresh", Map.of(), null);
        if (response.statusCode() != 404) {
            check(response);
        }
    }

    // ------------------------------------------------------------------------------------------
    // terms aggregations on text fields
    // ------------------------------------------------------------------------------------------

    /**
     * The aggregations with every terms aggregation on a content field that the index maps as
     * text (TEXT fields, and undeclared strings, which dynamic mapping makes text) moved to the
     * field's ".keyword" sub-field: text has no values to aggregate on. Others stay as they are.
     */
    private Map<String, Aggregation> keywordTerms(IndexDefinition definition, Map<String, Aggregation> aggregations) {
        Map<String, Aggregation> result = new LinkedHashMap<>(aggregations.size());
        for (Map.Entry<String, Aggregation> e : aggregations.entrySet()) {
            JsonNode node;
            try {
                node = objectMapper.readTree(JsonpUtils.toJsonString(e.getValue(), jsonpMapper));
            } catch (IOException ex) {
                throw new IllegalStateException("统计请求序列化失败: " + ex.getMessage(), ex);
            }
            if (keywordTerms(definition, node)) {
                String json = node.toString();
                result.put(e.getKey(), Aggregation.of(a -> a.withJson(new StringReader(json))));
            } else {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * Moves the terms fields of an aggregation (as JSON) and of its sub-aggregations; true when
     * one moved.
     */
    private boolean keywordTerms(IndexDefinition definition, JsonNode aggregation) {
        boolean changed = false;
        if (aggregation.get("terms") instanceof ObjectNode terms && terms.get("field") != null
                && terms.get("field").isTextual() && textField(definition, terms.get("field").asText())) {
            terms.put("field", terms.get("field").asText() + ".keyword");
            changed = true;
        }
        for (String subs : List.of("aggregations", "aggs")) {
            if (aggregation.get(subs) instanceof ObjectNode children) {
                for (JsonNode child : children) {
                    changed |= keywordTerms(definition, child);
                }
            }
        }
        return changed;
    }

    /**
     * Whether a content field is mapped as text with a ".keyword" sub-field: by its declared type,
     * or for an undeclared field by the index's mapping.
     */
    private boolean textField(IndexDefinition definition, String field) {
        String prefix = FieldPool.ctField("");
        if (!field.startsWith(prefix) || field.indexOf('.', prefix.length()) >= 0) {
            return false;
        }
        FieldDataType declared = FieldPaths.mappedType(definition, field.substring(prefix.length()));
        if (declared != null) {
            return declared == FieldDataType.TEXT || declared == FieldDataType.TEXT_ARRAY;
        }
        HttpResponse<String> response = send("GET", "/" + definition.indexName() + "/_mapping/field/"
                + URLEncoder.encode(field, StandardCharsets.UTF_8), Map.of(), null);
        if (response.statusCode() >= 300) {
            return false;
        }
        try {
            for (JsonNode index : objectMapper.readTree(response.body())) {
                JsonNode mapping = index.path("mappings").path(field).path("mapping");
                for (JsonNode type : mapping) {
                    if ("text".equals(type.path("type").asText()) && type.path("fields").has("keyword")) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            log.warn("读取字段映射失败: {}", e.getMessage());
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // placeholders of QueryHelper
    // ------------------------------------------------------------------------------------------

    private Query resolve(Query query, IndexDefinition definition) {
        return query == null ? QueryHelper.match_all_query : resolve(query, definition, new HashMap<>());
    }

    private Query resolve(Query query, IndexDefinition definition, Map<String, Query> done) {
        if (query.isBool()) {
            BoolQuery bool = query.bool();
            String key = QueryHelper.markedRelative(bool);
            List<Query> must = resolveAll(bool.must(), definition, done);
            List<Query> filter = resolveAll(bool.filter(), definition, done);
            List<Query> should = resolveAll(bool.should(), definition, done);
            List<Query> mustNot = resolveAll(bool.mustNot(), definition, done);
            if (key != null) {
                List<Query> inner = new ArrayList<>(must);
                inner.addAll(filter);
                Query innerQuery = inner.size() == 1 ? inner.get(0) : Query.of(q -> q.bool(b -> b.filter(inner)));
                String cacheKey = key + ":" + JsonpUtils.toJsonString(innerQuery, jsonpMapper);
                Query resolved = done.get(cacheKey);
                if (resolved == null) {
                    resolved = keysQuery(key, collectKeys(definition, key, innerQuery));
                    done.put(cacheKey, resolved);
                }
                return resolved;
            }
            return Query.of(q -> q.bool(b -> {
                b.must(must).filter(filter).should(should).mustNot(mustNot);
                if (bool.minimumShouldMatch() != null) {
                    b.minimumShouldMatch(bool.minimumShouldMatch());
                }
                if (bool.boost() != null) {
                    b.boost(bool.boost());
                }
                if (bool.queryName() != null) {
                    b.queryName(bool.queryName());
                }
                return b;
            }));
        }
        if (query.isConstantScore()) {
            Query inner = resolve(query.constantScore().filter(), definition, done);
            Float boost = query.constantScore().boost();
            return Query.of(q -> q.constantScore(c -> {
                c.filter(inner);
                if (boost != null) {
                    c.boost(boost);
                }
                return c;
            }));
        }
        return query;
    }

    private List<Query> resolveAll(List<Query> queries, IndexDefinition definition, Map<String, Query> done) {
        List<Query> resolved = new ArrayList<>(queries.size());
        for (Query q : queries) {
            resolved.add(resolve(q, definition, done));
        }
        return resolved;
    }

    /**
     * The distinct values of the key field among the documents matching the query, by pages of a
     * composite aggregation.
     */
    private List<String> collectKeys(IndexDefinition definition, String key, Query query) {
        List<String> keys = new ArrayList<>();
        Map<String, FieldValue> after = null;
        while (true) {
            Map<String, FieldValue> afterKey = after;
            Aggregation composite = Aggregation.of(a -> a.composite(c -> {
                c.size(10000).sources(List.of(Map.of("k", co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregationSource.of(
                        s -> s.terms(t -> t.field(key))))));
                if (afterKey != null) {
                    c.after(afterKey);
                }
                return c;
            }));
            SearchRequest request = SearchRequest.of(s -> s.index(definition.indexName())
                    .query(query).size(0).aggregations("keys", composite)
                    .ignoreUnavailable(true).allowNoIndices(true));
            SearchResponse<Map> response = search(request);
            Aggregate agg = response.aggregations() == null ? null : response.aggregations().get("keys");
            if (agg == null || !agg.isComposite()) {
                break;
            }
            CompositeAggregate ca = agg.composite();
            List<CompositeBucket> buckets = ca.buckets().array();
            for (CompositeBucket bucket : buckets) {
                FieldValue v = bucket.key().get("k");
                if (v != null && !v.isNull()) {
                    keys.add(v.isString() ? v.stringValue() : String.valueOf(v._get()));
                }
            }
            if (keys.size() > RELATIVE_LIMIT) {
                throw new IllegalStateException("检索条件关联的文档过多（超过" + RELATIVE_LIMIT + "），请缩小范围");
            }
            if (buckets.isEmpty() || ca.afterKey() == null || ca.afterKey().isEmpty()) {
                break;
            }
            after = ca.afterKey();
        }
        return keys;
    }

    private static Query keysQuery(String key, List<String> keys) {
        if (keys.isEmpty()) {
            return QueryHelper.match_none_query;
        }
        List<Query> chunks = new ArrayList<>();
        for (int i = 0; i < keys.size(); i += TERMS_CHUNK) {
            List<FieldValue> values = keys.subList(i, Math.min(keys.size(), i + TERMS_CHUNK)).stream()
                    .map(FieldValue::of).toList();
            chunks.add(Query.of(q -> q.terms(t -> t.field(key).terms(tf -> tf.value(values)))));
        }
        return chunks.size() == 1 ? chunks.get(0) : Query.of(q -> q.bool(b -> b.should(chunks).minimumShouldMatch("1")));
    }

    // ------------------------------------------------------------------------------------------
    // transport
    // ------------------------------------------------------------------------------------------

    @SuppressWarnings({"unchecked", "rawtypes"})
    private SearchResponse<Map> search(SearchRequest request) {
        JsonpDeserializer<Map> source = JsonpDeserializer.of(Map.class);
        return perform(SearchRequest._ENDPOINT, request, SearchResponse.createSearchResponseDeserializer(source));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ScrollResponse<Map> scroll(ScrollRequest request) {
        JsonpDeserializer<Map> source = JsonpDeserializer.of(Map.class);
        return perform(ScrollRequest._ENDPOINT, request, ScrollResponse.createScrollResponseDeserializer(source));
    }

    private void clearScroll(String scrollId) {
        try {
            String body = objectMapper.writeValueAsString(Map.of("scroll_id", List.of(scrollId)));
            send("DELETE", "/_search/scroll", Map.of(), body);
        } catch (RuntimeException | IOException e) {
            log.warn("清除滚动查询失败: {}", e.getMessage());
        }
    }

    private <R, S> S perform(SimpleEndpoint<R, ?> endpoint, R request, JsonpDeserializer<S> deserializer) {
        String body = JsonpUtils.toJsonString(request, jsonpMapper);
        if (log.isDebugEnabled()) {
            log.debug("{} {} {}", endpoint.method(request), endpoint.requestUrl(request), body);
        }
        HttpResponse<String> response = send(endpoint.method(request), endpoint.requestUrl(request),
                endpoint.queryParameters(request), body);
        check(response);
        try (JsonParser parser = jsonpMapper.jsonProvider().createParser(new StringReader(response.body()))) {
            return deserializer.deserialize(parser, jsonpMapper);
        }
    }

    private HttpResponse<String> send(String method, String path, Map<String, String> params, String body) {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char sep = '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.toString()))
                .timeout(Duration.ofMinutes(2)).header("Content-Type", "application/json");
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        try {
            return http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("搜索引擎访问失败(" + baseUrl + "): " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("搜索引擎访问被中断", e);
        }
    }

    private static void check(HttpResponse<String> response) {
        if (response.statusCode() >= 300) {
            String body = response.body();
            throw new IllegalStateException("搜索引擎请求失败[" + response.statusCode() + "]: "
                    + (body != null && body.length() > 2000 ? body.substring(0, 2000) : body));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> convert(List<Hit<Map>> hits, Class<T> clazz) {
        List<T> items = new ArrayList<>(hits.size());
        for (Hit<Map> hit : hits) {
            Map<String, Object> source = hit.source();
            if (source == null) {
                continue;
            }
            if (clazz.isInstance(source)) {
                items.add((T) new LinkedHashMap<>(source));
            } else {
                items.add(objectMapper.convertValue(source, clazz));
            }
        }
        return items;
    }
}
