/*
 * Stores and reads statistics output configs through the inherited IntIdService, and keeps the
 * rows that link users to a config through a separate mapper. create and modify check the required
 * fields, stamp the acting user, then write one row and insist on exactly one affected row.
 * pageList builds a tk.mybatis condition that limits rows to normal status in one project, with an
 * optional name substring. linkUser and unlinkUser first select the link row matching project,
 * config and user, so repeated calls neither duplicate nor fail.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.mapper.StatOutputConfigMapper;
import com.syrotro.station.research.mapper.StatOutputUserMapper;
import com.syrotro.station.research.model.StatOutputConfig;
import com.syrotro.station.research.model.StatOutputUser;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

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

@Service
@RequiredArgsConstructor
public class StatOutputConfigService extends IntIdService<StatOutputConfig> {

    /**
     * Mapper for the config-to-user link rows; the config rows themselves go through the inherited
     * mapper.
     */
    private final StatOutputUserMapper statOutputUserMapper;

    /**
     * Checks run before any write, and the first failing Spring Assert throws
     * IllegalArgumentException. Script body and Excel config must hold non-whitespace text, not
     * just be non-null. The returned id is whatever the entity holds after insertOne.
     */
    public Integer create(@NonNull StatOutputConfig data, final String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getScriptBody()), "统计脚本为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getConfigJson()), "excel配置为空");
        data.setCreateUser(userId);
        final int ret = insertOne(data);
        // Any affected count other than one is reported as a failure rather than returned.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * Same checks as create plus a record id; the row is then updated with the acting user stamped
     * as modifier.
     */
    public void modify(@NonNull StatOutputConfig data, final String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getScriptBody()), "统计脚本为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getConfigJson()), "excel配置为空");
        data.setModifyUser(userId);
        final int ret = update(data);
        // A count other than one, such as zero rows updated, throws instead of passing silently.
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * Builds the shared list filter: status must equal IBaseDto.NORMAL and projectId must equal
     * the query's project.
     */
    private Condition buildQuery(@NonNull StatOutputConfig query) {
        final Condition condition = new Condition(StatOutputConfig.class);
        final Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL)
            .andEqualTo("projectId", query.getProjectId());
        if (StringUtils.isNotEmpty(query.getName())) {
            // Substring match, so a query name "blood" matches a config named "cord blood stats".
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        // List rows leave out the config JSON and script body properties; callers needing them
        // load a single record.
        condition.excludeProperties("configJson", "scriptBody");

        return condition;
    }

    public PageResult<StatOutputConfig> pageList(@NonNull PageQuery<StatOutputConfig> pageQuery) {
        // A page query without its own query object gets a fresh StatOutputConfig, so only status
        // and the null project feed the filter.
        final StatOutputConfig query = pageQuery.getOrDefaultQuery(StatOutputConfig::new);
        final Condition condition = buildQuery(query);
        return selectPage(condition, pageQuery);
    }

    public StatOutputConfig findById(Integer id) {
        // A missing record makes Assert throw IllegalArgumentException rather than returning null.
        final StatOutputConfig config = get(id);
        Assert.notNull(config, "配置不存在");
        return config;
    }

    public List<StatOutputConfig> findAllByProject(final Integer projectId) {
        // The inherited mapper must be a StatOutputConfigMapper for this cast to work; the current
        // user's id is passed along with the project.
        return ((StatOutputConfigMapper) mapper).findAllByProject(projectId, CurrentUser.getUserIdNonNull());
    }

    public List<StatOutputUser> findLinkedUsers(final Integer configId) {
        return statOutputUserMapper.findLinkedUsers(configId);
    }

    public void linkUser(final Integer projectId, final Integer configId, final String userId) {
        final StatOutputUser record = new StatOutputUser();
        record.setProjectId(projectId);
        record.setConfigId(configId);
        record.setUserId(userId);

        // Matches on all three set properties, so linking the same user twice inserts only once.
        final List<StatOutputUser> users = statOutputUserMapper.select(record);
        if (users.isEmpty()) {
            record.setCreateUser(CurrentUser.getUserIdNonNull());
            record.setCreateTime(new Date());
            // A new link row starts with identical create and modify times.
            record.setModifyTime(record.getCreateTime());
            int ret = statOutputUserMapper.insert(record);
            Assert.isTrue(ret == 1, "数据新增失败");
        }
    }

    /**
     * Removes the first matching link row by its primary key; when none matches nothing happens.
     */
    public void unlinkUser(final Integer projectId, final Integer configId, final String userId) {
        final StatOutputUser record = new StatOutputUser();
        record.setProjectId(projectId);
        record.setConfigId(configId);
        record.setUserId(userId);

        final List<StatOutputUser> users = statOutputUserMapper.select(record);
        if (!users.isEmpty()) {
            // Any delete count other than one throws.
            int ret = statOutputUserMapper.deleteByPrimaryKey(users.get(0).getId());
            Assert.isTrue(ret == 1, "数据删除失败");
        }
    }
}
