/*
 * Runs "condition_push" tasks. It resolves the connection, filter and load config, builds the SQL
 * helpers and counts matching rows; zero rows mark the task successful. Otherwise it records the
 * total, fetches pages in a loop and pushes each row on a fixed-size pool. It waits for the whole
 * page, checks for cancellation, then saves progress and the cursor offset. A Runnable that logs a
 * warning is returned only on interrupt or cancel; all other paths return null.
 */
package com.syrotro.station.elink.task;

import com.google.common.util.concurrent.MoreExecutors;
import com.syrotro.station.elink.model.MappingFilter;
import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.service.TransformTaskService;
import com.syrotro.station.elink.task.model.PushLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.easydoc.index.IndexDefinitionFactory;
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

@Slf4j
@Component
@AllArgsConstructor
public class ConditionTaskHander implements TaskHander {

    public static final String TASK_NAME = "condition_push";
    /**
     * Capacity of the work queue; with the pool's default rejection policy, a page larger than the
     * queue plus busy threads throws, and the outer catch logs it.
     */
    public static final int MAX_QUEUE_SIZE = 10240;
    private final TransformTaskService transformTaskService;
    private final DbConnInfoFactory dbConnInfoFactory;
    private final IndexDefinitionFactory definitionFactory;
    private final LoadConfigFactory loadConfigFactory;
    private final DataPushHelper pushHelper;
    private final DataLoader dataLoader;

    @Override
    public String taskName() {
        return TASK_NAME;
    }

    @Override
    public Runnable execute(@NonNull TransformTask task) {
        Integer taskId = task.getId();
        long start = System.currentTimeMillis();          // 记录任务开始时间
        String emrDbName = task.getEmrDbName();
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(emrDbName);   // 数据库连接信息
        Assert.notNull(connInfo, "数据库连接信息获取失败");

        DbIdentifier.setIdentifierInfo(connInfo);
        // 查询过滤器信息
        MappingFilter mappingFilter = transformTaskService.findFilter(task.getFilterId());
        LoadConfig loadConfig = loadConfigFactory.instantByType(task.getDiseaseType());

        String basicSql = mappingFilter.basicSql();
        Integer mergeType = mappingFilter.getMergeType();
        Integer redirectHospital = mappingFilter.getRedirectHospital();

        // Page size comes from the load config. The count and partition SQL come from the helper
        // chosen by the task's dataFetch value, while filtering and cursor state stay in the
        // holder.
        SqlHelperHolder helper = SqlHelperHolder.of(loadConfig, task, basicSql, loadConfig.getPageSize());
        SqlHelper sqlHelper = helper.byType(task.getDataFetch());
        int totalRows = pushHelper.count(sqlHelper.countSql());
        // An empty result ends the task before any pool is created.
        if (totalRows == 0) {
            transformTaskService.success(taskId, System.currentTimeMillis()-start, "无需要处理的数据");
            return null;
        } else {
            transformTaskService.recordTotal(taskId, totalRows);
        }

        Integer projectId = task.getProjectId();
        Integer eventId = task.getEventId();
        Integer hospitalId = task.getHospitalId();
        DataTransform dataTransform = pushHelper.getDataTransform(projectId, eventId, hospitalId);
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, eventId);

        int poolSize = loadConfig.getPoolSize();
        ExecutorService taskExecPool = new ThreadPoolExecutor(
                poolSize, poolSize, 10L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(MAX_QUEUE_SIZE),
                new NamedThreadFactory("etl")
        );
        try {
            int doneCount = 0;
            // The loop ends when the filtered rows reach the total or a page comes back empty. For
            // total 2500 and page 1000, the remaining counts are 2500, 1500 and 500, so the third
            // page asks for 500.
            while (doneCount < totalRows) {
                helper.amountRemained(totalRows-doneCount);
                List<Map<String, Object>> historys = nextPage(sqlHelper.partitionSql(), helper);
                int count = historys.size();
                if (count == 0) {
                    break;
                }
                doneCount += count;

                // 分页取回来的数据过滤后再批量写
                List<Future<Boolean>> historyResults = new ArrayList<>(count);
                for (Map<String, Object> history: historys) {
                    // A fresh option and log builder are made for each row, since each push runs
                    // on its own pool thread.
                    DocIndexOption option = new DocIndexOption().mergeType(mergeType).hospitalId(hospitalId);
                    PushLog.Builder plb = PushLog.builder()
                            .projectId(projectId)
                            .hospitalId(hospitalId)
                            .eventId(eventId)
                            .batch(task.getDataBatch());
                    option.setSourceType(task.getDiseaseType());
                    Future<Boolean> result = taskExecPool.submit(
                            () -> pushHelper.pushOne(
                                    loadConfig, connInfo, dataTransform,
                                    definition, option, history,
                                    // 重定向医院Id、推送任务Id、插入日志
                                    redirectHospital, task.getId(), plb
                            )
                    );
                    historyResults.add(result);
                }

                // Every push of the page is awaited before progress and offset are saved. A failed
                // push surfaces as ExecutionException and is ignored, so the rest of the page
                // continues.
                for (Future<Boolean> result: historyResults) {
                    try {
                        result.get();
                    } catch (InterruptedException e) {
                        log.error("数据推送中断：", e);
                        // If terminating the pool yields a value, the task is reset to created;
                        // the interrupt flag is then restored for the caller.
                        pushHelper.terminateTaskPool(taskExecPool).ifPresent(ignored -> {
                            transformTaskService.resetToCreated(taskId);
                            log.warn("推送任务[ id: {} ]由于程序退出而重置状态为<created>", taskId);
                        });
                        Thread.currentThread().interrupt();
                        return () -> log.warn("推送任务[ id: {} ]已中断", taskId);
                    } catch (ExecutionException e) {
                        // doNothing
                    }
                }

                // Cancellation is checked only between pages, after the current page has finished.
                if (transformTaskService.isCanceled(taskId)) {
                    return ()-> log.warn("推送任务[ id: {} ]已取消", taskId);
                }

                transformTaskService.recordRate(taskId, doneCount, totalRows);
                // Saving the cursor after each completed page gives the point a rerun resumes
                // from.
                transformTaskService.recordOffset(task.getId(), helper.cursor());

                log.info("推送:{} 进度:{}-{} 累计耗时:{} ms", emrDbName, totalRows, doneCount, (System.currentTimeMillis()-start));
            }
        } catch (Exception e) {
            log.error("condition task error", e);
        } finally {
            // Waits for running pushes with a timeout of Long.MAX_VALUE nanoseconds.
            MoreExecutors.shutdownAndAwaitTermination(taskExecPool, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
        return null;
    }

    /**
     * 功能描述：查询一分片病史（查询离开端点之后时间的多条病史）
     * @param partitionSql SQL语句
     * @return 一页结构化的数据
     */
    private List<Map<String, Object>> nextPage(String partitionSql, SqlHelperHolder helper) {
        log.info("分片sql = {}", partitionSql);
        List<Map<String, Object>> histories = dataLoader.selectBySql(partitionSql);
        // 多条病史
        int phCount = histories.size();
        // An empty page skips filtering, so the cursor is not moved.
        if (phCount == 0) {
            return histories;
        }
        // The holder drops out-of-range and repeated rows and advances the cursor for the next
        // partition SQL.
        List<Map<String, Object>> historys = helper.filterAndRefreshCursor(histories);
        if (log.isDebugEnabled()) {
            int count = historys.size();
            log.debug("当前分片待病史数量：{}, 重复或越界的病史条数：{}", count, phCount-count);
        }
        return historys;
    }


}
