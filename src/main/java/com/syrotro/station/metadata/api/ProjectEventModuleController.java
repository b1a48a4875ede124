/*
 * Exposes list, create, update and delete endpoints for project event modules under
 * /api/meta/project/event/module. Each endpoint delegates to the single injected
 * ProjectEventModuleService. The list is served over POST with both ids as required query
 * parameters. Create, update and delete read the caller's id from CurrentUser, call the service,
 * then set the injected UserOperation's target id. Delete also demands exactly one affected row.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.ProjectEventModule;
import com.syrotro.station.metadata.service.ProjectEventModuleService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping({"/api/meta/project/event/module"})
public class ProjectEventModuleController {


    private final ProjectEventModuleService projectEventModuleService;


    // Mapped to POST, not GET; only the two ids reach the service, so no paging values are applied
    // despite the method name.
    @RequestMapping(
            value = {"/list"},
            method = {RequestMethod.POST}
    )
    public R<List<ProjectEventModule>> getEventModulePage(@RequestParam Integer projectId, @RequestParam Integer eventId){
        return R.DATA(projectEventModuleService.findAllByProjectAndEvent(projectId, eventId));
    }

    @PostMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<ProjectEventModule> addEventModule(@RequestBody ProjectEventModule data,
                                                  @Operation(operate = "新增了", target = "项目事件模块")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The new module's id goes only to the operation record, not into the reply.
        Integer id = projectEventModuleService.create(data, userId);
        operation.targetId(id + "");
        return R.OK("新增项目事件模块成功");
    }

    @PutMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> updateEventModule(@RequestBody ProjectEventModule data,
                                          @Operation(operate = "更新了", target = "项目事件模块")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        projectEventModuleService.modify(data, userId);
        // The recorded target id is taken from the submitted body.
        operation.targetId(data.getId() + "");
        return R.OK("更新项目事件模块成功");

    }

    @DeleteMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> deleteEventModule(Integer id,
                                          @Operation(operate = "删除了", target = "项目事件模块")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = projectEventModuleService.remove(id, userId, ProjectEventModule.class);
        // A count other than 1, such as 0 when no module matched, throws IllegalArgumentException
        // and skips setting the target id.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除项目事件模块成功");
    }
}
