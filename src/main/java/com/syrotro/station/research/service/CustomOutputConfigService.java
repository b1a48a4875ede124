/*
 * Creates, edits and lists export configurations for a project, each holding a field config that
 * must pass its own validate before saving. Listing goes through buildQuery, which limits results
 * to NORMAL rows created by the user from CurrentUser and leaves out the configJson column.
 * pageList and findAllByProject differ only in paging and in where the query values come from.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.CustomOutputConfig;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * 自定义导出配置服务.
 *
 */
@Service
public class CustomOutputConfigService extends IntIdService<CustomOutputConfig> {

    /**
     * 新增导出配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public Integer create(@NonNull CustomOutputConfig data, String userId) {
        Assert.notNull(data.getProjectId(),"项目ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()),"名称为空");
        Assert.notNull(data.getConfig(),"字段配置为空");
        // validate runs after the non-null check, so any failure it raises stops the insert before
        // the creator is set.
        data.getConfig().validate();
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改导出配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public void modify(@NonNull CustomOutputConfig data, String userId) {
        Assert.notNull(data.getId(),"记录ID为空");
        // Unlike create, an edit requires eventId and does not check projectId.
        Assert.notNull(data.getEventId(),"项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()),"名称为空");
        Assert.notNull(data.getConfig(),"字段配置为空");
        data.getConfig().validate();
        data.setModifyUser(userId);
        int ret = this.update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 构建查询条件.
     *
     * @param query 条件
     * @return Condition
     */
    private Condition buildQuery(@NonNull CustomOutputConfig query) {
        Condition condition = new Condition(CustomOutputConfig.class);
        Example.Criteria criteria = condition.createCriteria();
        // The creator filter is added on every query, including findAllByProject, so rows made by
        // other users in the same project are never returned.
        criteria.andEqualTo(
                        "status", IBaseDto.NORMAL)
                .andEqualTo("createUser",CurrentUser.getUserIdNonNull());
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (StringUtils.isNotBlank(query.getName())) {
            // Name is a substring match, e.g. "月报" becomes "%月报%"; no ordering is set, so row
            // order is left to the database.
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        condition.excludeProperties("configJson");
        return condition;
    }

    /**
     * 分页查询导出配置信息.
     *
     * @param pageQuery 查询参数
     * @return 分页结果集
     */
    public PageResult<CustomOutputConfig> pageList(
            @NonNull PageQuery<CustomOutputConfig> pageQuery) {
        CustomOutputConfig query = pageQuery.getOrDefaultQuery(CustomOutputConfig::new);
        Condition condition = this.buildQuery(query);
        return this.selectPage(condition, pageQuery);
    }

    /**
     * 根据项目查询所有配置信息.
     *
     * @param projectId 项目Id
     * @return list
     */
    public List<CustomOutputConfig> findAllByProject(Integer projectId) {
        CustomOutputConfig query = new CustomOutputConfig();
        query.setProjectId(projectId);
        Condition condition = this.buildQuery(query);
        // Results lack configJson because buildQuery excludes it.
        return this.selectList(condition);
    }
}
