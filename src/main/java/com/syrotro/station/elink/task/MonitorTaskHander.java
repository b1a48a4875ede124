/*
 * Runs one incremental round of the emr_data_monitor task. It reads one page of newly created rows
 * and then one page of modified rows from the task's EMR database, pushes each row in parallel
 * through DataPushHelper, and records each non-empty, fully pushed page as a child TransformTask.
 * A single SqlHelperHolder builds both page queries from the task's create and update bounds.
 * Fetching and pushing happen inside execute itself, create page first. The returned Runnable only
 * writes the advanced bounds and the created status back to the monitor task.
 */
package com.syrotro.station.elink.task;

import com.google.common.util.concurrent.MoreExecutors;
import com.syrotro.station.elink.model.MappingFilter;
import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.service.TransformTaskService;
import com.syrotro.station.elink.task.model.PushLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.dsl.DataTransform;
import org.easydoc.index.DocIndexOption;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.internal.IndexDefinition;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.dds.DbConnInfoFactory;
import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.DataLoader;
import org.easyloader.mysql.load.LoadConfig;
import org.easyloader.mysql.load.LoadConfigFactory;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.tool.thread.NamedThreadFactory;

/**
 * 实时监听数据导入新病历数据任务处理器
 */
@Slf4j
@Component
@AllArgsConstructor
public class MonitorTaskHander implements TaskHander {

    /**
     * Returned by taskName() as this handler's identifier.
     */
    public static final String TASK_NAME = "emr_data_monitor";

    private final TransformTaskService transformTaskService;

    private final DbConnInfoFactory dbConnInfoFactory;

    private final DataPushHelper pushHelper;

    private final LoadConfigFactory loadConfigFactory;

    private final DataLoader dataLoader;

    @Override
    public String taskName() {
        return TASK_NAME;
    }

    @Override
    public Runnable execute(@NonNull TransformTask task) {
        // update starts with only the id; createLeft and updateLeft are set on it only when the
        // matching page advanced.
        Integer monitorTaskId = task.getId();
        TransformTask update = new TransformTask();
        update.setId(monitorTaskId);
        // Chosen by disease type, this config supplies the table, the create and modify columns
        // with their types, the page size and the pool size.
        LoadConfig loadConfig = loadConfigFactory.instantByType(task.getDiseaseType());
        // The filter's basic SQL becomes the leading WHERE condition of every query built by the
        // holder.
        MappingFilter mappingFilter = transformTaskService.findFilter(task.getFilterId());
        Integer redirectHospital = mappingFilter.getRedirectHospital();
        Integer mergeType = mappingFilter.getMergeType();
        String basicSql = mappingFilter.basicSql();

        String emrDbName = task.getEmrDbName();
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(emrDbName);
        // Assert.notNull throws IllegalArgumentException when the name resolves to no connection,
        // before any query is run.
        Assert.notNull(connInfo, "数据库连接信息获取失败");
        // Set before dataLoader.selectBySql is called in executePageRecords.
        DbIdentifier.setIdentifierInfo(connInfo);

        // Both helpers share this holder's cursor. It starts at the task's cursorValue, or at
        // createLeft when that is null, and the page size is capped at 10000 inside the holder.
        SqlHelperHolder holder = SqlHelperHolder.of(loadConfig, task, basicSql,
                loadConfig.getPageSize().intValue());

        TransformTask cTask = buildFromOrigin(task);
        Long cMaxValue = executePageRecords(task, connInfo, loadConfig, holder.create(), cTask,
                mergeType, redirectHospital);
        // cMaxValue is null when the page was empty, a push failed or was interrupted, or the task
        // was canceled. In that case no child record is written and createLeft keeps its old value.
        if (Objects.nonNull(cMaxValue) && cTask.getTotalCount() > 0) {
            cTask.setDataFetch("add");
            // For a BIGINT create column cMaxValue is the last id plus one, e.g. last id 500 gives
            // 501, so the stored range is [createLeft ~ 501] and the next round's >= query starts
            // after 500.
            cTask.setCreateLeft(task.getCreateLeft());
            cTask.setCreateRight(cMaxValue);
            cTask.setRemark(String.format("%s, 在区间[%s ~ %s]新增了 %s 条", 
                cTask.getRemark(), task.getCreateLeft(), cMaxValue, cTask.getTotalCount()));
            transformTaskService.insertOne(cTask);
            update.setCreateLeft(cMaxValue);
        }

        TransformTask uTask = buildFromOrigin(task);
        // The update query also requires the create column to be at or below the holder's cursor;
        // neither page call here moves it, so it stays at its starting value.
        Long uMaxValue = executePageRecords(task, connInfo, loadConfig, holder.update(), uTask,
                mergeType, redirectHospital);
        if (Objects.nonNull(uMaxValue) && uTask.getTotalCount() > 0) {
            uTask.setDataFetch("update");
            uTask.setCreateLeft(task.getCreateLeft());
            uTask.setUpdateLeft(task.getUpdateLeft());
            // updateRight is the last modify value minus one on a full page, or the time one
            // second before the update helper was built when the page was short.
            uTask.setUpdateRight(uMaxValue);
            uTask.setRemark(String.format("%s, 在区间[%s ~ %s]更新了 %s 条",
                uTask.getRemark(), task.getUpdateLeft(), uMaxValue, uTask.getTotalCount()));
            transformTaskService.insertOne(uTask);
            update.setUpdateLeft(uMaxValue);
        }

        // The lambda captures cMaxValue and uMaxValue; either may be null, and %d then prints
        // "null" in the remark.
        return () -> {
            update.setTaskStatus(TaskStatus.created.name());
            update.setRemark(String.format("新增判定值更新[%d], 更新判定值更新[%d]", cMaxValue, uMaxValue));
            transformTaskService.update(update);
        };
    }


