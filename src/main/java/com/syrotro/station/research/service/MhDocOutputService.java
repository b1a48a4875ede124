/*
 * Writes the history base documents selected by a HistoryOutputParam into an .xlsx file in one of
 * three modes: a CRF layout, a statistics template, or the general export driven by OutputOption.
 * Every mode loads its base list through OutputHelper.loadAllHistory and fails when that list is
 * empty. Each then records the total on the task record, checks for cancellation between chunks,
 * and reports progress. The file goes under the configured output path inside a yyyyMM folder, and
 * the method returns only the folder-plus-name part. In the general export, OutputExcelWriter
 * pulls the rows for each header through fetchDocsByMhs, which returns documents keyed by base id.
 */
package com.syrotro.station.research.service;

import com.google.common.collect.Lists;
import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.output.CRFExcelWriter;
import com.syrotro.station.research.output.OutputExcelWriter;
import com.syrotro.station.research.output.OutputHeader;
import com.syrotro.station.research.output.OutputHelper;
import com.syrotro.station.research.output.OutputOption;
import com.syrotro.station.research.output.StatExcelWriter;
import com.syrotro.station.research.output.StatHistoryDelegate;
import com.syrotro.station.research.output.TemplateConfig;
import com.syrotro.station.research.output.task.OutputTaskCanceledException;
import com.syrotro.station.research.param.HistoryOutputParam;
import com.syrotro.station.research.vo.CRFExcel;
import com.syrotro.station.research.vo.CRFExcelConfigVo;
import com.syrotro.station.research.vo.ExcludeHospitals;
import com.syrotro.station.research.vo.OutputConfigVo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.station.core.cache.ParamCache;
import org.station.core.config.BasicConfig;
import org.station.core.tool.utils.FileUtil;
import org.station.core.tool.utils.TimestampUtil;

@Slf4j
@AllArgsConstructor
@Component
public class MhDocOutputService {

    /**
     * Default start of every export file name, followed by a nanosecond timestamp and ".xlsx";
     * only exportDocToExcel lets a non-blank request prefix replace it.
     */
    public static final String OUTPUT_FILE_PREFIX = "HIS_EXP_";

    private final IndexDefinitionFactory definitionFactory;

    private final OutputConfigService outputConfigService;

    private final OutputHelper outputHelper;

    private final IndexDocOperations indexDocOperations;

    private final BasicConfig basicConfig;

    private final OutputTaskRecordService taskRecordService;

    private final FieldExtInfoService fieldExtInfoService;

    private final CRFExcelConfigService crfExcelConfigService;

    /**
     * Picks the CRF layout by project and the definition's event, processes base documents in
     * chunks of 50, flattens each one's EventDoc into a single row map and writes it. Rows take
     * progress up to 90%, and 100% is recorded only after the workbook is completed.
     */
    public String exportDocToExcelInCrf(HistoryOutputParam param, Integer taskId) {
        Integer projectId = Objects.requireNonNull(param.projectId(), "病种项目ID为空");
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, param.eventId());

        CRFExcelConfigVo configVo = crfExcelConfigService.findByProjectAndEvent(projectId, definition.getEventId());
        CRFExcel config = configVo.getConfig();

        List<JoinDoc> baseDocs = outputHelper.loadAllHistory(definition, param);
        log.debug("导出查询到病史条数：{}", baseDocs.size());
        if (CollectionUtils.isEmpty(baseDocs)) {
            throw new IllegalStateException("导出数据列表为空");
        }
        int total = baseDocs.size();
        taskRecordService.markTotalCount(taskId, total);

