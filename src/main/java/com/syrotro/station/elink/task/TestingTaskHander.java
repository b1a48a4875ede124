/*
 * Runs a test push for a transform task. It reads only the first page of source rows, converts
 * each row to an EventDoc on a thread pool created for this call, and writes the results to an
 * .xlsx file. execute prepares the data source, filter, transform context and index definition,
 * hands the rows to executeOne, then gathers the futures in submission order, keeping the
 * documents and collecting error messages. The SimpleExcel record writes one sheet per domain
 * through SheetWriter, plus an error sheet when needed, and then the success and total counts are
 * recorded. execute returns null, so the factory records the task as successful.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.elink.model.MappingFilter;
import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.service.MappingConfigService;
import com.syrotro.station.elink.service.TransformTaskService;
import com.syrotro.station.elink.task.config.TaskConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.easydoc.dsl.DataTransform;
import org.easydoc.dsl.DefaultDataTransform;
import org.easydoc.dsl.TransformContext;
import org.easydoc.dsl.TransformResult;
import org.easydoc.index.DocIndexOption;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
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
@RequiredArgsConstructor
public class TestingTaskHander implements TaskHander {

    /**
     * TaskHanderFactory registers this handler under this name, so tasks whose taskName is
     * "test_pushing" are routed here.
     */
    public final static String TASK_NAME = "test_pushing";

    private final TaskConfig taskConfig;
    private final TransformTaskService transformTaskService;
    private final DbConnInfoFactory dbConnInfoFactory;
    private final MappingConfigService mappingConfigService;
    private final IndexDefinitionFactory definitionFactory;
    private final DocIndexService docIndexService;
    private final LoadConfigFactory loadConfigFactory;
    private final DataLoader dataLoader;

    @Override
    public String taskName() {
        return TASK_NAME;
    }

    @Override
    public Runnable execute(final @NonNull TransformTask task) {
        Integer taskId = task.getId();
        MappingFilter mappingFilter = transformTaskService.findFilter(task.getFilterId());
        // 每批几行
        int limit = mappingFilter.getTotalLimit();
        // Values outside 1..300 fall back to 100: a filter limit of 0 or 500 becomes 100, while
        // 250 is kept.
        limit = (limit < 1 || limit > 300) ? 100 : limit;
        long start = System.currentTimeMillis();
        // 准备数据源
        String emrDbName = task.getEmrDbName();
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(emrDbName);
        Assert.notNull(connInfo, "数据库连接信息获取失败");
        DbIdentifier.setIdentifierInfo(connInfo);
        LoadConfig loadConfig = loadConfigFactory.instantByType(task.getDiseaseType());
        String basicSql = mappingFilter.basicSql();
        SqlHelperHolder holder = SqlHelperHolder.of(loadConfig, task, basicSql, limit);
        // 测试推送只取第一页
        String partitionSql = holder.create().partitionSql();
        log.info("EMR第一分片sql = {}", partitionSql);
        List<Map<String, Object>> histories = dataLoader.selectBySql(partitionSql);
        int count = histories.size();
        // An empty first page ends the task here with a success message, before any thread pool or
        // transform context is created.
        if (count < 1){
            transformTaskService.success(taskId, (System.currentTimeMillis() - start), "数据列表为空");
            return null;
        }
        Integer projectId = task.getProjectId();
        Integer eventId = task.getEventId();
        Integer hospitalId = task.getHospitalId();
        TransformContext context = mappingConfigService.buildTransformContext(projectId, eventId, hospitalId);
        DataTransform dataTransform = new DefaultDataTransform(context);
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, eventId);
        DocIndexOption indexOption = new DocIndexOption().ignoreOrigin().hospitalId(hospitalId);
        // poolSizePerTask sets both the core and maximum size, which gives a fixed-size pool; a
        // value below 1 makes the ThreadPoolExecutor constructor throw.
        int mthread = taskConfig.getPoolSizePerTask();
        // The queue holds 300 waiting rows, the same as the upper bound on limit. Under the
        // default abort policy, a page larger than the pool size plus 300 would have its extra
        // submissions rejected.
        ExecutorService taskExecPool = new ThreadPoolExecutor(
                mthread,
                mthread,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(300),
                new NamedThreadFactory("etl"));
        List<Future<EventDoc>> futures = new ArrayList<>(histories.size());
        for (Map<String, Object> history : histories) {
            futures.add(taskExecPool.submit(() -> executeOne(connInfo, loadConfig, dataTransform, definition, indexOption, history, taskId)));
        }
        List<EventDoc> mhDocs = new ArrayList<>(histories.size());
        List<String> errors = new ArrayList<>();
        // get() blocks until each row finishes, so this loop waits for the whole page. A null
        // document means the row was skipped because the task was canceled; it is neither kept nor
        // counted as an error.
        for (Future<EventDoc> future : futures) {
            try {
                EventDoc doc = future.get();
                // 已取消的任务返回 null
                if (doc != null) {
                    mhDocs.add(doc);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                errors.add(e.toString());
            } catch (ExecutionException e) {
                // An ExecutionException's message is its cause's toString, here the
                // RuntimeException thrown by executeOne, so the error sheet shows that class name
                // followed by the wrapped message.
                errors.add(e.getMessage());
            }
        }
        // This is reached only after every future has completed, so shutdown just lets the idle
        // threads end.
        taskExecPool.shutdown();
        // 生成文件
        try {
            new SimpleExcel(taskId, taskConfig.getExpFileRoot(), definition, mhDocs, errors).writeDocsToFile();
            // The rate is recorded only after the file is written. For example, 100 rows with 3
            // failures and 2 canceled rows give a success count of 95 against a total of 100. If
            // writing throws, no rate is recorded and the exception propagates to the factory,
            // which records the failure.
            transformTaskService.recordRate(taskId, mhDocs.size(), count);
        } finally {
            // The transform is closed whether or not the file could be written.
            dataTransform.close();
        }
        return null;
    }

    /**
     * Converts one source row. The cancellation flag is checked first, so a task canceled mid-run
     * skips each row not yet started. Otherwise the row's full data is loaded, transformed and
     * passed to docIndexService.preImp. Any exception is rethrown as a RuntimeException carrying
     * only the original message, which the future then reports as an ExecutionException.
     */
    EventDoc executeOne(final DbConnInfo connInfo,
                        final LoadConfig loadConfig,
                        final DataTransform dataTransform,
                        final IndexDefinition definition,
                        final DocIndexOption indexOption,
                        final Map<String, Object> history,
                        final Integer taskId) {
        long start = System.currentTimeMillis();
        // The id column is used only for the log line; if it is absent, the log shows "null".
        String historyId = String.valueOf(history.get("id"));
        try {
            if (transformTaskService.isCanceled(taskId)) {
                log.warn("推送任务[ id: {} ]已取消", taskId);
                return null;
            }
            log.info("执行病史推送开始### historyId: {}, start: {}", historyId, start);
            Map<String, Object> hisData = dataLoader.loadByMainInfo(loadConfig, connInfo, history);
            TransformResult data = dataTransform.transform(hisData);
            Map<String, Object> source = data.data();
            return docIndexService.preImp(definition, source, indexOption);
        } catch (Exception e) {
            throw new RuntimeException("数据处理异常：" + e.getMessage());
        }
    }

    /**
     * Holds everything needed to write one workbook: the task id names the file, the definition
     * supplies the domains and columns, mhDocs holds the successful documents and errors holds the
     * failure messages.
     */
    private record SimpleExcel(Integer taskId, String fileRoot, IndexDefinition definition, List<EventDoc> mhDocs, List<String> errors) {

        public void writeDocsToFile() {
            // SXSSF keeps only the latest 100 rows of each sheet in memory and flushes older rows
            // to temporary files, which dispose removes in the finally block.
            SXSSFWorkbook workbook = new SXSSFWorkbook(100);
            try (workbook) {
                // Sheets are written in this order: the root domain, the base domain, each event
                // extension domain in the order eventExtDomains visits them, and last the error
                // sheet. Root and base give one row per document; extensions give one row per
                // extension document.
                writeDomain(workbook, definition.rootDomain(), smd -> Collections.singletonList(smd.getRootDoc()));
                writeDomain(workbook, definition.baseDomain(), smd -> Collections.singletonList(smd.getBaseDoc()));
                definition.eventExtDomains(domainInfo -> {
                      String dn = domainInfo.getName();
                      writeDomain(workbook, domainInfo, smd -> smd.extDocs(dn));
                });
                writeErrors(workbook);
                // For example, task 42 is written to etl_test_42.xlsx under the configured export
                // root, replacing any existing file of that name.
                String fileName = "etl_test_" + taskId + ".xlsx";
                String filePath = Paths.get(fileRoot, fileName).toString();
                try (FileOutputStream out = new FileOutputStream(filePath)) {
                    workbook.write(out);
                }
            } catch (IOException e) {
                // The IOException is rethrown unchecked; it reaches the factory's catch and is
                // recorded as a failure.
                throw new RuntimeException(e);
            } finally {
                workbook.dispose();
            }
        }

        private void writeDomain(SXSSFWorkbook workbook, DomainInfo domainInfo, Function<EventDoc, List<JoinDoc>> fetchData) {
            SXSSFSheet sheet = workbook.createSheet(domainInfo.getName());
            SheetWriter sw = new SheetWriter(sheet);
            sw.writeHeader(domainInfo);
            List<FieldInfo> fields = domainInfo.getFields();
            // Each document's rows start again at field column 2 and continue below the previous
            // document's rows, with the base document's ids repeated in columns 0 and 1.
            for (EventDoc mhDoc : mhDocs) {
                sw.resetColumnIndex();
                sw.writeVertical(fields, mhDoc.getBaseDoc(), fetchData.apply(mhDoc));
            }
        }

        private void writeErrors(SXSSFWorkbook workbook) {
            if (CollectionUtils.isNotEmpty(errors)) {
                // The error sheet exists only when at least one row failed. Each message fills
                // column 0 of its own row, starting at row 0 with no header.
                SXSSFSheet sheet = workbook.createSheet("error_sheet");
                int rowIndex = 0;
                for (String error : errors) {
                    SXSSFRow row = sheet.createRow(rowIndex++);
                    row.createCell(0).setCellValue(error);
                }
            }
        }
    }

    /**
     * Writes one sheet as a three-row header followed by data rows. Columns 0 and 1 hold the
     * history and patient ids and are merged over header rows 0 to 2, and fields start at column
     * 2. _ri is the next data row, starting at 3, and _ci is the first field column.
     */
    private static class SheetWriter {
        private static final int HISTORY_ID_CI = 0;
        private static final int PATIENT_ID_CI = 1;
        private static final int MAX_CELL_CHARS = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

        private final SXSSFSheet sheet;
        private int _ri;
        private int _ci;

        SheetWriter(SXSSFSheet sheet) {
            this.sheet = sheet;
            this._ri = 3;
            this._ci = 2;
            this.sheet.addMergedRegion(new CellRangeAddress(0, _ri - 1, HISTORY_ID_CI, HISTORY_ID_CI));
            row(0).createCell(HISTORY_ID_CI).setCellValue("病史ID");
            this.sheet.addMergedRegion(new CellRangeAddress(0, _ri - 1, PATIENT_ID_CI, PATIENT_ID_CI));
            row(0).createCell(PATIENT_ID_CI).setCellValue("患者ID");
        }

        public void resetColumnIndex() {
            this._ci = 2;
        }

        /**
         * Returns the existing row when there is one, because the constructor and writeHeader both
         * write into rows 0 to 2.
         */
        private SXSSFRow row(int rownum) {
            SXSSFRow row = sheet.getRow(rownum);
            return row == null ? sheet.createRow(rownum) : row;
        }

        private SXSSFRow row(int rownum, String indexId, String patientId) {
            SXSSFRow row = row(rownum);
            // Ids are written only while the column cursor is at its start value of 2.
            if (_ci == 2) {
                row.createCell(HISTORY_ID_CI).setCellValue(indexId);
                row.createCell(PATIENT_ID_CI).setCellValue(patientId);
            }
            return row;
        }

        private int writeHeader(DomainInfo domainInfo) {
            List<FieldInfo> fields = domainInfo.getFields();
            SXSSFRow rowTop = row(0);
            SXSSFRow rowSub = row(1);
            SXSSFRow rowTail = row(2);
            int cellIndex = _ci;
            // A merged region must cover at least two cells, so a domain with one field gets its
            // title in a single unmerged cell. For example, three fields starting at column 2
            // merge columns 2 to 4 of row 0, with labels in row 1 and names in row 2.
            if (fields.size() >= 2) {
                sheet.addMergedRegion(new CellRangeAddress(0, 0, cellIndex, cellIndex  + fields.size() - 1));
            }
            rowTop.createCell(cellIndex).setCellValue(domainInfo.getLabel() + "(" + domainInfo.getName() + ")");
            for (FieldInfo field : fields) {
                rowSub.createCell(cellIndex).setCellValue(field.getLabel());
                rowTail.createCell(cellIndex).setCellValue(field.getName());
                cellIndex++;
            }
            return cellIndex;
        }

        private int writeDoc(SXSSFRow row, JoinDoc doc, List<FieldInfo> columns, int cellIndex, JoinDoc coreDoc) {
            Map<String, Object> content = doc.getContent();
            for (FieldInfo field : columns) {
                String column = field.getName();
                Object val = content.get(column);
                // The length is checked before the cell is created, so an oversized value aborts
                // the whole workbook.
                checkStringLength(coreDoc.getUniqueSource(), val, doc.getDomainName(), column);
                SXSSFCell cell = row.createCell(cellIndex++);
                // The field's data type formatter receives the value and two setCellValue
                // overloads, and it decides which overload writes the value.
                field.getDataType().formatter().value(val, cell::setCellValue, cell::setCellValue);
            }
            return cellIndex;
        }

        public void writeVertical(List<FieldInfo> columns, JoinDoc mcdoc, List<JoinDoc> docs) {
            String historyId = mcdoc.getBaseId();
            String patientId = mcdoc.getRootId();
            // Each JoinDoc takes its own row and advances _ri, so an empty list writes nothing for
            // this document.
            for (JoinDoc doc : docs) {
                SXSSFRow row = row(_ri++, historyId, patientId);
                writeDoc(row, doc, columns, _ci, mcdoc);
            }
        }

        /**
         * Excel 2007 allows at most 32767 characters per cell. A value above that length
         * aborts the whole file, naming coreDoc's unique source, the domain and the column.
         */
        private void checkStringLength(String hid, Object val, String domainName, String columnName) {
            if (val instanceof String && ((String) val).length() > MAX_CELL_CHARS) {
                throw new IllegalArgumentException(String.format("住院号:[%s]的字段[%s:%s]长度超出单元格长度限制", hid, domainName, columnName));
            }
        }
    }
}
