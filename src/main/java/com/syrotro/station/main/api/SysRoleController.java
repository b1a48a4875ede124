/*
 * REST endpoints under /api/main/role for paging, creating, updating, deleting and reading roles,
 * plus the plugin tree that role editing draws on. Each write is guarded by ActionAccessControl
 * and fills in a UserOperation audit record. The audit id and title are copied from the entity
 * only after the service call, so they show whatever state the service left on it. Reads have no
 * access annotation and wrap results directly in R.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysRoleService;
import com.syrotro.station.main.common.model.SysRole;
import com.syrotro.station.main.common.vo.SysRoleVo;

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
import org.station.core.plugin.StationPluginContext;
import org.station.core.plugin.TreeNode;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/main/role")
public class SysRoleController {
    private final SysRoleService service;
    private final StationPluginContext pluginContext;

    @GetMapping("/pageList")
    public R<PageResult<SysRole>> pageList(SysRole query, Integer pageIndex, Integer pageSize){
        PageResult<SysRole> pageList = service.pageList(query, pageIndex, pageSize);
        return new R<>(pageList);
    }

    @PostMapping("/add")
    @ActionAccessControl(
        value = "main_role_add",
        name = "角色添加",
        module = "main_role"
    )
    public R<SysRole> add(@RequestBody SysRole ent, @Operation(operate = "角色添加", target = "角色管理")UserOperation operation){
        service.add(ent);
        // ent is read after service.add, so any id set on it during the add is logged; if it is
        // still null, concatenation stores the string "null".
        operation.setId(ent.getId() + "");
        operation.setTargetTitle(ent.getTitle());
        return R.DATA(ent);
    }

    @PutMapping("/update")
    @ActionAccessControl(
            value = "main_role_edit",
            name = "角色修改",
            module = "main_role"
    )
    public R<Integer> updateInfo(@RequestBody SysRole ent, @Operation(operate = "角色修改", target = "角色管理")UserOperation operation){
        // The service's return value becomes the response data, and the audit fields are taken
        // from the request body.
        Integer result = service.save(ent);
        operation.setId(ent.getId() + "");
        operation.setTargetTitle(ent.getTitle());
        return R.DATA(result);
    }

    @DeleteMapping("/delete")
    @ActionAccessControl(
            value = "main_role_del",
            name = "角色删除",
            module = "main_role"
    )
    public R<Integer> delete(String id, @Operation(operate = "角色删除", target = "角色管理") UserOperation operation) {
        // requires a logged-in user
        CurrentUser.getUserIdNonNull();
        int ret = service.delete(id);
        // Any count other than 1, such as 0 for an unknown id, makes Assert.isTrue throw, so the
        // audit target is set only on success.
        Assert.isTrue(ret == 1, "删除失败");
        operation.targetId(id+"");
        return R.OK("删除成功");
    }

    @GetMapping("/findById")
    public R<SysRoleVo> findById(String id){
        SysRole sysRole = service.findById(id);
        // The role is wrapped in SysRoleVo before returning, not returned as the raw entity.
        SysRoleVo vo = new SysRoleVo(sysRole);
        return new R<>(vo);
    }

    @GetMapping("/allPlugins")
    public R<List<TreeNode>> allPlugins(@RequestParam("moduleType") Integer moduleType){
        // The tree is built by StationPluginContext for the given module type, and the moduleType
        // parameter is required.
        List<TreeNode> pluginList = pluginContext.buildPlugins(moduleType);
        return new R<>(pluginList);
    }
}
