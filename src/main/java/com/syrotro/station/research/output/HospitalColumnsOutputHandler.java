/*
 * Exports chosen columns of a project's history documents into one xlsx file; the handler's type
 * is "bycolumns". export reads the task's JSON parameters and resolves the column list from the
 * request or from the project's "output_columns" parameter. It then loads the base documents and
 * fetches each full event document on a 16-thread pool in batches of 200. Each row is optionally
 * transformed and written in order through ColumnsExcelWriter. Progress rises to 90 during the
 * batches and to 100 once the file is written, and the return value is the file path relative to
 * the output root.
 */
package com.syrotro.station.research.output;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.MoreExecutors;
import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.exception.OutputException;
import com.syrotro.station.research.output.task.DocsOutputHandler;
import com.syrotro.station.research.param.HistoryOutputParam;
import com.syrotro.station.research.service.FieldExtInfoService;
import com.syrotro.station.research.service.OutputTaskRecordService;
import com.syrotro.station.research.study.SimpleDocsFilterSort;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.ResultColumn;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.IndexTransformContext;
import org.easydoc.index.IndexTransformProcess;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.config.BasicConfig;
import org.station.core.tool.thread.NamedThreadFactory;
import org.station.core.tool.utils.FileUtil;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.tool.utils.TimestampUtil;

/**
 * 按指定列的导出
 *
 */
@Slf4j
@RequiredArgsConstructor
@Component
public class HospitalColumnsOutputHandler implements DocsOutputHandler {

    private final OutputHelper outputHelper;
    private final IndexDocOperations indexDocOperations;
    private final BasicConfig basicConfig;
    private final OutputTaskRecordService taskRecordService;
    private final FieldExtInfoService fieldExtInfoService;

    @Override
    public String type() {
        return "bycolumns";
    }

