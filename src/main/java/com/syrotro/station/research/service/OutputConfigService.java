/*
 * Stores and reads export configurations through IntIdService. findById asserts the record exists
 * and wraps it in an OutputConfigVo. create and modify check the required fields, stamp the user
 * and assert that exactly one row changed. pageList and findAllByProject share one query builder
 * that keeps only NORMAL records and leave out the configJson column.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.OutputConfig;
import com.syrotro.station.research.vo.OutputConfigVo;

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

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Service
public class OutputConfigService extends IntIdService<OutputConfig> {

    /**
     * A missing record fails the Spring Assert with an IllegalArgumentException instead of
     * returning null.
     */
    public OutputConfigVo findById(@NonNull Integer id) {
        OutputConfig config = get(id);
        Assert.notNull(config, "导出配置对象不存在");
        return OutputConfigVo.from(config);
    }

    /**
     * Returns the id held by data after insertOne reports one inserted row.
     */
    public Integer create(@NonNull OutputConfig data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "配置名称为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getConfigJson()), "配置json为空");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(@NonNull OutputConfig data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "配置名称为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getConfigJson()), "配置json为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * Always restricts to NORMAL status. Project id is matched exactly when set, and name as a
     * contains match, where % and _ in the name act as LIKE wildcards.
     */
    private Condition buildQuery(@NonNull OutputConfig query) {
        Condition     condition = new Condition(OutputConfig.class);
        Example.Criteria criteria  = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (StringUtils.isNotBlank(query.getName())) {
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        return condition;
    }

    public PageResult<OutputConfig> pageList(@NonNull PageQuery<OutputConfig> pageQuery) {
        OutputConfig     query     = pageQuery.getOrDefaultQuery(OutputConfig::new);
        Condition condition = buildQuery(query);
        // Page rows come back without the configuration JSON and are ordered newest first by
        // createTime.
        condition.excludeProperties("configJson");
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }

    public List<OutputConfig> findAllByProject(Integer projectId) {
        OutputConfig query = new OutputConfig();
        query.setProjectId(projectId);
        Condition condition = buildQuery(query);
        condition.excludeProperties("configJson");
        return selectList(condition);
    }

}
