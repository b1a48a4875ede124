/*
 * Exposes paging, saving and deleting of project data scopes, passing each call to
 * SysProjectScopeService with the current user id on writes. POST and PUT on the root path behave
 * the same: both call upsert and return the id it yields. A client may therefore use either to
 * create or update.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectScopeService;
import com.syrotro.station.main.common.model.SysProjectScope;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/main/project/scope")
@RequiredArgsConstructor
public class SysProjectScopeController {

    private final SysProjectScopeService projectScopeService;

    @PostMapping("/page")
    public R<?> getSysProjectHospitalPage(@RequestBody PageQuery<SysProjectScope> pageQuery) {
        // The page query body goes to the service unchanged, with no user-based filtering here.
        return R.DATA(projectScopeService.pageList(pageQuery));
    }

    @PostMapping("")
    @ActionAccessControl(value = "main_project_scope", name = "项目数据域", module = "main_project")
    public R<?> addSysProjectScope(@RequestBody SysProjectScope data) {
        Integer id = projectScopeService.upsert(data, CurrentUser.getUserIdNonNull());
        return R.DATA(id);
    }

    @PutMapping("")
    @ActionAccessControl(value = "main_project_scope", name = "项目数据域", module = "main_project")
    public R<?> updateSysProjectScope(@RequestBody SysProjectScope data) {
        Integer id = projectScopeService.upsert(data, CurrentUser.getUserIdNonNull());
        return R.DATA(id);
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "main_project_scope", name = "项目数据域", module = "main_project")
    public R<Integer> deleteSysProjectScope(@RequestParam Integer id) {
        // Passes the entity class alongside the id and acting user, because the service's remove
        // call takes the type explicitly.
        projectScopeService.remove(id, CurrentUser.getUserIdNonNull(), SysProjectScope.class);
        return R.OK();
    }
}
