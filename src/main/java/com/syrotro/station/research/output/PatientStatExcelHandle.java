/*
 * Builds one xlsx workbook of patient statistics for an export task. export reads the task's JSON
 * parameters and the chosen stat configuration, loads the patient (root) docs, and then works
 * through them in chunks of 100. For each chunk it scroll-searches the hit history and, in
 * parallel per patient, picks the visit (base) docs to export by event filter and hit match, then
 * hands their event docs to ExcelWriter. ExcelWriter fans each doc out to one root sheet and a
 * list of non-root sheets (domain sheets and stat sheets), serializes writes, reports progress,
 * saves the file in complete and frees the workbook in release. A compiled Groovy transform per
 * config is cached in a static map and rebuilt only when the script text changes.
 */
package com.syrotro.station.research.output;

import com.google.common.collect.Lists;
import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.model.StatOutputConfig;
import com.syrotro.station.research.output.exception.OutputException;
import com.syrotro.station.research.output.task.DocsOutputHandler;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.param.HitHistoryDocSearchParam;
import com.syrotro.station.research.param.PatientOutputParam;
import com.syrotro.station.research.service.FieldExtInfoService;
import com.syrotro.station.research.service.OutputTaskRecordService;
import com.syrotro.station.research.service.StatOutputConfigService;

import groovy.lang.GroovyClassLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.easydoc.dsl.TransformScript;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.dsl.utils.GroovyDSLUtil;
import org.easydoc.elasticsearch.ElasticDocSearch;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.elasticsearch.search.dsl.DocPredicate;
import org.easydoc.elasticsearch.search.dsl.Highlight;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.util.MapSourceUtil;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.cache.ParamCache;
import org.station.core.config.BasicConfig;
import org.station.core.tool.utils.FileUtil;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.tool.utils.TimestampUtil;

