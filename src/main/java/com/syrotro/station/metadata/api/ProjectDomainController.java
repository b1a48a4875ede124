/*
 * Exposes HTTP endpoints under /api/meta/project/domain for listing, reading, creating, updating,
 * re-syncing, deleting, reparenting and reordering a project's domains. Every endpoint forwards to
 * the single injected ProjectDomainService. Most write endpoints read the caller's id from
 * CurrentUser and pass it to the service. Afterwards they fill the injected UserOperation with a
 * target, a project id or a comment. The list and every write endpoint carry the same
 * ActionAccessControl tag, while the single-domain read has none. The controller keeps no state
 * between requests.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.service.ProjectDomainService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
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

/**
 * 项目域配置
 *
 */
@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping({"/api/meta/project/domain"})
public class ProjectDomainController {

    // Sole collaborator, set through the constructor Lombok generates; every endpoint below
    // delegates to it.
    private final ProjectDomainService projectDomainService;

    /**
     *  获取项目的所有域
     * @param projectId 项目id
     * @return 项目域列表
     */
    @GetMapping({"/list"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<List<ProjectDomain>> getProjectDomainAll(@RequestParam Integer projectId) {
        return R.DATA(projectDomainService.findByProjectId(projectId));
    }


    // Neither query value has @RequestParam, so neither is required, and a missing one reaches the
    // service as null.
    @GetMapping({""})
    public R<ProjectDomain> getProjectDomain(String name, Integer projectId) {
        return R.DATA(projectDomainService.findByNameAndProject(name, projectId));
    }



    @PostMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<ProjectDomain> addProjectDomain(@RequestBody ProjectDomain data,
                                             @RequestParam(required = false, value = "metaDomainId") Integer metaDomainId,
                                             @Operation(operate = "新增了", target = "项目域定义") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // metaDomainId is optional and is passed as null when absent; the service returns the new
        // domain's id.
        Integer id = projectDomainService.createWithFields(data, userId, metaDomainId);
        // The id is stored as text; if the service returned null, id + "" would record the string
        // "null".
        operation.targetId(id + "");
        // The new id goes only to the operation record, not into the reply message built here.
        return R.OK("新增项目域定义成功");
    }

    @PutMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> updateProjectDomain(@RequestBody ProjectDomain data,
                                          @Operation(operate = "更新了", target = "项目域定义")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        projectDomainService.modify(data, userId);
        // Project id and target id are taken from the submitted body, so they reflect what the
        // client sent.
        operation.projectId(data.getProjectId()).targetId(data.getId() + "");
        return R.OK("更新项目域定义成功");
    }

    @PutMapping({"/resync"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> appendFieldsWithMetaDomain(@RequestParam Integer projectId,
                                                 @RequestParam String domainName,
                                                 @Operation(operate = "更新了", target = "项目域字段列表")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service returns how many fields it appended; the count goes into the message, e.g. 3
        // gives "成功添加3个字段到项目域".
        int i = projectDomainService.appendFieldsFromMetaDomain(projectId, domainName, userId);
        // The domain is addressed by name here, so the recorded target is the name rather than a
        // numeric id.
        operation.projectId(projectId).targetId(domainName);
        return R.OK("成功添加" + i + "个字段到项目域");

    }

    // id has no @RequestParam and is optional, so a request without it passes null to the service.
    @DeleteMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> deleteProjectDomain(Integer id,
                                          @Operation(operate = "删除了", target = "项目域定义")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        projectDomainService.removeAsWellFields(id, userId);
        operation.targetId(id + "");
        return R.OK("删除项目域定义成功");
    }


    @PutMapping({"/{id}/parent"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> resetDomainParent(@PathVariable("id") Integer id,
                                  @RequestParam("parentName") String parentName,
                                  @Operation(operate = "更新了", target = "项目域定义") UserOperation operation) {
        // Unlike the other writes, no user id is read or passed here; the service gets only the
        // domain id and the new parent name.
        projectDomainService.resetParent(id, parentName);
        // The parent name is embedded in the record comment, e.g. parentName A gives
        // "父分组关系变更为(A)".
        operation.targetId("" + id).comment("父分组关系变更为(" + parentName + ")");
        return R.OK("更新域父级关系成功");
    }

    @PutMapping({"/positions"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> resetPositions(@RequestBody List<Integer> ids,
                               @RequestParam Integer projectId,
                               @Operation(operate = "更新了", target = "项目设计")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service receives the ids in the order of the request body; projectId is not passed
        // to it.
        projectDomainService.modifyPositions(ids, userId);
        // projectId serves only the operation record, and no target id is set because the change
        // spans many domains.
        operation.projectId(projectId).comment("更新项目域排序");
        return R.OK("更新排序成功");
    }
}