    /**
     * Copies the identity and database fields from the monitor task. Each child gets a fresh
     * dataBatch from the current time, and that batch also tags every PushLog of its page. The
     * status is preset to succeed.
     */
    private TransformTask buildFromOrigin(TransformTask task) {
        TransformTask entity = new TransformTask();
        entity.setProjectId(task.getProjectId());
        entity.setEventId(task.getEventId());
        entity.setHospitalId(task.getHospitalId());
        entity.setFilterId(task.getFilterId());
        entity.setTaskName("condition_push");
        // 任务终端信息
        entity.setEmrDbName(task.getEmrDbName());
        entity.setEmrDbHost(task.getEmrDbHost());
        entity.setDiseaseType(task.getDiseaseType());
        entity.setDataBatch(System.currentTimeMillis());
        entity.setTaskStatus(TaskStatus.succeed.name());
        entity.setExecutorIp(task.getExecutorIp());
        entity.setRemark(String.format("由任务[id:%d]创建", task.getId()));
        return entity;
    }


    /**
     * Returns null when the page is empty, a row push failed or was interrupted, or the task was
     * canceled during the pushes. Otherwise it returns the next bound from parseLastValue. An
     * exception inside the pool block is logged and lastValue is still returned.
     */
    private Long executePageRecords(TransformTask task, DbConnInfo connInfo, LoadConfig loadConfig, 
            SqlHelper helper, TransformTask childTask, Integer mergeType, Integer redirectHospital) {
        Integer monitorTaskId = task.getId();
        long start = System.currentTimeMillis();
        childTask.setStartDate(new Date());
        String partitionSql = helper.partitionSql();
        log.info("分片sql = {}", partitionSql);
        // Only one page is read per call; rows beyond the limit wait for a later round.
        List<Map<String, Object>> historys = dataLoader.selectBySql(partitionSql);
        int count = historys.size();
        // Set even when zero, because the caller checks totalCount before writing a child record.
        childTask.setTotalCount(count);
        if (count > 0) {
            // Parsed before pushing from the fetched rows; it is returned only if every push
            // succeeds.
            Long lastValue = helper.parseLastValue(historys);
            Integer projectId = childTask.getProjectId();
            Integer eventId = childTask.getEventId();
            Integer hospitalId = childTask.getHospitalId();
            // Fetched once per page and shared by every row push.
            DataTransform dataTransform = pushHelper.getDataTransform(projectId, eventId, hospitalId);
            IndexDefinition definition = IndexDefinitionSupplier.get(projectId, eventId);
            // Core and maximum pool size are equal, so the pool has a fixed number of threads.
            int mthread = loadConfig.getPoolSize();
            // The queue holds 10240 tasks and a page has at most 10000 rows, so every row fits
            // without rejection. Shutting the executor down in the finally block waits for the
            // submitted pushes.
            ExecutorService executor = new ThreadPoolExecutor(mthread, mthread,
                10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(10240),
                new NamedThreadFactory("etl"));
            try {
                // Futures are kept in submission order so each one is awaited below.
                List<Future<Boolean>> historyResults = new ArrayList<>(count);
                for (Map<String, Object> history: historys) {
                    // Each submitted push gets its own option and log builder instance.
                    DocIndexOption option = new DocIndexOption().mergeType(mergeType).hospitalId(hospitalId);
                    PushLog.Builder plb = PushLog.builder()
                            .projectId(projectId).hospitalId(hospitalId).eventId(eventId)
                            .batch(childTask.getDataBatch());
                    option.setSourceType(task.getDiseaseType());
                    Future<Boolean> result = executor.submit(() -> pushHelper.pushOne(loadConfig,
                            connInfo, dataTransform, definition, option, history, redirectHospital,
                            monitorTaskId, plb));
                    historyResults.add(result);
                }
                // Waits for every push. A failed row does not stop the rest, but the bound is not
                // advanced so the page is read again.
                boolean pushFailed = false;
                for (Future<Boolean> result : historyResults) {
                    try {
                        // The Boolean returned by pushOne is not checked; only an exception marks
                        // the row as failed.
                        result.get();
                    } catch (InterruptedException e) {
                        log.error("数据推送中断：", e);
                        Thread.currentThread().interrupt();
                        // Returning here still runs the finally block, which waits for the pushes
                        // already queued.
                        return null;
                    } catch (ExecutionException e) {
                        log.error("数据推送失败：", e);
                        pushFailed = true;
                    }
                }
                if (pushFailed) {
                    return null;
                }
                // Checked only after every push has finished, so a canceled task's rows are
                // already pushed but its bounds are not advanced.
                if (transformTaskService.isCanceled(monitorTaskId)) {
                    return null;
                }
                long timeCost = (System.currentTimeMillis() - start);
                log.info("增量推送数量:{} 累计耗时:{} ms", count, timeCost);
                childTask.setDoneCount(count);
                childTask.setTimeCost(timeCost);
                childTask.setProgress(100);
                childTask.setStopDate(new Date());
                return lastValue;
            } catch (Exception e) {
                log.error("monitor task error", e);
            } finally {
                // Long.MAX_VALUE nanoseconds is about 292 years, so this effectively waits until
                // every submitted push ends.
                MoreExecutors.shutdownAndAwaitTermination(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            }
            return lastValue;
        }
        return null;
    }

}
