/*
 * Builds IndexDefinition objects for a whole project or for one project event from their current
 * released metadata, and keeps them in a static in-process map keyed "P<projectId>" or
 * "E<projectId>_<eventId>". The public getters go through the build methods, which return the
 * cached entry or load project info, release and event data from the two services. They copy
 * release domains and fields into a builder, then override index settings from the project info.
 * The reset methods and refresh drop an entry whose version no longer matches. The reset methods
 * also publish the new version through RedisStreamUtil, and refresh rebuilds the entry at once.
 */
package com.syrotro.station.metadata.release;

import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.model.ProjectInfo;
import com.syrotro.station.metadata.service.ProjectEventInfoService;
import com.syrotro.station.metadata.service.ProjectInfoService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.IndexDefinition;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.station.core.tool.redis.LocalCacheHolder;
import org.station.core.tool.redis.RedisStreamUtil;

@Component
@RequiredArgsConstructor
@Slf4j
public class IndexDefinitionFactoryImpl implements IndexDefinitionFactory, LocalCacheHolder
{
    /**
     * Returned by cacheName and passed with each published update event.
     */
    private static final String CACHE_NAME = "INDEX_DEFINITION";

    /**
     * Static, so the static reset methods and every instance share one map; an entry stays until a
     * version mismatch removes it.
     */
    private static final Map<String, IndexDefinition> definitionCache = new ConcurrentHashMap<>(32);

    private final ProjectInfoService projectInfoService;

    private final ProjectEventInfoService projectEventInfoService;

    private static String projectCacheKey(Integer projectId)
    {
        // Project keys are "P" followed by the id, so 12 gives "P12"; refresh parses the id back
        // from everything after the first character.
        return "P" + projectId;
    }

    private static String eventCacheKey(Integer projectId, Integer eventId)
    {
        // Event keys look like "E12_5" for project 12, event 5; refresh splits on the first
        // underscore, so the two parts must stay in this order.
        return "E" + projectId + "_" + eventId;
    }

    /**
     * Removes the local project entry only when it exists with a version different from the given
     * one; the publish step runs in every case, including when nothing was cached.
     */
    public static void resetProjectVersion(@NonNull Integer projectId, String version)
    {
        String cacheKey = projectCacheKey(projectId);
        IndexDefinition definition = definitionCache.get(cacheKey);
        if (definition != null && !definition.getVersion()
                .equals(version))
        {
            IndexDefinition old = definitionCache.remove(cacheKey);
            log.warn("P删除旧项目定义本地缓存 {} = {}", cacheKey, old.getClass()
                    .getName() + "@" + Integer.toHexString(old.hashCode()));
        }
        RedisStreamUtil.publishUpdateEvent(CACHE_NAME, cacheKey, version);
    }

    /**
     * Same rule as resetProjectVersion but for the event key; an entry whose version equals the
     * given one is kept.
     */
    public static void resetEventVersion(@NonNull Integer projectId, @NonNull Integer eventId, String version)
    {
        String cacheKey = eventCacheKey(projectId, eventId);
        IndexDefinition definition = definitionCache.get(cacheKey);
        if (definition != null && !definition.getVersion()
                .equals(version))
        {
            IndexDefinition old = definitionCache.remove(cacheKey);
            log.warn("E删除旧项目事件定义本地缓存 {}: {}", cacheKey, old.getClass()
                    .getName() + "@" + Integer.toHexString(old.hashCode()));
        }
        RedisStreamUtil.publishUpdateEvent(CACHE_NAME, cacheKey, version);
    }

    @Override
    public String cacheName()
    {
        return CACHE_NAME;
    }

