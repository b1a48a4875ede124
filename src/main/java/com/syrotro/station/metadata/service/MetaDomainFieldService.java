/*
 * Creates and modifies domain-field records, stamping the acting user on each. It also lists a
 * domain's fields through a custom mapper query that returns view objects. The class is
 * @Transactional, so each public method runs in a transaction. A failed Spring Assert throws
 * IllegalArgumentException, which rolls back that transaction.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.MetaDomainFieldMapper;
import com.syrotro.station.metadata.model.MetaDomainField;
import com.syrotro.station.metadata.vo.MetaDomainFieldVo;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

/***
 * 字段分组域服务
 */
@Component
@Transactional
public class MetaDomainFieldService extends IntIdService<MetaDomainField> {
    public Integer create(@NonNull MetaDomainField data, String userId) {
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        // The id is read back from data after insertOne.
        return data.getId();
    }

    public void modify(@NonNull MetaDomainField data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        data.setModifyUser(userId);
        int ret = this.update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 获取指定领域下的字段清单
     *
     * @param domainId 领域ID
     * @return 字段清单
     */
    public List<MetaDomainFieldVo> allFieldByDomainId(@NonNull Integer domainId) {
        // The inherited mapper is cast to MetaDomainFieldMapper to reach findFieldInDomain.
        return ((MetaDomainFieldMapper) mapper).findFieldInDomain(domainId);
    }
}
