/*
 * Keeps system parameters keyed by code. upsert and updateByCode look a row up through findByCode,
 * then update it or insert a new one, and clear the "station:param" cache afterwards. getValue
 * reads a value by code. Lookups return the first matching row, or null when none exists.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.model.SysParam;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.cache.IParamService;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.mysql.service.IntIdService;

@Service
public class SysParamService extends IntIdService<SysParam> implements IParamService {

    /**
     * 新增或更新记录
     * @param data
     * @return
     */
    public Integer upsert(@NonNull SysParam data, String userId) {
        Assert.isTrue(StringUtils.isNotEmpty(data.getCode()), "参数编码为空");
        // An existing row's id is copied onto data so update targets that row instead of inserting
        // a second row with the same code.
        SysParam origin = findByCode(data.getCode());
        if (Objects.nonNull(origin)) {
            data.setId(origin.getId());
            data.setModifyUser(userId);
            int ret = update(data);
            Assert.isTrue(ret == 1, "更新数据失败");
        } else {
            data.setCreateUser(userId);
            int ret = insertOne(data);
            Assert.isTrue(ret == 1, "新增数据失败");
        }

        // Runs after both branches, so every successful write through this method clears the
        // parameter cache.
        CacheUtil.clear("station:param");
        return data.getId();
    }

    /**
     * 根据编码获取参数
     * @param code
     * @return
     */
    public String getValue(String code) {
        SysParam query = new SysParam();
        query.setCode(code);
        List<SysParam> items = select(query);
        // Returns null when no row has the code; with several matches only the first row's value
        // is used.
        return items.isEmpty() ? null : items.get(0).getValue();
    }

    /**
     * 根据编码获取参数的完整信息
     * @param code
     * @return
     */
    public SysParam findByCode(String code) {
        SysParam query = new SysParam();
        query.setCode(code);
        List<SysParam> items = select(query);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * 根据code没有则新增，有则更新
     * @param code
     * @param value
     */
    @Deprecated
    public void updateByCode(String code, String value) {
        Assert.isTrue(StringUtils.isNotEmpty(code), "参数编码为空");
        Assert.isTrue(StringUtils.isNotEmpty(value), "参数值为空");

        // Unlike upsert, an existing row is changed in place with only its value replaced, and no
        // modify user is set.
        SysParam origin = findByCode(code);
        if (Objects.nonNull(origin)) {
            origin.setValue(value);
            int ret = update(origin);
            Assert.isTrue(ret == 1, "更新数据失败");
        } else {
            SysParam data = new SysParam();
            data.setCode(code);
            data.setValue(value);
            // New rows get position 1, a fixed remark and "system" as creator.
            data.setPosition(1);
            data.setRemark("系统生成");
            data.setCreateUser("system");
            int ret = insertOne(data);
            Assert.isTrue(ret == 1, "新增数据失败");
        }
        CacheUtil.clear("station:param");
    }

}
