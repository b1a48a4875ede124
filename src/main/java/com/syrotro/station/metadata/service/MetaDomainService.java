/*
 * Manages domain records: create and modify with name rules and name uniqueness, keyword-filtered
 * lists paged or capped by size, and exact lookup by name. create and modify both run basicValid
 * and then findByName. The difference is that modify accepts a match that is the record being
 * edited. Both listing methods share buildQuery and sort newest first.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.MetaDomain;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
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

/***
 * 字段分组域服务
 */
@Service
public class MetaDomainService extends IntIdService<MetaDomain> {
    public Integer create(@NonNull MetaDomain data, String userId) {
        this.basicValid(data);
        // A name already held by any record rejects the create.
        Assert.isNull(this.findByName(data.getName()), "同名分组域已存在");
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(@NonNull MetaDomain data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        this.basicValid(data);
        MetaDomain exists = this.findByName(data.getName());
        // Renaming to the record's own current name is allowed; only a different id holding the
        // name counts as a conflict.
        Assert.isTrue(Objects.isNull(exists) || Objects.equals(exists.getId(), data.getId()), "同名分组域已存在，请重新命名");
        data.setModifyUser(userId);
        int ret = this.update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    private void basicValid(MetaDomain data) {
        String domainName = data.getName();
        Assert.isTrue(StringUtils.isNotBlank(domainName), "分组域名为空");
        // The pattern needs a leading letter, at least one letter, digit or underscore, and a
        // final letter or digit. The length checks then narrow it to 4 to 63 characters. Example:
        // "ab_1" passes, "abc" fails on length, "ab_c_" fails on its final underscore.
        Assert.isTrue(domainName.matches("^[a-zA-Z][a-zA-Z0-9_]+[a-zA-Z0-9]$") && domainName.length() > 3 && domainName.length() < 64, "分组key命名不符合规范，请按要求重新命名");
        Assert.isTrue(StringUtils.isNotBlank(data.getLabel()), "分组域中文名为空");
    }

    private Condition buildQuery(@NonNull MetaDomain query) {
        Condition condition = new Condition(MetaDomain.class);
        Example.Criteria criteria = condition.createCriteria();
        // Only rows with NORMAL status are listed.
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        boolean hasName = StringUtils.isNotBlank(query.getName());
        if (hasName) {
            // The keyword in the query's name field is matched as a substring of either label or
            // name. It is grouped as its own criteria, which is ANDed with the status check.
            condition.and().andLike("label", "%" + query.getName() + "%")
                    .orLike("name", "%" + query.getName() + "%");
        }
        return condition;
    }

    public PageResult<MetaDomain> pageList(@NonNull PageQuery<MetaDomain> pageQuery) {
        MetaDomain query = pageQuery.getOrDefaultQuery(MetaDomain::new);
        Condition condition = this.buildQuery(query);
        condition.orderBy("createTime").desc();
        return this.selectPage(condition, pageQuery);
    }

    /***
     * 根据分组域名称精准查找分组域数据
     */
    public MetaDomain findByName(String name) {
        // A blank name finds nothing; other names are trimmed before the exact match.
        if (StringUtils.isBlank(name)) {
            return null;
        }
        name = name.trim();
        MetaDomain query = new MetaDomain();
        query.setName(name);
        List<MetaDomain> domains = this.selectList(query);
        return CollectionUtils.isNotEmpty(domains) ? domains.get(0) : null;
    }

    /***
     * search data by query condition
     */
    public List<MetaDomain> listByQuery(MetaDomain query, Integer size) {
        Condition condition = this.buildQuery(query);
        condition.orderBy("createTime").desc();
        // Returns the first page, holding at most size rows, under the same filter and
        // newest-first order as pageList.
        return this.selectPage(condition, 1, size);
    }

}
