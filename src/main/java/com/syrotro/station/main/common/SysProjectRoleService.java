/*
 * Manages project roles and the resource scopes bound to them, using the inherited IntIdService
 * mapper (cast to SysProjectRoleMapper for custom queries) plus a separate scope mapper. The read
 * methods hand project and user keys straight to mapper queries. create and modify write the role
 * row, then resetRoleScopes replaces the role's scope rows with the project resources whose codes
 * the role carries and stores their names as a comma-joined permission string. Both run in one
 * transaction, so a failed Assert after the scope writes rolls those writes back too. Single scope
 * rows can also be added or removed directly.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysProjectRoleMapper;
import com.syrotro.station.main.common.mapper.SysProjectRoleScopeMapper;
import com.syrotro.station.main.common.model.SysProjectResource;
import com.syrotro.station.main.common.model.SysProjectRole;
import com.syrotro.station.main.common.model.SysProjectRoleScope;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

@Service
@RequiredArgsConstructor
@Slf4j
public class SysProjectRoleService extends IntIdService<SysProjectRole> {
    /**
     * Writes and deletes scope rows directly, apart from the role mapper.
     */
    private final SysProjectRoleScopeMapper projectRoleScopeMapper;
    /**
     * Supplies the project's resource catalogue that role codes are matched against.
     */
    private final SysProjectResourceService projectResourceService;

    public List<SysProjectResource> userProjectMenus(Integer projectId, String userId) {
        return ((SysProjectRoleMapper) mapper).findUserProjectMenus(projectId, userId);
    }

    public List<String> userRoleNames(Integer projectId, String userId, Integer client) {
        return ((SysProjectRoleMapper) mapper).findRoleNames(projectId, userId, client);
    }

    /**
     * 获取用户角色对项目配置的资源
     */
    public List<SysProjectResource> userProjectResource(Integer projectId, String userId) {
        return ((SysProjectRoleMapper) mapper).findUserProjectResourse(projectId, userId);
    }

    public List<SysProjectResource> findUserProjectPermission(Integer projectId, String userId) {
        return ((SysProjectRoleMapper) mapper).findUserProjectPermission(projectId, userId);
    }


    /**
     * Lists only roles the current user created: createUser is overwritten with CurrentUser's id,
     * so a value supplied in the query is ignored. Status NORMAL and clientType CLIENT_PROJECT are
     * fixed filters.
     */
    public PageResult<SysProjectRole> findProjectRolesByUser(@NonNull PageQuery<SysProjectRole> pageQuery) {
        SysProjectRole query = pageQuery.getOrDefaultQuery(SysProjectRole::new);
        // projectId is required; Spring's Assert throws IllegalArgumentException when it is null.
        Assert.notNull(query.getProjectId(), "参数项目ID为空");
        query.setCreateUser(CurrentUser.getUserIdNonNull());
        Sqls where = Sqls.custom()
                .andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("projectId", query.getProjectId())
                .andEqualTo("clientType", SysProjectRole.CLIENT_PROJECT)
                .andEqualTo("createUser", query.getCreateUser())
                ;
        // A name of "ad" becomes LIKE "%ad%"; a blank name adds no filter.
        if (StringUtils.isNotBlank(query.getName())) {
            where.andLike("name", "%" + query.getName() + "%");
        }
        Example example = Example.builder(SysProjectRole.class)
                .where(where)
                .build();
        // The select is wrapped in a lambda and handed to selectPageWithSelector together with
        // pageQuery.
        return selectPageWithSelector(pageQuery, () -> mapper.selectByExample(example));
    }

    /**
     * The query entity starts with status NORMAL, so only live roles of the project are returned.
     */
    public List<SysProjectRole> getAllByProjectId(Integer projectId) {
        SysProjectRole query = new SysProjectRole();
        query.setProjectId(projectId);
        return selectList(query);
    }

    public SysProjectRole findById(Integer roleId) {
        SysProjectRole query = new SysProjectRole();
        query.setId(roleId);
        return selectOne(query);
    }

    @Transactional(rollbackFor = Exception.class)
    public Integer create(SysProjectRole data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getName(), "名称为空");

        data.setCreateUser(userId);
        int ret = this.insertOne(data);

        // 根据 codes, 自动绑定到 RoleResource
        resetRoleScopes(data.getProjectId(), data.getId(), data.codeListNonNull());

        // This check runs after the scope writes; if it throws, the transaction rolls back both
        // the role insert and the scopes.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * Returns without touching anything when codes is empty, the project has no resources, or no
     * code matches, so an empty code set keeps the old scopes and permissions. Example: codes {a,
     * b} and resources with codes a and c match only a, giving one scope row, with permissions set
     * to a's name.
     */
    private void resetRoleScopes(Integer projectId, Integer roleId, Set<String> codes) {
        if (codes.isEmpty()) return;
        // 根据 codes, 自动绑定到 RoleResource
        List<SysProjectResource> resources = projectResourceService.findAllByProjectId(projectId);
        if (resources.isEmpty()) return;

        List<SysProjectResource> allowed = resources.stream().filter(o -> codes.contains(o.getCode())).toList();
        if (allowed.isEmpty()) return;

        List<SysProjectRoleScope> scopes = allowed.stream().map(o -> fromResource(o, roleId)).toList();
        // Two matched resources named View and Edit give "View,Edit".
        String permissions = allowed.stream().map(SysProjectResource::getName).collect(Collectors.joining(","));

        // Old scope rows are deleted before inserting, so the role ends up with exactly the
        // matched set.
        int dCount = ((SysProjectRoleMapper) mapper).removeScopeByRoleId(roleId);
        int nCount = projectRoleScopeMapper.insertList(scopes);
        log.info("删除记录 = {}, 新增记录 = {}", dCount, nCount);

        ((SysProjectRoleMapper) mapper).modifyPermissions(roleId, permissions);
    }

    /**
     * Copies project id and code from the resource and maps its category to resourceType;
     * createTime and modifyTime get the same instant.
     */
    private SysProjectRoleScope fromResource(SysProjectResource resource, Integer roleId) {
        SysProjectRoleScope scope = new SysProjectRoleScope();
        scope.setProjectId(resource.getProjectId());
        scope.setRoleId(roleId);
        scope.setResourceCode(resource.getCode());
        scope.setResourceType(resource.getCategory());
        scope.setCreateTime(new Date());
        scope.setModifyTime(scope.getCreateTime());
        return scope;
    }

    @Transactional(rollbackFor = Exception.class)
    public void modify(SysProjectRole data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getName(), "名称为空");

        data.setModifyUser(userId);
        int ret = this.update(data);

        // 根据 codes, 自动绑定到 RoleResource
        resetRoleScopes(data.getProjectId(), data.getId(), data.codeListNonNull());

        Assert.isTrue(ret == 1, "修改数据失败");
    }


    /**
     * Refuses when the role still has child roles, then removes the role and its scope rows in
     * that order.
     */
    public void removeWithScope(Integer id) {
        // 先确定没有子角色
        boolean hasChild = ((SysProjectRoleMapper) mapper).hasChildRole(id);
        Assert.isTrue(!hasChild, "请先删除所有子角色");

        // 删除记录
        ((SysProjectRoleMapper) mapper).removeById(id);
        ((SysProjectRoleMapper) mapper).removeScopeByRoleId(id);
    }

    /**
     * Only scope rows with status NORMAL are returned.
     */
    public List<SysProjectRoleScope> getScopesByProjectIdAndRoleId(Integer projectId, Integer roleId) {
        SysProjectRoleScope query = new SysProjectRoleScope();
        query.setProjectId(projectId);
        query.setRoleId(roleId);
        query.setStatus(IBaseDto.NORMAL);
        return projectRoleScopeMapper.select(query);
    }

    /**
     * Inserts one scope row as given; no step here checks whether the role already has that code.
     */
    public void addResource(SysProjectRoleScope data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getRoleId(), "角色ID为空");
        Assert.notNull(data.getResourceCode(), "资源code为空");

        data.setCreateUser(userId);
        data.setCreateTime(new Date());
        int ret = projectRoleScopeMapper.insert(data);
        Assert.isTrue(ret == 1, "操作失败");
    }

    /**
     * Deletes every scope row matching role and code, whatever its project or status.
     */
    public void removeResource(SysProjectRoleScope data, String userId) {
        Assert.notNull(data.getRoleId(), "角色ID为空");
        Assert.notNull(data.getResourceCode(), "资源code为空");

        Example example = Example.builder(SysProjectRoleScope.class)
                .where(Sqls.custom()
                        .andEqualTo("roleId", data.getRoleId())
                        .andEqualTo("resourceCode", data.getResourceCode())
                )
                .build();

        projectRoleScopeMapper.deleteByExample(example);
    }
}
