// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.impl;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.IndexBuildPostProcesser;
import org.easydoc.index.IndexDropPostProcesser;
import org.easydoc.index.exception.DocIndexException;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.FieldPool;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.util.DocJson;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Writes documents to the OpenSearch node (plain HTTP, base URL from the property
 * {@code easydoc.elasticsearch.url}, default http://127.0.0.1:9200). MariaDB stays the store of
 * record; reindex rebuilds an index from it.
 * <p>
 * Layout:
 * <ul>
 * <li>One index per project, named {@link IndexDefinition#indexName()}: the project's configured
 * store name (dbName) in lower case, or "station_p" + projectId when it has none. Settings:
 * number_of_shards from the project (1 when unset), no replicas,
 * index.mapping.total_fields.limit at least the project's field limit,
 * index.mapping.ignore_malformed true.</li>
 * <li>Every {@link JoinDoc} (subject, event and other domain documents) is one OpenSearch
 * document with _id = JoinDoc.uid, its source being the JoinDoc as serialized by Jackson (so it
 * reads back into JoinDoc.class): top-level uid, projectId, eventId, hospitalId, rootId, baseId,
 * domainName, domainType, docTime, uniqueSource, docInfo, createUser, createTime, modifyUser,
 * modifyTime, and the field values under content. Deleted documents are removed from the index.</li>
 * <li>Mapping (top level "dynamic": false, "date_detection": false): uid, rootId, baseId,
 * domainName, uniqueSource, createUser, modifyUser keyword; projectId, eventId, hospitalId integer;
 * domainType short; docTime, createTime, modifyTime date (epoch milliseconds); docInfo an object
 * that is not indexed; content an object with dynamic mapping whose declared fields
 * ({@link FieldPool#ctField}) are typed from the definition: TEXT and TEXT_ARRAY text with a
 * ".keyword" keyword sub-field; KEYWORD, KEYWORD_ARRAY and TEXT_BOOLEAN keyword; NUMBER double;
 * NUMBER_INT long; DATE and DATE_TIME date (epoch milliseconds, also "yyyy-MM-dd HH:mm:ss" and
 * "yyyy-MM-dd"). A field name used in several domains takes the type of its first domain.</li>
 * </ul>
 */
@Slf4j
@Component
public class OpenSearchDocIndexer implements IndexBuildPostProcesser, IndexDropPostProcesser {

    public static final String DATE_FORMAT = "epoch_millis||yyyy-MM-dd HH:mm:ss||yyyy-MM-dd||strict_date_optional_time";

    private final String baseUrl;

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * Index name + definition version of the mappings already put.
     */
    private final Set<String> prepared = ConcurrentHashMap.newKeySet();

    public OpenSearchDocIndexer(@Value("${easydoc.elasticsearch.url:http://127.0.0.1:9200}") String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    @Override
    public void postProcessIndexBuild(IndexDefinition definition) {
        prepared.remove(preparedKey(definition));
        if (!prepare(definition)) {
            throw new DocIndexException("索引[" + definition.indexName() + "]创建或更新失败");
        }
    }

    @Override
    public void postProcessIndexDrop(IndexDefinition definition) {
        deleteIndex(definition);
    }

    /**
     * Drops and creates the project's index with the definition's mapping.
     */
    public void recreate(IndexDefinition definition) {
        deleteIndex(definition);
        if (!prepare(definition)) {
            throw new DocIndexException("索引[" + definition.indexName() + "]创建失败");
        }
    }

    /**
     * Indexes the saved documents and removes the deleted ones in one bulk request. Failures are
     * logged; the documents stay in MariaDB and a reindex or resync writes them again.
     */
    public void write(IndexDefinition definition, Collection<JoinDoc> saved, Collection<String> deletedIds, boolean refresh) {
        if ((saved == null || saved.isEmpty()) && (deletedIds == null || deletedIds.isEmpty())) {
            return;
        }
        String index = definition.indexName();
        try {
            if (!prepare(definition)) {
                log.error("索引[{}]不可用，{}个文档未写入", index, saved == null ? 0 : saved.size());
                return;
            }
            StringBuilder body = new StringBuilder();
            if (saved != null) {
                for (JoinDoc doc : saved) {
                    body.append(DocJson.toJson(Map.of("index", Map.of("_index", index, "_id", doc.getUid())))).append('\n');
                    body.append(DocJson.toJson(doc)).append('\n');
                }
            }
            if (deletedIds != null) {
                for (String id : deletedIds) {
                    body.append(DocJson.toJson(Map.of("delete", Map.of("_index", index, "_id", id)))).append('\n');
                }
            }
            HttpResponse<String> resp = send("POST", "/_bulk" + (refresh ? "?refresh=wait_for" : ""),
                    body.toString(), "application/x-ndjson");
            if (resp.statusCode() >= 300) {
                log.error("索引[{}]批量写入失败: {} {}", index, resp.statusCode(), resp.body());
                return;
            }
            Map<String, Object> result = DocJson.toMap(resp.body());
            if (Boolean.TRUE.equals(result.get("errors"))) {
                log.error("索引[{}]批量写入部分失败: {}", index, firstError(result));
            }
        } catch (IOException e) {
            prepared.remove(preparedKey(definition));
            log.error("索引[{}]写入异常: {}", index, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("索引[{}]写入被中断", index);
        }
    }

    /**
     * The index mapping built from the definition (see the class comment).
     */
    public Map<String, Object> mapping(IndexDefinition definition) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("uid", Map.of("type", "keyword"));
        props.put("projectId", Map.of("type", "integer"));
        props.put("eventId", Map.of("type", "integer"));
        props.put("hospitalId", Map.of("type", "integer"));
        props.put("rootId", Map.of("type", "keyword"));
        props.put("baseId", Map.of("type", "keyword"));
        props.put("domainName", Map.of("type", "keyword"));
        props.put("domainType", Map.of("type", "short"));
        props.put("docTime", Map.of("type", "date", "format", DATE_FORMAT));
        props.put("uniqueSource", Map.of("type", "keyword", "ignore_above", 512));
        props.put("docInfo", Map.of("type", "object", "enabled", false));
        props.put("createUser", Map.of("type", "keyword"));
        props.put("createTime", Map.of("type", "date", "format", DATE_FORMAT));
        props.put("modifyUser", Map.of("type", "keyword"));
        props.put("modifyTime", Map.of("type", "date", "format", DATE_FORMAT));
        Map<String, Object> content = new LinkedHashMap<>();
        for (DomainInfo domain : definition.getDomains()) {
            for (FieldInfo field : domain.getFields()) {
                content.putIfAbsent(field.getName(), fieldMapping(field.getDataType()));
            }
        }
        props.put(FieldPool.CONTENT, Map.of("type", "object", "dynamic", true, "properties", content));
        Map<String, Object> mapping = new LinkedHashMap<>();
        mapping.put("dynamic", false);
        mapping.put("date_detection", false);
        mapping.put("properties", props);
        return mapping;
    }

    private static Map<String, Object> fieldMapping(FieldDataType type) {
        return switch (type) {
            case TEXT, TEXT_ARRAY -> Map.of("type", "text",
                    "fields", Map.of("keyword", Map.of("type", "keyword", "ignore_above", 256)));
            case KEYWORD, KEYWORD_ARRAY, TEXT_BOOLEAN -> Map.of("type", "keyword", "ignore_above", 1024);
            case NUMBER -> Map.of("type", "double");
            case NUMBER_INT -> Map.of("type", "long");
            case DATE, DATE_TIME -> Map.of("type", "date", "format", DATE_FORMAT);
        };
    }

    /**
     * Creates the index, or adds the definition's fields to its mapping; once per definition
     * version.
     */
    private boolean prepare(IndexDefinition definition) {
        String key = preparedKey(definition);
        if (prepared.contains(key)) {
            return true;
        }
        String index = definition.indexName();
        try {
            Map<String, Object> mapping = mapping(definition);
            HttpResponse<String> head = send("HEAD", "/" + index, null, null);
            if (head.statusCode() == 404) {
                int declared = countFields(mapping);
                int limit = Math.max(definition.getFieldLimit() == null ? 1000 : definition.getFieldLimit(), declared + 200);
                int shards = definition.getShards() == null || definition.getShards() < 1 ? 1 : definition.getShards();
                Map<String, Object> settings = new LinkedHashMap<>();
                settings.put("number_of_shards", shards);
                settings.put("number_of_replicas", 0);
                settings.put("mapping.total_fields.limit", limit);
                settings.put("mapping.ignore_malformed", true);
                Map<String, Object> body = Map.of("settings", Map.of("index", settings), "mappings", mapping);
                HttpResponse<String> resp = send("PUT", "/" + index, DocJson.toJson(body), "application/json");
                if (resp.statusCode() >= 300 && !resp.body().contains("resource_already_exists_exception")) {
                    log.error("索引[{}]创建失败: {} {}", index, resp.statusCode(), resp.body());
                    return false;
                }
                log.info("索引[{}]已创建", index);
            } else if (head.statusCode() < 300) {
                Map<String, Object> body = Map.of("properties", mapping.get("properties"));
                HttpResponse<String> resp = send("PUT", "/" + index + "/_mapping", DocJson.toJson(body), "application/json");
                if (resp.statusCode() >= 300) {
                    log.warn("索引[{}]映射更新未完全生效: {} {}", index, resp.statusCode(), resp.body());
                }
            } else {
                log.error("索引[{}]状态查询失败: {}", index, head.statusCode());
                return false;
            }
            prepared.add(key);
            return true;
        } catch (IOException e) {
            log.error("OpenSearch[{}]不可用: {}", baseUrl, e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void deleteIndex(IndexDefinition definition) {
        String index = definition.indexName();
        prepared.removeIf(k -> k.startsWith(index + "@"));
        try {
            HttpResponse<String> resp = send("DELETE", "/" + index, null, null);
            if (resp.statusCode() >= 300 && resp.statusCode() != 404) {
                throw new DocIndexException("索引[" + index + "]删除失败: " + resp.body());
            }
        } catch (IOException e) {
            throw new DocIndexException("OpenSearch不可用: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DocIndexException("索引[" + index + "]删除被中断");
        }
    }

    @SuppressWarnings("unchecked")
    private static int countFields(Map<String, Object> mapping) {
        int count = 0;
        Object props = mapping.get("properties");
        if (props instanceof Map<?, ?> map) {
            for (Object v : map.values()) {
                count++;
                if (v instanceof Map<?, ?> m) {
                    count += countFields((Map<String, Object>) m);
                    if (m.get("fields") instanceof Map<?, ?> f) {
                        count += f.size();
                    }
                }
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static Object firstError(Map<String, Object> result) {
        if (result.get("items") instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof Map<?, ?> m) {
                    for (Object op : m.values()) {
                        if (op instanceof Map<?, ?> o && o.get("error") != null) {
                            return ((Map<String, Object>) o).get("error");
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String preparedKey(IndexDefinition definition) {
        return definition.indexName() + "@" + definition.getVersion() + "@" + definition.getEventId();
    }

    private HttpResponse<String> send(String method, String path, String body, String contentType)
            throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(60));
        if (body == null) {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            b.header("Content-Type", contentType).method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }
}
