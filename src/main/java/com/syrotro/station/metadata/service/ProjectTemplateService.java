/*
 * Manages project template records tied to a project's current version. create binds a template to
 * the version read from ProjectInfoService and refuses a second binding for the same project and
 * version. modify updates a record by id, and pageList lists active records page by page.
 * findByVersionAndProject is the duplicate check that create relies on, and buildQuery builds the
 * filter that pageList uses.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.ProjectInfo;
import com.syrotro.station.metadata.model.ProjectTemplate;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * ProjectTemplateService
 */
@RequiredArgsConstructor
@Service
public class ProjectTemplateService extends IntIdService<ProjectTemplate> {

    /**
     * Supplies the project's current version, which create reads instead of using a version sent
     * by the caller.
     */
    private final ProjectInfoService projectInfoService;


    /**
     * 数据创建
     *
     * @param data   申请数据
     * @param userId 用户id
     * @return id
     */
    public Integer create(@NonNull ProjectTemplate data, String userId) {
        // 1. 校验数据
        Integer projectId = data.getProjectId();
        Assert.notNull(data.getProjectId(), "项目ID为空");
        // The version comes from the stored project, so a template is bound to whatever version
        // the project has at creation time.
        ProjectInfo info = projectInfoService.get(projectId);
        Assert.notNull(info, "项目版本信息获取失败");
        // If a template already exists for this project and version, the call fails here before
        // anything is inserted.
        Assert.isNull(this.findByVersionAndProject(projectId, info.getProjectVersion()),
                "当前项目版本已绑定到模版，请勿重复绑定");

        // 2. 新增保存
        data.setProjectVersion(info.getProjectVersion());
        data.setCreateUser(userId);
        int ret = insertOne(data);
        // Any inserted-row count other than exactly 1 aborts with an IllegalArgumentException from
        // Spring's Assert.
        Assert.isTrue(ret == 1, "新增数据失败");
        // The id is read back from data after insertOne, so it is whatever the insert left on the
        // object.
        return data.getId();
    }


    /**
     * 数据修改
     *
     * @param data   申请数据
     * @param userId 用户id
     */
    public void modify(@NonNull ProjectTemplate data, String userId) {
        // 1. 校验数据
        Assert.notNull(data.getId(), "记录ID为空");

        // 2. 修改
        data.setModifyUser(userId);
        int ret = update(data);
        // Any updated-row count other than 1 fails the call.
        Assert.isTrue(ret == 1, "修改数据失败");
    }


    /**
     * 查找项目指定版本绑定的模版记录
     *
     * @param projectId 项目Id
     * @param version   版本号
     * @return 模版记录 or null
     */
    public ProjectTemplate findByVersionAndProject(Integer projectId, Long version) {
        ProjectTemplate query = new ProjectTemplate();
        query.setProjectId(projectId);
        query.setProjectVersion(version);
        List<ProjectTemplate> rets = selectList(query);
        // With several matches the first row returned wins; an empty result yields null, which
        // create treats as not yet bound.
        return rets.isEmpty() ? null : rets.get(0);
    }


    /**
     * 根据查询条件构建 Example
     *
     * @param query 查询条件
     * @return Example
     */
    private Condition buildQuery(@NonNull ProjectTemplate query) {
        Condition condition = new Condition(ProjectTemplate.class);
        Example.Criteria criteria = condition.createCriteria();
        // Every page query is limited to NORMAL status rows; projectId and projectVersion are
        // added only when set, so an empty query lists all active templates.
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (query.getProjectId() != null) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (query.getProjectVersion() != null) {
            criteria.andEqualTo("projectVersion", query.getProjectVersion());
        }
        return condition;
    }


    /**
     * 分页查询
     *
     * @param pageQuery 分页参数
     * @return 分页列表
     */
    public PageResult<ProjectTemplate> pageList(@NonNull PageQuery<ProjectTemplate> pageQuery) {
        // A missing query object becomes an empty ProjectTemplate, so buildQuery applies only the
        // status filter.
        ProjectTemplate query = pageQuery.getOrDefaultQuery(ProjectTemplate::new);
        Condition condition = buildQuery(query);
        // Results come newest first by createTime.
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }
}
