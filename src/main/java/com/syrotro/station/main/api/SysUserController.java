/*
 * REST endpoints under /api/main/user for listing, finding, adding, updating and deleting system
 * users, plus saving extended user data. Every endpoint that returns a SysUser blanks its password
 * and salt first. An update loads the stored user before changing anything, so the audit title and
 * the user-type check use the values from before the update. A delete refuses to remove the
 * account making the request.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysUserExtendService;
import com.syrotro.station.main.common.SysUserService;
import com.syrotro.station.main.common.model.SysUser;
import com.syrotro.station.main.common.model.SysUserExtend;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * <p>
 * 用户表 前端控制器
 * </p>
 */
@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/main/user")
public class SysUserController {
    private final SysUserService userService;
    private final SysUserExtendService userExtendService;


    @GetMapping("/pageList")
    public R<PageResult<SysUser>> pageList(SysUser query, Integer pageIndex, Integer pageSize){
        PageResult<SysUser> pageList = userService.pageList(query, pageIndex, pageSize);
        // Each returned entity is mutated in place, so the response holds empty strings where the
        // password and salt would be.
        for (SysUser user : pageList.getItems()) {
            user.setPassword("");
            user.setSalt("");
        }
        return new R<>(pageList);
    }

    @GetMapping("/list")
    public R<List<SysUser>> list(SysUser query){
        List<SysUser> list = userService.list(query);
        for (SysUser user : list) {
            user.setPassword("");
            user.setSalt("");
        }
        return new R<>(list);
    }

    @GetMapping("/findByName")
    @ActionAccessControl(
            value = "main_user",
            name = "用户管理",
            module = "main_user"
    )
    public R<SysUser> findByName(String userName){
        SysUser user = userService.findByUserName(userName);
        // No matching user leaves user null, and the response then carries null data with nothing
        // to blank.
        if (user != null) {
            user.setPassword("");
            user.setSalt("");
        }
        return new R<>(user);
    }

    @PostMapping("/add")
    @ActionAccessControl(
            value = "main_user_add",
            name = "用户新增",
            module = "main_user"
    )
    public R<SysUser> add(@RequestBody SysUser ent){
        // The service's returned user is the one blanked and sent back, not the request body.
        SysUser user = userService.add(ent, false);
        user.setPassword("");
        user.setSalt("");
        return R.DATA(user);
    }

    @PutMapping("/update")
    @ActionAccessControl(
            value = "main_user_edit",
            name = "用户修改",
            module = "main_user"
    )
    public R<Integer> update(@RequestBody SysUser ent, @Operation(operate = "用户修改", target = "用户管理")UserOperation operation){
        SysUser old = userService.findById(ent.getId());
        // Assert.notNull throws if the id matches no user, before any change is made.
        Assert.notNull(old, "用户信息不存在");
        operation.setTargetTitle(old.getRealName());
        userService.updateInfo(ent);
        // Example: stored type 1 and requested type 2 calls updateUserType; a null or unchanged
        // type skips it.
        if (ent.getUserType() != null && !ent.getUserType().equals(old.getUserType())) {
            userService.updateUserType(ent.getId(), ent.getUserType());
        }
        // A null or empty password in the body keeps the current password.
        if (StringUtils.isNotEmpty(ent.getPassword())) {
            userService.updatePassword(ent.getId(), ent.getPassword());
        }

        // 1 is returned whenever no step threw, whatever the service calls returned.
        return new R<>(1);
    }
    @DeleteMapping("/delete")
    @ActionAccessControl(
            value = "main_user_del",
            name = "用户删除",
            module = "main_user"
    )
    public R<Integer> delete(String id, @Operation(operate = "用户删除", target = "用户管理") UserOperation operation) {
        AppUserInfo admin = CurrentUser.getAccount();
        // A match returns an R with code 500 and a message instead of throwing, and no delete is
        // attempted.
        if (admin.getId().equals(id)) {
            return new R<>(500, "无法删除当前账号！");
        }
        int ret = userService.delete(id);
        // Any count other than 1 makes Assert.isTrue throw, so the audit target is recorded only
        // after a successful delete.
        Assert.isTrue(ret == 1, "删除失败");
        operation.targetId(id);
        return R.OK("删除成功");
    }

    @PostMapping("/extend")
    @ActionAccessControl(
            value = "main_user_edit",
            name = "用户修改",
            module = "main_user"
    )
    public R<?> userExtend(@RequestBody SysUserExtend extend) {
        // The upsert records the logged-in user's id, and the response data is whatever upsert
        // returns.
        return R.DATA(userExtendService.upsert(extend, CurrentUser.getUserIdNonNull()));
    }
}
