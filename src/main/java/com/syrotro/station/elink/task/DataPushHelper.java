/*
 * Builds and caches one data-transform per project, event and hospital key, and pushes single
 * source records through load, transform and index steps. The two static maps work together:
 * contextCache holds the built transform, and contextVersion holds the latest timestamp stored by
 * refresh. getDataTransform reuses a cached transform only while its version is at least that
 * timestamp. pushOne loads a record, picks its hospital id, transforms and tags it, indexes it,
 * and writes a PushLog for every outcome except cancellation. count and maxValue run configured
 * SQL through DataLoader, and terminateTaskPool stops an executor.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.elink.service.MappingConfigService;
import com.syrotro.station.elink.task.exception.CountMhsException;
import com.syrotro.station.elink.task.model.PushLog;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.dsl.DataTransform;
import org.easydoc.dsl.DefaultDataTransform;
import org.easydoc.dsl.TransformContext;
import org.easydoc.dsl.TransformResult;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.index.DocIndexOption;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.vo.IndexDocResult;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.load.DataLoader;
import org.easyloader.mysql.load.LoadConfig;
import org.springframework.stereotype.Component;
import org.station.core.tool.redis.LocalCacheHolder;
import org.station.core.tool.redis.RedisStreamUtil;

@RequiredArgsConstructor
@Component
@Slf4j
public class DataPushHelper implements LocalCacheHolder {

    /**
     * The same name is returned by cacheName and used as the channel in clearDataTransform's
     * publish call.
     */
    private static final String CACHE_NAME = "DATA_TRANSFORM";


    /**
     * Both maps are static, so all instances share them; keys have the form
     * "projectId_eventId_hospitalId", for example 3_7_12, and a null id appears as "null".
     */
    protected final static Map<String, DataTransform> contextCache = new ConcurrentHashMap<>(16);
    protected final static Map<String, Long> contextVersion = new ConcurrentHashMap<>(16);

    private final TaskService taskService;
    private final DocIndexService docIndexService;

    private final EtlTaskLogger etlTaskLogger;

    private final DataLoader dataLoader;

    private final MappingConfigService mappingConfigService;


    @Override
    public String cacheName() {
        return CACHE_NAME;
    }

    @Override
    public void refresh(String key, Object value, long timestamp) {
        // Only the timestamp is stored; the value argument is logged but not kept.
        contextVersion.put(key, timestamp);
        log.warn("{}上下文版本={}", key, value);
    }

    @Override
    public void evict(String key) {

    }

    public static void clearDataTransform(Integer projectId, Integer eventId, Integer hospitalId) {
        // The key must match the format built in getDataTransform, or the published timestamp will
        // never invalidate that entry.
        String cacheKey = projectId + "_" + eventId + "_" + hospitalId;
        RedisStreamUtil.publishUpdateEvent(CACHE_NAME, cacheKey, System.currentTimeMillis());
    }

    /**
     * 获取数据转换上下文，缓存版本过期时重新构建
     */
    public DataTransform getDataTransform(Integer projectId, Integer eventId, Integer hospitalId) {
        final String cacheKey = projectId + "_" + eventId + "_" + hospitalId;
        DefaultDataTransform ddt = (DefaultDataTransform) contextCache.get(cacheKey);
        if (Objects.nonNull(ddt)) {
            // With no recorded version the default is 0, so any cached transform whose version is
            // not negative is reused.
            Long oVersion = contextVersion.getOrDefault(cacheKey, 0L);
            // For example, if the recorded version is 1000 and the cached transform reports 900,
            // it is stale and falls through to be rebuilt.
            if (ddt.getVersion() >= oVersion) {
                return ddt;
            }
            // The two-argument remove succeeds only while the key still maps to this exact
            // instance, so among concurrent callers only one closes it.
            if (contextCache.remove(cacheKey, ddt)) {
                ddt.close();
            }
        }

        // computeIfAbsent is atomic on ConcurrentHashMap, so racing callers build at most one new
        // transform per key.
        return contextCache.computeIfAbsent(cacheKey, k -> {
            log.warn("初始化数据转换上下文 {}", cacheKey);
            TransformContext context = mappingConfigService.buildTransformContext(projectId, eventId, hospitalId);
            return new DefaultDataTransform(context);
        });
    }


    /**
     * 查询最大值
     *
     * @param maxSql 最大值查询 sql
     * @return 最大值
     */
    public Long maxValue(final String maxSql) {
        log.info("最大值查询sql: ## {} ##", maxSql);
        Long max;
        // Any failure from the loader is logged and replaced by a CountMhsException with a fixed
        // message, so callers never see the original exception type.
        try {
            max = dataLoader.maxBySql(maxSql);
        } catch (Exception e) {
            log.error("主表条件查询异常：", e);
            throw new CountMhsException("主表按条件查询异常，请检查配置参数");
        }
        log.info("最大值为: {}", max);
        return max;
    }

    public int count(final String countSql) {
        log.info("总数量查询sql: ## {} ##", countSql);

        int totalRows;
        try {
            totalRows = dataLoader.countBySql(countSql);
        } catch (Exception e) {
            log.error("主表条件查询异常：", e);
            throw new CountMhsException("主表按条件查询异常，请检查配置参数");
        }
        log.info("总推送列表长度为: {}", totalRows);
        return totalRows;
    }


    /**
     * 单条推送
     */
    public Boolean pushOne(LoadConfig config,
                           DbConnInfo connInfo,
                           DataTransform dt,
                           IndexDefinition definition,
                           DocIndexOption option,
                           Map<String, Object> history,
                           Integer redirectHospital,
                           Integer taskId,
                           PushLog.Builder plb) {
        // Computed before the try block so every catch branch can record it; a missing main column
        // becomes the string "null".
        String historyId = String.valueOf(history.get(config.getMainColumn()));
        try {
            // A cancelled task returns false without writing any PushLog.
            if (taskService.isCanceled(taskId)) {
                log.warn("推送任务[ id: {} ]已取消", taskId);
                return false;
            }

            long start = System.currentTimeMillis();
            Map<String, Object> hisData = dataLoader.loadByMainInfo(config, connInfo, history);
            long lodaDataTime = System.currentTimeMillis() - start;

            // A positive redirect id overrides the row's id, and the row's _HOSPITAL_ID_ is used
            // only when it is an Integer. option and plb are changed in place, so when neither
            // branch applies they keep whatever hospital id they already held.
            if (redirectHospital != null && redirectHospital > 0) {
                option.hospitalId(redirectHospital);
                plb.hospitalId(redirectHospital);
            } else if (hisData.get("_HOSPITAL_ID_") instanceof Integer hid) {
                option.hospitalId(hid);
                plb.hospitalId(hid);
            }

            long mappingStart = System.currentTimeMillis();
            TransformResult data = dt.transform(hisData);
            long mappingTime = System.currentTimeMillis() - mappingStart;

            //打标
            data.info("sourceDb", connInfo.getDatabase());
            data.info("sourceType", option.getSourceType());

            Map<String, Object> source = data.data();
            // The transform has already run on hisData, so it still saw __merge; the remove only
            // drops it from hisData after reading it.
            if (hisData.remove("__merge") instanceof Integer merge) {
                option.mergeType(merge);
            }

            IndexDocResult result = docIndexService.imp(definition, source, option);
            // The time since the transform finished, which covers tagging and the index call; for
            // example, mappingStart 1000, mappingTime 40 and a current time of 1100 give 60.
            long indexTime = System.currentTimeMillis() - mappingStart - mappingTime;
            long totalTime = System.currentTimeMillis() - start;

            log.info("推送完成### emrId: {}, baseId: {}, loading: {}, mapping: {}, index: {}, total: {}", historyId, result.getBaseId()
                    , lodaDataTime, mappingTime, indexTime, totalTime);
            // On success the log timestamp is the start of loading, but the failure branches use
            // the time of the failure.
            plb.emrId(historyId)
                    .baseId(result.getBaseId())
                    .rootId(result.getRootId())
                    .status(200)
                    .timestamp(start)
                    .mappingTime(mappingTime)
                    .totalTime(totalTime);

            etlTaskLogger.logging(definition, plb.build());
            return true;
        } catch (DataTransformException e) {
            // The status comes from the exception's own code, and baseId and rootId stay unset on
            // this path.
            plb.emrId(historyId)
                    .status(e.getCode())
                    .message(e.getMessage())
                    .timestamp(System.currentTimeMillis());
            etlTaskLogger.logging(definition, plb.build());
        } catch (Exception e) {
            log.error("推送过程异常", e);
            plb.emrId(historyId)
                    .status(500)
                    .message(e.getMessage())
                    .timestamp(System.currentTimeMillis());
            etlTaskLogger.logging(definition, plb.build());
        }
        return false;
    }


    /**
     * shutdownNow interrupts running tasks and drops queued ones, which are only counted in the
     * debug log. The result is always present: true even when the 15-second wait times out, and
     * false only if this thread is interrupted while waiting.
     */
    Optional<Boolean> terminateTaskPool(ExecutorService taskExecPool) {
        List<Runnable> runnables = taskExecPool.shutdownNow();
        if (log.isDebugEnabled()) {
            log.debug("已加入线程池任务队列，但未开始执行的任务数量 = {}", runnables.size());
        }
        try {
            boolean terRet = taskExecPool.awaitTermination(15, TimeUnit.SECONDS);
            if (!terRet) {
                log.warn("已开始执行的任务执行超时");
            }
        } catch (InterruptedException ignore) {
            return Optional.of(false);
        }
        return Optional.of(true);
    }


}
