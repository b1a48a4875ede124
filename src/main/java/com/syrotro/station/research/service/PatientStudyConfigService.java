/*
 * Manages study configurations per project. Writes go through PatientStudyConfigVo, which calls
 * writeConfig before saving. Reads share buildQuery and leave configJson out of the listing
 * queries. Unlike the template service, no filter by creating user is applied.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.PatientStudyConfig;
import com.syrotro.station.research.vo.PatientStudyConfigVo;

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
public class PatientStudyConfigService extends IntIdService<PatientStudyConfig> {
    /**
     * Throws through the assert when the id has no row, otherwise converts the entity with
     * PatientStudyConfigVo.from.
     */
    public PatientStudyConfigVo findById(@NonNull Integer id) {
        PatientStudyConfig config = get(id);
        Assert.notNull(config, "导出配置对象不存在");
        return PatientStudyConfigVo.from(config);
    }

    /**
     * Requires a project id, a non-blank name and a non-blank description. writeConfig runs before
     * the insert, so whatever it sets on the Vo is saved with it.
     */
    public Integer create(@NonNull PatientStudyConfigVo data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "名称为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getDescription()), "说明为空");

        data.writeConfig();

        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * Same checks and writeConfig call as create; the assert fails unless exactly one row was
     * updated.
     */
    public void modify(@NonNull PatientStudyConfigVo data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "名称为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getDescription()), "说明为空");

        data.writeConfig();

        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * Always restricts to normal rows; project, enabled flag and name substring are each added
     * only when given.
     */
    private Condition buildQuery(@NonNull PatientStudyConfig query) {
        Condition condition = new Condition(PatientStudyConfig.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (Objects.nonNull(query.getEnabled())) {
            criteria.andEqualTo("enabled", query.getEnabled());
        }
        if (StringUtils.isNotBlank(query.getName())) {
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        return condition;
    }

    /**
     * No ordering is set here, so row order is left to the database.
     */
    public PageResult<PatientStudyConfig> pageList(@NonNull PageQuery<PatientStudyConfig> pageQuery) {
        PatientStudyConfig query = pageQuery.getOrDefaultQuery(PatientStudyConfig::new);
        Condition condition = buildQuery(query);
        condition.excludeProperties(new String[] { "configJson" });
        return selectPage(condition, pageQuery);
    }

    /**
     * Returns only enabled (value 1) configs. A null projectId adds no project filter, so enabled
     * configs of all projects are returned.
     */
    public List<PatientStudyConfig> findAllByProject(Integer projectId) {
        PatientStudyConfig query = new PatientStudyConfig();
        query.setProjectId(projectId);
        query.setEnabled((short)1);
        Condition condition = buildQuery(query);
        condition.excludeProperties(new String[] { "configJson" });
        return selectList(condition);
    }
}
