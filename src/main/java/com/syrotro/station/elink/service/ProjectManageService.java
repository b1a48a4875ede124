/*
 * Runs project-level index maintenance jobs and keeps records of manage tasks. Each index job
 * resolves the project's IndexDefinition and hands the work to the easydoc index services.
 * Progress is tracked through a CacheScrollDocAction on the "PROJECT:INDEX" cache, under the key
 * "P" + projectId, and most jobs evict that key when they finish. indexProcess reads that entry
 * and cancelProject signals through it, so indexHasNoTask treats a missing entry as an idle
 * project. Task records are created in process state and later marked canceled, failed or
 * succeeded. repostProjectEventByQuery is the only job that closes its own record, so its taskId
 * should come from createTask.
 */
package com.syrotro.station.elink.service;

import com.google.common.util.concurrent.MoreExecutors;
import com.syrotro.station.elink.model.ProjectManageTask;
import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.metadata.event.ProjectReleasedEvent;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.ElasticDocSearch;
import org.easydoc.elasticsearch.param.HistoryDocSearchParam;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexBuildPostProcesser;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.IndexDropPostProcesser;
import org.easydoc.index.IndexPostProcessContext;
import org.easydoc.index.impl.DocIndexOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.mysql.CacheScrollDocAction;
import org.springframework.cache.Cache;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.utils.JsonUtil;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Slf4j
@Component
@RequiredArgsConstructor
public class ProjectManageService extends IntIdService<ProjectManageTask> {

    private final IndexDefinitionFactory definitionFactory;
    private final IndexDocOperations indexDocOperations;
    private final DocIndexOperations docIndexOperations;
    private final DocIndexService docIndexService;
    private final ElasticDocSearch elasticDocSearch;
    /**
     * Spring fills this with every bean of the type. refreshByProjectVersion skips the loop when
     * the list is empty, while removeProjectStore loops over indexDropPostProcessers directly.
     */
    private final List<IndexBuildPostProcesser> indexBuildPostProcessers;
    private final List<IndexDropPostProcesser> indexDropPostProcessers;

    /**
     * Order(1) runs this listener before other ProjectReleasedEvent listeners that have higher
     * order values. Without Async it runs on the publishing thread, so the publisher waits for
     * every build post-processor.
     */
    @Order(1)
    @EventListener(ProjectReleasedEvent.class)
    public void onProjectRelease(ProjectReleasedEvent event) {
        log.warn("项目字段结构版本发布事件回调：项目存储索引更新");
        Integer projectId = event.getProjectId();
        refreshByProjectVersion(projectId);
    }

    public void refreshByProjectVersion(Integer projectId) {
        // Nothing is built here directly. Each build post-processor receives the same freshly
        // resolved definition, in list order.
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        if (CollectionUtils.isNotEmpty(indexBuildPostProcessers)) {
            for (IndexBuildPostProcesser processer : indexBuildPostProcessers) {
                processer.postProcessIndexBuild(definition);
            }
        }
    }

    public void removeProjectStore(Integer projectId) {
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        for (IndexDropPostProcesser processer : indexDropPostProcessers) {
            processer.postProcessIndexDrop(definition);
        }
    }


    /**
     * The caller returns at once and the job runs on elinkTaskExecutor. Its only visible progress
     * is the cache entry that indexProcess reads.
     */
    @Async("elinkTaskExecutor")
    public void reindexProject(Integer projectId) {
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        // The action writes progress under key while reindex scrolls. The returned count is the
        // number of main documents.
        int count = indexDocOperations.reindex(definition, new CacheScrollDocAction(cache, key));
        log.info("索引重建完成，主体文档数量：{} = {}", key, count);
        // Eviction makes indexHasNoTask true again. It is skipped if reindex throws, so the entry
        // is then left in place.
        cache.evict(key);
    }

    @Async("elinkTaskExecutor")
    public void resyncProject(Integer projectId) {
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        CacheScrollDocAction action = new CacheScrollDocAction(cache, key);
        // The supplier returns a per-document consumer. Each scrolled document triggers
        // docIndexService.resyncDocsByRootId for its hospital id and its root id as a string.
        int count = indexDocOperations.scrollDocInType(definition, (short) 1, null, action, () ->
                doc -> {
                    Integer hid = doc.getHospitalId();
                    String rootId = String.valueOf(doc.getRootId());
                    docIndexService.resyncDocsByRootId(definition, hid, rootId);
                });
        log.warn("索引重构完成，index = {}, count = {}", definition.getIndexName(), count);
        cache.evict(key);
    }

    @Async("elinkTaskExecutor")
    public void repostProjectEvent(Integer projectId, Integer eventId) {
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");
        // Differs from repostProjectEventHospital only in passing null instead of a hospital id
        // list.
        int count = docIndexService.executeBasePostScript(projectId, eventId, null, new CacheScrollDocAction(cache, key));
        log.info("repost event down, total：{} = {}", key, count);
        cache.evict(key);
    }

