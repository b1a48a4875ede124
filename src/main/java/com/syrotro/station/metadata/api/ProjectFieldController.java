/*
 * Serves the REST endpoints for project field definitions: listing the fields of one domain in a
 * project, and creating, updating, reordering and deleting single fields. Each handler passes its
 * work to ProjectFieldService. Every write handler reads the caller's id with
 * CurrentUser.getUserIdNonNull before calling the service, and sits behind the same
 * ActionAccessControl key. Only after the service call returns does a write handler fill in the
 * injected UserOperation with the project and target ids, so a failing call never gets a log
 * target.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.service.ProjectFieldService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/meta/project/field")
@RequiredArgsConstructor
public class ProjectFieldController {

    private final ProjectFieldService projectFieldService;

    @GetMapping("/list")
    public R<?> getProjectFieldsInDomain(@RequestParam String domainName,
                                         @RequestParam Integer projectId) {
        // Both parameters are required and go straight to the service, so only fields matching
        // this domain name and this project come back, wrapped in R.DATA.
        return R.DATA(projectFieldService.findByDomainAndProject(domainName, projectId));
    }

    @PostMapping("")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<ProjectField> addProjectField(@RequestBody ProjectField data,
                                           @Operation(operate = "新增了", target = "项目字段定义") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service returns the new row's id, which is used only as the operation's target id;
        // the response itself carries just a message.
        Integer id = projectFieldService.create(data, userId);
        operation.projectId(data.getProjectId()).targetId(id + "");
        return R.OK("新增项目字段定义成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> updateProjectField(@RequestBody ProjectField data,
                                         @Operation(operate = "更新了", target = "项目字段定义") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        projectFieldService.modify(data, userId);
        // Only the target id is set here; unlike creation, no project id is attached to this log
        // entry.
        operation.targetId(data.getId() + "");
        return R.OK("更新项目字段定义成功");
    }

    @PutMapping("/positions")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> resetPositions(@RequestBody List<Integer> ids,
                               @RequestParam Integer projectId,
                               @RequestParam String domainName,
                               @Operation(operate = "更新了", target = "项目设计") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service receives only the id list, whose order is the new order. projectId and
        // domainName are not passed to it; they only label the log entry, with the domain name as
        // the target id.
        projectFieldService.modifyPositions(ids, userId);
        operation.projectId(projectId).targetId(domainName).comment("更新项目域字段排序");
        return R.OK("更新排序成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> deleteProjectField(Integer id,
                                         @Operation(operate = "删除了", target = "项目字段定义") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The result is the number of rows removed. Spring's Assert throws
        // IllegalArgumentException unless exactly one row went, so an unknown or already deleted
        // id fails before the log target is set.
        int ret = projectFieldService.remove(id, userId, ProjectField.class);
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除项目字段定义成功");
    }

}