    /**
     * Keys starting with "P" or "E" are handled and any other key is ignored. A stale entry is
     * removed first, so the following getter call misses the cache and rebuilds from the services.
     * If the cached version already equals value's toString form, the getter just returns the
     * cached entry.
     */
    @Override
    public void refresh(String key, Object value, long timestamp)
    {
        if (key.startsWith("P"))
        {
            IndexDefinition definition = definitionCache.get(key);
            String version = value.toString();
            if (definition != null && !definition.getVersion()
                    .equals(version))
            {
                IndexDefinition old = definitionCache.remove(key);
                log.warn("删除旧项目定义本地缓存 {} = {}", key, old.getClass()
                        .getName() + "@" + Integer.toHexString(old.hashCode()));
            }
            // Everything after "P" is the project id; a non-numeric remainder makes parseInt throw
            // NumberFormatException.
            Integer projectId = Integer.parseInt(key.substring(1));
            definition = getByProject(projectId);
            log.warn("刷新项目定义本地缓存 {} = {}", key, definition.getClass()
                    .getName() + "@" + Integer.toHexString(definition.hashCode()));
        }
        else if (key.startsWith("E"))
        {
            IndexDefinition definition = definitionCache.get(key);
            String version = value.toString();
            if (definition != null && !definition.getVersion()
                    .equals(version))
            {
                IndexDefinition old = definitionCache.remove(key);
                log.warn("删除旧项目事件定义本地缓存 {} = {}", key, old.getClass()
                        .getName() + "@" + Integer.toHexString(old.hashCode()));
            }
            // For "E12_5", index is 3, so substring(1, 3) gives project 12 and substring(4) gives
            // event 5.
            int index = key.indexOf("_");
            Integer projectId = Integer.parseInt(key.substring(1, index));
            Integer eventId = Integer.parseInt(key.substring(index + 1));
            definition = getByProjectAndEvent(projectId, eventId);
            log.warn("刷新项目事件定义本地缓存 {} = {}", key, definition.getClass()
                    .getName() + "@" + Integer.toHexString(definition.hashCode()));
        }
    }

    @Override
    public void evict(String key)
    {
    }

    @NonNull
    @Override
    public synchronized IndexDefinition getByProject(Integer projectId)
    {
        return buildWithProject(projectId);
    }

    @NonNull
    @Override
    public synchronized IndexDefinition getByProjectAndEvent(Integer projectId, Integer eventId)
    {
        return buildWithProjectAndEvent(projectId, eventId);
    }

    /**
     * On a miss the release is looked up by the project's current version, so the definition's
     * version is that release's projectVersion.
     */
    private IndexDefinition buildWithProject(Integer projectId)
    {
        String cacheKey = projectCacheKey(projectId);
        IndexDefinition definition = definitionCache.get(cacheKey);
        if (definition != null)
        {
            return definition;
        }
        long start = System.currentTimeMillis();
        ProjectInfo info = projectInfoService.currentInfo(projectId);
        ProjectRelease release = projectInfoService.releaseByVersion(projectId, info.getProjectVersion());
        ProjectEventInfo eventInfo = projectEventInfoService.getMainEvent(projectId);
        IndexDefinition.Builder builder = buildFromProjectRelease(release);
        // A project-wide definition uses CROSS_EVENT as its own event id; mainEventId is the
        // project's main event, or CROSS_EVENT when the project has none.
        builder.eventId(IndexDefinition.CROSS_EVENT);
        // Replaces the index name that buildFromProjectRelease took from the release's dbName with
        // the current project info's dbName.
        builder.indexName(info.getDbName());
        builder.mainEventId(eventInfo != null ? eventInfo.getId() : IndexDefinition.CROSS_EVENT);
        // 以项目信息执行优先级更高
        builder.partitions(info.getPartitions());
        builder.shards(info.getShards());
        builder.fieldLimit(info.getFieldLimit());
        definition = builder.build();
        // Stored only after every build step succeeds, so a failing service call or conversion
        // leaves no entry behind.
        definitionCache.put(cacheKey, definition);
        log.warn("构建#{}项目定义内存对象，耗时={}ms", cacheKey, (System.currentTimeMillis() - start));
        return definition;
    }

