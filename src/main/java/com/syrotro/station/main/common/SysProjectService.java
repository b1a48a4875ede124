/*
 * Manages projects as a two-level tree: top-level projects with their direct children. add, save
 * and delete take the audit user from the logged-in account when there is one. Both page listings
 * wrap each top-level row in a SysProjectVo and load its children through listByParentId. The
 * class-level @Transactional makes each public method run in a transaction.
 */
package com.syrotro.station.main.common;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.syrotro.station.main.common.mapper.SysProjectMapper;
import com.syrotro.station.main.common.model.SysProject;
import com.syrotro.station.main.common.vo.SysProjectVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Component
@Transactional
public class SysProjectService extends IntIdService<SysProject> {

    @Autowired
    SysProjectMapper projectMapper;

    /**
     * Status is always forced to NORMAL; the create and modify users are filled only when an
     * account is logged in, otherwise they stay as given.
     */
    public SysProject add(SysProject ent) {
        ent.setCreateTime(new Date());
        ent.setStatus(IBaseDto.NORMAL);
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            ent.setCreateUser(admin.getId());
            ent.setModifyUser(admin.getId());
        }
        insertOne(ent);
        return ent;
    }

    /**
     * Returns the update count from update, with modifyTime always refreshed.
     */
    public Integer save(SysProject ent) {

        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            ent.setModifyUser(admin.getId());
        }
        ent.setModifyTime(new Date());
        return update(ent);
    }

    private Condition buildQuery(SysProject query) {

        Condition condition = new Condition(SysProject.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        // 只查找最上层的 project
        criteria.andEqualTo("parentId", SysProject.ROOT_PROJECT);

        // An empty title adds no filter; "ab" becomes LIKE "%ab%".
        if (StringUtils.isNotEmpty(query.getTitle())) {
            criteria.andLike("title", "%" + query.getTitle() + "%");
        }
        return condition;
    }

    /**
     * Page rows and the total come from two separate queries on the same condition; each row then
     * gets its children attached.
     */
    public PageResult<SysProjectVo> pageList(SysProject query, int pageIndex, int pageSize) {
        Condition condition = buildQuery(query);
        condition.setOrderByClause(" id asc ");
        List<SysProject> list = selectPage(condition, pageIndex, pageSize);
        long total = selectCount(condition);
        return new PageResult<>(pageIndex, pageSize, total, fillWithChildren(list));
    }

    public List<SysProject> userProjectList(String userId) {
        SysProject query = new SysProject();
        // Passes an empty SysProject, so no project fields are set as filters.
        return projectMapper.userProjectList(userId, query);
    }

    public List<SysProject> listByParentId(Integer parentId) {
        SysProject query = new SysProject();
        query.setParentId(parentId);
        query.setStatus(IBaseDto.NORMAL);
        return projectMapper.select(query);
    }

    /**
     * Logical delete; the user id passed is null when no account is logged in.
     */
    public Integer delete(Integer id) {
        String userId = null;
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            userId = admin.getId();
        }
        return logicDelete(id, userId);
    }

    public PageResult<SysProjectVo> myList(String userId, SysProject query, Integer pageIndex, Integer pageSize) {
        // PageHelper.startPage applies paging to the mapper select run inside the lambda, and the
        // returned Page carries page number, size, total and rows.
        Page<SysProject> ret = PageHelper.startPage(pageIndex, pageSize).doSelectPage(() -> {
            projectMapper.userProjectList(userId, query);
        });

        return new PageResult<>(ret.getPageNum(), ret.getPageSize(), ret.getTotal(), fillWithChildren(ret.getResult()));
    }

    /**
     * Runs one listByParentId query per project, so a page of 10 makes 10 extra selects. The
     * children are NORMAL-status only and one level deep; a null or empty input gives an empty
     * list.
     */
    private List<SysProjectVo> fillWithChildren(List<SysProject> items) {
        List<SysProjectVo> spvs = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(items)) {
            for (SysProject item : items) {
                SysProjectVo spv = new SysProjectVo(item);
                spv.setChildren(listByParentId(item.getId()));
                spvs.add(spv);
            }
        }
        return spvs;
    }
}
