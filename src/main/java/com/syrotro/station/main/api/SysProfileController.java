/*
 * Serves the signed-in user's own profile data. It provides permissions and menus for a project,
 * the admin plugin tree, the user's projects, and changes to the password and personal details.
 * The plugin trees come from StationPluginContext.buildPlugins. When action access control is
 * enabled and the caller is not a system account, the ids granted by all of the caller's roles are
 * passed in. Otherwise the full tree for the module type is built. After a personal-info update,
 * the cached session account is rewritten so the new real name appears without signing in again.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectResourceService;
import com.syrotro.station.main.common.SysProjectRoleService;
import com.syrotro.station.main.common.SysProjectService;
import com.syrotro.station.main.common.SysRoleService;
import com.syrotro.station.main.common.SysUserService;
import com.syrotro.station.main.common.model.SysProject;
import com.syrotro.station.main.common.model.SysProjectResource;
import com.syrotro.station.main.common.model.SysUser;
import com.syrotro.station.main.common.vo.ProjectMenu;
import com.syrotro.station.main.common.vo.SysRoleVo;
import com.syrotro.station.main.common.vo.SysUserVo;
import com.syrotro.station.main.vo.ProfileVo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.CacheService;
import org.station.core.config.BasicConfig;
import org.station.core.plugin.Module;
import org.station.core.plugin.StationPluginContext;
import org.station.core.plugin.TreeNode;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.JsonUtil;

@Slf4j
@RestController
@RequestMapping("/api/main/profile")
@RequiredArgsConstructor
public class SysProfileController {
    private final SysProjectService sysProjectService;
    private final StationPluginContext pluginContext;
    private final SysUserService userService;
    private final CacheService cacheService;
    private final SysRoleService roleService;
    private final BasicConfig basicConfig;
    private final SysProjectRoleService projectRoleService;
    private final SysProjectResourceService projectResourceService;


    /**
     * 获取用户权限
     */
    @GetMapping("/permissions")
    public R<?> getUserResources(@RequestParam Integer projectId, @RequestParam(defaultValue = "2") Integer client) {
        // The client type defaults to 2 when the parameter is absent.
        List<SysProjectResource> resources = projectRoleService.findUserProjectPermission(projectId, CurrentUser.getUserIdNonNull());
        Comparator<SysProjectResource> comparator = Comparator.comparing(SysProjectResource::getPosition);
        // Calling equals on client rather than on the resource's client type means a resource
        // whose type is null is simply left out. Reversing the position comparator lists resources
        // from highest position to lowest, so positions 1, 5 and 3 come back as 5, 3, 1.
        resources = resources.stream().filter(o -> client.equals(o.getClientType())).sorted(comparator.reversed()).toList();
        return R.DATA(resources);
    }

    /**
     * 获取当前登录用户信息
     */
    @GetMapping(value = "/info")
    public R<ProfileVo> info() {
        ProfileVo profileVo = new ProfileVo();
        AppUserInfo userVo = CurrentUser.getAccount();
        profileVo.setUserInfo(userVo);
        // Only the ADMIN module type is requested here, while projectPlugins asks for project and
        // user types.
        int types = Module.ModuleType.ADMIN.getIndex();
        if (basicConfig.getEnableActionAccessControl() && !CurrentUser.isSysAccount()) {
            //非管理员用户
            List<SysRoleVo> roles = roleService.userSysRoles(userVo.getId());
            List<String> plugins = new ArrayList<>();
            List<String> modules = new ArrayList<>();
            List<String> actions = new ArrayList<>();
            // The grants of every role are merged into three flat lists. An id granted by two
            // roles appears twice, because ArrayList.addAll does not remove duplicates.
            for (SysRoleVo role : roles) {
                plugins.addAll(role.getPluginIdList());
                modules.addAll(role.getModuleIdList());
                actions.addAll(role.getActionIdList());
            }
            List<TreeNode> pluginList = pluginContext.buildPlugins(types, plugins, modules, actions);
            profileVo.setSysPlugins(pluginList);
        } else {
            //管理员账号或未启用权限控制时全权限
            profileVo.setSysPlugins(pluginContext.buildPlugins(types));
        }
        // The project list is loaded the same way in both branches, whatever the access-control
        // setting.
        List<SysProject> projectList = sysProjectService.userProjectList(userVo.getId());
        profileVo.setProjectList(projectList);
        return new R<>(profileVo);
    }

    /**
     * 获取项目菜单、资源编码及角色名称
     */
    @GetMapping("/project/menus")
    public R<?> projectMenus(@RequestParam("projectId") Integer projectId, @RequestParam(defaultValue = "2") Integer client) {
        AppUserInfo user = CurrentUser.getAccountNonNull();
        List<SysProjectResource> projectMenus, resources;
        List<String> roleNames;
        // System accounts get every menu and resource the project has, and an empty list of role
        // names. Other users get only what their project roles grant.
        if (CurrentUser.isSysAccount()) {
            projectMenus = projectResourceService.findMenusByProjectId(projectId);
            resources = projectResourceService.findResourcesByProjectId(projectId);
            roleNames = new ArrayList<>();
        } else {
            String userId = user.getId();
            projectMenus = projectRoleService.userProjectMenus(projectId, userId);
            resources = projectRoleService.userProjectResource(projectId, userId);
            // Role names are already limited by client in the service call, so unlike the two
            // lists below they are not filtered again here.
            roleNames = projectRoleService.userRoleNames(projectId, userId, client);
        }
        // Only the codes of resources matching the requested client type are returned, not the
        // resource rows.
        List<String> resourceCodes = resources.stream().filter(o -> client.equals(o.getClientType())).map(SysProjectResource::getCode).toList();
        projectMenus = projectMenus.stream().filter(o -> client.equals(o.getClientType())).toList();
        List<ProjectMenu> menus = ProjectMenu.build(projectMenus);
        // Map.of builds a fixed map with the keys resources, menus and roleNames. Each of the
        // three values is a list built above.
        return R.DATA(Map.of("resources", resourceCodes, "menus", menus, "roleNames", roleNames));
    }

    /**
     * @deprecated 获取工程所能访问到的模块
     */
    @Deprecated
    @GetMapping("/projectPlugins")
    public R<List<TreeNode>> projectPlugins(@RequestParam("projectId") Integer projectId) {
        AppUserInfo userVo = CurrentUser.getAccountNonNull();
        // The two module type indexes are combined with bitwise OR, so one buildPlugins call
        // covers both project and user modules.
        int types = Module.ModuleType.PROJECT.getIndex() | Module.ModuleType.USER.getIndex();
        List<TreeNode> pluginList;
        if (basicConfig.getEnableActionAccessControl() && !CurrentUser.isSysAccount()) {
            // This mirrors the grant merge in info, but uses the caller's roles within the given
            // project instead of the system roles.
            List<SysRoleVo> roles = roleService.userProjectRoles(projectId, userVo.getId());
            List<String> plugins = new ArrayList<>();
            List<String> modules = new ArrayList<>();
            List<String> actions = new ArrayList<>();
            for (SysRoleVo role : roles) {
                plugins.addAll(role.getPluginIdList());
                modules.addAll(role.getModuleIdList());
                actions.addAll(role.getActionIdList());
            }
            pluginList = pluginContext.buildPlugins(types, plugins, modules, actions);
        } else {
            pluginList = pluginContext.buildPlugins(types);
        }
        return R.DATA(pluginList);
    }

    @PostMapping("/modifyPass")
    public R<String> modifyPass(@RequestBody SysUserVo sysUserVo) {
        Integer result = userService.modifyPass(sysUserVo);
        // Any result other than exactly one updated row fails with "密码修改失败".
        Assert.isTrue(result == 1, "密码修改失败");
        return R.OK("密码修改成功");
    }

    @PutMapping("/updateUser")
    public R<AppUserInfo> updateUser(@RequestBody SysUser ent) {
        Integer result = userService.updateInfo(ent);
        Assert.isTrue(result == 1, "个人信息修改失败");
        AppUserInfo appUserInfo = CurrentUser.getAccount();
        // Only the real name is copied from the request into the session account object. Other
        // fields changed in the database do not reach the cache here.
        appUserInfo.setRealName(ent.getRealName());
        // The account is stored again as JSON under its own cache key with the
        // AppUserInfo.SESSION_SECONDS lifetime, so later requests read the updated name.
        cacheService.set(appUserInfo.cacheKey(), JsonUtil.toJSONString(appUserInfo), AppUserInfo.SESSION_SECONDS);
        return R.DATA(appUserInfo);
    }
}
