/*
 * Serves a research study's patient data in two ways: a paged view for display, and a full export
 * to an Excel file that is tracked as a task record. Both paths search the project's index for
 * root patient documents and fetch each patient's linked baseline history ids in one batch search.
 * They then load each patient's subject pack, limited to the study's domains, and run the study
 * delegate over the pack and ids to get a map keyed by section. An export is created first with
 * addOutputTaskForStudy and then run with exportDocToExcel, which reports the total count,
 * progress and cancellation through the task record service.
 */
package com.syrotro.station.research.service;

import com.google.common.collect.Lists;
import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.OutputTaskCanceledException;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.param.PatientStudyOutputParam;
import com.syrotro.station.research.param.PatientStudySearchParam;
import com.syrotro.station.research.study.PatientStudyDelegate;
import com.syrotro.station.research.study.PatientStudyExcelWriter;
import com.syrotro.station.research.study.PatientStudyInfo;
import com.syrotro.station.research.vo.PatientStudyConfigVo;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.easydoc.elasticsearch.ElasticDocSearch;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.auth.CurrentProject;
import org.station.core.config.BasicConfig;
import org.station.core.tool.utils.FileUtil;
import org.station.core.tool.utils.JsonUtil;

/**
 * 研究组数据导出和查询服务
 *
 **/
@Service
@RequiredArgsConstructor
@Slf4j
public class PatientStudyDataService {

    /**
     * Prefix for export file names; the rest of the name is a random UUID and the .xlsx extension.
     */
    public static final String OUTPUT_FILE_PREFIX = "EM_STUDY_";

    /**
     * Number of patients in each export batch. Each batch costs one history-id search, one
     * cancellation check and one subject-pack lookup per patient.
     */
    private static final Integer CHUNK_SIZE = 50;

    private final BasicConfig basicConfig;

    private final IndexDefinitionFactory definitionFactory;

    private final ElasticDocSearch searchOperations;

    private final IndexDocOperations indexDocOperations;

    private final PatientStudyConfigService studyConfigService;

    private final OutputTaskRecordService outputTaskRecordService;

    private final OutputTaskRecordService taskRecordService;

    private final FieldExtInfoService fieldExtInfoService;


