/*
 * Manages a project's menu resources under /api/main/project/resource by calling
 * SysProjectResourceService. Each endpoint here checks the action key main_project_resource.
 * Listing loads every resource for the project and then keeps only those of one client type. The
 * copy endpoint hands two project ids to the service. Create and update record the affected id on
 * the injected UserOperation, and delete removes a resource through removeWithChild.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectResourceService;
import com.syrotro.station.main.common.model.SysProjectResource;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@RequestMapping("/api/main/project/resource")
@RequiredArgsConstructor
public class SysProjectResourceController {
    /**
     * Final field injected through the Lombok-generated constructor.
     */
    private final SysProjectResourceService projectResourceService;

    /**
     * 获取项目ID下所有菜单
     */
    @GetMapping("/all")
    @ActionAccessControl(value = "main_project_resource", name = "项目菜单权限", module = "main_project")
    public R<List<?>> getProjectResources(@RequestParam Integer projectId,
                                          @RequestParam(defaultValue = "2") Integer client) {
        // When client is omitted it defaults to 2, so a plain request returns only resources whose
        // client type is 2.
        List<SysProjectResource> resources = projectResourceService.findAllByProjectId(projectId);
        // 仅保留客户端类型与请求一致的资源
        if (client > 0) {
            // For example, with client 2, a resource with client type 2 is kept, while one with
            // type 1 or a null type is dropped. A client of 0 or below skips this filter and
            // returns everything. toList produces an unmodifiable list.
            resources = resources.stream().filter(o -> client.equals(o.getClientType())).toList();
        }
        return R.DATA(resources);
    }

    /**
     * 复制项目菜单资源
     */
    @PostMapping("/copy")
    @ActionAccessControl(value = "main_project_resource", name = "项目菜单权限", module = "main_project")
    public R<Integer> copyProjectResources(Integer projectId, Integer sourceId) {
        // Both ids are plain request parameters passed straight through in this order, and the
        // service's Integer result is returned as the data.
        return R.DATA(projectResourceService.copyProjectResource(projectId, sourceId));
    }

    /**
     * 新增项目菜单
     */
    @PostMapping("")
    @ActionAccessControl(value = "main_project_resource", name = "项目菜单权限", module = "main_project")
    public R<?> addSysProjectMenu(@RequestBody SysProjectResource data,
                                  @Operation(operate = "新增了", target = "项目菜单") UserOperation operation) {
        // The caller id is looked up inline, and the new id from create is used only for the log.
        Integer id = projectResourceService.create(data, CurrentUser.getUserIdNonNull());
        operation.targetId("" + id);
        return R.OK("新增项目菜单成功");
    }

    /**
     * 修改项目菜单
     */
    @PutMapping("")
    @ActionAccessControl(value = "main_project_resource", name = "项目菜单权限", module = "main_project")
    public R<?> updateSysProjectMenu(@RequestBody SysProjectResource data,
                                     @Operation(operate = "更新了", target = "项目菜单") UserOperation operation) {
        projectResourceService.modify(data, CurrentUser.getUserIdNonNull());
        // The logged id is taken from the request body rather than from a reloaded row.
        operation.targetId("" + data.getId());
        return R.OK("更新项目菜单成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "main_project_resource", name = "项目菜单权限", module = "main_project")
    public R<Integer> deleteSysProjectMenu(Integer id,
                                           @Operation(operate = "删除了", target = "项目菜单") UserOperation operation) {
        // Unlike create and modify, no caller id is passed and no count is checked, so the
        // response reports success whenever removeWithChild returns without an exception.
        projectResourceService.removeWithChild(id);
        operation.targetId("" + id);
        return R.OK("删除项目菜单成功");
    }

}