        // Groups output files by month, so the returned relative path is the month folder followed
        // by the file name.
        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String fileName = OUTPUT_FILE_PREFIX + TimestampUtil.nowInReadableWithNano() + ".xlsx";
        String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);
        CRFExcelWriter excelWriter = new CRFExcelWriter(config, filePath);

        // Cancellation is checked once per chunk of 50, so a cancel request is seen at the next
        // chunk boundary.
        List<List<JoinDoc>> chunks = Lists.partition(baseDocs, 50);
        int chunkSize = chunks.size();
        log.debug("总批次：{}", chunkSize);
        int done = 0;
        try {
            for (List<JoinDoc> docs : chunks) {
                if (taskRecordService.checkIsTaskCanceled(taskId)) {
                    log.warn("CRF导出任务{}被取消了", taskId);
                    excelWriter.close();
                    throw new OutputTaskCanceledException();
                }

                for (JoinDoc doc : docs) {
                    EventDoc sdoc = indexDocOperations.findEventDocs(definition, doc.getHospitalId(), doc.getBaseId(), null);
                    Map<String, Object> flatDoc = sdoc.flatMap();
                    excelWriter.writeRowData(flatDoc);
                }
                done += docs.size();
                // The done count grows by 50 except on the last chunk, so progress is reported at
                // 200, 400 and so on. With 1000 documents, done=200 records 200*90/1000 = 18; with
                // 230, only done=200 is reported (78) before the final 100.
                if (done % 200 == 0) {
                    taskRecordService.recordProcess(taskId, done * 90 / total);
                }
            }
            // Clears the loaded base list once every row has been written, before the workbook is
            // completed.
            baseDocs.clear();

            try {
                excelWriter.complete();
            } catch (IOException e) {
                throw new IllegalStateException("数据文件写入失败");
            }
        } catch (OutputTaskCanceledException e) {
            throw e;
        } catch (RuntimeException e) {
            excelWriter.close();
            throw e;
        }

        taskRecordService.recordProcess(taskId, 100);
        log.info("CRF导出执行完毕: {}", taskId);

        // Relative to basicConfig.getOutputPath(); the caller has to resolve it against that root.
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * Statistics export: the template comes from the required config id and the definition is
     * looked up by project alone. Each base document's SubjectPack, limited to the template's
     * domains, is turned by StatHistoryDelegate into per-domain value maps, and those are written
     * as one row. Chunking, cancellation and progress work as in the CRF export.
     */
    public String exportDocToExcelInStat(HistoryOutputParam param, Integer taskId) {
        OutputConfigVo configVo = outputConfigService.findById(Objects.requireNonNull(param.getConfigId()));
        TemplateConfig config = configVo.getConfig();

        Integer projectId = param.projectId();
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        List<JoinDoc> baseDocs = outputHelper.loadAllHistory(definition, param);
        log.debug("1导出查询到病史条数：{}", baseDocs.size());
        if (CollectionUtils.isEmpty(baseDocs)) {
            throw new IllegalStateException("导出数据列表为空");
        }
        int total = baseDocs.size();
        taskRecordService.markTotalCount(taskId, total);

        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String fileName = OUTPUT_FILE_PREFIX + TimestampUtil.nowInReadableWithNano() + ".xlsx";
        String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);
        StatExcelWriter excelWriter = new StatExcelWriter(config, filePath);
        // When the request asks for it, the writer gets the project's sensitive-flagged fields as
        // domain name to field names.
        if (param.getSensitive()){
            excelWriter.sensitive(true).deseFields(fieldExtInfoService.extFieldsInProject(projectId, FieldExtProp.sensitive));
        }
        // Runs after the sensitive settings are applied and before any row is written.
        excelWriter.prepare();

        StatHistoryDelegate delegate = new StatHistoryDelegate(config);
        // Only these template domains are fetched for each SubjectPack, so domains the template
        // does not use are never loaded.
        Set<String> domainNames = config.domains();

        List<List<JoinDoc>> chunks = Lists.partition(baseDocs, 50);
        int chunkSize = chunks.size();
        log.debug("总批次：{}", chunkSize);
        int done = 0;
        try {
            for (List<JoinDoc> docs : chunks) {
                if (taskRecordService.checkIsTaskCanceled(taskId)) {
                    log.warn("STAT导出任务{}被取消了", taskId);
                    excelWriter.close();
                    throw new OutputTaskCanceledException();
                }

                for (JoinDoc doc : docs) {
                    SubjectPack sdoc = indexDocOperations.findSubjectPack(definition, doc.getHospitalId(),
                            doc.getRootId(), doc.getBaseId(), domainNames);

                    Map<String, Map<String, Object>> ret = delegate.execute(sdoc, true);
                    excelWriter.writeRowData(doc, ret);
                }
                done += docs.size();
                if (done % 200 == 0) {
                    taskRecordService.recordProcess(taskId, done * 90 / total);
                }
            }

            try {
                excelWriter.complete();
            } catch (IOException e) {
                throw new IllegalStateException("数据文件写入失败");
            }
        } catch (OutputTaskCanceledException e) {
            throw e;
        } catch (RuntimeException e) {
            excelWriter.close();
            throw e;
        }

        taskRecordService.recordProcess(taskId, 100);
        log.info("STAT导出执行完毕: {}", taskId);
        // Unlike the CRF export, the base list is cleared only after a successful run.
        baseDocs.clear();
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * General export: builds an OutputOption from the project's "global_output_option" parameter,
     * or a default one when it is absent, then overrides it with values from this request. It
     * validates the file name, loads and possibly re-targets the base documents, and leaves
     * chunking and progress to OutputExcelWriter. A null taskId is passed through unchanged to the
     * task record calls.
     */
    public String exportDocToExcel(@NonNull HistoryOutputParam param, @Nullable Integer taskId) {
        Integer projectId = Objects.requireNonNull(param.projectId(), "病种项目ID为空");
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, param.eventId());

        OutputOption option = ProjectParamUtil.getParam(projectId, "global_output_option", OutputOption.class)
                .orElse(new OutputOption());
        option.setDefinition(definition);
        option.setDeseFields(deseFieldsInProject(projectId));
        option.setExportExcludes(Map.of());
        option.setDirection(param.getDirection());
        option.setFields(param.getFields());
        option.setSensitive(param.getBase().sensViewable());
        // Falls back to a document limit of 10 when the "research_output_doc_limit" parameter is
        // not set.
        option.setGlobalDocLimit(ParamCache.getValueAsInt("research_output_doc_limit", 10));

        Integer configId = param.getConfigId();
        // A null or non-positive config id leaves any template from the project parameter in
        // place.
        if (Objects.nonNull(configId) && configId > 0) {
            OutputConfigVo configVo = outputConfigService.findById(configId);
            option.setConfig(configVo.getConfig());
        }

        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        // The request prefix ends up in a file system path, so it is checked for directory escape
        // before any directory is created.
        String filePrefix = StringUtils.isNotBlank(param.getFilePrefix()) ? param.getFilePrefix() : OUTPUT_FILE_PREFIX;
        String fileName = filePrefix + TimestampUtil.nowInReadableWithNano() + ".xlsx";
        checkInsideOutputDir(midPath, fileName);
        String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);
        option.setFilePath(filePath);
        option.prepare();

        List<JoinDoc> mhs = outputHelper.loadAllHistory(definition, param);
        log.info("导出查询到病史条数：{}", mhs.size());
        // May replace the base list with the documents of the requested event, so every later
        // step, including the emptiness check, works on the converted list.
        mhs = convertIfAccrossEvent(definition, param, mhs);

        if (CollectionUtils.isEmpty(mhs)) {
            throw new IllegalStateException("导出数据列表为空");
        }
        taskRecordService.markTotalCount(taskId, mhs.size());
        // Runs on the final base list before the writer is built from the option.
        outputHelper.resetHeaderRepeatByAgg(definition, option, mhs);

        // The writer calls this for each chunk and header. Cancellation is checked there, before
        // each fetch, and the documents returned for the header's domain are keyed by base id.
        OutputExcelWriter excelWriter = new OutputExcelWriter(option, (chunk, header) -> {
            if (taskRecordService.checkIsTaskCanceled(taskId)) {
                throw new OutputTaskCanceledException();
            }
            return fetchDocsByMhs(definition, header, chunk);
        });

        try {
            excelWriter.write(mhs, rate -> taskRecordService.recordProcess(taskId, rate));
        } catch (IOException e) {
            throw new IllegalStateException("数据文件写入失败");
        }

        log.info("导出执行完毕: {}", taskId);
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * Starts from the project's unexport-flagged fields and adds every domain field whose
     * ExcludeHospitals.excluded(hospitalIds) returns true. The map returned by the service is
     * changed in place. An empty hospital list skips the exclusion lookup entirely.
     */
    @Deprecated
    private Map<String, Set<String>> unexportFieldsInProject(Integer projectId, List<Integer> hospitalIds) {
        Map<String, Set<String>> fields = fieldExtInfoService.extFieldsInProject(projectId, FieldExtProp.unexport);
        if (CollectionUtils.isNotEmpty(hospitalIds)) {
            Map<String, Map<String, ExcludeHospitals>> ehs = fieldExtInfoService.fieldExcludehosps(projectId);
            if (MapUtils.isNotEmpty(ehs)) {
                ehs.forEach((dn, fs) -> fs.forEach((fn, eh) -> {
                    if (eh.excluded(hospitalIds)) {
                        fields.computeIfAbsent(dn, k -> new HashSet<>(4)).add(fn);
                    }
                }));
            }
        }
        return fields;
    }

    /**
     * Resolves the month folder under the output root (an empty string when the root is null) and
     * requires the normalized target to lie strictly inside it. For example, the prefix "../x"
     * resolves to a file beside the month folder and is rejected, while "a/x" stays inside and is
     * accepted.
     */
    private void checkInsideOutputDir(String midPath, String fileName) {
        Path dir = Paths.get(StringUtils.defaultString(basicConfig.getOutputPath()), midPath)
                .toAbsolutePath().normalize();
        Path target = dir.resolve(fileName).normalize();
        if (!target.startsWith(dir) || target.equals(dir)) {
            throw new IllegalArgumentException("导出文件名前缀无效");
        }
    }

    private Map<String, Set<String>> deseFieldsInProject(Integer projectId) {
        return fieldExtInfoService.extFieldsInProject(projectId, FieldExtProp.sensitive);
    }

    /**
     * Chooses the source of a header's rows by its domain type. An event-base domain maps each
     * core document to itself, a root domain maps each core document to its patient documents, and
     * any other domain maps it to its extension documents.
     */
    private Map<String, List<JoinDoc>> fetchDocsByMhs(
            IndexDefinition definition, OutputHeader header, List<JoinDoc> coreDocs) {
        DomainInfo domainInfo = header.getDomain();
        if (domainInfo.typeOfEventBase()) {
            Map<String, List<JoinDoc>> mhDocs = new HashMap<>(coreDocs.size());
            for (JoinDoc coreDoc : coreDocs) {
                mhDocs.put(coreDoc.getBaseId(), Collections.singletonList(coreDoc));
            }
            return mhDocs;
        }
        if (domainInfo.typeOfRoot()) {
            return fetchPatientDocsByCores(definition, coreDocs);
        } else {
            return fetchMhExtDocsByCores(definition, header, coreDocs);
        }
    }

    /**
     * Lookups take one hospital at a time, so the core documents are grouped by hospital and the
     * results are merged per base id.
     */
    private Map<String, List<JoinDoc>> fetchPatientDocsByCores(
            IndexDefinition definition, List<JoinDoc> coreDocs) {
        Map<Integer, List<JoinDoc>> coreDocsInHospital = coreDocs.stream().collect(
                Collectors.groupingBy(JoinDoc::getHospitalId));
        Map<String, List<JoinDoc>> mhDocs = new HashMap<>(coreDocs.size());
        coreDocsInHospital.forEach((hospitalId, docs) -> fetchPatientDocsByCores(
                definition, hospitalId, docs, (baseId, rootDoc) -> {
                    mhDocs.computeIfAbsent(baseId, k -> new ArrayList<>()).add(rootDoc);
                }));
        return mhDocs;
    }

    /**
     * Queries distinct root ids once, then pairs every core document with each returned document
     * whose root id is equal. Duplicate matches are all passed on, and a core document with no
     * match adds nothing.
     */
    private void fetchPatientDocsByCores(IndexDefinition definition, Integer hospitalId,
                                         List<JoinDoc> coreDocs, BiConsumer<String, JoinDoc> bic) {
        List<String> patientIds = coreDocs.stream().map(JoinDoc::getRootId)
                .distinct().collect(Collectors.toList());
        List<JoinDoc> patientDocs = indexDocOperations.findRootDocByRootIds(
                definition, hospitalId, patientIds);
        for (JoinDoc coreDoc : coreDocs) {
            for (JoinDoc patientDoc : patientDocs) {
                if (coreDoc.getRootId().equals(patientDoc.getRootId())) {
                    bic.accept(coreDoc.getBaseId(), patientDoc);
                }
            }
        }
    }

    /**
     * After grouping extension documents by base id, sorts each list in ascending order of the
     * header's sort field, when that field is sortable, then cuts each list to the header's doc
     * limit. With limit 2 and first-and-last, five documents [0..4] keep 0 and 4. With limit 3
     * they keep 0, 1 and 2. A limit of zero or less keeps all of them.
     */
    private Map<String, List<JoinDoc>> fetchMhExtDocsByCores(
            IndexDefinition definition, OutputHeader header, List<JoinDoc> coreDocs) {
        String domainName = header.domainName();
        Map<Integer, List<JoinDoc>> coreDocsInHospital = coreDocs.stream().collect(
                Collectors.groupingBy(JoinDoc::getHospitalId));
        Map<String, List<JoinDoc>> mhDocs = new HashMap<>(coreDocs.size());
        coreDocsInHospital.forEach((hospitalId, docs) -> fetchMhExtDocsByCores(
                definition, hospitalId, domainName, docs, (baseId, extDoc) -> {
                    mhDocs.computeIfAbsent(baseId, k -> new ArrayList<>()).add(extDoc);
                }));

        FieldInfo sortField = header.getSortField();
        if (Objects.nonNull(sortField) && sortField.sortable()) {
            String sortName = sortField.getName();
            mhDocs.forEach((hid, exts) -> {
                if (exts.size() > 1) {
                    exts.sort(Comparator.comparingDouble(o -> o.valueAsDouble(sortName)));
                }
            });
        }
        int limit = header.getDocLimit();
        if (limit > 0) {
            mhDocs.forEach((hid, exts) -> {
                if (exts.size() > limit) {
                    if (limit == 2 && header.isFirstAndLast()) {
                        // keep only the first and the last document
                        exts.subList(1, exts.size() - 1).clear();
                    } else {
                        exts.subList(limit, exts.size()).clear();
                    }
                }
            });
        }
        return mhDocs;
    }

    private void fetchMhExtDocsByCores(IndexDefinition definition, Integer hospitalId, String domainName,
                                       List<JoinDoc> coreDocs, BiConsumer<String, JoinDoc> bic) {
        // Base ids are not de-duplicated here, unlike the root ids used for patient lookups.
        List<String> historyIds = coreDocs.stream().map(JoinDoc::getBaseId)
                .collect(Collectors.toList());
        List<JoinDoc> extDocs = indexDocOperations.findBaseExtByBaseIdsInDomain(
                definition, hospitalId, historyIds, domainName);
        // Each extension document is keyed by its own base id, so base ids without extensions get
        // no entry in the map.
        for (JoinDoc extDoc : extDocs) {
            bic.accept(extDoc.getBaseId(), extDoc);
        }
    }

    /**
     * When the requested event differs from the base event, replaces the list with the requested
     * event's base documents for the same patients. This runs per hospital and in batches of 100
     * root ids. The result can be longer or shorter than the input and follows the hospital
     * grouping order, not the input order.
     */
    private List<JoinDoc> convertIfAccrossEvent(IndexDefinition definition, HistoryOutputParam param,
                                                List<JoinDoc> mhs) {
        if (CollectionUtils.isEmpty(mhs)) {
            return mhs;
        }
        Integer bEventId = param.getBase().getEventId();
        Integer oEventId = param.getEventId();

        if (Objects.equals(oEventId, bEventId)) {
            return mhs;
        }

        Map<Integer, List<JoinDoc>> hospitalDocs = mhs.stream().collect(Collectors.groupingBy(JoinDoc::getHospitalId));
        List<JoinDoc> docs = new ArrayList<>(200);
        hospitalDocs.forEach((hospitalId, baseDocs) -> {
            List<String> patientIds = baseDocs.stream().map(JoinDoc::getRootId)
                    .distinct().collect(Collectors.toList());
            Lists.partition(patientIds, 100).forEach(ids -> {
                List<JoinDoc> mcds = indexDocOperations.findBaseDocByEventIdAndRootIds(
                        definition, hospitalId, oEventId, new HashSet<>(ids));
                docs.addAll(mcds);
            });
        });
        return docs;
    }

}
