/*
 * Stores per-user extension values, one string per pair of user id and property number. upsert
 * inserts, updates or removes a row depending on whether one exists and whether the new value is
 * blank. The read helpers fetch the row through findByUserAndProp and return it as text or as a
 * parsed date-time. The assertions are Spring's Assert, which throws IllegalArgumentException.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.model.SysUserExtend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

/**
 * 用户扩展字段表服务
 */
@Service
public class SysUserExtendService extends IntIdService<SysUserExtend> {

    /**
     * There are four cases. An existing row with a non-blank value is updated, and an existing row
     * with a blank value is removed. A missing row with a non-blank value is inserted, and a
     * missing row with a blank value leaves everything unchanged. The returned id is data's id, so
     * it reflects the new row only after an insert.
     */
    public Integer upsert(@NonNull SysUserExtend data, String userId) {
        Assert.isTrue(StringUtils.isNotEmpty(data.getUserId()), "用户ID为空");
        Assert.notNull(data.getExtProp(), "类型为空");

        String value = data.getExtValue();
        SysUserExtend origin = findByUserAndProp(data.getUserId(), data.getExtProp());
        if (origin != null) {
            if (StringUtils.isNotBlank(value)) {
                origin.setExtValue(value);
                origin.setModifyUser(userId);
                int ret = update(origin);
                Assert.isTrue(ret == 1, "操作失败");
            } else {
                int ret = remove(origin.getId(), userId, SysUserExtend.class);
                Assert.isTrue(ret == 1, "操作失败");
            }
        } else if (StringUtils.isNotBlank(value)) {
            data.setCreateUser(userId);
            int ret = insertOne(data);
            Assert.isTrue(ret == 1, "操作失败");
        }
        return data.getId();
    }

    public String valueAsString(String userId, int extProp) {
        SysUserExtend item = findByUserAndProp(userId, extProp);
        return item != null ? item.getExtValue() : null;
    }

    public LocalDateTime valueAsLocalDateTime(String userId, int extProp) {
        // Only the pattern yyyy-MM-dd HH:mm:ss parses. Any other format, an invalid date or a
        // missing row yields null.
        SysUserExtend item = findByUserAndProp(userId, extProp);
        String value = item != null ? item.getExtValue() : null;
        if (value != null) {
            try {
                return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            } catch (Exception ignored) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Queries by example on user id and property; if several rows match, the first one returned is
     * used.
     */
    public SysUserExtend findByUserAndProp(String userId, int extProp) {
        SysUserExtend query = new SysUserExtend();
        query.setUserId(userId);
        query.setExtProp(extProp);

        List<SysUserExtend> items = select(query);
        return items.isEmpty() ? null : items.get(0);
    }
}
