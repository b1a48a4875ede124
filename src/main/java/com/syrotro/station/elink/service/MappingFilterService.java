/*
 * Stores mapping filter conditions, always inserting a new row and returning its id.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.MappingFilter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

@Slf4j
@Service
public class MappingFilterService extends IntIdService<MappingFilter> {

    public Integer create(@NonNull MappingFilter data, String userId) {
        // Clearing the id makes every call an insert, even for an object that already carries an
        // id.
        data.setId(null);
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "新增筛选条件数据失败");
        return data.getId();
    }
}
