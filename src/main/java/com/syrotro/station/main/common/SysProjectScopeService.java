/*
 * Manages project data scopes: a per-user scope lookup, a filtered page listing, and a single
 * insert-or-update entry point. Listing goes through buildQuery, which always restricts results to
 * NORMAL status within one project. upsert picks update or insert by whether an id is present and
 * requires exactly one affected row.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysProjectScopeMapper;
import com.syrotro.station.main.common.model.ScopeInfo;
import com.syrotro.station.main.common.model.SysProjectScope;

import java.util.Date;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@RequiredArgsConstructor
@Slf4j
public class SysProjectScopeService extends IntIdService<SysProjectScope> {

    /**
     * When no scope record exists for the user, an empty ScopeInfo is returned instead of null.
     */
    public ScopeInfo findScopeInfoByUser(Integer projectId, String userId) {
        SysProjectScope item = ((SysProjectScopeMapper) mapper).selectByUser(projectId, userId);
        return Objects.isNull(item) ? new ScopeInfo() : item.getConfig();
    }

    /**
     * projectId is mandatory and Objects.requireNonNull throws NullPointerException with the
     * message when it is absent. The name substring and the exact id are optional filters.
     */
    private Condition buildQuery(@NonNull SysProjectScope query) {
        Condition condition = new Condition(SysProjectScope.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("projectId", Objects.requireNonNull(query.getProjectId(), "项目ID为空"));
        if (StringUtils.isNotBlank(query.getName())) {
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        if (Objects.nonNull(query.getId())) {
            criteria.andEqualTo("id", query.getId());
        }
        return condition;
    }

    public PageResult<SysProjectScope> pageList(@NonNull PageQuery<SysProjectScope> pageQuery) {
        SysProjectScope query = pageQuery.getOrDefaultQuery(SysProjectScope::new);
        Condition condition = buildQuery(query);
        // Newest scopes come first.
        condition.orderBy("createTime").desc();

        return selectPage(condition, pageQuery);
    }

    /**
     * An id present means update with modify audit fields; otherwise insert with create audit
     * fields.
     */
    public Integer upsert(SysProjectScope data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getName(), "数据域名称为空");

        int ret;
        if (Objects.nonNull(data.getId())) {
            data.setModifyUser(userId);
            data.setModifyTime(new Date());
            ret = this.update(data);
        } else {
            data.setCreateUser(userId);
            data.setCreateTime(new Date());
            ret = this.insertOne(data);
        }
        // An update whose id matches no row returns 0 and fails here.
        Assert.isTrue(ret == 1, "操作失败");
        return data.getId();
    }
}
