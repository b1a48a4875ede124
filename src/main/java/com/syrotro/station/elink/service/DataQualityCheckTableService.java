/*
 * Stores per-table check configuration. create and modify require project, event and domain name
 * before writing, and findByProjectEvent returns the configurations for one project and event,
 * which the task executer expands into rules.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.DataQualityCheckTable;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

@Service
public class DataQualityCheckTableService extends IntIdService<DataQualityCheckTable> {

    public Integer create(@NonNull DataQualityCheckTable data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getDomainName(), "分组域名为空");
        // The audit user is set on the entity before the insert; modify sets modifyUser instead.
        data.setCreateUser(userId);
        int ret = insertOne(data);
        // Exactly one inserted row is required, and the id is then read back from data.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(@NonNull DataQualityCheckTable data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getDomainName(), "分组域名为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    public List<DataQualityCheckTable> findByProjectEvent(@NonNull Integer projectId, @NonNull Integer eventId) {
        DataQualityCheckTable query = new DataQualityCheckTable();
        query.setProjectId(projectId);
        query.setEventId(eventId);
        return selectList(query);
    }
}