    /**
     * Keeps the search page's totals unchanged but replaces each hit with the delegate's section
     * map plus a "_pat_info" entry holding the root document as a map. On a zero total or an empty
     * page it returns the counts with no items and skips the history search.
     */
    public SearchResult<Map<String, Map<String, Object>>> findDataByPage(PatientStudySearchParam param, PatientStudyInfo studyInfo) {
        IndexDefinition definition = definitionFactory.getByProject(param.projectId());
        SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param, JoinDoc.class);
        List<JoinDoc> pcds = result.getItems();
        if (result.getTotal() <= 0 || CollectionUtils.isEmpty(pcds)) {
            return new SearchResult<>(result.getTotal(), result.getRelation(), result.getPageIndex(), result.getPageSize());
        }
        // 查询本次查询结果关联的历史的具体ID
        List<String> patientIds = pcds.stream().map(JoinDoc::getRootId).collect(Collectors.toList());
        PatientStudyDelegate delegate = new PatientStudyDelegate(studyInfo);
        Set<String> domainNames = studyInfo.domains();
        // One search covers the whole page instead of one per patient; patients with no history
        // hit are absent from the map.
        Map<String, List<String>> patientMhs = findBaselineHistoryIds(param, patientIds, definition);
        List<Map<String, Map<String, Object>>> datas = new ArrayList<>(param.getPageSize());
        for (JoinDoc pcd : pcds) {
            String pid = pcd.getRootId();
            SubjectPack pack = indexDocOperations.findSubjectPack(definition, pcd.getHospitalId(), pid, domainNames);
            List<String> hids = patientMhs.get(pid);
            Map<String, Map<String, Object>> ret = delegate.execute(pack, hids, true);
            ret.put("_pat_info", pack.getRootDoc().toMap());
            datas.add(ret);
        }
        return new SearchResult<>(result.getTotal(), result.getRelation(), result.getPageIndex(), result.getPageSize(), datas);
    }

    /**
     * 查询关联的历史场匹配ID
     */
    private Map<String, List<String>> findBaselineHistoryIds(PatientStudySearchParam param, List<String> patientIds, IndexDefinition definition) {
        // 查询本次查询结果关联的历史的具体ID
        SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param.mhsInPatients(patientIds), JoinDoc.class);
        List<JoinDoc> mcds = result.getItems();
        // A capacity of twice the patient count stops the map from resizing while it holds one
        // entry per patient under the default load factor.
        Map<String, List<String>> patientMhs = new HashMap<>(patientIds.size() * 2);
        // Groups history hits by root patient id and keeps each hit's base id in search order, so
        // a patient with three hits gets a list of three ids.
        mcds.forEach(hit -> patientMhs.computeIfAbsent(hit.getRootId(), k -> new ArrayList<>()).add(hit.getBaseId()));
        return patientMhs;
    }

    /**
     * 增加导出任务
     * @param param 参数配置
     * @param userId 用户ID
     */
    public Integer addOutputTaskForStudy(@NonNull PatientStudyOutputParam param, @NonNull String userId) {
        // Stores the whole parameter as JSON so the export can be rebuilt later from the record;
        // the task starts in the created status.
        OutputTaskRecord record = new OutputTaskRecord();
        record.setProjectId(CurrentProject.projectId());
        record.setParamJson(JsonUtil.toJSONString(param));
        record.setOutputType(OutputType.study.name());
        record.setTaskDesc(param.getConfigName() + "导出");
        record.setCreateUser(userId);
        record.setTaskStatus(TaskStatus.created.name());
        int ret = this.outputTaskRecordService.insertOne(record);
        // Fails unless exactly one row was inserted; the returned id is read from the record after
        // the insert.
        Assert.isTrue(ret == 1, "患者研究组导出任务添加失败");
        return record.getId();
    }

    /**
     * 导出报表数据
     * @param taskId 任务ID
     * @return 返回文件路径
     */
    public String exportDocToExcel(@NonNull PatientStudyOutputParam param, @NonNull Integer taskId) {
        // Throws when no config id is given; the config supplies the study layout used by both the
        // writer and the delegate.
        Integer configId = Objects.requireNonNull(param.getConfigId(), "配置ID为空");
        PatientStudyConfigVo configVo = this.studyConfigService.findById(configId);
        PatientStudyInfo studyInfo = configVo.getConfig();
        Integer projectId = param.projectId();
        IndexDefinition definition = this.definitionFactory.getByProject(projectId);
        // 加载所有患者的ID
        List<JoinDoc> pcds = loadAllPatient(definition, param);
        log.debug("导出查询到患者条数：{}", pcds.size());
        // An empty result aborts the export before any file is created or any total count is
        // recorded.
        if (CollectionUtils.isEmpty(pcds)) {
            throw new IllegalStateException("导出数据列表为空");
        }
        int total = pcds.size();
        this.taskRecordService.markTotalCount(taskId, total);
        // 构建文件的路径
        String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
        String fileName = OUTPUT_FILE_PREFIX + UUID.randomUUID() + ".xlsx";
        // Files go under the configured output path in a year-month folder, so the path returned
        // at the end is relative to that output path.
        String filePath = FileUtil.createFilePathDirectory(this.basicConfig.getOutputPath(), midPath, fileName);
        // 构造writer
        PatientStudyExcelWriter excelWriter = new PatientStudyExcelWriter(studyInfo, filePath);
        // In sensitive mode the writer is given the project's fields flagged as sensitive, for use
        // when it writes values.
        if (param.getSensitive()) {
            excelWriter.sensitive(true)
                    .deseFields(this.fieldExtInfoService.extFieldsInProject(projectId, FieldExtProp.sensitive));
        }
        excelWriter.prepare();
        // 查询执行工具
        PatientStudyDelegate delegate = new PatientStudyDelegate(studyInfo);
        Set<String> domainNames = studyInfo.domains();
        // 分批次写入, 每批次50条患者数据
        List<List<JoinDoc>> rootChunks = Lists.partition(pcds, CHUNK_SIZE);
        int chunkSize = rootChunks.size();
        log.debug("总批次：{}", chunkSize);
        int done = 0;
        try {
            for (List<JoinDoc> rootDocs : rootChunks) {
                // Cancellation is checked only between batches, so a batch that has started is
                // written in full.
                if (taskRecordService.checkIsTaskCanceled(taskId)) {
                    log.warn("导出任务{}被取消了", taskId);
                    // 如果任务被取消关闭文件写入流
                    excelWriter.close();
                    throw new OutputTaskCanceledException();
                }
                List<String> patientIds = rootDocs.stream().map(JoinDoc::getRootId).collect(Collectors.toList());
                Map<String, List<String>> patientMhs = findBaselineHistoryIds(param, patientIds, definition);
                for (JoinDoc doc : rootDocs) {
                    String pid = doc.getRootId();
                    SubjectPack pack = this.indexDocOperations.findSubjectPack(definition, doc.getHospitalId(), pid, domainNames);
                    // Unlike the paged view, a patient with no history gets an empty list here.
                    List<String> hids = patientMhs.getOrDefault(pid, Collections.emptyList());
                    Map<String, Map<String, Object>> ret = delegate.execute(pack, hids, true);
                    excelWriter.writeRowData(pid, ret);
                }
                done += rootDocs.size();
                // Progress runs from 0 to 90 percent while writing and is saved only when done is
                // a multiple of 100, that is every second full batch. With 250 patients it records
                // 36 at 100 and 72 at 200, then 100 after completion.
                if (done % 100 == 0) {
                    this.taskRecordService.recordProcess(taskId, done * 90 / total);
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
        // Written only after complete succeeds, so a failed export never reports 100.
        this.taskRecordService.recordProcess(taskId, 100);
        log.info("导出执行完毕: {}", taskId);
        // Returns a path of the form yyyyMM/EM_STUDY_<uuid>.xlsx, relative to the output path.
        return Paths.get(midPath, fileName).toFile().getPath();
    }

    /**
     * Null entries are dropped from the given root ids. If any ids remain, they are searched once,
     * with the cleaned list written back onto the parameter; otherwise every matching patient is
     * loaded page by page.
     */
    private List<JoinDoc> loadAllPatient(IndexDefinition definition, PatientStudyOutputParam param) {
        List<String> patientIds = param.getRootIds();
        patientIds = patientIds != null ? patientIds : Collections.emptyList();
        patientIds = patientIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(patientIds)) {
            // 根据患者ID列表直接查询数据
            param.setRootIds(patientIds);
            SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param, JoinDoc.class);
            return result.getItems();
        } else {
            // 分页查询所有患者数据
            return loadPatientFromES(definition, param);
        }
    }

    /**
     * Changes the parameter: page index 1, page size 1000, and a lastPatientId cursor set to the
     * last root id of each page. The loop ends only when a search returns an empty page, so it
     * depends on the search using that cursor to move past patients already returned.
     */
    private List<JoinDoc> loadPatientFromES(IndexDefinition definition, PatientStudyOutputParam param) {
        param.setPageIndex(1);
        param.setPageSize(1000);
        param.setLastPatientId(null);

        List<JoinDoc> docs = new ArrayList<>();
        while (true) {
            SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param, JoinDoc.class);
            List<JoinDoc> items = result.getItems();
            if (CollectionUtils.isEmpty(items)) {
                break;
            }
            docs.addAll(items);
            int count = items.size();
            JoinDoc lastOne = items.get(count - 1);
            param.setLastPatientId(lastOne.getRootId());
        }
        return docs;
    }

}
