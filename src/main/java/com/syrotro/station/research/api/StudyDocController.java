/*
 * Handles study document search and export requests. Search resolves the project's index
 * definition and runs a simple search for root documents. For each hit it then loads the extension
 * documents by hospital and root id, merges their contents into the hit, and finally attaches
 * column metadata. Export stores a new output task record of the subject type in created status,
 * with the request serialised to JSON.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.service.OutputTaskRecordService;
import com.syrotro.station.research.studyng.StudyDocSearchParam;
import com.syrotro.station.research.studyng.StudyOutputParam;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.elasticsearch.ElasticDocSearch;
import org.easydoc.elasticsearch.search.ResultColumn;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.JsonUtil;

/**
 * 文件或病案管理接口
 */
@Slf4j
@RestController
@RequestMapping("/api/study/doc")
@RequiredArgsConstructor
public class StudyDocController {

    private final IndexDefinitionFactory definitionFactory;

    private final ElasticDocSearch searchOperations;

    private final IndexDocOperations indexDocOperations;

    private final OutputTaskRecordService outputTaskRecordService;

    /**
     * 检索病案列表，并附带各病案的扩展文档
     */
    @PermissionedQuery
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    @PostMapping("/search")
    public R<?> patientDocSearch(@RequestBody StudyDocSearchParam param) {
        Integer projectId = param.getBase().getProjectId();
        // The definition is resolved from the project id in the body and reused for the search,
        // the extension lookup and the columns, so all three read the same index layout.
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        SearchResult<JoinDoc> result = searchOperations.simpleSearch(definition, param, JoinDoc.class);
        List<JoinDoc> items = result.getItems();
        if(!items.isEmpty()) {
            // One extension lookup is made per hit, so a page of 20 hits means 20 calls to
            // findRootExtDocs.
            for (JoinDoc item : items) {
                // 数据提取
                Map<String, List<JoinDoc>> domainDocs = indexDocOperations.findRootExtDocs(definition,
                        item.getHospitalId(), item.getRootId());
                // Each domain name becomes a key in the hit's content, holding that domain's
                // documents mapped to their content; an existing key with the same name is
                // overwritten.
                domainDocs.forEach((dn, docs) -> item.getContent().put(dn, docs.stream().map(JoinDoc::getContent)));
            }
        }
        // Columns come from the definition alone, so they are set even when the search finds
        // nothing.
        result.setColumns(ResultColumn.buildFrom(definition));
        return R.DATA(result);
    }

    /**
     * 添加研究组数据导出任务
     */
    @PermissionedQuery
    @ActionAccessControl(value = "research_output_record", name = "数据导出", module = "research_index")
    @PostMapping("/exp")
    public R<?> addPatientStudyDataExtTask(@RequestBody StudyOutputParam param,
                        @Operation(operate = "新增了", target = "研究组导出") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();

        OutputTaskRecord record = new OutputTaskRecord();
        // The project comes from the current project context, not from the request body.
        record.setProjectId(CurrentProject.projectId());
        record.setParamJson(JsonUtil.toJSONString(param));
        // The subject output type set here is the same type the record page listing forces on its
        // query.
        record.setOutputType(OutputType.subject.name());
        // For example, configName "Cohort A" gives the task description "Cohort A导出".
        record.setTaskDesc(param.getConfigName() + "导出");
        record.setCreateUser(userId);
        record.setTaskStatus(TaskStatus.created.name());

        int ret = outputTaskRecordService.insertOne(record);
        // The insert must report exactly one row; otherwise the Spring assertion throws
        // IllegalArgumentException.
        Assert.isTrue(ret == 1, "数据库操作失败");

        // The id is read from the record after insertOne, so the log gets whatever id the record
        // holds once the insert returns.
        operation.targetId("" + record.getId());
        return R.OK("导出任务添加成功");
    }

}
