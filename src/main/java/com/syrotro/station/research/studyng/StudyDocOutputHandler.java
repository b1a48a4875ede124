/*
 * Runs an export task of the subject type: it parses the task's JSON parameters, loads the root
 * patient documents, and writes one Excel row per patient that joins the patient's extension
 * documents. Patients are loaded either by an explicit id list or by paging through the whole
 * search result on a rootId cursor. Rows are written in chunks of 50, with a cancellation check
 * before each chunk and progress written to the task record as it goes. On success it returns the
 * file path relative to the configured output directory; on cancellation or failure the writer is
 * closed so its temporary data is dropped.
 */
package com.syrotro.station.research.studyng;

import com.google.common.collect.Lists;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.DocsOutputHandler;
import com.syrotro.station.research.output.task.OutputTaskCanceledException;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.service.FieldExtInfoService;
import com.syrotro.station.research.service.OutputTaskRecordService;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.ElasticDocSearch;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.config.BasicConfig;
import org.station.core.tool.utils.FileUtil;
import org.station.core.tool.utils.JsonUtil;

/**
 * data handler for multi indexes of patient
 */
@Slf4j
@Component
@AllArgsConstructor
public class StudyDocOutputHandler implements DocsOutputHandler {

  public static final String OUTPUT_FILE_PREFIX = "STUDY_";
  /**
   * Unit for cancellation checks and progress updates.
   */
  private static final Integer CHUNK_SIZE = 50;

  private final BasicConfig basicConfig;
  private final IndexDefinitionFactory definitionFactory;
  private final ElasticDocSearch searchOperations;
  private final IndexDocOperations indexDocOperations;
  private final OutputTaskRecordService taskRecordService;
  private final FieldExtInfoService fieldExtInfoService;

  @Override
  public String export(OutputTaskRecord record) {
    String paramJson = record.getParamJson();
    // A blank parameter string fails here through Assert before any search runs.
    Assert.isTrue(StringUtils.isNotBlank(paramJson), "\u5bfc\u51fa\u53c2\u6570\u914d\u7f6e\u9879\u4e3a\u7a7a");

    StudyOutputParam param = JsonUtil.parseObject(paramJson, StudyOutputParam.class);
    return exportDocToExcel(param, record.getId());
  }

  @Override
  public String type() {
    return OutputType.subject.name();
  }

