/*
 * Serves the REST endpoints under /api/research/patient. They save, clear and read back
 * per-project search and column settings, run patient searches and counts, and fetch a patient's
 * full or per-domain documents. They also queue or run patient exports and create, edit or delete
 * patient records and tags. Several handlers look up the project's IndexDefinition through the
 * injected factory and pass it, with the request body, to the search, index or document-operation
 * services. The controller holds no state beyond its injected collaborators. Query and export
 * handlers carry PermissionedQuery plus an action code, data-changing handlers carry upsert or
 * delete action codes, and the settings endpoints carry neither.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.model.CustomColumn;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.model.SearchColumn;
import com.syrotro.station.research.model.SearchConfig;
import com.syrotro.station.research.output.OutputTaskDelegete;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.param.DataTagsParam;
import com.syrotro.station.research.param.PatientExtParam;
import com.syrotro.station.research.param.PatientOutputParam;
import com.syrotro.station.research.service.CustomColumnService;
import com.syrotro.station.research.service.DocSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.param.HotTagsParam;
import org.easydoc.elasticsearch.param.PatientCoreParam;
import org.easydoc.elasticsearch.param.PatientCountParam;
import org.easydoc.elasticsearch.param.PatientDocSearchParam;
import org.easydoc.elasticsearch.vo.LabelValue;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.vo.SubjectCreateParam;
import org.easydoc.index.vo.SubjectEditParam;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.JsonUtil;

/**
 * Lombok generates a constructor over the final fields, so every collaborator is injected once per
 * controller instance and never reassigned.
 */
@RequiredArgsConstructor
@RestController
@RequestMapping(value = "/api/research/patient", produces = MediaType.APPLICATION_JSON_VALUE)
@Slf4j
public class PatientDocController {

    /**
     * Turns a project ID into that project's IndexDefinition. The count, full-document,
     * per-domain-document, tag-update and hot-tag handlers use it.
     */
    private final IndexDefinitionFactory definitionFactory;

    private final DocSearchService docSearchService;
    private final IndexDocOperations indexDocOperations;
    private final DocIndexService docIndexService;

    private final OutputTaskDelegete outputTaskDelegate;

    private final CustomColumnService customColumnService;

    /**
     * Posts the whole SearchConfig to upsert under the project and settings code, the same call
     * the /columns POST makes with the same default code.
     */
    @PostMapping("/searches")
    public R<?> addCustomSearches(@RequestParam(required = false)Integer projectId,
                                  @RequestParam(required = false, defaultValue = "search_config") String code,
                                  @RequestBody SearchConfig config) {
        // A missing projectId falls back to the project bound to the current request, so callers
        // inside a project may omit it.
        projectId = projectId != null ? projectId : CurrentProject.projectId();
        return R.DATA(customColumnService.upsert(projectId, code, config));
    }

    @DeleteMapping("/searches")
    public R<Integer> deleteCustomSearches(@RequestParam(required = false)Integer projectId,
                                           @RequestParam(required = false, defaultValue = "search_config") String code) {
        projectId = projectId != null ? projectId : CurrentProject.projectId();
        // The lambda passed to remove clears only the search index list of the stored settings.
        // The /columns DELETE passes one that clears the custom columns instead.
        customColumnService.remove(projectId, code, o -> o.setSearchIndexList(null));
        return R.OK();
    }

    @PostMapping("/columns")
    public R<?> addOutputTemplate(@RequestParam(required = false)Integer projectId,
                                  @RequestParam(required = false, defaultValue = "search_config") String code,
                                  @RequestBody SearchConfig config) {
        projectId = projectId != null ? projectId : CurrentProject.projectId();
        return R.DATA(customColumnService.upsert(projectId, code, config));
    }

    @DeleteMapping("/columns")
    public R<Integer> deleteOutputTemplate(@RequestParam(required = false)Integer projectId,
                                           @RequestParam(required = false, defaultValue = "search_config") String code) {
        projectId = projectId != null ? projectId : CurrentProject.projectId();
        // Clears only the custom columns and leaves the search index list stored under the same
        // code.
        customColumnService.remove(projectId, code, o -> o.setCustoms(null));
        return R.OK();
    }

