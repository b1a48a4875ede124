/*
 * Stores per-user output templates. create and modify fill a missing event id with the project's
 * main event from IndexDefinitionSupplier. Paged listing is limited to normal rows of the current
 * user. recentTemplates returns a user's newest templates for one project.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.OutputTemplate;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.easydoc.index.IndexDefinitionSupplier;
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
public class OutputTemplateService extends IntIdService<OutputTemplate> {
    /**
     * Requires a project id and a template definition. A blank name gets a default text. Returns
     * the id on data after insertOne.
     */
    public Integer create(@NonNull OutputTemplate data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        if (data.getEventId() == null) {
            Integer eventId = IndexDefinitionSupplier.get(data.getProjectId()).getMainEventId();
            data.setEventId(eventId);
        }
        Assert.notNull(data.getTemplate(), "模版定义为空");
        if (StringUtils.isBlank(data.getName())) {
            data.setName("自定义模版");
        }
        data.setCreateUser(userId);

        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * Same checks and event defaulting as create, but a blank name is not replaced here.
     */
    public void modify(@NonNull OutputTemplate data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        if (data.getEventId() == null) {
            Integer eventId = IndexDefinitionSupplier.get(data.getProjectId()).getMainEventId();
            data.setEventId(eventId);
        }
        Assert.notNull(data.getTemplate(), "模版定义为空");
        data.setModifyUser(userId);

        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * The user filter comes from CurrentUser, not from a parameter. The name is matched as a
     * substring, and any % or _ in it act as LIKE wildcards.
     */
    private Condition buildQuery(@NonNull OutputTemplate query) {
        Condition condition = new Condition(OutputTemplate.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("createUser", CurrentUser.getUserIdNonNull());
        if (StringUtils.isNotBlank(query.getName())) {
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        return condition;
    }

    /**
     * A missing query object becomes an empty template, so only the status and user filters apply;
     * results come newest first.
     */
    public PageResult<OutputTemplate> pageList(@NonNull PageQuery<OutputTemplate> pageQuery) {
        OutputTemplate query = pageQuery.getOrDefaultQuery(OutputTemplate::new);
        Condition condition = buildQuery(query);
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }

    /**
     * A limit that is null or 1 or less becomes 20, so 1 gives 20 rows and 5 gives 5. The event
     * filter applies only for a positive id. RowBounds(0, limit) takes the first rows in
     * newest-first order.
     */
    public List<OutputTemplate> recentTemplates(Integer projectId, Integer eventId, String userId, Integer limit) {
        limit = limit != null && limit > 1 ? limit : 20;
        Condition condition = new Condition(OutputTemplate.class);
        Example.Criteria criteria = condition.createCriteria()
                .andEqualTo("projectId", projectId)
                .andEqualTo("createUser", userId)
                .andEqualTo("status", IBaseDto.NORMAL);
        if (eventId != null && eventId > 0) {
            criteria.andEqualTo("eventId", eventId);
        }
        condition.orderBy("createTime").desc();
        return mapper.selectByExampleAndRowBounds(condition, new RowBounds(0, limit));
    }
}