    private IndexDefinition buildWithProjectAndEvent(Integer projectId, Integer eventId)
    {
        // 项目下无 事件id为null 或 为少于1的数字,依据主事件
        if (eventId == null || eventId < 1)
        {
            // For example, eventId 0 where the main event is 5 becomes 5, so the result is cached
            // under "E<projectId>_5", the same key a direct call with 5 uses; this may first build
            // and cache the project definition.
            eventId = buildWithProject(projectId).getMainEventId();
        }
        // 项目开关事件，即为全项目事件
        if (eventId < 1)
        {
            // Returning here caches nothing under an event key.
            return buildWithProject(projectId);
        }
        String cacheKey = eventCacheKey(projectId, eventId);
        IndexDefinition definition = definitionCache.get(cacheKey);
        if (definition != null)
        {
            return definition;
        }
        long start = System.currentTimeMillis();
        ProjectInfo info = projectInfoService.currentInfo(projectId);
        // The event release is chosen by the event's current version, and that version, not the
        // release's projectVersion, becomes the definition's version below.
        ProjectEventInfo eventInfo = projectEventInfoService.currentInfo(projectId, eventId);
        ProjectEventRelease eventRelease = projectEventInfoService.releaseByVersion(projectId, eventId,
                eventInfo.getEventVersion());
        IndexDefinition.Builder builder = buildFromProjectRelease(eventRelease);
        // 以项目信息执行优先级更高
        builder.partitions(info.getPartitions());
        builder.shards(info.getShards());
        builder.fieldLimit(info.getFieldLimit());
        // Here mainEventId is the resolved event itself, unlike the project definition, where it
        // is the project's main event.
        builder.mainEventId(eventId);
        builder.indexName(info.getDbName());
        // The definition's event id comes from the release record, not from the eventId argument.
        definition = builder.eventId(eventRelease.getEventId())
                .version(String.valueOf(eventInfo.getEventVersion()))
                .build();
        definitionCache.put(cacheKey, definition);
        log.warn("构建#{}项目事件定义内存对象，耗时={}ms", cacheKey, (System.currentTimeMillis() - start));
        return definition;
    }

    /**
     * Copies release metadata into a fresh builder: project id, index name, features and
     * projectVersion as text. It then adds one domain per ProjectDomainField in list order, each
     * with its fields in list order. Callers override the index name, and for events the version,
     * afterwards.
     */
    private IndexDefinition.Builder buildFromProjectRelease(final ProjectRelease release)
    {
        IndexDefinition.Builder definitionBuilder = IndexDefinition.builder()
                .projectId(release.getProjectId())
                .indexName(release.getDbName())
                .feature(release.getFeatures())
                .version(String.valueOf(release.getProjectVersion()));
        for (ProjectDomainField pdf : release.getDomains())
        {
            ProjectDomain pd = pdf.getDomain();
            // domain定义
            definitionBuilder.domain(db -> {
                db.type(pd.getDomainType())
                        .repeatable(pd.repeatable())
                        .name(pd.getName())
                        .label(pd.getLabel())
                        .features(pd.getFeatures())
                        .uniqueKeys(pd.uniqueKeysArray())
                        .uniqueKeys2(pd.uniqueKeys2Array())
                        .uniqueKeys3(pd.uniqueKeys3Array())
                        .position(pd.getPosition())
                        .timeSeriesKey(pd.getTimeSeriesKey())
                        .minuteDiff(pd.getMinuteDiff());
                for (ProjectField field : pdf.getFields())
                {
                    // field定义
                    db.field(f -> f.label(field.getLabel())
                            .name(field.getName())
                            .dataType(FieldDataType.valueOf(field.getDataType()))
                            .position(field.getPosition())
                            .dicCode(field.getDicCode())
                            .maxValue(field.getMaxValue())
                            .minValue(field.getMinValue())
                            .sunit(field.getSunit())
                            .hospitals(field.hospitalIds())
                            .features(field.getFeatures()));
                }
                return db;
            });
        }
        return definitionBuilder;
    }
}
