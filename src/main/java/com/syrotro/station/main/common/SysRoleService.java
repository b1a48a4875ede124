/*
 * Manages system roles on top of BaseService. Roles are created and saved with the current account
 * and time, listed and paged as active roles filtered by title and type, and soft-deleted by id.
 * The list and page queries share buildQuery, while per-user role lookups go straight to
 * SysRoleMapper. Because of the class-level @Transactional, each public method runs in a
 * transaction.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysRoleMapper;
import com.syrotro.station.main.common.model.SysRole;
import com.syrotro.station.main.common.vo.SysRoleVo;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.BaseService;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * 系统角色服务
 */
@Component
@Transactional
public class SysRoleService extends BaseService<SysRole> {

    /**
     * Used only for the per-user role queries; all other work goes through the BaseService
     * helpers.
     */
    @Autowired
    SysRoleMapper roleMapper;

    public SysRole findById(String id) {
        return get(id);
    }

    /**
     * New roles always get the current time and normal status. Creator and modifier are set only
     * when a logged-in account exists; otherwise they stay as given in ent.
     */
    public SysRole add(SysRole ent) {
        ent.setCreateTime(new Date());
        ent.setStatus(IBaseDto.NORMAL);
        AppUserInfo userVo = CurrentUser.getAccount();
        if (userVo != null) {
            ent.setCreateUser(userVo.getId());
            ent.setModifyUser(userVo.getId());
        }
        this.insertOne(ent);
        return ent;
    }

    /**
     * Only the modifier and the modify time are stamped here. The create fields are left as they
     * are in ent.
     */
    public Integer save(SysRole ent) {
        AppUserInfo userVo = CurrentUser.getAccount();
        if (userVo != null) {
            ent.setModifyUser(userVo.getId());
        }
        ent.setModifyTime(new Date());
        return this.update(ent);
    }

    /**
     * Matches only normal-status rows, with the title as a substring LIKE; a role type of null or
     * 0 adds no type filter. For example, title "adm" with roleType 0 gives status = normal AND
     * title LIKE '%adm%'.
     */
    private Condition buildQuery(SysRole query) {
        Condition condition = new Condition(SysRole.class);
        final Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (StringUtils.isNotEmpty(query.getTitle())) {
            criteria.andLike("title", "%" + query.getTitle() + "%");
        }
        if (query.getRoleType() != null && query.getRoleType() != 0) {
            criteria.andEqualTo("roleType", query.getRoleType());
        }
        return condition;
    }

    public List<SysRole> getRoleList(SysRole query) {
        Condition condition = buildQuery(query);
        condition.setOrderByClause(" create_time desc ");
        return this.selectList(condition);
    }

    /**
     * 获取用户的系统级角色列表
     *
     * @param userId 用户ID
     * @return 系统级角色列表
     */
    public List<SysRoleVo> userSysRoles(String userId) {
        return roleMapper.userSysRoles(userId);
    }

    /**
     * 获取用户在项目相关角色
     *
     * @param projectId 项目ID
     * @param userId    用户ID
     * @return 角色列表
     */
    public List<SysRoleVo> userProjectRoles(Integer projectId, String userId) {
        return roleMapper.userProjectRoles(projectId, userId);
    }

    /**
     * 分页列表
     *
     * @param query     查询条件
     * @param pageIndex 页码
     * @param pageSize  每页数量
     * @return 分页结果
     */
    public PageResult<SysRole> pageList(SysRole query, int pageIndex, int pageSize) {
        Condition condition = buildQuery(query);
        condition.setOrderByClause(" create_time desc ");
        // The page and the count use the same condition in two queries, so the total reflects the
        // filtered rows, not just this page.
        List<SysRole> list = this.selectPage(condition, pageIndex, pageSize);
        long total = this.selectCount(condition);
        return new PageResult<SysRole>(pageIndex, pageSize, total, list);
    }

    /**
     * Deletes logically rather than removing the row, recording the current account id, or null
     * when nobody is logged in.
     */
    public Integer delete(String id) {
        String userId = null;
        AppUserInfo userVo = CurrentUser.getAccount();
        if (userVo != null) {
            userId = userVo.getId();
        }
        return this.logicDelete(id, userId);
    }
}
