/*
 * Provides the HTTP endpoints for searching, viewing, creating, editing and deleting project
 * documents held in a document index, and for paging their edit log. Many handlers first look up
 * the project's IndexDefinition with IndexDefinitionFactory. They pass it, with ids from the
 * request, to DocSearchService, IndexDocOperations, DocIndexService or IndexDocSearchService,
 * while other handlers hand the request object straight to DocSearchService or DocIndexService.
 * Read handlers are marked @PermissionedQuery, except the edit-log query. Write and delete
 * handlers are marked @ActionAccessControl and take the editor's id from CurrentUser.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.service.ProjectEventInfoService;
import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.param.DataTagsParam;
import com.syrotro.station.research.param.DeleteEventExtDocsParam;
import com.syrotro.station.research.param.DocStatusParam;
import com.syrotro.station.research.param.HistoryViewParam;
import com.syrotro.station.research.param.MhExtParam;
import com.syrotro.station.research.param.RootBasesParam;
import com.syrotro.station.research.service.DocSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.param.EventExtSearchParam;
import org.easydoc.elasticsearch.param.EventSearchParam;
import org.easydoc.elasticsearch.param.HistoryCoreParam;
import org.easydoc.elasticsearch.param.HistoryDocSearchParam;
import org.easydoc.elasticsearch.param.HotTagsParam;
import org.easydoc.elasticsearch.param.LatestHistoryDocParam;
import org.easydoc.elasticsearch.vo.EventAggVo;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.vo.EventCreateParam;
import org.easydoc.index.vo.EventEditParam;
import org.easydoc.mysql.IndexDocSearchService;
import org.easydoc.mysql.model.DocEdit;
import org.easydoc.mysql.vo.SearchQuery;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping(value = "/api/research/history", produces = MediaType.APPLICATION_JSON_VALUE)
public class HistoryDocController {

    /**
     * Returns one count per active event of the project, including events with no matching
     * documents. Example: active events 1, 2 and 3 with aggregation results [{eventId 2, total
     * 15}] give [1:0, 2:15, 3:0], in the order activeEventsInProject returns them. Aggregated
     * events missing from that list are dropped.
     */
    @PermissionedQuery
    @PostMapping("/event/count")
    public R<?> getEventCountList(@RequestBody EventSearchParam param) {
        Integer projectId = param.getBase().getProjectId();
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        List<ProjectEventInfo> peis = eventInfoService.activeEventsInProject(projectId);
        // A project with no active events is rejected with IllegalArgumentException before the
        // index is queried.
        Assert.notEmpty(peis, "项目下无事件定义");
        List<EventAggVo> aggVos = docSearchService.eventCount(definition, param);
        List<EventAggVo> results = new ArrayList<>(peis.size());

        for (ProjectEventInfo pei : peis) {
            // The total starts at zero so that events absent from the aggregation still appear
            // with a count.
            EventAggVo aggVo = new EventAggVo(pei.getId(), 0L);
            aggVo.setEventName(pei.getName());
            aggVo.setDiseaseType(pei.getDiseaseType());
            // The aggregation list is scanned once for each event, and findAny keeps one match if
            // several entries share an eventId.
            aggVos.stream().filter(i -> i.getEventId().equals(pei.getId())).findAny().ifPresent(i -> aggVo.setTotal(i.getTotal()));
            results.add(aggVo);
        }
        return R.DATA(results);
    }

    @PermissionedQuery
    @PostMapping("/doc/status")
    public R<?> historyDocStatusAgg(@RequestBody DocStatusParam param) {
        return R.DATA(docSearchService.historyDocStatusAgg(param));
    }

    @PermissionedQuery
    @PostMapping("/doc/search")
    public R<?> historyDocSearch(@RequestBody HistoryDocSearchParam param) {
        return R.DATA(docSearchService.historyDocSearch(param));
    }

    @PermissionedQuery
    @PostMapping("/doc/latest")
    public R<?> historyDocSearch(@RequestBody LatestHistoryDocParam param) {
        return R.DATA(docSearchService.latestHistoryDocSearch(param));
    }

    @PermissionedQuery
    @PostMapping("/extdoc/search")
    public R<?> eventExtDocSearch(@RequestBody EventExtSearchParam param) {
        return R.DATA(docSearchService.eventExtDocSearch(param));
    }

    /**
     * Overwrites the dataTags field of each listed base document in the project's base domain.
     * Each entry gets its own update call, made in list order.
     */
    @PostMapping("/tags")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> updateMhDataTags(@RequestBody DataTagsParam param) {
        // A missing project id fails with NullPointerException carrying this message before any
        // write.
        Integer projectId = Objects.requireNonNull(param.getProjectId(), "项目ID为空");
        String userId = CurrentUser.getUserIdNonNull();
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        for (DataTagsParam.DataTag docTag : param.getDocTags()) {
            docIndexService.updateSingleFieldInDoc(definition, definition.baseDomain(),
                    docTag.getHospitalId(), docTag.getBaseId(), "dataTags", docTag.getTags(), userId);
        }
        return R.OK("病史标签更新成功");
    }

    @PermissionedQuery
    @PostMapping("/tags/hot")
    public R<?> getHotMhDataTags(@RequestBody HotTagsParam param) {
        Integer projectId = param.getBase().getProjectId();
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        // domainType is forced to 4 whatever the client sent, before the search runs.
        param.setDomainType((short) 4);
        return R.DATA(docSearchService.findHotDataTags(definition, param));
    }

    @PermissionedQuery
    @PostMapping("/coredoc")
    public R<?> getHistoryCoreInfo(@RequestBody HistoryCoreParam param) {
        return R.DATA(docSearchService.baseCoreDoc(param));
    }

    /**
     * Returns the root document and all base documents under that root id for one hospital.
     */
    @PermissionedQuery
    @PostMapping("/rootbases")
    public R<?> getRootAndBaseDocs(@RequestBody RootBasesParam param) {
        // Both a picked hospital and a root id are required, and the hospital check runs first.
        Assert.isTrue(param.getBase().hospitalIdPicked(), "医院ID为空");
        String rootId = Objects.requireNonNull(param.getRootId(), "rootId为空");
        Integer projectId = param.getBase().getProjectId();
        Integer hospitalId = param.getBase().getHospitalId();
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        JoinDoc rootDoc = indexDocOperations.getRootDoc(definition, hospitalId, rootId);
        // Besides rejecting an unknown root, this keeps a null out of Map.of below, which throws
        // on null values.
        Assert.notNull(rootDoc, "文档数据为空");
        List<JoinDoc> baseDocs = indexDocOperations.findBaseDocByRootId(definition, hospitalId, rootId);
        return R.DATA(Map.of("rootDoc", rootDoc, "baseDocs", baseDocs));
    }

    @PermissionedQuery
    @PostMapping("/extdocs")
    public R<?> getHistoryExtDocs(@RequestBody MhExtParam param) {
        Assert.isTrue(param.getBase().hospitalIdPicked(), "医院ID为空");
        Integer hospitalId = param.getBase().getHospitalId();
        Integer projectId = param.getBase().getProjectId();
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        String baseId = Objects.requireNonNull(param.getBaseId(), "病史ID为空");
        String domainName = param.getDomainName();
        // A blank or absent domainName searches all extension domains of the base document;
        // otherwise the search is limited to that one domain.
        if (StringUtils.isNotBlank(domainName)) {
            return R.DATA(indexDocOperations.findEventExtByBaseId(definition, hospitalId, baseId, Collections.singleton(domainName)));
        }
        return R.DATA(indexDocOperations.findEventExtByBaseId(definition, hospitalId, baseId));
    }

    @PermissionedQuery
    @PostMapping("/alldocs")
    public R<?> getHistoryAllDocs(@RequestBody HistoryViewParam param,
                                  @RequestParam(required = false) String view) {
        // Only the presence of view matters. Any value, even an empty one, passes true, and
        // omitting the parameter passes false.
        return R.DATA(docSearchService.findAllDocs(param, Objects.nonNull(view)));
    }

    @PermissionedQuery
    @PostMapping("/docsmap")
    public R<?> getHistoryDocsMap(@RequestBody HistoryDocSearchParam param) {
        return R.DATA(docSearchService.findDocsAsMap(param));
    }

    @PostMapping("/add")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> createHistory(@RequestBody EventCreateParam param) {
        // The user id always comes from CurrentUser and replaces whatever the body carried.
        param.setUserId(CurrentUser.getUserIdNonNull());
        // A null, zero or negative hospital id falls back to CurrentProject.hospitalId().
        if (param.getHospitalId() == null || param.getHospitalId() < 1) {
            param.setHospitalId(CurrentProject.hospitalId());
        }
        // Adds a _doc_info entry marking the source as webapi, replacing any _doc_info the client
        // sent. This step is skipped when docs is null.
        if (Objects.nonNull(param.getDocs())) {
            param.getDocs().put("_doc_info", Map.of("sourceCode", "webapi"));
        }
        return R.DATA(docIndexService.createEvent(param));
    }

    @PostMapping("/edit")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> updateHistoryDoc(@RequestBody EventEditParam param) {
        // Applies the same user and hospital defaults as createHistory, but adds no _doc_info
        // entry.
        param.setUserId(CurrentUser.getUserIdNonNull());
        if (param.getHospitalId() == null || param.getHospitalId() < 1) {
            param.setHospitalId(CurrentProject.hospitalId());
        }
        return R.DATA(docIndexService.editEvent(param));
    }

    @DeleteMapping("/remove")
    @ActionAccessControl(value = "research_doc_delete", name = "数据删除", module = "research_index")
    public R<?> removeHistory(@RequestParam Integer projectId,
                              @RequestParam Integer hospitalId,
                              @RequestParam String baseId) {
        String userId = CurrentUser.getUserIdNonNull();
        docIndexService.deleteEvent(projectId, hospitalId, baseId, userId);
        // Returns 1 whenever deleteEvent returns without throwing; the value carries no count.
        return R.DATA(1);
    }

    @DeleteMapping("/ext")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> deleteMhExtDoc(@RequestParam Integer projectId,
                               @RequestParam Integer hospitalId,
                               @RequestParam String docId) {
        String userId = CurrentUser.getUserIdNonNull();
        // Removes one extension document by its id.
        docIndexService.deleteExtDoc(projectId, hospitalId, docId, userId);
        return R.DATA(1);
    }

    @DeleteMapping("/exts")
    @ActionAccessControl(value = "research_doc_upsert", name = "数据编辑", module = "research_index")
    public R<?> deleteMhExtDocs(@RequestBody DeleteEventExtDocsParam param) {
        String userId = CurrentUser.getUserIdNonNull();
        // Batch form that removes the listed extension documents of one base document in a single
        // service call.
        docIndexService.deleteExtDoc(param.getProjectId(), param.getHospitalId(), param.getBaseId(), param.getDocIds(), userId);
        return R.DATA(1);
    }

    @PostMapping("/elog")
    public R<?> docEditLogInPage(@RequestBody SearchQuery<DocEdit> searchQuery) {
        DocEdit query = Objects.requireNonNull(searchQuery.getQuery());
        // Both the query object and its project id are required. If either is missing,
        // NullPointerException is thrown before the search.
        IndexDefinition definition = definitionFactory.getByProject(Objects.requireNonNull(query.getProjectId()));
        return R.DATA(indexDocSearchService.searchEditLogInPage(definition, searchQuery));
    }

    /**
     * All collaborators are set once through the constructor below.
     */
    private final IndexDefinitionFactory definitionFactory;
    private final ProjectEventInfoService eventInfoService;
    private final DocSearchService docSearchService;
    private final DocIndexService docIndexService;
    private final IndexDocOperations indexDocOperations;
    private final IndexDocSearchService indexDocSearchService;

    public HistoryDocController(IndexDefinitionFactory definitionFactory,
                                ProjectEventInfoService eventInfoService,
                                DocSearchService docSearchService,
                                DocIndexService docIndexService,
                                IndexDocOperations indexDocOperations,
                                IndexDocSearchService indexDocSearchService) {
        this.definitionFactory = definitionFactory;
        this.eventInfoService = eventInfoService;
        this.docSearchService = docSearchService;
        this.docIndexService = docIndexService;
        this.indexDocOperations = indexDocOperations;
        this.indexDocSearchService = indexDocSearchService;
    }
}
