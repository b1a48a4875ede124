/*
 * Creates, updates, pages and looks up Excel import configurations per project and event through
 * the inherited single-table service methods. Writes check the required fields, call writeConfig
 * on the view object and stamp the acting user before saving. An affected-row count other than one
 * fails the call. Reads go through a custom mapper query or the inherited get and throw when
 * nothing is found.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.mapper.CRFExcelConfigMapper;
import com.syrotro.station.research.model.CRFExcelConfig;
import com.syrotro.station.research.vo.CRFExcelConfigVo;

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

/**
 * @description 表单Excel导入配置
 */
@Service
public class CRFExcelConfigService extends IntIdService<CRFExcelConfig> {

    public Integer create(@NonNull CRFExcelConfigVo data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "名称为空");
        data.writeConfig();
        data.setCreateUser(userId);
        final int ret = insertOne(data);
        // The returned id is read back from data after the insert, so it is whatever insertOne
        // left there.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(@NonNull CRFExcelConfigVo data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "表单名称为空");
        data.writeConfig();
        data.setModifyUser(userId);
        // A count of zero, for example for an id with no matching row, fails this assertion.
        final int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * Always restricts to normal-status rows and filters on projectId unconditionally. Event and
     * name filters apply only when set, and the name matches as a substring: "blood" matches
     * "blood test".
     */
    private Condition buildQuery(@NonNull CRFExcelConfig query) {
        final Condition condition = new Condition(CRFExcelConfig.class);
        final Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("projectId", query.getProjectId());
        if (Objects.nonNull(query.getEventId())) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (StringUtils.isNotEmpty(query.getName())) {
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        return condition;
    }

    public PageResult<CRFExcelConfig> pageList(@NonNull PageQuery<CRFExcelConfig> pageQuery) {
        final CRFExcelConfig query = pageQuery.getOrDefaultQuery(CRFExcelConfig::new);
        final Condition condition = buildQuery(query);
        // Leaves the configJson column out of the page query.
        condition.excludeProperties("configJson");
        return selectPage(condition, pageQuery);
    }

    public CRFExcelConfigVo findByProjectAndEvent(Integer projectId, Integer eventId) {
        // The cast requires the inherited mapper to be a CRFExcelConfigMapper. readConfig runs
        // only after the null check.
        final CRFExcelConfigVo configVo = ((CRFExcelConfigMapper) mapper).findByProjectAndEvent(projectId, eventId);
        Assert.notNull(configVo, "配置不存在");
        configVo.readConfig();
        return configVo;
    }

    public CRFExcelConfig findById(Integer id) {
        final CRFExcelConfig config = this.get(id);
        Assert.notNull(config, "配置不存在");
        // Returns a CRFExcelConfigVo built by from, typed as the base model.
        return CRFExcelConfigVo.from(config);
    }
}