/**
 * Spring component acting as the DocsOutputHandler for the patstat output type; Lombok's
 * constructor injects the final service fields.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PatientStatExcelHandle implements DocsOutputHandler {

    private final BasicConfig basicConfig;
    private final ElasticDocSearch searchOperations;
    private final IndexDocOperations indexDocOperations;
    private final OutputTaskRecordService taskRecordService;
    private final FieldExtInfoService fieldExtInfoService;
    private final StatOutputConfigService statOutputConfigService;

    /**
     * Static, so shared by every export and thread; keyed by stat config id and only read or
     * replaced inside the synchronized getContext.
     */
    private static final Map<Integer, StatContext> scriptCache = new ConcurrentHashMap<>();

    @Override
    public String type() {
        return OutputType.patstat.name();
    }

    /**
     * Runs the whole export for one task record and returns the file path relative to the output
     * root, made of the year-month folder plus the generated file name.
     */
    @Override
    public String export(OutputTaskRecord record) {
        Integer taskId = record.getId();
        String paramJson = record.getParamJson();
        // A blank parameter JSON fails here through Spring's Assert, before anything is parsed or
        // looked up.
        Assert.isTrue(StringUtils.isNotBlank(paramJson), "导出参数配置项为空");
        PatientOutputParam param = JsonUtil.parseObject(paramJson, PatientOutputParam.class);
        if (Objects.isNull(param.getConfigId())) {
            throw new OutputException("未选择统计配置");
        }
        StatOutputConfig soc = statOutputConfigService.findById(param.getConfigId());
        // The config's JSON gives the sheet layout (domain fields and stat sheets), while its
        // script body drives the per-document transform.
        PatientStatOutputExcel outputExcel = JsonUtil.parseObject(soc.getConfigJson(), PatientStatOutputExcel.class);
        StatContext tContext = getContext(soc.getId(), soc.getScriptBody());
        Integer projectId = param.projectId();
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId);

        // Project-level layout settings (key labels, widths, custom key fields); when the project
        // has none, a default OutputConf is used.
        OutputConf conf = ProjectParamUtil
                .getParam(projectId, "patient_output_conf", OutputConf.class)
                .orElseGet(OutputConf::new);
        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String fileName = "PST" + TimestampUtil.nowInReadableWithNano() + ".xlsx";
        String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);

        // An empty map means no sheet writer masks any field.
        Map<String, Map<String, Masking>> masks = Map.of();
        // 无敏感数据查阅权限，或者导出参数启用了敏感脱敏
        if (!param.getBase().sensViewable() || !param.sensitivable()) {
            masks = fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
        }

        // Root docs are loaded up front so that the total count is known before any row is
        // written.
        List<JoinDoc> rootDocs = loadAllRootDocs(definition, param);
        log.info("导出患者条数：{}", rootDocs.size());
        if (CollectionUtils.isEmpty(rootDocs)) {
            // An empty selection fails the task before any workbook is created.
            throw new OutputException("导出患者数据为空");
        }
        // The stored total is the denominator for the progress rates that ExcelWriter reports.
        taskRecordService.markTotalCount(taskId, rootDocs.size());
        // A null predicate makes every domain sheet keep all docs; otherwise each sheet filters
        // its domain docs with the query.
        DocPredicate docPredicate = param.queryMatch() ? param.docPredicate() : null;
        // Highlights are grouped by domain so each sheet writer receives only its own terms; a
        // non-empty map also makes ExcelWriter use a fully in-memory workbook.
        Map<String, List<Highlight>> domainHighlights =
                param.highlights().stream().collect(Collectors.groupingBy(Highlight::getDomainName));
        ExcelWriter excelWriter = new ExcelWriter(filePath, conf, rootDocs.size(), taskId, docPredicate, masks, domainHighlights);
        // Domain sheets are created before stat sheets, so they come first in tab order; the root
        // domain's writer becomes the root sheet.
        excelWriter.initSheets(definition, outputExcel.getFields(), docPredicate);
        excelWriter.initSheets(outputExcel.getStatSheets());
        Set<Integer> eventIds = param.eventIds();
        // 参与导出的域
        Set<String> domains = outputExcel.domains();
        boolean checkEvent = param.eventMatch();
        // Each chunk costs one hit-history scroll search; for example, 250 patients give chunks of
        // 100, 100 and 50.
        List<List<JoinDoc>> docChunks = Lists.partition(rootDocs, 100);
        // Parsed once from the same JSON and reused for every chunk, with only its root ids
        // replaced on each pass.
        HitHistoryDocSearchParam hParam = JsonUtil.parseObject(paramJson, HitHistoryDocSearchParam.class);
        try {
            for (List<JoinDoc> chunk : docChunks) {
                hParam.setRootIds(chunk.stream().map(JoinDoc::getRootId).toList());
                // every hit history of the chunk, not only the first page of them
                List<JoinDoc> baseDocs = new ArrayList<>();
                searchOperations.scrollSearch(definition, hParam, Integer.MAX_VALUE, JoinDoc.class, baseDocs::addAll);
                // A chunk with no hits writes nothing at all, and its patients never advance the
                // progress counter.
                if (baseDocs.isEmpty())
                    continue;
                // 命中的就诊记录ID集合
                Set<String> hitBaseIdSet = baseDocs.stream().map(JoinDoc::getBaseId).collect(Collectors.toSet());
                // 索引匹配
                chunk.parallelStream().forEach(rd -> {
                    // Loads every visit of the patient, hit or not, so the hit ratio counts all
                    // visits.
                    List<JoinDoc> docs = indexDocOperations.findBaseDocByRootId(definition, rd.getHospitalId(), rd.getRootId());
                    int hitCount = 0;
                    List<EventDocHit> docHits = new ArrayList<>(docs.size());
                    for (JoinDoc doc : docs) {
                        // 就诊事件过滤
                        boolean isExp = eventIds.isEmpty() || eventIds.contains(doc.getEventId());
                        boolean hited = hitBaseIdSet.contains(doc.getBaseId());
                        if (hited) {
                            hitCount++;
                        }
                        // 要求就诊匹配但未命中时跳过
                        isExp = isExp && (!checkEvent || hited);
                        if (isExp) {
                            // Only the domains named in the stat config are loaded for the event
                            // doc.
                            EventDoc edoc = indexDocOperations.findEventDocs(definition, doc.getHospitalId(), doc.getBaseId(), domains);
                            docHits.add(new EventDocHit(edoc, hited));
                        }
                    }
                    // Patients with no exportable visit get no root row and do not count toward
                    // progress.
                    if (!docHits.isEmpty()) {
                        // 命中数/就诊次数
                        String rootHitValue = hitCount + "/" + docs.size();
                        excelWriter.writeDocs(rootHitValue, docHits, tContext);
                    }
                });
            }
            // The file is written only after every chunk succeeds; any exception, including the
            // row-limit OutputException, skips this step, and finally still frees the workbook.
            excelWriter.complete();
        } catch (IOException e) {
            throw new OutputException("EXCEL文件生成失败");
        } finally {
            excelWriter.release();
        }
        log.info("导出执行完毕: {}", taskId);
        // Relative path such as the year-month folder joined with the PST file name, resolved
        // later against the configured output path.
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * Two modes: explicit root ids are fetched with one simple search whose page size equals their
     * count; otherwise a scroll search is capped by the patient_doc_output_limit parameter.
     */
    private List<JoinDoc> loadAllRootDocs(IndexDefinition definition, PatientOutputParam param) {
        List<String> rootIds = param.getRootIds();
        rootIds = (rootIds != null) ? rootIds : Collections.emptyList();
        // Null ids are dropped; if every id was null, the method falls through to the scroll mode.
        rootIds = rootIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(rootIds)) {
            param.setRootIds(rootIds);
            // Page size equal to the id count makes the single page hold every requested root.
            param.setPageSize(rootIds.size());
            SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param, JoinDoc.class);
            return result.getItems();
        }
        Integer maxLimit = ParamCache.getValueAsInt("patient_doc_output_limit");
        // Without the cached parameter the cap is 100000 patients, so a query matching 150000
        // patients exports the first 100000 the scroll returns.
        int limit = Objects.nonNull(maxLimit) ? maxLimit : 100000;
        List<JoinDoc> rootDocs = new ArrayList<>(1000);
        searchOperations.scrollSearch(definition, param, limit, JoinDoc.class, rootDocs::addAll);
        return rootDocs;
    }

    /**
     * Synchronized, so concurrent exports of the same config compile the script only once; the
     * cache is keyed by config id, and the MD5 digest of the script body decides whether the
     * cached context is still current.
     */
    private synchronized static StatContext getContext(Integer configId, String scriptBody) {
        String uniqueId = DigestUtils.md5Hex(scriptBody);
        // 按脚本摘要判断缓存的上下文是否需要重建
        StatContext context = scriptCache.get(configId);
        if (Objects.isNull(context)) {
            context = new StatContext(uniqueId, scriptBody);
            scriptCache.put(configId, context);
        } else {
            context = scriptCache.get(configId);
            if (!Objects.equals(context.uniqueId, uniqueId)) {
                // The outdated context's class loader is closed before the new one is cached.
                context.close();
                context = new StatContext(uniqueId, scriptBody);
                scriptCache.put(configId, context);
            }
        }
        return context;
    }

    /**
     * Pairs a visit's event doc with whether its base id was in the chunk's hit set.
     */
    private record EventDocHit(EventDoc edoc, boolean hited) {
    }

    /**
     * Inner (non-static) so it can report progress through taskRecordService; one instance owns
     * the workbook for a single export.
     */
    private class ExcelWriter {
        private final Workbook workbook;
        /**
         * Stays null when the config selects no root domain, in which case no root rows are
         * written.
         */
        private SheetWriter rootSheet;
        private final List<SheetWriter> writers;
        private final String filePath;
        private final OutputConf conf;
        private final Integer taskId;
        private final DocPredicate docPredicate;
        private final Map<String /*domain*/, Map<String /*field*/, Masking>> masks;
        private final Map<String /*domain*/, List<Highlight>> domainHighlights;
        private final int total;
        /**
         * Patients written so far; changed only inside the synchronized writeDocs.
         */
        private int done = 0;

        public ExcelWriter(String filePath,
                           OutputConf conf,
                           int total,
                           Integer taskId,
                           DocPredicate docPredicate,
                           Map<String, Map<String, Masking>> masks,
                           Map<String, List<Highlight>> domainHighlights) {
            this.filePath = filePath;
            this.conf = conf;
            this.total = total;
            this.taskId = taskId;
            this.docPredicate = docPredicate;
            this.masks = masks;
            this.domainHighlights = domainHighlights;
            if (domainHighlights.isEmpty()) {
                // Without highlights, SXSSF streaming keeps 500 rows per sheet in memory and
                // flushes older rows to temporary files; with highlights, an XSSFWorkbook holds
                // the whole workbook in memory.
                this.workbook = new SXSSFWorkbook(500);
            } else {
                this.workbook = new XSSFWorkbook();
            }
            this.writers = new ArrayList<>(16);
        }

        /**
         * A root-typed writer replaces rootSheet, so if several are created the last one wins;
         * non-root writers are kept in creation order.
         */
        private void writers(SheetWriter writer) {
            if (!writer.notRoot()) {
                this.rootSheet = writer;
            } else {
                this.writers.add(writer);
            }
        }

        /**
         * Stat sheets are always non-root, since StatSheetWriter reports notRoot as true.
         */
        public void initSheets(List<PatientStatOutputExcel.StatSheet> sheets) {
            for (PatientStatOutputExcel.StatSheet sheet : sheets) {
                StatSheetWriter ssw = new StatSheetWriter(conf, workbook, sheet);
                ssw.writeHeader();
                writers(ssw);
            }
        }

        /**
         * With no field map, every domain of the index gets a sheet with all its fields; otherwise
         * only the listed domains do, in index definition order, with the listed fields.
         */
        public void initSheets(IndexDefinition definition,
                               final Map<String, List<String>> fields,
                               final DocPredicate docPredicate) {
            Set<String> domainNames = MapUtils.isEmpty(fields) ? null : fields.keySet();
            boolean hasDomains = CollectionUtils.isNotEmpty(domainNames);
            for (DomainInfo domainInfo : definition.getDomains()) {
                String dn = domainInfo.getName();
                if (hasDomains) {
                    if (domainNames.contains(dn)) {
                        // A listed domain is dropped when none of its field names match a real
                        // field.
                        buildSheerWriter(domainInfo, fields.getOrDefault(dn, List.of()))
                                .ifPresent(this::writers);
                    }
                } else {
                    SimpleSheetWriter sheetWriter =
                            new SimpleSheetWriter(conf, workbook, domainInfo,
                                    domainInfo.getFields(),
                                    docPredicate,
                                    masks.getOrDefault(domainInfo.getName(), Map.of()),
                                    domainHighlights.getOrDefault(dn, List.of()));
                    sheetWriter.writeHeader();
                    writers(sheetWriter);
                }
            }
        }

        /**
         * Columns follow the order of fieldNames, and unknown names are skipped; for example,
         * ["b","x","a"] over fields a and b gives columns b and a.
         */
        private Optional<SimpleSheetWriter> buildSheerWriter(DomainInfo domainInfo, List<String> fieldNames) {
            List<FieldInfo> fields = domainInfo.getFields();
            String dn = domainInfo.getName();
            List<FieldInfo> columns =
                    fieldNames.stream()
                            .map(n -> fields.stream()
                                    .filter(f -> Objects.equals(n, f.getName()))
                                    .findAny()
                                    .orElse(null)
                            ).filter(Objects::nonNull)
                            .toList();
            if (CollectionUtils.isEmpty(columns)) {
                return Optional.empty();
            }
            SimpleSheetWriter sheetWriter = new SimpleSheetWriter(
                    conf, workbook, domainInfo, columns, docPredicate,
                    masks.getOrDefault(dn, Map.of()), domainHighlights.getOrDefault(dn, List.of()));
            sheetWriter.writeHeader();
            return Optional.of(sheetWriter);
        }

        /**
         * Synchronized because the parallel patient loop calls it and all sheets share one
         * workbook and their row counters. The root row is written first, from the first hit's
         * root doc; then each visit is transformed and written to every non-root sheet.
         */
        public synchronized void writeDocs(String rootHitValue, List<EventDocHit> docHits, StatContext tContext) {
            if (rootSheet != null && !docHits.isEmpty()) {
                JoinDoc doc = docHits.get(0).edoc.getRootDoc();
                // The sk argument is null because root sheets have no secondary key column.
                rootSheet.writeRow(buildPk(doc.getRootId(), doc.getContent()), null, rootHitValue, doc.getContent());
            }
            for (EventDocHit docHit : docHits) {
                JoinDoc base = docHit.edoc.getBaseDoc();
                String hitValue = docHit.hited ? "是" : "否";
                Map<String, List<Map<String, Object>>> source = docHit.edoc.contentMap();
                if (tContext != null) {
                    // The script receives the event doc's content map, and doTransform hands back
                    // that same map, so the script's in-place changes are what gets written.
                    source = tContext.doTransform(docHit.edoc.contentMap());
                }
                writeDoc(base.getRootId(), base.getBaseId(), hitValue, source);
            }
            done++;
            // Progress is reported every 500 patients; with a total of 1200, the rates are 41 at
            // 500 and 83 at 1000, integer-divided.
            if (done % 500 == 0) {
                int rate = done * 100 / total;
                taskRecordService.recordProcess(taskId, rate);
            }
        }

        /**
         * The keys are computed once per visit and shared by every non-root sheet.
         */
        public void writeDoc(String rootId, String baseId, String hitValue, Map<String, List<Map<String, Object>>> source) {
            String[] pks = buildPks(rootId, baseId, source);
            for (SheetWriter writer : writers) {
                writer.writeRows(pks[0], pks[1], hitValue, source);
            }
        }

        /**
         * With custom keys, the value of pkField in the root content replaces the root id whenever
         * it is present.
         */
        private String buildPk(String rootId, Map<String, Object> source) {
            if (conf.customPks()) {
                Object pk = source.get(conf.pkField);
                return Objects.nonNull(pk) ? ("" + pk) : rootId;
            } else {
                return rootId;
            }
        }

        /**
         * Only the first value of each key field is used; for example, pk "P1" and sk "V9" give
         * ["P1", "P1_V9"], and a missing sk gives "P1_" plus the base id.
         */
        private String[] buildPks(String rootId, String baseId, Map<String, List<Map<String, Object>>> source) {
            if (conf.customPks()) {
                List<Object> pkVals = MapSourceUtil.takeValues(source, conf.pkDomain, conf.pkField);
                List<Object> skVals = MapSourceUtil.takeValues(source, conf.skDomain, conf.skField);
                String pk = pkVals.isEmpty() ? rootId : ("" + pkVals.get(0));
                String sk = skVals.isEmpty() ? baseId : ("" + skVals.get(0));
                return new String[]{pk, pk + "_" + sk};
            } else {
                return new String[]{rootId, baseId};
            }
        }

        /**
         * Serializes the whole workbook to filePath; it must run before release closes the
         * workbook.
         */
        private void complete() throws IOException {
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                workbook.write(out);
            }
        }

        /**
         * dispose removes SXSSF's temporary files; close failures are only logged, so they never
         * mask the export's own result.
         */
        private void release() {
            try {
                if (workbook instanceof SXSSFWorkbook) {
                    ((SXSSFWorkbook) workbook).dispose();
                }
                workbook.close();
            } catch (IOException e) {
                log.warn("工作簿关闭异常", e);
            }
        }
    }

    /**
     * A sheet receives either one row (writeRow) or every doc of its source key (writeRows);
     * implementations that keep the default notRoot are treated as root sheets.
     */
    public interface SheetWriter {

        void writeRow(String pk, String sk, String hitValue, Map<String, Object> content);

        void writeRows(String pk, String sk, String hitValue, Map<String, List<Map<String, Object>>> source);

        default boolean notRoot() {
            return false;
        }
    }

    /**
     * Writes one sheet for one index domain, with key columns followed by the chosen fields,
     * applying the query filter, masking, truncation and highlighting per cell.
     */
    public static class SimpleSheetWriter implements SheetWriter {
        private final OutputConf conf;
        private final DomainInfo domain;
        private final List<FieldInfo> fields;
        private final Predicate<Map<String, Object>> docFilter;
        private final Map<String /*field*/, Masking> masks;
        private final boolean isMasking;
        private final Map<String, List<Highlight>> fieldHighlights;
        private final boolean highlight;
        private final Sheet sheet;
        private final boolean notRoot;
        /**
         * Next row index; the header takes row 0, so writeHeader must run before any data row.
         */
        private int _ri = 0;

        private final CellStyle hitStyle;
        private final XSSFFont hitFont;

        public SimpleSheetWriter(OutputConf conf, Workbook workbook, DomainInfo domain, List<FieldInfo> fields,
                                 DocPredicate docPredicate, Map<String, Masking> masks, List<Highlight> highlights) {
            this.conf = conf;
            this.domain = domain;
            this.notRoot = !domain.typeOfRoot();
            this.fields = fields;
            // Null means this domain's docs are written without filtering.
            this.docFilter = docPredicate != null ? docPredicate.predicate(domain.getName()) : null;
            this.masks = masks;
            this.isMasking = !masks.isEmpty();
            if (highlights.isEmpty()) {
                fieldHighlights = null;
                highlight = false;
            } else {
                fieldHighlights = highlights.stream().collect(Collectors.groupingBy(Highlight::getFieldName));
                highlight = true;
            }
            // Each sheet is created at construction, so writer creation order is the tab order.
            this.sheet = workbook.createSheet(sheetName());
            this.hitStyle = hitedCellStyle(workbook);
            hitFont = (XSSFFont) workbook.createFont();
            hitFont.setBold(true);
            hitFont.setColor((short) 10);
        }

        private CellStyle hitedCellStyle(Workbook workbook) {
            CellStyle cellStyle = workbook.createCellStyle();
            // Hit visit key cells get a solid fill in this fixed colour.
            cellStyle.setFillForegroundColor(new XSSFColor(new byte[]{(byte) 169, (byte) 208, (byte) 142}, null));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            return cellStyle;
        }

        @Override
        public boolean notRoot() {
            return notRoot;
        }

        public String sheetName() {
            // Strips * ? / : [ ] from the domain label, since Excel rejects these characters in
            // sheet names.
            return this.domain.getLabel().replaceAll("[*?/:\\[\\]]", "");
        }

        private Row row() {
            int rowIndex = _ri++;
            // Indexes up to 1048570 are allowed, i.e. at most 1048571 rows including the header;
            // going past that throws, which fails the whole export.
            if (rowIndex > 1048570) {
                // 限制单SHEET行数
                throw new OutputException("超过单sheet行数限制(1048576)");
            }
            return sheet.createRow(rowIndex);
        }

        /**
         * The column layout must match writeRow: key, then secondary key and hit flag for non-root
         * sheets or the hit ratio for the root sheet, then one column per field.
         */
        public void writeHeader() {
            int _ci = 0;
            // 标题行
            Row rowHeader = row();
            sheet.setColumnWidth(_ci, this.conf.pkWidth);
            rowHeader.createCell(_ci++).setCellValue(this.conf.pkLabel);
            if (this.notRoot) {
                sheet.setColumnWidth(_ci, this.conf.skWidth);
                rowHeader.createCell(_ci++).setCellValue(this.conf.skLabel);
                rowHeader.createCell(_ci++).setCellValue("是否命中");
            } else {
                sheet.setColumnWidth(_ci, 5000);
                rowHeader.createCell(_ci++).setCellValue("命中数/就诊次数");
            }
            for (FieldInfo field : fields) {
                rowHeader.createCell(_ci++).setCellValue(field.getLabel());
            }
        }

        @Override
        public void writeRows(String pk, String sk, String hitValue, Map<String, List<Map<String, Object>>> source) {
            // A domain holding N docs for one visit writes N rows that repeat the same keys.
            List<Map<String, Object>> docs = source.getOrDefault(this.domain.getName(), List.of());
            if (!docs.isEmpty()) {
                for (Map<String, Object> doc : docs) {
                    if (this.docFilter != null) {
                        if (docFilter.test(doc)) {
                            writeRow(pk, sk, hitValue, doc);
                        }
                    } else {
                        writeRow(pk, sk, hitValue, doc);
                    }
                }
            }
        }

        @Override
        public void writeRow(String pk, String sk, String hitValue, Map<String, Object> content) {
            int _ci = 0;
            Row row = row();
            row.createCell(_ci++).setCellValue(pk);
            if (this.notRoot) {
                Cell cell = row.createCell(_ci++);
                cell.setCellValue(sk);
                if ("是".equals(hitValue)) {
                    cell.setCellStyle(hitStyle);
                }
            }
            row.createCell(_ci++).setCellValue(hitValue);
            // 域字段属性
            for (FieldInfo field : fields) {
                Cell cell = row.createCell(_ci++);
                Object val = content.get(field.getName());

                Masking masking;
                // Masking runs before truncation and highlighting, so highlights are searched in
                // the masked value.
                if (isMasking && (masking = masks.get(field.getName())) != null) {
                    val = masking.mask(val);
                }

                // TEXT values longer than 20000 characters are cut; for example, a 25000-character
                // note keeps its first 20000 characters plus the truncation notice.
                if (field.getDataType().equals(FieldDataType.TEXT) && val instanceof String vstr && vstr.length() > 20000) {
                    val = vstr.substring(0, 20000) + "...【超出单元格长度限制部分已截取】";
                }

                List<Highlight> highlights;
                // The first highlight term that reports hits wins; its callback appends plain
                // segments as-is and matched segments in the bold hit font, and the rich text
                // replaces the normal formatting.
                if (highlight && (highlights = fieldHighlights.get(field.getName())) != null) {
                    XSSFRichTextString rts = new XSSFRichTextString("");
                    boolean find = false;
                    for (Highlight term : highlights) {
                        find = term.findHits(val, (s1, s2) -> {
                            if (Objects.nonNull(s1)) {
                                rts.append(s1);
                            }
                            if (Objects.nonNull(s2)) {
                                rts.append(s2, hitFont);
                            }
                        });
                        if (find) {
                            break;
                        }
                    }
                    if (find) {
                        cell.setCellValue(rts);
                        continue;
                    }
                }
                // The field's formatter yields an Optional string; when it is empty, the cell
                // stays blank.
                field.getDataType().formatter().valueAsString(val)
                        .ifPresent(cell::setCellValue);
            }
        }
    }

    /**
     * Writes one sheet for a configured stat sheet, reading rows from the source entry whose key
     * is the sheet's raw name, so the transform script has to put lists under that name.
     */
    public static class StatSheetWriter implements SheetWriter {
        private final OutputConf conf;
        private final PatientStatOutputExcel.StatSheet sheetInfo;
        private final CellStyle hitStyle;
        private final Sheet sheet;
        private final boolean notRoot;
        private int _ri = 0;

        public StatSheetWriter(OutputConf conf, Workbook workbook, PatientStatOutputExcel.StatSheet sheet) {
            this.conf = conf;
            this.sheetInfo = sheet;
            // Always true, so stat sheets always carry the secondary key and hit flag columns.
            this.notRoot = true;
            this.sheet = workbook.createSheet(sheetName());
            this.hitStyle = hitedCellStyle(workbook);
        }

        @Override
        public boolean notRoot() {
            return notRoot;
        }

        private CellStyle hitedCellStyle(Workbook workbook) {
            CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFillForegroundColor(new XSSFColor(new byte[]{(byte) 169, (byte) 208, (byte) 142}, null));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            return cellStyle;
        }

        public String sheetName() {
            return this.sheetInfo.getName().replaceAll("[*?/:\\[\\]]", "");
        }

        private Row row() {
            int rowIndex = _ri++;
            if (rowIndex > 1048570) {
                // 限制单SHEET行数
                throw new OutputException("超过单sheet行数限制(1048576)");
            }
            return sheet.createRow(rowIndex);
        }

        public void writeHeader() {
            int _ci = 0;
            // 标题行
            Row rowHeader = row();
            sheet.setColumnWidth(_ci, this.conf.pkWidth);
            rowHeader.createCell(_ci++).setCellValue(this.conf.pkLabel);
            if (this.notRoot) {
                sheet.setColumnWidth(_ci, this.conf.skWidth);
                rowHeader.createCell(_ci++).setCellValue(this.conf.skLabel);
                rowHeader.createCell(_ci++).setCellValue("是否命中");
            } else {
                sheet.setColumnWidth(_ci, 5000);
                rowHeader.createCell(_ci++).setCellValue("命中数/就诊次数");
            }
            for (PatientStatOutputExcel.SColumn field : sheetInfo.getColumns()) {
                rowHeader.createCell(_ci++).setCellValue(field.getLabel());
            }
        }

        @Override
        public void writeRows(String pk, String sk, String hitValue, Map<String, List<Map<String, Object>>> source) {
            // The lookup uses the uncleaned sheet name, while the sheet title uses the cleaned
            // one.
            List<Map<String, Object>> docs = source.getOrDefault(this.sheetInfo.getName(), List.of());
            if (!docs.isEmpty()) {
                for (Map<String, Object> doc : docs) {
                    writeRow(pk, sk, hitValue, doc);
                }
            }
        }

        @Override
        public void writeRow(String pk, String sk, String hitValue, Map<String, Object> content) {
            int _ci = 0;
            Row row = row();
            row.createCell(_ci++).setCellValue(pk);
            if (this.notRoot) {
                Cell cell = row.createCell(_ci++);
                cell.setCellValue(sk);
                if ("是".equals(hitValue)) {
                    cell.setCellStyle(hitStyle);
                }
            }
            row.createCell(_ci++).setCellValue(hitValue);
            // 域字段属性
            for (PatientStatOutputExcel.SColumn field : sheetInfo.getColumns()) {
                Cell cell = row.createCell(_ci++);
                Object val = content.get(field.getName());
                // Masking here comes from each column's own configuration, independent of the
                // export's sensitive-field masks.
                if (field.masked()) {
                    val = field.mask(val);
                }

                if (field.getDataType().equals(FieldDataType.TEXT) && val instanceof String vstr && vstr.length() > 20000) {
                    val = vstr.substring(0, 20000) + "...【超出单元格长度限制部分已截取】";
                }
                field.getDataType().formatter().valueAsString(val).ifPresent(cell::setCellValue);
            }
        }
    }

    /**
     * Holds a compiled transform script and its class loader; uniqueId is the MD5 digest of the
     * script body and alone defines equality.
     */
    private static class StatContext {
        public static final String TRANS_FUNC = "transform";

        private final GroovyClassLoader classLoader;

        private final String uniqueId;
        private final Class<?> scriptClass;

        public StatContext(String uniqueId, String scriptBody) {
            this.uniqueId = uniqueId;
            this.classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
            // The script is compiled once, here, while getContext holds its lock; compile errors
            // surface at this point.
            this.scriptClass = classLoader.parseClass(scriptBody);
            log.info("Build TransformContext {}", uniqueId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StatContext that = (StatContext) o;
            return Objects.equals(uniqueId, that.uniqueId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(uniqueId);
        }

        /**
         * IO failures while closing the loader are logged and rethrown as DataTransformException
         * with code 500.
         */
        public void close() {
            try {
                classLoader.close();
            } catch (IOException e) {
                log.error("上下文关闭IO异常", e);
                throw new DataTransformException(500, "Groovy类加载器上下文关闭IO异常:" + e.getMessage());
            }
        }

        // 执行脚本方法
        public Map<String, List<Map<String, Object>>> doTransform(Map<String, List<Map<String, Object>>> source) {
            // The script's static transform method reports problems through this list; any
            // reported error aborts the export with OutputException.
            List<String> errs = new ArrayList<>();
            GroovyDSLUtil.callStatic(scriptClass, TRANS_FUNC,
                    errs::add,
                    new Object[]{source});
            if (!errs.isEmpty()) {
                log.warn("脚本错误 {}", errs);
                throw new OutputException("调用【" + TRANS_FUNC + "】方法异常");
            }
            return source;
        }
    }
}