    @Async("elinkTaskExecutor")
    public void repostProjectEventByQuery(Integer taskId, HistoryDocSearchParam param) {
        Integer projectId = param.projectId();
        Integer eventId = param.eventId();
        // The definition comes from the static supplier keyed by project and event, not from
        // definitionFactory.
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId, eventId);
        IndexPostProcessContext.EventPostProcessWrapper wrapper = IndexPostProcessContext.eventWrapper(definition, definition.getEventId(), null);
        // On this early return the task record is never passed to fail or success, so it stays in
        // process state.
        if (Objects.isNull(wrapper)) {
            log.warn("项目【{}】无事件后处理过程", projectId);
            return;
        }
        log.info("(Query)执行事件后处理过程，开始执行={}", JsonUtil.toJson(param));
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");

        CacheScrollDocAction docAction = new CacheScrollDocAction(cache, key);
        // start() runs before any document is scrolled, and the finally block pairs it with
        // close().
        docAction.start();
        // This is a one-element array so the scroll lambda can change it. It counts documents
        // submitted, not documents finished.
        int[] done = new int[]{0};

        // Shutting the executor down in the finally block waits for all submitted tasks, so
        // docAction.close() and success or fail run only after every document has been
        // post-processed.
        ExecutorService executor = Executors.newFixedThreadPool(16);
        // Holds the first failure from the worker threads or from the scroll. compareAndSet(null,
        // ...) keeps later errors from replacing it.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        try {
            // A fixed pool's queue is unbounded. The 32 permits cap queued plus running documents,
            // and acquire blocks the scroll callback until a worker finishes.
            final Semaphore semaphore = new Semaphore(32);
            elasticDocSearch.scrollSearch(definition, param, Integer.MAX_VALUE, JoinDoc.class, docs -> {
                for (JoinDoc doc : docs) {
                    try {
                        semaphore.acquire();
                        executor.submit(() -> {
                            try {
                                docIndexOperations.runWithBasePostProcessWrapper(definition, wrapper, doc.getHospitalId(), doc.getBaseId());
                            } catch (Throwable t) {
                                failure.compareAndSet(null, t);
                            } finally {
                                // Releasing in finally keeps the permit count at 32 even when a
                                // document's post-process throws. The first such exception is
                                // kept and marks the task as failed.
                                semaphore.release();
                            }
                        });
                    } catch (InterruptedException e) {
                        // Interruption leaves the scroll as a RuntimeException. The catch below
                        // records it as the failure.
                        throw new RuntimeException(e);
                    }
                }
                done[0] += docs.size();
                // Progress moves forward after each batch is submitted, so it can run ahead of the
                // work actually finished.
                docAction.resetCursor(done[0], 1L);
            });
        } catch (RuntimeException e) {
            // Only RuntimeException is recorded here. An Error propagates after the finally block
            // runs.
            failure.compareAndSet(null, e);
        } finally {
            // Long.MAX_VALUE nanoseconds is about 292 years, so this waits for every submitted
            // document before close().
            MoreExecutors.shutdownAndAwaitTermination(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            docAction.close();
        }
        if (Objects.nonNull(failure.get())) {
            log.error("(Query)执行事件后处理过程，执行失败", failure.get());
            // String.valueOf gives the exception class plus its message, cut to 1000 characters so
            // it fits the record.
            fail(taskId, StringUtils.left(String.valueOf(failure.get()), 1000));
            return;
        }
        // After three batches of 100, 100 and 37 documents, done[0] is 237, and that count is
        // stored as doneCount.
        success(taskId, done[0]);
        log.info("(Query)执行事件后处理过程，已完成={}", done[0]);
    }


    @Async("elinkTaskExecutor")
    public void repostProjectEventHospital(Integer projectId, Integer eventId, List<Integer> hospitalIds) {
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");
        // hospitalIds is passed through as given, and the job's progress shares the project-wide
        // key.
        int count = docIndexService.executeBasePostScript(projectId, eventId, hospitalIds, new CacheScrollDocAction(cache, key));
        log.info("repost event down, hospitalId = {}, total：{} = {}", hospitalIds, key, count);
        cache.evict(key);
    }

    @Async("elinkTaskExecutor")
    public void repostProject(Integer projectId, List<Integer> hospitalIds) {
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");
        int count = docIndexService.executeRootPostScript(projectId, hospitalIds, new CacheScrollDocAction(cache, key));
        log.info("repost root down, total：{} = {}", key, count);
        cache.evict(key);
    }

    @Async("elinkTaskExecutor")
    public void removeDocsInHospitals(Integer projectId, List<Integer> hospitalIds) {
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");
        int count = docIndexService.clearEventInHospitals(projectId, hospitalIds, new CacheScrollDocAction(cache, key));
        log.info("delete docs down, hospitalIds = {}, total：{} = {}", hospitalIds, key, count);
        cache.evict(key);
    }

    /**
     * The running job's action instance is not kept anywhere. Cancellation therefore goes through
     * a new action built over the same cache and key.
     */
    public void cancelProject(Integer projectId) {
        String key = "P" + projectId;
        Cache cache = CacheUtil.getCache("PROJECT:INDEX");
        new CacheScrollDocAction(cache, key).cancel();
    }

    /**
     * Returns whatever Integer the running job's action stored under the key. It is null when no
     * job has written one or after eviction.
     */
    public Integer indexProcess(Integer projectId) {
        String key = "P" + projectId;
        return CacheUtil.getCache("PROJECT:INDEX").get(key, Integer.class);
    }

    public boolean indexHasNoTask(Integer projectId) {
        return Objects.isNull(indexProcess(projectId));
    }

    public String catIndexMapping(Integer projectId) {
        return elasticDocSearch.getIndexMapping(IndexDefinitionSupplier.get(projectId));
    }

    //////////////////TASK RECORD///////////////////////

    private Condition buildQuery(@NonNull ProjectManageTask query) {
        Condition condition = new Condition(ProjectManageTask.class);
        Example.Criteria criteria = condition.createCriteria();
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (Objects.nonNull(query.getEventId())) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (Objects.nonNull(query.getStartDate())) {
            criteria.andGreaterThan("startDate", query.getStartDate());
        }
        if (Objects.nonNull(query.getStopDate())) {
            criteria.andLessThan("startDate", query.getStopDate());
        }
        return condition;
    }

    public PageResult<ProjectManageTask> pageList(@NonNull PageQuery<ProjectManageTask> pageQuery) {
        // A null query is rejected before getOrDefaultQuery is reached.
        Assert.notNull(pageQuery.getQuery(), "查询条件为空");
        ProjectManageTask query = pageQuery.getOrDefaultQuery(ProjectManageTask::new);
        Condition condition = buildQuery(query);
        // Newest tasks come first.
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }

    /**
     * A new task starts in process state with doneCount 0. The returned id is read from data after
     * insertOne, and insertOne is the step that fills it in.
     */
    public Integer createTask(Integer projectId, Integer eventId, String taskType, String paramJson, String userId) {
        Assert.notNull(projectId, "项目ID为空");
        Assert.notNull(eventId, "项目事件ID为空");
        Assert.notNull(taskType, "任务类型为空");
        ProjectManageTask data = new ProjectManageTask();
        data.setProjectId(projectId);
        data.setEventId(eventId);
        data.setTaskType(taskType);
        data.setParamJson(paramJson);
        data.setTaskStatus(TaskStatus.process.name());
        data.setStartDate(new Date());
        data.setDoneCount(0);
        data.setCreateUser(userId);
        int ret = insertOne(data);
        // Anything other than exactly one inserted row throws IllegalArgumentException.
        Assert.isTrue(ret == 1, "创建任务记录失败");
        return data.getId();
    }

    /**
     * Only the record changes here. cancelProject is the separate call that signals a running
     * index job.
     */
    public void cancelTask(Integer taskId) {
        ProjectManageTask entity = new ProjectManageTask();
        entity.setId(taskId);
        entity.setStopDate(new Date());
        entity.setTaskStatus(TaskStatus.canceled.name());
        int ret = this.update(entity);
        // The assertion throws when no row matched, for example for an unknown taskId.
        Assert.isTrue(ret == 1, "数据更新失败");
    }

    public void fail(Integer taskId, String message) {
        ProjectManageTask entity = new ProjectManageTask();
        entity.setId(taskId);
        entity.setStopDate(new Date());
        entity.setErrMsg(message);
        entity.setTaskStatus(TaskStatus.failed.name());
        int ret = this.update(entity);
        Assert.isTrue(ret == 1, "数据更新失败");
    }

    public void success(Integer taskId, int count) {
        ProjectManageTask entity = new ProjectManageTask();
        entity.setId(taskId);
        entity.setDoneCount(count);
        entity.setStopDate(new Date());
        entity.setTaskStatus(TaskStatus.succeed.name());
        int ret = this.update(entity);
        Assert.isTrue(ret == 1, "数据更新失败");
    }

    /**
     * Among the shown methods only createTask (with 0) and success write doneCount. This reads 0
     * for a task until it succeeds.
     */
    public Integer progressTask(Integer taskId) {
        ProjectManageTask data = this.get(taskId);
        Assert.notNull(data, "任务不存在");
        return data.getDoneCount();
    }

}
