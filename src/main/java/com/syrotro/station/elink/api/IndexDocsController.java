/*
 * Exposes REST endpoints under /api/elink/index/doc to page, create, edit, delete, post-process
 * and restore indexed history and patient documents, plus a per-project statistic and an edit-log
 * search. Lookup-style handlers first resolve an IndexDefinition from the project id (or project
 * plus event id) through definitionFactory, then pass it to the search or operations services.
 * Create, edit and delete handlers instead hand raw ids and the logged-in user's id to
 * docIndexService. The paged searches share one pattern: the query body is required, its domain
 * type is overwritten with a fixed code for that endpoint, and its project id must be present
 * before the definition can be looked up. Every handler carries an ActionAccessControl permission
 * key.
 */
package com.syrotro.station.elink.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.DocDeleteOption;
import org.easydoc.index.DocEditOption;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.impl.DocIndexOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.vo.EventCreateParam;
import org.easydoc.index.vo.EventEditParam;
import org.easydoc.index.vo.SubjectCreateParam;
import org.easydoc.index.vo.SubjectEditParam;
import org.easydoc.mysql.IndexDocSearchService;
import org.easydoc.mysql.model.DocEdit;
import org.easydoc.mysql.model.DocIndex;
import org.easydoc.mysql.vo.SearchQuery;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/api/elink/index/doc")
public class IndexDocsController {

  /**
   * Maps a project id, or a project plus event id, to the IndexDefinition that the stat, search,
   * lookup and post-process calls need.
   */
  private final IndexDefinitionFactory definitionFactory;
  private final DocIndexService docIndexService;
  /**
   * Concrete operations class, used in this controller only to run the post-process step for a
   * base (history) or root (patient) document.
   */
  private final DocIndexOperations docIndexOperations;
  private final IndexDocSearchService indexDocSearchService;
  /**
   * Interface-typed operations, used here to fetch base and root documents and to restore deleted
   * event documents.
   */
  private final IndexDocOperations indexDocOperations;

  //////////////////////////////////////
  /// 统计类型接口 //////////////////////
  //////////////////////////////////////

  @GetMapping("/stat")
  @ActionAccessControl(value = "elink_doc_view", name = "数据查看", module = "elink_index")
  public R<?> statIndexDocs(@RequestParam Integer projectId,
      @RequestParam List<String> terms) {
    Assert.notNull(projectId, "病种项目ID为空");
    IndexDefinition definition = definitionFactory.getByProject(projectId);
    // Result keys mirror the requested term names, e.g. terms=[hospital] yields a map with the
    // single key hospital.
    Map<String, Object> statResult = new HashMap<>(8);

    // Only the term hospital is computed; any other requested term is ignored, so the returned map
    // can be empty.
    if (terms.contains("hospital")) {
      statResult.put("hospital", indexDocSearchService.hospitalStat(definition));
    }
    return R.DATA(statResult);
  }

  ///////////////////////////////////////
  /// 病史数据接口 ///////////////////////
  ///////////////////////////////////////

  @PostMapping("/mhs")
  @ActionAccessControl(value = "elink_doc_view", name = "数据查看", module = "elink_index")
  public R<?> historyDocInPage(@RequestBody SearchQuery<DocIndex> searchQuery) {
    // A missing query body fails with NullPointerException before any search. The domain type is
    // then set to 4, overwriting whatever the client sent.
    DocIndex query = Objects.requireNonNull(searchQuery.getQuery());
    query.setDomainType((short) 4);
    IndexDefinition definition = definitionFactory.getByProject(
        Objects.requireNonNull(query.getProjectId()));
    return R.DATA(indexDocSearchService.searchDocInPage(definition, searchQuery));
  }

  @PostMapping("/mh")
  @ActionAccessControl(value = "elink_doc_create", name = "新增数据", module = "elink_index")
  public R<?> createMh(@RequestBody EventCreateParam param) {
    // The creator id is taken from the logged-in user, replacing any userId present in the request
    // body.
    param.setUserId(CurrentUser.getUserIdNonNull());
    return R.DATA(docIndexService.createEvent(param));
  }

  @DeleteMapping("/mh")
  @ActionAccessControl(value = "elink_doc_delete", name = "删除数据", module = "elink_index")
  public R<?> deleteMhDocs(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId,
      @RequestParam String baseId,
      @RequestParam(required = false, defaultValue = "false") Boolean event) {
    String userId = CurrentUser.getUserIdNonNull();
    DocDeleteOption option = new DocDeleteOption().setUserId(userId);
    // event defaults to false, so disableEvent is applied only when the caller passes event=true
    // explicitly.
    if (Boolean.TRUE.equals(event)) {
      option.disableEvent();
    }
    docIndexService.deleteEvent(projectId, hospitalId, baseId, option);
    // Returns the constant 1 no matter how many documents the service removed.
    return R.DATA(1);
  }


