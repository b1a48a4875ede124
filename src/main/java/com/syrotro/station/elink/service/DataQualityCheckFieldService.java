/*
 * Stores per-field check configuration. create and modify check the required ids before writing,
 * and a lookup returns all configurations for a project and event, which the task executer turns
 * into rules.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.DataQualityCheckField;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

@Service
public class DataQualityCheckFieldService extends IntIdService<DataQualityCheckField> {

    public Integer create(@NonNull DataQualityCheckField data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getDomainName(), "分组域名为空");
        // Only create requires a field name; modify checks the other three values but not
        // fieldName.
        Assert.notNull(data.getFieldName(), "字段名为空");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        // The insert must affect exactly one row, otherwise Assert throws
        // IllegalArgumentException.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(@NonNull DataQualityCheckField data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getDomainName(), "分组域名为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    public List<DataQualityCheckField> findByProjectEvent(@NonNull Integer projectId, @NonNull Integer eventId) {
        DataQualityCheckField query = new DataQualityCheckField();
        query.setProjectId(projectId);
        query.setEventId(eventId);
        // The lookup uses a probe object with only projectId and eventId set.
        return selectList(query);
    }
}