    /**
     * Starts from the project-level SearchConfig for the code and overlays the current user's
     * saved customs and search index list. It then stamps domain type and data type onto every
     * custom and standard column from the project's index definition.
     */
    @GetMapping("/searchconfig")
    public R<?> patientSearchConfig(@RequestParam(required = false)Integer projectId,
                                    @RequestParam(required = false, defaultValue = "search_config") String code) {
        projectId = projectId != null ? projectId : CurrentProject.projectId();
        // If no project-level parameter exists for this code, the method skips the whole merge and
        // returns null data, even when the user has saved personal settings.
        Optional<SearchConfig> config = ProjectParamUtil.getParam(projectId, code, SearchConfig.class);
        if (config.isPresent()) {
            SearchConfig searchConfig = config.get();

            // The user's saved settings overlay the project defaults only where the user's list is
            // non-empty. For example, if the user saved customs [] and searchIndexList [3, 5], the
            // project customs stay and the index list becomes [3, 5].
            CustomColumn item = customColumnService.findByProjectId(projectId, code, CurrentUser.getUserIdNonNull());
            if (Objects.nonNull(item)) {
                List<SearchColumn> customs = item.getConfig().getCustoms();
                if (CollectionUtils.isNotEmpty(customs)) {
                    searchConfig.setCustoms(item.getConfig().getCustoms());
                }

                List<Integer> searchIndexList = item.getConfig().getSearchIndexList();
                if (CollectionUtils.isNotEmpty(searchIndexList)) {
                    searchConfig.setSearchIndexList(searchIndexList);
                }
            }

            // The definition comes from the static IndexDefinitionSupplier here, not the injected
            // factory. Columns are matched to it by domain name and then field name.
            IndexDefinition definition = IndexDefinitionSupplier.get(projectId);
            if (CollectionUtils.isNotEmpty(searchConfig.getCustoms())) {
                for (SearchColumn column : searchConfig.getCustoms()) {
                    DomainInfo domainInfo = definition.domainByName(column.getDomainName());
                    // If a column's domain is unknown, neither type is set. If the domain is known
                    // but the field is not, only the domain type is set and the data type keeps
                    // the value it arrived with.
                    if (domainInfo != null) {
                        column.setDomainType(domainInfo.getType());
                        FieldInfo fieldInfo = domainInfo.fieldByName(column.getFieldName());
                        if (fieldInfo != null) {
                            column.setDataType(fieldInfo.getDataType());
                        }
                    }
                }
            }

            // The standard columns go through the same domain and field lookup as the customs
            // above.
            if (CollectionUtils.isNotEmpty(searchConfig.getColumns())) {
                for (SearchColumn column : searchConfig.getColumns()) {
                    DomainInfo domainInfo = definition.domainByName(column.getDomainName());
                    if (domainInfo != null) {
                        column.setDomainType(domainInfo.getType());
                        FieldInfo fieldInfo = domainInfo.fieldByName(column.getFieldName());
                        if (fieldInfo != null) {
                            column.setDataType(fieldInfo.getDataType());
                        }
                    }
                }
            }
            return R.DATA(searchConfig);
        }
        return R.DATA(null);
    }

    @PermissionedQuery
    @PostMapping("/output")
    @ActionAccessControl(value = "research_patient_output", name = "患者导出", module = "research_index")
    public R<?> patientOutput(@RequestBody PatientOutputParam param, 
                              @RequestParam(required = false, defaultValue = "false") Boolean immediately) {
        // The request body is serialized to JSON and passed with the patient output type name, a
        // description built from the param, and the immediately flag.
        OutputTaskRecord data = outputTaskDelegate.createTaskRecord(JsonUtil.toJson(param), OutputType.patient.name(), param.buildDesc(), immediately);
        // With immediately=true the caller gets the file path on success or the recorded failure
        // cause. Otherwise the caller gets the new task record's ID.
        if (immediately) {
            return data.successed() ? R.data(data.getFilepath()) : R.FAILED(data.getFailCause());
        } else {
            return R.data(data.getId(), "新增导出任务成功");
        }
    }

    @PermissionedQuery
    @PostMapping("/count")
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    public R<?> getEventCountList(@RequestBody PatientCountParam param) {
        // The project ID comes from the param's base section and selects the definition that
        // patientCount searches against.
        Integer projectId = param.getBase().getProjectId();
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        List<LabelValue> results = docSearchService.patientCount(definition, param);
        return R.DATA(results);
    }

    @PermissionedQuery
    @PostMapping("/doc/search")
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    public R<?> patientDocSearch(@RequestBody PatientDocSearchParam param) {
        return R.DATA(docSearchService.patientDocSearch(param));
    }

    @PermissionedQuery
    @PostMapping("/alldocs")
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    public R<?> getHistoryAllDocs(@RequestBody PatientCoreParam param) {
        // Spring's Assert throws IllegalArgumentException when no hospital was picked, before any
        // index lookup runs.
        Assert.isTrue(param.getBase().hospitalIdPicked(), "医院ID为空");

        Integer hospitalId = param.hospitalId();
        Integer projectId = param.projectId();

        IndexDefinition definition = definitionFactory.getByProject(projectId);
        // A null patient ID throws NullPointerException carrying the given message.
        String rootId = Objects.requireNonNull(param.getRootId(), "患者ID为空");

        // The subject pack for this hospital and patient is converted to a map before it is
        // returned.
        return R.DATA(indexDocOperations.findSubjectPack(definition, hospitalId, rootId).toMap());
    }