    @Override
    public String export(OutputTaskRecord record) {
        Integer taskId = record.getId();
        String paramJson = record.getParamJson();
        Assert.isTrue(StringUtils.isNotBlank(paramJson), "导出参数配置项为空");
        HistoryOutputParam param = JsonUtil.parseObject(paramJson, HistoryOutputParam.class);
        // A missing project ID fails here with a NullPointerException carrying this message.
        Integer projectId = Objects.requireNonNull(param.projectId(), "病种项目ID为空");
        // 项目全局配置
        Map<String, SimpleDocsFilterSort> filterSortMap = ProjectParamUtil.getParam(projectId, GlobalOutputOption.CODE, GlobalOutputOption.class)
                .map(GlobalOutputOption::getFilterSorts).orElse(Map.of());
        // 输出字段
        if (CollectionUtils.isEmpty(param.getColumns())) {
            // This fallback runs only when the request has no columns; if the project parameter is
            // also missing, the check below throws.
            ProjectParamUtil.getParam(param.projectId(), "output_columns", ProjectOutputColumns.class)
                    .ifPresent(o -> param.setColumns(o.columns));
        }
        List<ResultColumn> columns = param.getColumns();
        if (CollectionUtils.isEmpty(columns)) {
            throw new OutputException("未设置字段列表");
        }
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId, param.eventId());
        columns = ResultColumn.rebuildColumns(definition, columns);
        List<JoinDoc> baseDocs = this.outputHelper.loadAllHistory(definition, param);
        log.info("按指定列导出#文档数量：{}", baseDocs.size());
        if (CollectionUtils.isEmpty(baseDocs)) {
            throw new OutputException("导出数据列表为空");
        }
        // The total is recorded before any work so that progress can be reported as a percentage
        // of it.
        int total = baseDocs.size();
        taskRecordService.markTotalCount(taskId, total);
        // 输出文件路径
        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String filePrefix = StringUtils.isNotBlank(param.getFilePrefix()) ? param.getFilePrefix() : "数据明细";
        String fileName = filePrefix + TimestampUtil.nowInReadableWithNano() + ".xlsx";
        // A prefix such as "../a" would normalize to a path outside the month directory; the
        // startsWith and equals checks reject such names before any file is created.
        Path midDir = Paths.get(midPath).normalize();
        Path targetFile = midDir.resolve(fileName).normalize();
        if (!targetFile.startsWith(midDir) || targetFile.equals(midDir)) {
            throw new OutputException("导出文件名称不合法");
        }
        String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);
        // 敏感字段打码
        Map<String, Map<String, Masking>> masks = Map.of();
        // Masks are loaded only when the user may not view sensitive data; otherwise an empty map
        // is passed.
        if (!param.getBase().sensViewable()) {
            masks = fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
        }

        // 含有以下域数据
        Set<String> domainNames = columns.stream()
                .map(ResultColumn::getDomainName)
                .collect(Collectors.toSet());

        // 创建EXCEL写入器
        ColumnsExcelWriter excelWriter = new ColumnsExcelWriter(columns, masks, filePath).prepare();
        // 查看如何进行数据装换
        String view = param.getPostView();
        // process stays null when no post view is given, and rows are then written untransformed.
        IndexTransformProcess process = StringUtils.isNotBlank(view) ? IndexTransformContext.getProcess(projectId, definition.getEventId(), view) : null;
        // Batches are views of baseDocs; 450 documents give batches of 200, 200 and 50.
        List<List<JoinDoc>> chunks = Lists.partition(baseDocs, 200);
        int chunkSize = chunks.size();
        log.info("总批次：{}", chunkSize);
        // 线程池
        int done = 0;
        // The queue holds 200 tasks, matching the batch size, and every future of a batch is read
        // before the next batch is submitted, so submissions never overflow the queue and trigger
        // the executor's default rejection.
        ExecutorService taskExecPool = new ThreadPoolExecutor(16, 16, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(200), new NamedThreadFactory("hcp"));
        try {
            for (List<JoinDoc> docs : chunks) {
                List<Future<EventDoc>> futures = new ArrayList<>(docs.size());
                for (JoinDoc doc : docs) {
                    Future<EventDoc> result = taskExecPool.submit(() ->
                        indexDocOperations.findEventDocs(definition, doc.getHospitalId(), doc.getBaseId(), domainNames));
                    futures.add(result);
                }
                // Futures are read in submission order, so rows keep the order of baseDocs despite
                // parallel fetching. A failed fetch or an interrupt stops the export with an
                // error.
                for (Future<EventDoc> future : futures) {
                    try {
                        EventDoc sdoc = future.get();
                        Map<String, Object> zipDoc = sdoc.zipMap(filterSortMap);
                        if (process != null) {
                            try {
                                // A transform failure stops the export, so no row is written
                                // with partially transformed data.
                                process.doProcess(definition, "outputTransform", zipDoc);
                            } catch (Exception e) {
                                throw new IllegalStateException("数据转换失败", e);
                            }
                        }
                        excelWriter.writeRowData(sdoc.getBaseDoc(), zipDoc);
                    } catch (InterruptedException e) {
                        log.error("导出任务执行中断：", e);
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("导出任务执行中断", e);
                    } catch (ExecutionException e) {
                        throw new IllegalStateException("文档数据获取失败", e);
                    }
                }
                done += docs.size();
                // Batches cover 90 percent of progress; with 450 documents the reported values are
                // 40, 80 and 90, using integer division.
                taskRecordService.recordProcess(taskId, (done * 90) / total);
            }
        } catch (RuntimeException e) {
            // On failure the writer drops its temporary data without writing a file, and the
            // exception is rethrown unchanged.
            excelWriter.close();
            throw e;
        } finally {
            // The pool is shut down on every path, and the wait is effectively unbounded for
            // fetches that are still running.
            MoreExecutors.shutdownAndAwaitTermination(taskExecPool, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
        try {
            // The file is written only after the pool has stopped, when no fetch is still running;
            // an IOException is reported as IllegalStateException.
            excelWriter.complete();
        } catch (IOException e) {
            throw new IllegalStateException("数据文件写入失败");
        }
        taskRecordService.recordProcess(taskId, 100);
        log.info("按指定列导出#执行完毕: {}", taskId);
        baseDocs.clear();
        // The path returned is relative, month directory and file name, not the full path under
        // the configured output root.
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * Shape of the project's "output_columns" parameter.
     */
    private record ProjectOutputColumns(List<ResultColumn> columns) {
    }
}
