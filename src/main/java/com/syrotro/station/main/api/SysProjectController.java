/*
 * Exposes project endpoints under /api/main/project that list, read, configure, add, update and
 * delete projects, passing each request to the one injected SysProjectService. Who is calling
 * decides what they see: CurrentUser marks system accounts, which get the unrestricted paged list,
 * while every other caller gets only the projects tied to their user id. The write endpoints fill
 * in the injected UserOperation with the affected id, and sometimes the title, after the service
 * call returns, so the log entry names the row actually touched. A delete removes the project
 * first and then each project listed under it by listByParentId.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectService;
import com.syrotro.station.main.common.model.SysProject;
import com.syrotro.station.main.common.vo.SysProjectVo;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.ApiLog;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/main/project")
public class SysProjectController {
    /**
     * Field-injected and shared by every endpoint in this controller.
     */
    @Autowired
    SysProjectService service;

    @GetMapping("/pageList")
    @ActionAccessControl(value = "main_project", name = "项目管理", module = "main_project")
    public R<PageResult<SysProjectVo>> pageList(SysProject query,
                                                Integer pageIndex, Integer pageSize) {
        PageResult<SysProjectVo> pageList;
        // The same URL returns different rows depending on the caller: a system account pages over
        // all projects, and anyone else is narrowed to their own user id through myList.
        if (CurrentUser.isSysAccount()) {
            pageList = service.pageList(query, pageIndex, pageSize);
        } else {
            pageList = service.myList(CurrentUser.getUserIdNonNull(), query, pageIndex, pageSize);
        }
        return new R<>(pageList);
    }

    @GetMapping("/myList")
    public R<PageResult<SysProjectVo>> myList(SysProject query,
                                              Integer pageIndex, Integer pageSize) {
        // Unlike pageList, this endpoint narrows to the caller's id even for a system account.
        var userId = CurrentUser.getUserIdNonNull();
        var pageList = service.myList(userId, query, pageIndex, pageSize);
        return new R<>(pageList);
    }

    @GetMapping("/childs")
    public R<?> childProjects(@RequestParam Integer projectId) {
        return new R<>(service.listByParentId(projectId));
    }

    @GetMapping("/info")
    public R<SysProject> info(@RequestHeader("X-Project-Id") int projectId) {
        var proj = service.get(projectId);
        // Spring's Assert throws IllegalArgumentException with this message when no project
        // matches the header id.
        Assert.notNull(proj, "项目信息不正确！");
        return R.DATA(proj);
    }

    /**
     * 配置项目信息
     */
    @PutMapping("/config")
    @ActionAccessControl(value = "main_project_edi", name = "项目修改", module = "main_setting")
    public R<Integer> config(@RequestHeader("X-Project-Id") int projectId, @RequestBody SysProject ent,
                             @Operation(operate = "更新信息", target = "项目管理") UserOperation operation) {
        var proj = service.get(projectId);
        Assert.notNull(proj, "项目信息不正确！");
        // Only title, intro, iconUrl and logoUrl are copied from the body onto the stored project,
        // so any other field sent in the body, including an id, is ignored.
        proj.setTitle(ent.getTitle());
        proj.setIntro(ent.getIntro());
        proj.setIconUrl(ent.getIconUrl());
        proj.setLogoUrl(ent.getLogoUrl());
        Integer result = service.save(proj);
        operation.setId("" + proj.getId());
        return R.DATA(result);
    }

    @ApiLog("新增项目")
    @PostMapping("/add")
    @ActionAccessControl(value = "main_project_add", name = "项目添加", module = "main_project")
    public R<SysProject> add(@RequestBody SysProject ent,
                                             @Operation(operate = "项目添加", target = "项目管理") UserOperation operation) {
        service.add(ent);
        // The id is read from ent after add returns, so the log records whatever add left on the
        // entity.
        operation.setId("" + ent.getId());
        operation.setTargetTitle(ent.getTitle());
        return R.DATA(ent);
    }

    @PutMapping("/update")
    @ActionAccessControl(value = "main_project_edi", name = "项目修改", module = "main_project")
    public R<Integer> updateInfo(@RequestBody SysProject ent,
                     @Operation(operate = "项目修改", target = "项目管理") UserOperation operation) {
        // The request body is saved as sent, with no lookup of the stored row first, unlike
        // config.
        Integer result = service.save(ent);
        operation.setId("" + ent.getId());
        operation.setTargetTitle(ent.getTitle());
        return R.DATA(result);
    }

    @DeleteMapping("/delete")
    @ActionAccessControl(value = "main_project_del", name = "项目删除", module = "main_project")
    public R<Integer> delete(Integer id, @Operation(operate = "项目删除", target = "项目管理") UserOperation operation) {
        // The returned id is not kept; the call runs the current-user lookup before anything is
        // deleted.
        CurrentUser.getUserIdNonNull();
        int ret = service.delete(id);
        // Children are listed and deleted one level down only; a child's own children are not
        // looked up here.
        var childs = service.listByParentId(id);
        if (CollectionUtils.isNotEmpty(childs)) {
            for (var c : childs) {
                service.delete(c.getId());
            }
        }
        // This check runs after the child loop. The parent delete must report exactly 1 row,
        // otherwise an IllegalArgumentException carrying this message is thrown.
        Assert.isTrue(ret == 1, "删除失败");
        operation.targetId("" + id);
        return R.OK("删除成功");
    }

}