  @PostMapping("/mh/exts")
  @ActionAccessControl(value = "elink_doc_view", name = "数据查看", module = "elink_index")
  public R<?> historyExtDocInPage(@RequestBody SearchQuery<DocIndex> searchQuery) {
    DocIndex query = Objects.requireNonNull(searchQuery.getQuery());
    // Forces domain type 8, and unlike the main history search this one also requires a hospital
    // id in the query.
    query.setDomainType((short) 8);
    Objects.requireNonNull(query.getHospitalId(), "医院ID为空");
    IndexDefinition definition = definitionFactory
        .getByProject(Objects.requireNonNull(query.getProjectId()));
    return R.DATA(indexDocSearchService.searchDocInPage(definition, searchQuery));
  }

  @DeleteMapping("/mh/ext")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> deleteMhExtDoc(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId,
      @RequestParam String docId) {
    String userId = CurrentUser.getUserIdNonNull();
    // Removes a single extension document by its id, passing along the current user's id.
    docIndexService.deleteExtDoc(projectId, hospitalId, Objects.requireNonNull(docId), userId);
    return R.DATA(1);
  }

  @PostMapping("/mh/edit")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> updateIndexDoc(@RequestBody EventEditParam param) {
    // 用户ID与强制模式指定
    param.setUserId(CurrentUser.getUserIdNonNull());
    // Strict mode is applied on every history edit and replaces any option sent in the body. The
    // patient edit endpoint sets no option.
    DocEditOption option = new DocEditOption().strictMode();
    param.setOption(option);
    return R.DATA(docIndexService.editEvent(param));
  }