    @PermissionedQuery
    @PostMapping("/coredoc")
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    public R<?> getPatientCoreInfo(@RequestBody PatientCoreParam param) {
        return R.DATA(docSearchService.rootCoreDoc(param));
    }
    
    /**
     * 根据指定的domain查询指定患者ID的业务数据
     */
    @PermissionedQuery
    @PostMapping("/extdocs")
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    public R<?> getPatientExtDocs(@RequestBody PatientExtParam param) {
        // The hospital check, and the project check on the next line, both run before the
        // definition is loaded.
        Assert.isTrue(param.getBase().hospitalIdPicked(), "医院ID为空");

        Integer projectId = Objects.requireNonNull(param.getBase().getProjectId(), "项目ID为空");
        Integer hospitalId = param.getBase().getHospitalId();

        IndexDefinition definition = definitionFactory.getByProject(projectId);
        String rootId = Objects.requireNonNull(param.getRootId(), "患者ID为空");
        String domainName = param.getDomainName();
        // A non-blank domain name restricts the lookup to a one-element set holding that domain. A
        // blank or null name calls the overload that receives no domain set.
        if (StringUtils.isNotBlank(domainName)) {
            return R.DATA(indexDocOperations.findRootExtDocs(definition, hospitalId, rootId, Set.of(domainName)));
        } else {
            return R.DATA(indexDocOperations.findRootExtDocs(definition, hospitalId, rootId));
        }
    }

    /**
     * 批量更新患者标签
     */
    @PostMapping("/tags")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> updatePatientDataTags(@RequestBody DataTagsParam param) {
        // Both the project ID and the current user ID are required. A missing one throws before
        // any document is touched.
        Integer projectId = Objects.requireNonNull(param.getProjectId(), "项目ID为空");
        String userId = CurrentUser.getUserIdNonNull();

        IndexDefinition definition = definitionFactory.getByProject(projectId);
        // Each entry names its own hospital and patient, and each one costs a separate write of
        // the dataTags field on the root-domain document, attributed to the current user.
        for (DataTagsParam.DataTag docTag : param.getDocTags()) {
            docIndexService.updateSingleFieldInDoc(definition, definition.rootDomain(), docTag.getHospitalId(), docTag.getRootId(), "dataTags", docTag.getTags(), userId);
        }
        return R.OK("患者标签更新成功");
    }

    @PermissionedQuery
    @PostMapping("/tags/hot")
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    public R<?> getHotPatientDataTags(@RequestBody HotTagsParam param) {
        Integer projectId = param.getBase().getProjectId();

        IndexDefinition definition = definitionFactory.getByProject(projectId);
        // 搜索患者标签
        param.setDomainType((short) 1);

        // The domain type is overwritten just before the search, so any value the caller sent in
        // that field is ignored.
        return R.DATA(docSearchService.findHotDataTags(definition, param));
    }

    @PostMapping("/add")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> createHistory(@RequestBody SubjectCreateParam param) {
        // The user ID is stamped on the server, overriding any value in the body.
        param.setUserId(CurrentUser.getUserIdNonNull());
        // A hospital ID that is null or below 1 (for example 0) is replaced by the current
        // project's hospital.
        if (param.getHospitalId() == null || param.getHospitalId() < 1) {
            param.setHospitalId(CurrentProject.hospitalId());
        }
        // When a docs map is present, its sourceCode entry is set to "webapi", replacing any
        // caller-supplied value.
        if (Objects.nonNull(param.getDocs())) {
            param.getDocs().put("sourceCode", "webapi");
        }
        return R.DATA(docIndexService.createSubject(param));
    }

    @DeleteMapping("/remove")
    @ActionAccessControl(value = "research_doc_delete", name = "数据删除", module = "research_index")
    public R<?> removeHistory(@RequestParam Integer projectId, @RequestParam Integer hospitalId,
                              @RequestParam String rootId) {
        String userId = CurrentUser.getUserIdNonNull();
        // All three request parameters are required. The response carries 1 once deleteSubject
        // returns without throwing.
        docIndexService.deleteSubject(projectId, hospitalId, rootId, userId);
        return R.DATA(1);
    }

    @PostMapping("/edit")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> updatePatientDoc(@RequestBody SubjectEditParam param) {
        // The editing user always comes from the current request, not from the body.
        param.setUserId(CurrentUser.getUserIdNonNull());

        return R.DATA(docIndexService.editSubject(param));
    }

    @DeleteMapping("/ext")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> deletePatientExtDoc(@RequestParam Integer projectId, @RequestParam Integer hospitalId,
                                    @RequestParam String docId) {
        String userId = CurrentUser.getUserIdNonNull();
        // The external document is addressed by project, hospital and docId, and the current user
        // is recorded on the delete. The response is 1 whenever no exception escapes.
        docIndexService.deleteExtDoc(projectId, hospitalId, docId, userId);
        return R.DATA(1);
    }

}
