/*
 * Manages domain form configurations per project and event, returning a DomainFormConfigVo for
 * single-record reads. create and modify require project id, event id and a non-blank name, call
 * writeConfig on the VO and then insert or update it. The three list methods share buildQuery for
 * the NORMAL status filter and the optional project, event and name filters. Each list method adds
 * the configJson exclusion itself, so list results lack that column, while findById reads through
 * get and returns the full record.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.DomainFormConfig;
import com.syrotro.station.research.vo.DomainFormConfigVo;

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

/**
 * 领域表单Service.
 *
 */
@Service
public class DomainFormConfigService extends IntIdService<DomainFormConfig> {

    /**
     * 根据ID查询领域表单配置信息.
     *
     * @param id ID
     * @return DomainFormConfigVo
     */
    public DomainFormConfigVo findById(@NonNull Integer id) {
        DomainFormConfig config = this.get(id);
        // A missing id throws an IllegalArgumentException from Spring's Assert instead of
        // returning null.
        Assert.notNull(config,"配置对象不存在");
        return DomainFormConfigVo.from(config);
    }

    /**
     * 新增表单配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public Integer create(@NonNull DomainFormConfigVo data, String userId) {
        Assert.notNull(data.getProjectId(),"项目ID为空");
        Assert.notNull(data.getEventId(),"项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()),"表单名称为空");
        // writeConfig runs after the checks and before the write, in the same order as in modify.
        data.writeConfig();
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改表单配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public void modify(@NonNull DomainFormConfigVo data, String userId) {
        Assert.notNull(data.getId(),"记录ID为空");
        Assert.notNull(data.getProjectId(),"项目ID为空");
        Assert.notNull(data.getEventId(),"项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()),"表单名称为空");
        data.writeConfig();
        data.setModifyUser(userId);
        int ret = this.update(data);
        // A row count other than one aborts with an IllegalArgumentException.
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 构建查询条件.
     *
     * @param query 条件
     * @return Condition
     */
    private Condition buildQuery(@NonNull DomainFormConfig query) {
        Condition condition = new Condition(DomainFormConfig.class);
        Example.Criteria criteria = condition.createCriteria();
        // Only status is always filtered; a null projectId or eventId or a blank name adds no
        // condition, and no sort order or column exclusion is set here.
        criteria.andEqualTo(
                "status", IBaseDto.NORMAL);
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (Objects.nonNull(query.getEventId())) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (StringUtils.isNotBlank(query.getName())) {
            // e.g. name "入组" becomes the pattern "%入组%".
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        return condition;
    }

    /**
     * 分页查询领域表单配置信息.
     *
     * @param pageQuery 查询参数
     * @return 分页结果集
     */
    public PageResult<DomainFormConfig> pageList(
            @NonNull PageQuery<DomainFormConfig> pageQuery) {
        DomainFormConfig query = pageQuery.getOrDefaultQuery(DomainFormConfig::new);
        Condition condition = this.buildQuery(query);
        // This exclusion is added by each caller, not in buildQuery, so any new caller must
        // exclude configJson itself to keep that column out of its results.
        condition.excludeProperties("configJson");
        return this.selectPage(condition, pageQuery);
    }

    /**
     * 根据项目查询所有配置信息.
     *
     * @param projectId 项目Id
     * @return list
     */
    public List<DomainFormConfig> findAllByProject(Integer projectId) {
        DomainFormConfig query = new DomainFormConfig();
        query.setProjectId(projectId);
        Condition condition = this.buildQuery(query);
        condition.excludeProperties("configJson");
        return this.selectList(condition);
    }

    /**
     * 根据项目事件查询所有配置信息.
     *
     * @param projectId 项目Id
     * @param eventId 项目事件ID
     * @return list
     */
    public List<DomainFormConfig> findAllByProjectAndEvent(Integer projectId, Integer eventId) {
        DomainFormConfig query = new DomainFormConfig();
        query.setProjectId(projectId);
        // Both ids are optional here; a null eventId means the whole project is matched.
        query.setEventId(eventId);
        Condition condition = this.buildQuery(query);
        condition.excludeProperties("configJson");
        return this.selectList(condition);
    }

}
