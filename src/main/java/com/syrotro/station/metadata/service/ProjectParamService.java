/*
 * Stores per-project parameters keyed by project ID and code. pageList filters NORMAL rows by an
 * optional project ID and a substring match on code, newest first, while the other lookups use
 * example probes. upsert updates the param of an existing project/code pair or inserts a new row.
 * It then clears the cached value in ProjectParamUtil and publishes ProjectParamChangeEvent, so
 * listeners see the stored row.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.event.ProjectParamChangeEvent;
import com.syrotro.station.metadata.model.ProjectParam;
import com.syrotro.station.metadata.util.ProjectParamUtil;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.utils.SpringUtil;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * 项目参数 服务实现
 *
 */
@Service
public class ProjectParamService extends IntIdService<ProjectParam> {

    private Condition buildQuery(@NonNull ProjectParam query) {
        Condition condition = new Condition(ProjectParam.class);
        Example.Criteria criteria = condition.createCriteria();
        // Status is always limited to NORMAL; project ID and code are added only when present,
        // code as LIKE %code%, so "abc" matches "xabcy".
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (StringUtils.isNotBlank(query.getCode())) {
            criteria.andLike("code", "%" + query.getCode() + "%");
        }
        return condition;
    }

    /**
     * 分页查询
     * @param pageQuery 分页查询实体
     * @return 分页集合
     */
    public PageResult<ProjectParam> pageList(@NonNull PageQuery<ProjectParam> pageQuery) {
        ProjectParam query = pageQuery.getOrDefaultQuery(ProjectParam::new);
        Condition condition = buildQuery(query);
        // With an empty probe only the status filter applies; results are sorted newest first.
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }

    /**
     * 查询项目参数
     * @param projectId 项目ID
     * @param code 参数编码
     * @return 参数定义
     */
    public ProjectParam findByProjectIdAndCode(Integer projectId, String code) {
        ProjectParam query = new ProjectParam();
        query.setProjectId(projectId);
        query.setCode(code);
        List<ProjectParam> items = selectList(query);
        // Returns the first of possibly several matches, or null when none exist.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * 根据项目ID查询集合
     * @param projectId 项目ID
     * @return 参数定义集合
     */
    public List<ProjectParam> findByProjectId(Integer projectId) {
        ProjectParam query = new ProjectParam();
        query.setProjectId(projectId);
        return selectList(query);
    }

    /**
     * 添加或更新项目参数
     * @param data 项目参数
     * @param userId 操作人ID
     * @return 主键ID
     */
    public Integer upsert(ProjectParam data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getCode(), "编码为空");
        Assert.notNull(data.getParam(), "配置参数为空");
        ProjectParam origin = findByProjectIdAndCode(data.getProjectId(), data.getCode());
        int ret;
        // For an existing pair only param and the modify fields change; project ID and code stay
        // as stored.
        if (Objects.nonNull(origin)) {
            origin.setParam(data.getParam());
            origin.setModifyUser(userId);
            origin.setModifyTime(new Date());
            ret = update(origin);
            // data is reassigned so the cache clear, the event and the returned ID all use the
            // stored row.
            data = origin;
        } else {
            // A new row drops any caller-supplied ID, and its modify time equals its create time.
            data.setId(null);
            data.setCreateUser(userId);
            data.setCreateTime(new Date());
            data.setModifyUser(userId);
            data.setModifyTime(data.getCreateTime());
            ret = insertOne(data);
        }
        Assert.isTrue(ret == 1, "操作失败");
        // 清除缓存
        ProjectParamUtil.clearParam(data.getProjectId(), data.getCode());
        SpringUtil.publishEvent(new ProjectParamChangeEvent(this, data));
        return data.getId();
    }
}
