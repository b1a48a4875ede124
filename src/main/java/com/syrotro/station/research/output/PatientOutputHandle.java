/*
 * Builds an xlsx export of patient records for one output task. Root documents are found first and
 * split into chunks of 100. For each chunk, every hit history is fetched, then each root's base
 * documents are filtered, loaded with their domain data and written as rows. export writes through
 * the inner ExcelWriter, which sends each document to one SheetWriter per index domain and one
 * StatSheetWriter per configured stat sheet; exportCustom writes through CustomOutputExcelWriter.
 * Both check for cancellation before each chunk, report progress through OutputTaskRecordService
 * and return the file path relative to the output directory, while compiled transform scripts are
 * cached across exports in the static scriptCache.
 */
package com.syrotro.station.research.output;

import com.google.common.collect.Lists;
import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.model.CustomOutputConfig;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.model.StatOutputConfig;
import com.syrotro.station.research.output.exception.OutputException;
import com.syrotro.station.research.output.task.DocsOutputHandler;
import com.syrotro.station.research.output.task.OutputTaskCanceledException;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.param.HitHistoryDocSearchParam;
import com.syrotro.station.research.param.PatientOutputParam;
import com.syrotro.station.research.service.CustomOutputConfigService;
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

@Slf4j
@Component
@RequiredArgsConstructor
public class PatientOutputHandle implements DocsOutputHandler {

    private final BasicConfig basicConfig;
    private final ElasticDocSearch searchOperations;
    private final IndexDocOperations indexDocOperations;
    /**
     * Receives the total count, progress percentages and cancellation checks for the task being
     * exported.
     */
    private final OutputTaskRecordService taskRecordService;

    private final FieldExtInfoService fieldExtInfoService;
    private final StatOutputConfigService statOutputConfigService;
    private final CustomOutputConfigService customOutputConfigService;

    @Override
    public String type() {
        return OutputType.patient.name();
    }

    /**
     * Returns the relative path of the written file. It throws OutputException when no root
     * document matches or no sheet can be built, and OutputTaskCanceledException when the task is
     * canceled between chunks. A positive customId sends the whole job down the custom path, so
     * stat configs are then ignored.
     */
    @Override
    public String export(OutputTaskRecord record) {
        Integer taskId = record.getId();
        String paramJson = record.getParamJson();
        // The task's parameters exist only in this JSON, so a blank value fails before any search
        // is run.
        Assert.isTrue(StringUtils.isNotBlank(paramJson), "导出参数配置项为空");

        PatientOutputParam param = JsonUtil.parseObject(paramJson, PatientOutputParam.class);

        if (Objects.nonNull(param.getCustomId()) && param.getCustomId() > 0) {
            return exportCustom(taskId, param, paramJson);
        }

        PatientStatOutputExcel outputExcel = null;
        StatContext tContext = null;
        // When a positive configId names an existing stat config, the config's fields, match flags
        // and event ids replace the request's own, and its transform script is compiled or reused.
        // When the config is missing, the request's settings stay in effect.
        if (Objects.nonNull(param.getConfigId()) && param.getConfigId() > 0) {
            StatOutputConfig soc = statOutputConfigService.findById(param.getConfigId());
            if (Objects.nonNull(soc)) {
                outputExcel = JsonUtil.parseObject(soc.getConfigJson(), PatientStatOutputExcel.class);
                param.setFields(outputExcel.getFields());
                param.setEventMatch(outputExcel.getEventMatch());
                param.setQueryMatch(outputExcel.getQueryMatch());
                param.setEventIds(outputExcel.eventIds());
                tContext = getContext(soc.getId(), soc.getScriptBody());
            }
        }

        Integer projectId = param.projectId();
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId);
        // Per-project settings for the key columns; a project without this parameter gets a
        // default OutputConf.
        OutputConf conf = ProjectParamUtil.getParam(projectId, "patient_output_conf", OutputConf.class)
                .orElseGet(OutputConf::new);

