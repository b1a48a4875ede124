/*
 * Serves project roles and their resource scopes over HTTP, handing every read and write to
 * SysProjectRoleService and stamping writes with the current user id. There are two parallel sets
 * of write endpoints. The verb-mapped ones on the root path are guarded by main_project_role. POST
 * /add, /modify and /remove are guarded by separate main_setting actions, logged through ApiLog,
 * and take the client type from a request parameter. Reads can filter roles by client type, and
 * the detail view admits only the role's creator.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectRoleService;
import com.syrotro.station.main.common.model.SysProjectRole;
import com.syrotro.station.main.common.model.SysProjectRoleScope;

import java.util.List;
import java.util.Objects;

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
import org.station.core.log.ApiLog;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;
import org.station.core.util.Assert;

@Slf4j
@RestController
@RequestMapping("/api/main/project/role")
@RequiredArgsConstructor
public class SysProjectRoleController {

    private final SysProjectRoleService projectRoleService;

    @GetMapping("/all")
    public R<List<?>> getProjectRoles(@RequestParam Integer projectId,
                                      @RequestParam(defaultValue = "2") Integer client) {
        // A client of 0 or less skips filtering and returns every role of the project. Any
        // positive value (2 by default) keeps only roles whose client type equals it, so client=2
        // drops a role with client type 1.
        List<SysProjectRole> roles = projectRoleService.getAllByProjectId(projectId);
        if (client > 0) {
            roles = roles.stream().filter(role -> client.equals(role.getClientType())).toList();
        }
        return R.DATA(roles);
    }

    @GetMapping("/scopes")
    public R<List<?>> getProjectRoleScopes(@RequestParam Integer projectId,
                                           @RequestParam Integer roleId) {
        return R.DATA(projectRoleService.getScopesByProjectIdAndRoleId(projectId, roleId));
    }

    @PostMapping("/scope")
    @ActionAccessControl(value = "main_project_role", name = "项目角色", module = "main_project")
    public R<List<?>> addProjectRoleScope(@RequestBody SysProjectRoleScope data,
                                          Boolean flag) {
        // flag has no annotation and binds from a request parameter. Only an explicit true adds
        // the resource; false or a missing flag removes it.
        if (Boolean.TRUE.equals(flag)) {
            projectRoleService.addResource(data, CurrentUser.getUserIdNonNull());
        } else {
            projectRoleService.removeResource(data, CurrentUser.getUserIdNonNull());
        }
        return R.OK();
    }

    @PostMapping("")
    @ActionAccessControl(value = "main_project_role", name = "项目角色", module = "main_project")
    public R<?> addSysProjectRole(@RequestBody SysProjectRole data) {
        Integer id = projectRoleService.create(data, CurrentUser.getUserIdNonNull());
        return R.DATA(id);
    }

    @PutMapping("")
    @ActionAccessControl(value = "main_project_role", name = "项目角色", module = "main_project")
    public R<?> updateSysProjectRole(@RequestBody SysProjectRole data) {
        projectRoleService.modify(data, CurrentUser.getUserIdNonNull());
        return R.OK();
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "main_project_role", name = "项目角色", module = "main_project")
    public R<Integer> deleteSysProjectRole(@RequestParam Integer id) {
        // This is the same service call as the /remove endpoint; only the action code guarding it
        // differs.
        projectRoleService.removeWithScope(id);
        return R.OK();
    }

    @PostMapping("/byuser")
    public R<?> getProjectRoleByUser(@RequestBody PageQuery<SysProjectRole> pageQuery,
                                     @RequestParam(defaultValue = "2") Integer client) {
        // The client type is written onto the query taken from the page query before the lookup.
        // Any client type the caller sent in the body is replaced.
        SysProjectRole query = pageQuery.getOrDefaultQuery(SysProjectRole::new);
        query.setClientType(client);
        PageResult<SysProjectRole> result = projectRoleService.findProjectRolesByUser(pageQuery);
        return R.DATA(result);
    }

    @GetMapping("")
    public R<?> getProjectRoleDetail(@RequestParam Integer id) {
        SysProjectRole role = projectRoleService.findById(id);
        // An unknown id skips the checks and returns null data rather than failing.
        if (Objects.nonNull(role)) {
            String userId = CurrentUser.getUserIdNonNull();
            // Only the user recorded as creator may view the role; anyone else gets the assertion
            // failure with its message.
            Assert.isTrue(userId.equals(role.getCreateUser()), "无当前角色操作权限");

            // The role's resource codes are attached, so the caller gets the role and its granted
            // codes in one response. Scopes are looked up with the role's own project id, not a
            // request value.
            List<SysProjectRoleScope> scopes = projectRoleService.getScopesByProjectIdAndRoleId(role.getProjectId(), id);
            List<String> codes = scopes.stream().map(SysProjectRoleScope::getResourceCode).toList();
            role.setCodeList(codes);
        }
        return R.DATA(role);
    }

    @ApiLog("新增项目角色")
    @PostMapping("/add")
    @ActionAccessControl(value = "main_project_role_create", name = "新增项目角色", module = "main_setting")
    public R<?> addProjectRole(@RequestBody SysProjectRole data,
                               @RequestParam(defaultValue = "2") Integer client) {
        // The client request parameter replaces any client type sent in the body and defaults to
        // 2.
        data.setClientType(client);
        Integer id = projectRoleService.create(data, CurrentUser.getUserIdNonNull());
        return R.DATA(id);
    }

    @ApiLog("修改项目角色")
    @PostMapping("/modify")
    @ActionAccessControl(value = "main_project_role_modify", name = "修改项目角色", module = "main_setting")
    public R<?> updateProjectRole(@RequestBody SysProjectRole data,
                                  @RequestParam(defaultValue = "2") Integer client) {
        data.setClientType(client);
        projectRoleService.modify(data, CurrentUser.getUserIdNonNull());
        // Returns the id from the request body rather than a value from the service.
        return R.DATA(data.getId());
    }

    @ApiLog("删除项目角色")
    @PostMapping("/remove")
    @ActionAccessControl(value = "main_project_role_remove", name = "删除项目角色", module = "main_setting")
    public R<Integer> deleteProjectRole(@RequestParam Integer id) {
        projectRoleService.removeWithScope(id);
        return R.OK();
    }
}