  @PostMapping("/mh/process")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> doHistoryPostProcess(@RequestParam Integer projectId,
      @RequestParam Integer eventId,
      @RequestParam Integer hospitalId,
      @RequestParam String baseId) {
    // Here the definition is chosen by project and event together, not by project alone.
    IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, eventId);
    // The base document is fetched first, so post-processing runs only when a base document
    // exists; otherwise a NullPointerException with the message is thrown.
    Objects.requireNonNull(indexDocOperations.getBaseDoc(definition, hospitalId, baseId),
        "病史数据为空"
    );
    docIndexOperations.runBasePostProcess(definition, hospitalId, baseId);
    return R.OK("病史后处理计算完成");
  }

  @PostMapping("/mh/resume")
  @ActionAccessControl(value = "elink_doc_edit", name = "还原已删除数据", module = "elink_index")
  public R<?> doHistoryDocsResume(@RequestParam Integer projectId,
      @RequestParam Integer eventId,
      @RequestParam Integer hospitalId,
      @RequestParam String baseId) {
    IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, eventId);
    // resumeEventDoc returns a count. For example, 3 yields a success message ending in 3, while 0
    // or less yields a failure response rather than an exception.
    int ret = indexDocOperations.resumeEventDoc(definition, hospitalId, baseId);
    return ret > 0 ?
        R.OK("还原已删除数据成功 " + ret) :
        R.FAILED("还原已删除数据失败");
  }


  /////////////////////////////////////////////
  /// 患者数据接口 ///////////////////////////
  ////////////////////////////////////////////
  @PostMapping("/patient")
  @ActionAccessControl(value = "elink_doc_create", name = "新增数据", module = "elink_index")
  public R<?> createPatient(@RequestBody SubjectCreateParam param) {
    param.setUserId(CurrentUser.getUserIdNonNull());
    return R.DATA(docIndexService.createSubject(param));
  }

  @PostMapping("/patients")
  @ActionAccessControl(value = "elink_doc_view", name = "数据查看", module = "elink_index")
  public R<?> patientDocInPage(@RequestBody SearchQuery<DocIndex> searchQuery) {
    DocIndex query = Objects.requireNonNull(searchQuery.getQuery());
    // Forces domain type 1, and like the history search it needs only the project id.
    query.setDomainType((short) 1);
    IndexDefinition definition = definitionFactory.getByProject(
        Objects.requireNonNull(query.getProjectId()));
    return R.DATA(indexDocSearchService.searchDocInPage(definition, searchQuery));
  }

  @GetMapping("/patient")
  @ActionAccessControl(value = "elink_doc_view", name = "数据查看", module = "elink_index")
  public R<?> findPatientDocById(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId, @RequestParam String patientId) {
    // The looked-up root document is wrapped without a null check, unlike the patient post-process
    // endpoint.
    return R.DATA(indexDocOperations.getRootDoc(
        definitionFactory.getByProject(projectId), hospitalId, patientId)
    );
  }

  @PostMapping("/patient/process")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> doPatientPostProcess(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId,
      @RequestParam String rootId) {
    IndexDefinition definition = definitionFactory.getByProject(projectId);
    // The existence check comes before runRootPostProcess, so an unknown rootId fails with the
    // message instead of being processed.
    Objects.requireNonNull(indexDocOperations.getRootDoc(definition, hospitalId, rootId),
        "患者数据为空"
    );
    docIndexOperations.runRootPostProcess(definition, hospitalId, rootId);
    return R.OK("患者后处理计算完成");
  }

  @PostMapping("/patient/reindex")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> doPatientReindex(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId,
      @RequestParam String rootId) {
    IndexDefinition definition = definitionFactory.getByProject(projectId);
    // No existence check precedes the resync, so the service alone decides what happens for an
    // unknown rootId.
    docIndexService.resyncDocsByRootId(definition, hospitalId, rootId);
    return R.OK("患者索引重置完成");
  }

  @PostMapping("/patient/rehosp")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> doPatientRehosp(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId,
      @RequestParam String rootId,
      @RequestParam Integer targetHospitalId) {
    IndexDefinition definition = definitionFactory.getByProject(projectId);
    // Documents under rootId move from hospitalId to targetHospitalId; the service's count is
    // returned alongside the message.
    int count = docIndexService.rehospDocsByRootId(definition, hospitalId, rootId, targetHospitalId);
    return R.data(count, "患者医院重定向完成");
  }

  @DeleteMapping("/patient")
  @ActionAccessControl(value = "elink_doc_delete", name = "删除数据", module = "elink_index")
  public R<?> deletePatientDocs(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId,
      @RequestParam String rootId) {
    String userId = CurrentUser.getUserIdNonNull();
    docIndexService.deleteSubject(projectId, hospitalId, rootId, userId);
    return R.DATA(1);
  }


  @PostMapping("/patient/exts")
  @ActionAccessControl(value = "elink_doc_view", name = "数据查看", module = "elink_index")
  public R<?> patientExtDocInPage(@RequestBody SearchQuery<DocIndex> searchQuery) {
    DocIndex query = Objects.requireNonNull(searchQuery.getQuery());
    // Forces domain type 2; a hospital id is also required, as in the history extension search.
    query.setDomainType((short) 2);
    Objects.requireNonNull(query.getHospitalId(), "医院ID为空");
    IndexDefinition definition = definitionFactory
        .getByProject(Objects.requireNonNull(query.getProjectId()));
    return R.DATA(indexDocSearchService.searchDocInPage(definition, searchQuery));
  }

  @DeleteMapping("/patient/ext")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> deletePatientExtDoc(@RequestParam Integer projectId,
      @RequestParam Integer hospitalId,
      @RequestParam String docId) {
    String userId = CurrentUser.getUserIdNonNull();
    docIndexService.deleteExtDoc(projectId, hospitalId, docId, userId);
    return R.DATA(1);
  }

  @PostMapping("/patient/edit")
  @ActionAccessControl(value = "elink_doc_edit", name = "编辑数据", module = "elink_index")
  public R<?> updateIndexDoc(@RequestBody SubjectEditParam param) {
    // 用户ID指定
    param.setUserId(CurrentUser.getUserIdNonNull());
    // No DocEditOption is set here, so editSubject runs with whatever option the body supplies.
    return R.DATA(docIndexService.editSubject(param));
  }

  //////////////////////////////////
  //// 编辑日志接口 ////////////////
  //////////////////////////////////
  @PostMapping("/edit/log")
  @ActionAccessControl(value = "elink_doc_elog", name = "日志查看", module = "elink_index")
  public R<?> docEditLogInPage(@RequestBody SearchQuery<DocEdit> searchQuery) {
    // The edit-log query gets no domain type override; only its project id is required to find the
    // definition.
    DocEdit query = Objects.requireNonNull(searchQuery.getQuery());
    IndexDefinition definition = definitionFactory
        .getByProject(Objects.requireNonNull(query.getProjectId()));
    return R.DATA(indexDocSearchService.searchEditLogInPage(definition, searchQuery));
  }
}