        // Files go under a yyyyMM subfolder of the output path and are named PAT plus a nanosecond
        // timestamp.
        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String fileName = "PAT" + TimestampUtil.nowInReadableWithNano() + ".xlsx";
        String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);

        Map<String, Map<String, Masking>> masks = Map.of();
        // Masking rules per domain and field are loaded when either sensitive-view check fails;
        // otherwise the empty map leaves every value unmasked.
        if (!param.getBase().sensViewable() || !param.sensitivable()) {  //脱敏导出
            masks = fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
        }

        List<JoinDoc> rootDocs = loadAllRootDocs(definition, param);
        log.info("导出患者条数：{}", rootDocs.size());
        if (CollectionUtils.isEmpty(rootDocs))
            throw new OutputException("导出患者数据为空");

        // The total is the number of root documents, which is also the divisor of the progress
        // rate in ExcelWriter.writeDocs.
        taskRecordService.markTotalCount(taskId, rootDocs.size());
        // Rows are filtered by the query only when queryMatch is set; with null, every domain
        // document gets a row.
        DocPredicate docPredicate = param.queryMatch() ? param.docPredicate() : null;
        List<Highlight> highlights = new ArrayList<>(param.highlights());
        if (Objects.nonNull(outputExcel))
            highlights.addAll(outputExcel.highlights());
        // Request highlights and stat-config highlights are merged and grouped by domain, so each
        // SheetWriter receives only its own terms.
        Map<String, List<Highlight>> domainHighlights = highlights.stream().collect(Collectors.groupingBy(Highlight::getDomainName));
        ExcelWriter excelWriter = new ExcelWriter(filePath, conf, rootDocs.size(), taskId, docPredicate, masks, domainHighlights, tContext);
        // Domain sheets are created before stat sheets, which fixes their order in the workbook;
        // each header is written when its sheet is created.
        excelWriter.initSheets(definition, param.getFields(), docPredicate);
        if (Objects.nonNull(outputExcel))
            excelWriter.initSheets(outputExcel.getStatSheets());
        if (excelWriter.noWriter())
            throw new OutputException("未生成任何sheet");

        final Set<Integer> eventIds = param.eventIds();
        // Domains loaded per event document: the stat config's domains when a config applied,
        // otherwise the keys of the requested fields, or null when no fields were requested.
        Set<String> domains = Objects.nonNull(outputExcel) ? outputExcel.domains() : MapUtils.isEmpty(param.getFields()) ? null : Set.copyOf(param.getFields().keySet());
        final boolean checkEvent = param.eventMatch();
        // Lists.partition gives views of 100 roots each, and the last chunk holds the remainder.
        List<List<JoinDoc>> docChunks = Lists.partition(rootDocs, 100);
        // Parsed again from the raw JSON, so the root-id and page-size changes loadAllRootDocs
        // made on param don't carry over; only rootIds is replaced per chunk.
        HitHistoryDocSearchParam hParam = JsonUtil.parseObject(paramJson, HitHistoryDocSearchParam.class);
        try {
            for (List<JoinDoc> chunk : docChunks) {
                // Checked once per chunk, so a cancel takes effect before the next 100 roots at
                // the latest.
                if (taskRecordService.checkIsTaskCanceled(taskId)) {
                    throw new OutputTaskCanceledException();
                }
                hParam.setRootIds(chunk.stream().map(JoinDoc::getRootId).toList());
                // every hit history of the chunk, not only the first page of them
                List<JoinDoc> baseDocs = new ArrayList<>();
                searchOperations.scrollSearch(definition, hParam, Integer.MAX_VALUE, JoinDoc.class, baseDocs::addAll);
                // A chunk with no hit history writes nothing and does not advance progress.
                if (baseDocs.isEmpty())
                    continue;
                Set<String> hitBaseIdSet = baseDocs.stream().map(JoinDoc::getBaseId).collect(Collectors.toSet());
                // Roots run in parallel. hitCount and docHits are local to each root, and the
                // synchronized ExcelWriter.writeDocs keeps one root's rows together.
                chunk.parallelStream().forEach(rd -> {
                    List<JoinDoc> docs = indexDocOperations.findBaseDocByRootId(definition, rd.getHospitalId(), rd.getRootId());
                    int hitCount = 0;
                    List<EventDocHit> docHits = new ArrayList<>(docs.size());
                    for (JoinDoc doc : docs) {
                        // A base document is exported when eventIds is empty or contains its
                        // event, and, if eventMatch is set, only when it is a hit. Example: 3 base
                        // documents of which 2 are hits and no event ids gives 2 exported
                        // documents with eventMatch and 3 without; rootHitValue is "2/3" either
                        // way.
                        boolean isExp = eventIds.isEmpty() || eventIds.contains(doc.getEventId());
                        boolean hited = hitBaseIdSet.contains(doc.getBaseId());
                        if (hited) hitCount++;
                        isExp = isExp && (!checkEvent || hited);
                        if (isExp) {
                            EventDoc edoc = indexDocOperations.findEventDocs(definition, doc.getHospitalId(), doc.getBaseId(), domains);
                            docHits.add(new EventDocHit(edoc, hited));
                        }
                    }
                    if (!docHits.isEmpty()) {
                        // Roots with no exported document get no row anywhere, not even in the
                        // root sheet, and do not count toward progress.
                        String rootHitValue = (hitCount + "/" + docs.size());
                        excelWriter.writeDocs(rootHitValue, docHits);
                    }
                });
            }
            // The workbook reaches disk only after every chunk, and only then is progress set to
            // 100. release in finally frees the streaming workbook whether or not writing
            // succeeded.
            excelWriter.complete();
            taskRecordService.recordProcess(taskId, 100);
        } catch (IOException e) {
            throw new OutputException("EXCEL文件生成失败");
        } finally {
            excelWriter.release();
        }
        log.info("导出执行完毕: {}", taskId);
        // The path is relative to the output directory: the yyyyMM folder plus the file name.
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * Pairs a loaded event document with whether its base id was in the chunk's hit set.
     */
    private record EventDocHit(EventDoc edoc, boolean hited) {

    }

    /**
     * Custom export. It writes only the hit base documents of the single event named in the
     * CustomOutputConfig, passing masks with each write instead of to per-domain sheets. Progress
     * is reported up to 90 while chunks run and set to 100 once the file is written.
     */
    private String exportCustom(Integer taskId, PatientOutputParam param, String paramJson) {
        Integer customId = param.getCustomId();
        CustomOutputConfig config = customOutputConfigService.get(customId);
        CustomOutputInfo outputInfo = config.getConfig();
        outputInfo.prepareUniqKey();
        //数据来源
        Integer projectId = param.projectId();
        // Only base documents with this event id are exported.
        Integer eventId = config.getEventId();
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId);

        OutputConf conf = ProjectParamUtil.getParam(projectId, "patient_output_conf", OutputConf.class).orElseGet(OutputConf::new);
        /**
         * 加载患者根文档
         */
        List<JoinDoc> rootDocs = loadAllRootDocs(definition, param);
        log.info("导出患者条数C：{}", rootDocs.size());
        if (CollectionUtils.isEmpty(rootDocs))
            throw new OutputException("导出患者数据为空");
        int total = rootDocs.size();
        taskRecordService.markTotalCount(taskId, total);

        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String fileName = "PATC" + TimestampUtil.nowInReadableWithNano() + ".xlsx";
        String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);

        // Same masking condition as export.
        boolean isSens = !param.getBase().sensViewable() || !param.sensitivable();
        Map<String, Map<String, Masking>> masks = isSens ? fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class) : Map.of();

        CustomOutputExcelWriter excelWriter = new CustomOutputExcelWriter(conf, outputInfo, filePath);
        Set<String> domains = outputInfo.domains();
        List<List<JoinDoc>> docChunks = Lists.partition(rootDocs, 100);
        int chunkSize = docChunks.size();
        log.debug("总批次：{}", chunkSize);
        int done = 0;
        HitHistoryDocSearchParam hParam = JsonUtil.parseObject(paramJson, HitHistoryDocSearchParam.class);
        // The lock serializes writes from the parallel roots, so one root's rows are written
        // together and the writer is used by one thread at a time.
        Object lock = new Object();
        try {
            for (List<JoinDoc> chunk : docChunks) {
                if (taskRecordService.checkIsTaskCanceled(taskId)) {
                    log.warn("导出任务{}被取消了", taskId);
                    // The writer is closed here because the cancel catch below rethrows without
                    // closing it.
                    excelWriter.close();
                    throw new OutputTaskCanceledException();
                }
                //只导出命中患者的数据
                hParam.setRootIds(chunk.stream().map(JoinDoc::getRootId).toList());
                // every hit history of the chunk, not only the first page of them
                List<JoinDoc> baseDocs = new ArrayList<>();
                searchOperations.scrollSearch(definition, hParam, Integer.MAX_VALUE, JoinDoc.class, baseDocs::addAll);
                if (!baseDocs.isEmpty()) {
                    Set<String> hitBaseIdSet = baseDocs.stream().map(JoinDoc::getBaseId).collect(Collectors.toSet());
                    chunk.parallelStream().forEach(rd -> {
                        List<JoinDoc> docs = indexDocOperations.findBaseDocByRootId(definition, rd.getHospitalId(), rd.getRootId());
                        int hitCount = 0;
                        List<EventDocHit> docHits = new ArrayList<>(docs.size());
                        for (JoinDoc doc : docs) {
                            // Unlike export, eventIds and eventMatch are ignored: a document must
                            // belong to the configured event and also be a hit, so every written
                            // hit flag is true.
                            boolean isExp = Objects.equals(eventId, doc.getEventId());
                            boolean hited = hitBaseIdSet.contains(doc.getBaseId());
                            if (hited) hitCount++;
                            isExp = isExp && hited;
                            if (isExp) {
                                EventDoc edoc = indexDocOperations.findEventDocs(definition, doc.getHospitalId(), doc.getBaseId(), domains);
                                docHits.add(new EventDocHit(edoc, true));
                            }
                        }
                        if (!docHits.isEmpty()) {
                            synchronized (lock) {
                                String rootHitValue = hitCount + "/" + docs.size();
                                for (EventDocHit docHit : docHits) {
                                    // The key pair is computed per event document from its own
                                    // domain data.
                                    String[] ks = buildPks(conf, docHit.edoc);
                                    excelWriter.write(ks[0], ks[1], rootHitValue, docHit.edoc, masks);
                                }
                            }
                        }
                    });
                }
                // done counts roots, including those in chunks without hits. Progress is recorded
                // only when done is a multiple of 100 and is scaled to 90. Example: a total of 250
                // gives 36 after the first chunk, 72 after the second, and nothing for the final
                // 50.
                done += chunk.size();
                if (done % 100 == 0) {
                    taskRecordService.recordProcess(taskId, (done * 90 / total));
                }
            }
        } catch (OutputTaskCanceledException e) {
            throw e;
        } catch (RuntimeException e) {
            excelWriter.close();
            throw e;
        }
        try {
            // An IOException while writing the file becomes IllegalStateException, not
            // OutputException.
            excelWriter.complete();
        } catch (IOException e) {
            throw new IllegalStateException("数据文件写入失败");
        }
        taskRecordService.recordProcess(taskId, 100);
        log.info("导出执行完毕1: {}", taskId);
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * With custom keys, pk is the pkField of the first document in pkDomain and sk is the skField
     * of the first document in skDomain. Each falls back to the root or base id when absent, and
     * the second key is pk joined to sk by "_". Example: pk "A1", no sk document and base id "b7"
     * give ["A1", "A1_b7"]; without custom keys the result is [rootId, baseId].
     */
    private String[] buildPks(OutputConf conf, EventDoc eDoc) {
        JoinDoc baseDoc = eDoc.getBaseDoc();
        String rootId = baseDoc.getRootId();
        String baseId = baseDoc.getBaseId();
        if (conf.customPks()) {
            var pkDocs = eDoc.domainDocs(conf.pkDomain);
            var skDocs = eDoc.domainDocs(conf.skDomain);
            String pk = pkDocs.isEmpty() ? null : pkDocs.get(0).valueAsString(conf.pkField);
            String sk = skDocs.isEmpty() ? null : skDocs.get(0).valueAsString(conf.skField);
            pk = Objects.isNull(pk) ? rootId : pk;
            sk = Objects.isNull(sk) ? baseId : sk;
            return new String[]{pk, pk + "_" + sk};
        }
        return new String[]{rootId, baseId};
    }

    /**
     * Explicit root ids, with nulls dropped, are fetched in one page sized to their count, and
     * that path also writes the cleaned ids and page size back into param. Otherwise every root
     * matching the query is scrolled up to patient_doc_output_limit, or up to 100000 when that
     * parameter is unset.
     */
    private List<JoinDoc> loadAllRootDocs(IndexDefinition definition, PatientOutputParam param) {
        List<String> rootIds = param.getRootIds();
        rootIds = (rootIds != null) ? rootIds : Collections.emptyList();
        rootIds = rootIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(rootIds)) {
            param.setRootIds(rootIds);
            param.setPageSize(rootIds.size());
            SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param, JoinDoc.class);
            return result.getItems();
        }
        Integer maxLimit = ParamCache.getValueAsInt("patient_doc_output_limit");
        maxLimit = Objects.nonNull(maxLimit) ? maxLimit : 100000;
        List<JoinDoc> rootDocs = new ArrayList<>(1000);
        searchOperations.scrollSearch(definition, param, maxLimit, JoinDoc.class, rootDocs::addAll);
        return rootDocs;
    }

    /**
     * Solid-fill style for the key cell of hit rows; each sheet writer builds its own copy.
     */
    private static CellStyle hitedCellStyle(Workbook workbook) {
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFillForegroundColor(new XSSFColor(new byte[]{-87, -48, -114}, null));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyle;
    }

    /**
     * Solid-fill style for a field cell whose value matches a highlight term.
     */
    private static CellStyle matchCellStyle(Workbook workbook) {
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFillForegroundColor(new XSSFColor(new byte[]{-8, -53, -83}, null));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyle;
    }


    /**
     * Holds every sheet writer of one export and passes each root's documents to them. It owns the
     * streaming workbook, which must be released after complete or after a failure.
     */
    private class ExcelWriter {
        private final Workbook workbook;
        /**
         * The writer whose domain is the root type. It gets one row per root and is kept out of
         * writers; if several root writers are registered, the last one wins.
         */
        private _SheetWriter rootSheet;
        private final List<_SheetWriter> writers;
        private final String filePath;
        private final OutputConf conf;
        private final Integer taskId;
        private final DocPredicate docPredicate;
        private final StatContext tContext;
        private final Map<String, Map<String, Masking>> masks;
        private final Map<String, List<Highlight>> domainHighlights;
        private final int total;
        /**
         * Roots written so far, changed only inside the synchronized writeDocs.
         */
        private int done = 0;

        public ExcelWriter(String filePath, OutputConf conf, int total, Integer taskId, DocPredicate docPredicate,
                           Map<String, Map<String, Masking>> masks, Map<String, List<Highlight>> domainHighlights, StatContext tContext) {
            this.filePath = filePath;
            this.conf = conf;
            this.total = total;
            this.taskId = taskId;
            this.tContext = tContext;
            this.docPredicate = docPredicate;
            this.masks = masks;
            this.domainHighlights = domainHighlights;
            // Streaming workbook that keeps 500 rows per sheet in memory and flushes older rows to
            // temporary files, so flushed rows can no longer be changed.
            this.workbook = new SXSSFWorkbook(500);
            this.writers = new ArrayList<>(16);
        }

        /**
         * StatSheetWriter keeps the default notRoot of true, so stat sheets always land in
         * writers.
         */
        private void writers(_SheetWriter writer) {
            if (writer.notRoot()) {
                writers.add(writer);
            } else {
                rootSheet = writer;
            }
        }

        public void initSheets(List<PatientStatOutputExcel.StatSheet> sheets) {
            for (PatientStatOutputExcel.StatSheet sheet : sheets) {
                StatSheetWriter ssw = new StatSheetWriter(conf, workbook, sheet);
                ssw.writeHeader();
                writers(ssw);
            }
        }

        /**
         * With a field selection, only the listed domains get a sheet, with only the listed
         * columns; without one, every domain gets a sheet with all its fields. The root sheet
         * therefore exists only when the root domain is listed or no fields were given.
         */
        public void initSheets(IndexDefinition definition, Map<String, List<String>> fields, DocPredicate docPredicate) {
            Set<String> domainNames = MapUtils.isEmpty(fields) ? null : fields.keySet();
            boolean hasDomains = CollectionUtils.isNotEmpty(domainNames);
            for (DomainInfo domainInfo : definition.getDomains()) {
                String dn = domainInfo.getName();
                if (hasDomains) {
                    if (domainNames.contains(dn)) {
                        buildSheerWriter(domainInfo, fields.getOrDefault(dn, List.of())).ifPresent(this::writers);
                    }
                    continue;
                }
                SheetWriter sheetWriter = new SheetWriter(conf, workbook, domainInfo, domainInfo.getFields(),
                        docPredicate, masks.getOrDefault(domainInfo.getName(), Map.of()), domainHighlights.getOrDefault(dn, List.of()));
                sheetWriter.writeHeader();
                writers(sheetWriter);
            }
        }

        /**
         * Keeps the order of fieldNames, drops names the domain does not define, and builds no
         * sheet when none remain. Example: ["age", "x"] on a domain defining only age gives one
         * column.
         */
        private Optional<SheetWriter> buildSheerWriter(DomainInfo domainInfo, List<String> fieldNames) {
            List<FieldInfo> fields = domainInfo.getFields();
            String dn = domainInfo.getName();
            List<FieldInfo> columns = fieldNames.stream().map(n -> fields.stream().filter(f -> Objects.equals(n, f.getName())).findAny().orElse(null)).filter(Objects::nonNull).toList();
            if (CollectionUtils.isEmpty(columns)) return Optional.empty();
            var sheetWriter = new SheetWriter(conf, workbook, domainInfo, columns,
                    docPredicate, masks.getOrDefault(dn, Map.of()), domainHighlights.getOrDefault(dn, List.of()));
            sheetWriter.writeHeader();
            return Optional.of(sheetWriter);
        }

        /**
         * Synchronized because export calls it from parallel threads, and it also updates done.
         * The root row uses the root document of the first hit, since all event documents in one
         * call share a root.
         */
        public synchronized void writeDocs(String rootHitValue, List<EventDocHit> docHits) {
            if (rootSheet != null && !docHits.isEmpty()) {
                JoinDoc doc = docHits.get(0).edoc.getRootDoc();
                // sk is null because root sheets have no sk column.
                rootSheet.writeRow(buildPk(doc.getRootId(), doc.getContent()), null, rootHitValue, doc.getContent());
            }
            for (EventDocHit docHit : docHits) {
                JoinDoc base = docHit.edoc.getBaseDoc();
                String hitValue = docHit.hited ? "是" : "否";
                Map<String, List<Map<String, Object>>> source = docHit.edoc.contentMap();
                // When a stat script is configured, each event document's content passes through
                // its transform before any sheet sees it.
                if (tContext != null) {//存在转换脚本
                    source = tContext.doTransform(docHit.edoc.contentMap());
                }
                writeDoc(base.getRootId(), base.getBaseId(), hitValue, source);
            }
            done++;
            // Progress is reported every 50 roots and scaled to 99, which leaves 100 for after the
            // file is written. Example: a total of 200 gives 24 after 50 roots.
            if (done % 50 == 0) {
                int rate = (done * 99 / total);
                taskRecordService.recordProcess(taskId, rate);
            }
        }

        /**
         * Only non-root writers are called here; the root sheet is written once per root in
         * writeDocs.
         */
        public void writeDoc(String rootId, String baseId, String hitValue, Map<String, List<Map<String, Object>>> source) {
            String[] pks = buildPks(rootId, baseId, source);
            for (_SheetWriter writer : writers) {
                writer.writeRows(pks[0], pks[1], hitValue, source);
            }
        }

        /**
         * Root-sheet key. With custom keys it reads pkField directly from the root document's
         * content, falling back to rootId; pkDomain is not used here.
         */
        private String buildPk(String rootId, Map<String, Object> source) {
            if (conf.customPks()) {
                Object pk = source.get(conf.pkField);
                return Objects.nonNull(pk) ? pk + "" : rootId;
            }
            return rootId;
        }

        /**
         * Same key rule as the outer buildPks, but values come from the source map, which may be
         * transformed content, and the first value of each domain field is used.
         */
        private String[] buildPks(String rootId, String baseId, Map<String, List<Map<String, Object>>> source) {
            if (conf.customPks()) {
                List<Object> pkVals = MapSourceUtil.takeValues(source, conf.pkDomain, conf.pkField);
                List<Object> skVals = MapSourceUtil.takeValues(source, conf.skDomain, conf.skField);
                String pk = pkVals.isEmpty() ? rootId : pkVals.get(0) + "";
                String sk = skVals.isEmpty() ? baseId : skVals.get(0) + "";
                return new String[]{pk, pk + "_" + sk};
            }
            return new String[]{rootId, baseId};
        }


        /**
         * Writes the whole workbook in one pass; release is still needed afterwards.
         */
        private void complete() throws IOException {
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                workbook.write(out);
            }
        }

        /**
         * dispose removes the streaming workbook's temporary files before close; an IOException on
         * close is only logged.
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

        /**
         * True when neither a root writer nor any other writer was registered, which export turns
         * into an OutputException.
         */
        public boolean noWriter() {
            return rootSheet == null && writers.isEmpty();
        }
    }

    /**
     * Shared by domain and stat sheet writers. writeRows selects this writer's rows from a whole
     * event document, and writeRow writes one of them.
     */
    public interface _SheetWriter {

        /**
         * Decides whether ExcelWriter stores the writer as the root sheet or adds it to its list.
         */
        public default boolean notRoot() {
            return true;
        }

        /**
         * 输出单行
         *
         * @param pk       患者主键
         * @param sk       病历主键
         * @param hitValue 是否命中
         * @param content  内容
         */
        public void writeRow(String pk, String sk, String hitValue, Map<String, Object> content);

        /**
         * source maps a domain or sheet name to the documents stored under it.
         */
        public void writeRows(String pk, String sk, String hitValue, Map<String, List<Map<String, Object>>> source);

    }

    /**
     * sheet行写入器
     */
    public static class SheetWriter implements _SheetWriter {
        private final Workbook workbook;
        private final OutputConf conf;
        private final DomainInfo domain;
        private final List<FieldInfo> fields;
        /**
         * Per-domain row filter built from the query predicate; when null, every document is
         * written.
         */
        private final Predicate<Map<String, Object>> docFilter;
        private final Map<String, Masking> masks;
        private final boolean isMasking;
        private final Map<String, List<Highlight>> fieldHighlights;
        private final boolean highlight;

        /**
         * The current sheet, replaced whenever rows pass OutputExcelWriter.MAX_ROW.
         */
        private Sheet sheet;
        private final List<Sheet> sheets;


        private final boolean notRoot;
        /**
         * Next row index in the current sheet, reset to 0 for each new sheet.
         */
        private int _ri = 0;

        private final CellStyle hitStyle;
        private final CellStyle matchStyle;

        public SheetWriter(OutputConf conf, Workbook workbook, DomainInfo domain, List<FieldInfo> fields,
                           DocPredicate docPredicate, Map<String, Masking> masks, List<Highlight> highlights) {
            this.conf = conf;
            this.workbook = workbook;
            this.domain = domain;
            this.notRoot = !domain.typeOfRoot();
            this.fields = fields;
            this.docFilter = docPredicate != null ? docPredicate.predicate(domain.getName()) : null;
            this.masks = masks;
            this.isMasking = !masks.isEmpty();
            if (highlights.isEmpty()) {
                this.fieldHighlights = null;
                this.highlight = false;
            } else {
                this.fieldHighlights = highlights.stream().collect(Collectors.groupingBy(Highlight::getFieldName));
                this.highlight = true;
            }
            // Styles are created per writer, so the workbook gains two styles for every domain
            // sheet.
            this.sheet = this.workbook.createSheet(this.sheetName());
            this.sheets = new ArrayList<>();
            this.sheets.add(sheet);
            this.hitStyle = hitedCellStyle(this.workbook);
            this.matchStyle = matchCellStyle(this.workbook);
        }

        @Override
        public boolean notRoot() {
            return notRoot;
        }

        public String sheetName() {
            // Removes * ? / : [ ] from the label, because the xlsx format rejects these characters
            // in sheet names.
            return domain.getLabel().replaceAll("[*?/:\\[\\]]", "");
        }

        /**
         * 取一行，sheet行超出最大限制时创建新sheet
         */
        private Row row() {
            // Past the limit, a new sheet named by label plus ordinal is started, e.g. "Label(1)"
            // for the second one, and it gets its own header in row 0. _ri is reset before
            // writeHeader calls row(), so the header's own row does not start yet another sheet.
            if (_ri > OutputExcelWriter.MAX_ROW) {
                sheet = workbook.createSheet(sheetName() + "(" + sheets.size() + ")");
                sheets.add(sheet);
                _ri = 0;
                writeHeader();
            }
            int rowIndex = _ri++;
            return sheet.createRow(rowIndex);
        }

        /**
         * Column order must match writeRow: key, then sk and hit flag for non-root domains or the
         * hit count for the root, then one column per field.
         */
        public void writeHeader() {
            int _ci = 0;
            Row rowHeader = row();
            sheet.setColumnWidth(_ci, conf.pkWidth);
            rowHeader.createCell(_ci++).setCellValue(conf.pkLabel);
            if (notRoot) {
                sheet.setColumnWidth(_ci, conf.skWidth);
                rowHeader.createCell(_ci++).setCellValue(conf.skLabel);
                rowHeader.createCell(_ci++).setCellValue("是否命中");
            } else {
                sheet.setColumnWidth(_ci, 5000);
                rowHeader.createCell(_ci++).setCellValue("命中数/总次数");
            }
            for (FieldInfo field : fields) {
                rowHeader.createCell(_ci++).setCellValue(field.getLabel());
            }
        }

        @Override
        public void writeRows(String pk, String sk, String hitValue, Map<String, List<Map<String, Object>>> source) {
            // Only documents of this domain are used, and when a filter exists only those it
            // accepts get a row.
            List<Map<String, Object>> docs = source.getOrDefault(domain.getName(), List.of());
            if (CollectionUtils.isNotEmpty(docs)) {
                for (Map<String, Object> doc : docs) {
                    if (docFilter != null) {
                        if (docFilter.test(doc))
                            writeRow(pk, sk, hitValue, doc);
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
            // Only non-root sheets have the sk column, and its cell is styled when the row is a
            // hit.
            if (notRoot) {
                Cell cell = row.createCell(_ci++);
                cell.setCellValue(sk);
                if ("是".equals(hitValue)) {
                    cell.setCellStyle(hitStyle);
                }
            }
            // Holds the hit flag for non-root rows, or the "hits/total" value for root rows.
            row.createCell(_ci++).setCellValue(hitValue);
            for (FieldInfo field : fields) {
                Cell cell = row.createCell(_ci++);
                Object val = content.get(field.getName());
                Masking masking;
                // Masking runs before truncation and highlighting, so highlights are matched
                // against the masked value.
                if (isMasking && (masking = masks.get(field.getName())) != null) {
                    val = masking.mask(val);
                }
                // Text longer than 20000 characters is cut and marked, which keeps cells within
                // the format's per-cell text limit.
                if (field.getDataType().isText() && val instanceof String vstr && vstr.length() > 20000) {
                    val = vstr.substring(0, 20000) + "...【超出单元格长度限制部分已截取】";
                }
                // When the formatter returns an empty result, the cell is left blank.
                field.getDataType().formatter().valueAsString(val).ifPresent(cell::setCellValue);
                List<Highlight> highlights;
                // The cell is styled at the first matching highlight term of this field; the match
                // callback's value is not used.
                if (highlight && (highlights = fieldHighlights.get(field.getName())) != null) {
                    boolean find = false;
                    for (Highlight term : highlights) {
                        find = term.match(val, s -> {
                        });
                        if (find) break;
                    }
                    if (find) {
                        cell.setCellStyle(matchStyle);
                    }
                }
            }
        }

    }

    /**
     * 统计列写入器
     */
    public static class StatSheetWriter implements _SheetWriter {

        /**
         * Stat sheets always have key, sk and hit columns, have no sheet rollover, and take their
         * rows from the source entry named after the sheet.
         */
        private final OutputConf conf;
        private final PatientStatOutputExcel.StatSheet statSheet;
        private final CellStyle hitStyle;
        private final Sheet sheet;
        private int _ri = 0;

        public StatSheetWriter(OutputConf conf, Workbook workbook, PatientStatOutputExcel.StatSheet statSheet) {
            this.conf = conf;
            this.statSheet = statSheet;
            this.sheet = workbook.createSheet(this.sheetName());
            this.hitStyle = hitedCellStyle(workbook);
        }

        public String sheetName() {
            return statSheet.getLabel().replaceAll("[*?/:\\[\\]]", "");
        }

        /**
         * 取一行，sheet行超出最大限制时抛出异常
         */
        private Row row() {
            // The index is taken before the check, so a sheet holds at most 1048571 rows before
            // OutputException, just under the format's 1048576-row limit.
            int rowIndex = _ri++;
            if (rowIndex > 1048570) {
                throw new OutputException("超过单sheet行数限制(1048576)");
            }
            return sheet.createRow(rowIndex);
        }

        public void writeHeader() {
            int _ci = 0;
            Row rowHeader = row();
            sheet.setColumnWidth(_ci, conf.pkWidth);
            rowHeader.createCell(_ci++).setCellValue(conf.pkLabel);
            sheet.setColumnWidth(_ci, conf.skWidth);
            rowHeader.createCell(_ci++).setCellValue(conf.skLabel);
            rowHeader.createCell(_ci++).setCellValue("是否命中");
            for (PatientStatOutputExcel.SColumn field : statSheet.getColumns()) {
                rowHeader.createCell(_ci++).setCellValue(field.getLabel());
            }
        }

        @Override
        public void writeRows(String pk, String sk, String hitValue, Map<String, List<Map<String, Object>>> source) {
            // Rows are looked up by the sheet's name in the source, which is the transformed
            // content when a script is configured.
            List<Map<String, Object>> docs = source.getOrDefault(statSheet.getName(), List.of());
            if (CollectionUtils.isNotEmpty(docs)) {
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
            Cell cell = row.createCell(_ci++);
            cell.setCellValue(sk);
            if ("是".equals(hitValue)) {
                cell.setCellStyle(hitStyle);
            }
            row.createCell(_ci++).setCellValue(hitValue);
            for (PatientStatOutputExcel.SColumn field : statSheet.getColumns()) {
                cell = row.createCell(_ci++);
                Object val = content.get(field.getName());
                // Masking comes from the column definition, not from the project's masks.
                if (field.masked()) {
                    val = field.mask(val);
                }
                // Only columns whose type equals TEXT are truncated, unlike SheetWriter, which
                // checks isText.
                if (field.getDataType().equals(FieldDataType.TEXT) && val instanceof String vstr && vstr.length() > 20000) {
                    val = vstr.substring(0, 20000) + "...【超出单元格长度限制部分已截取】";
                }
                field.getDataType().formatter().valueAsString(val).ifPresent(cell::setCellValue);
            }
        }

    }

    /**
     * Compiled scripts keyed by stat config id. The map is static, so entries outlive a single
     * export.
     */
    private static final Map<Integer, StatContext> scriptCache = new ConcurrentHashMap<>();

    /**
     * Synchronized so that two exports cannot build a context for the same config at once. The
     * context is reused while the MD5 of the script body matches; a changed body closes the old
     * class loader and compiles anew. Example: exporting config 7 twice with the same script
     * compiles once, and editing the script recompiles on the next export.
     */
    private static synchronized StatContext getContext(Integer configId, String scriptBody) {
        String uniqueId = DigestUtils.md5Hex(scriptBody);
        StatContext context = scriptCache.get(configId);
        if (Objects.isNull(context)) {
            context = new StatContext(uniqueId, scriptBody);
            scriptCache.put(configId, context);
        } else {
            context = scriptCache.get(configId);
            if (!Objects.equals(context.uniqueId, uniqueId)) {
                context.close();
                context = new StatContext(uniqueId, scriptBody);
                scriptCache.put(configId, context);
            }
        }
        return context;
    }

    /**
     * 统计导出脚本处理上下文
     */
    private static class StatContext {

        public static final String TRANS_FUNC = "transform";

        private final GroovyClassLoader classLoader;
        /**
         * MD5 hex of the script body, used to detect changed scripts and as the basis of equality.
         */
        private final String uniqueId;
        private final Class<?> scriptClass;

        public StatContext(String uniqueId, String scriptBody) {
            this.uniqueId = uniqueId;
            this.classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
            // The script is compiled once here, so a script that fails to compile fails inside
            // getContext.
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
         * getContext calls this only when it replaces this context; an IOException becomes
         * DataTransformException.
         */
        public void close() {
            try {
                this.classLoader.close();
            } catch (IOException e) {
                log.error("上下文关闭IO异常", e);
                throw new DataTransformException(500, "Groovy类加载器上下文关闭IO异常:" + e.getMessage());
            }
        }

        /**
         * 调用脚本的转换方法
         */
        public Map<String, List<Map<String, Object>>> doTransform(Map<String, List<Map<String, Object>>> source) {
            // Errors reported by the call are collected, and any error fails the export with
            // OutputException.
            List<String> errs = new ArrayList<>();
            GroovyDSLUtil.callStatic(this.scriptClass, TRANS_FUNC, errs::add, new Object[]{source});
            if (!errs.isEmpty()) {
                log.warn("脚本错误 {}", errs);
                throw new OutputException("调用【" + TRANS_FUNC + "】方法异常");
            }
            // The same map is returned, so the script's changes take effect only if it modifies
            // that map in place.
            return source;
        }
    }

}