  public String exportDocToExcel(@NonNull StudyOutputParam param, @NonNull Integer taskId) {
    Integer projectId = param.projectId();

    IndexDefinition definition = definitionFactory.getByProject(projectId);
    DomainInfo rootDomain = definition.rootDomain();

    // load all root docs
    List<JoinDoc> rootDocs = loadAllPatient(definition, param);
    log.debug("\u5bfc\u51fa\u67e5\u8be2\u5230\u60a3\u8005\u6761\u6570\uff1a{}", rootDocs.size());
    // An empty result fails before a file path or workbook is created.
    if (CollectionUtils.isEmpty(rootDocs)) {
      throw new IllegalStateException("\u5bfc\u51fa\u6570\u636e\u5217\u8868\u4e3a\u7a7a");
    }

    int total = rootDocs.size();
    // Total is stored first so later progress values relate to it.
    taskRecordService.markTotalCount(taskId, total);
    // file path
    String midPath = new SimpleDateFormat("yyyyMM").format(new Date());
    String fileName = OUTPUT_FILE_PREFIX + UUID.randomUUID() + ".xlsx";
    String filePath = FileUtil.createFilePathDirectory(basicConfig.getOutputPath(), midPath, fileName);

    // excel writer
    StudyDocExcelWriter excelWriter = new StudyDocExcelWriter(definition, filePath);
    // Fields flagged sensitive in the project are passed as the domain-to-field map the writer
    // leaves out.
    if (param.getSensitive()) {
      excelWriter.sensitive(true).deseFields(fieldExtInfoService.extFieldsInProject(projectId, FieldExtProp.sensitive));
    }
    excelWriter.prepare();

    // Consecutive sublists of 50; the last one may be shorter.
    List<List<JoinDoc>> partition = Lists.partition(rootDocs, CHUNK_SIZE);
    int chunkSize = partition.size();
    log.debug("\u603b\u6279\u6b21\uff1a{}", chunkSize);

    int done = 0;
    try {
      for (List<JoinDoc> docs : partition) {
        // Cancellation is only seen between chunks, so a chunk already started is written in full.
        if (taskRecordService.checkIsTaskCanceled(taskId)) {
          log.warn("\u5bfc\u51fa\u4efb\u52a1{}\u88ab\u53d6\u6d88\u4e86", taskId);

          // 返回，关闭workbook销毁磁盘数据，任务取消直接抛异常
          excelWriter.close();
          throw new OutputTaskCanceledException();
        }

        for (JoinDoc doc : docs) {
          // domain name -> docs
          Map<String, List<JoinDoc>> extDocs = indexDocOperations.findRootExtDocs(definition, doc.getHospitalId(), doc.getRootId());
          extDocs.put(rootDomain.getName(), Collections.singletonList(doc));

          excelWriter.writeRowData(doc.getRootId(), extDocs);
        }

        done += docs.size();
        // Progress is written only when done is a multiple of 100, which with full chunks of 50 is
        // every second chunk; for done 100 and total 250 this records 36, and writing rows never
        // reports more than 90 until the save finishes.
        if (done % 100 == 0) {
          taskRecordService.recordProcess(taskId, done * 90 / total);
        }
      }
    } catch (OutputTaskCanceledException e) {
      // The writer was already closed before this exception was thrown, so it passes straight
      // through.
      throw e;
    } catch (RuntimeException e) {
      // Other runtime failures close the writer to remove its temporary files before propagating.
      excelWriter.close();
      throw e;
    }

    try {
      // complete disposes the workbook itself, so close is not called on this path.
      excelWriter.complete();
    } catch (IOException e) {
      throw new IllegalStateException("\u6570\u636e\u6587\u4ef6\u5199\u5165\u5931\u8d25");
    }

    // 100 percent is recorded only after the file has been saved.
    taskRecordService.recordProcess(taskId, 100);
    log.info("\u5bfc\u51fa\u6267\u884c\u5b8c\u6bd5: {}", taskId);
    // The returned path is relative to the output root: the month directory plus the file name.
    return Paths.get(midPath,  fileName).toFile().getPath();
  }

  /**
   * Uses the given root ids when any remain after dropping nulls, in one search with the cleaned
   * list stored back on param; otherwise pages through every match.
   */
  private List<JoinDoc> loadAllPatient(IndexDefinition definition, StudyOutputParam param) {
    List<String> rootIds = param.getRootIds();
    rootIds = rootIds != null ? rootIds : Collections.emptyList();
    // A list made only of nulls ends up empty and so falls back to the full paged search.
    rootIds = rootIds.stream().filter(Objects::nonNull).collect(Collectors.toList());

    if (CollectionUtils.isNotEmpty(rootIds)) {
      // ids of patient
      param.setRootIds(rootIds);
      SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param, JoinDoc.class);

      return result.getItems();
    } else {
      // all patient from search result of elasticsearch
      return loadPatientFromES(definition, param);
    }
  }

  /**
   * Pages by cursor rather than by index: the page index stays at 1, results come sorted by rootId
   * ascending, and each later request asks only for rootIds greater than the last one seen.
   */
  private List<JoinDoc> loadPatientFromES(IndexDefinition definition, StudyOutputParam param) {
    param.setPageIndex(1);
    param.setPageSize(1000);
    // Clears any cursor left on param so the first request starts at the beginning.
    param.setLastRootId(null);

    List<JoinDoc> docs = new ArrayList<>();
    while (true) {
      SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param, JoinDoc.class);
      List<JoinDoc> items = result.getItems();
      if (CollectionUtils.isEmpty(items)) {
        break;
      }

      docs.addAll(items);
      int count = items.size();
      // A short page means no more data; for 2500 hits this fetches 1000, 1000 and 500, while
      // exactly 2000 hits needs a third request that comes back empty.
      if (count < 1000) {
        break;
      } else {
        JoinDoc lastOne = items.get(count - 1);
        param.setLastRootId(lastOne.getRootId());
      }
    }

    return docs;
  }
}
