package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.ProjectVersionMapper;
import com.syrotro.station.metadata.model.ProjectVersion;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

/**
 * ProjectVersionService
 */
@Slf4j
@Service
public class ProjectVersionService extends IntIdService<ProjectVersion> {

    /**
     * 数据创建
     *
     * @param data   申请数据
     * @param userId 用户id
     * @return id
     */
    public Integer create(@NonNull ProjectVersion data, String userId) {
        // 1. 校验数据
        if (Objects.isNull(data.getEventId())) {
            data.setEventId(0);
        }

        // 2. 新增保存
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }


    /**
     * 查找项目项目版本信息
     *
     * @param projectId 项目id
     * @param version   版本号
     * @return 历史版本记录 or null
     */
    public ProjectVersion findByProjectAndVersion(@NonNull Integer projectId, @NonNull Long version) {
        return findByProjectAndEventAndVersion(projectId, 0, version);
    }

    /**
     * 清理旧版本记录
     *
     * @param projectId 项目id
     * @param eventId   事件id
     */
    public void clearOldVersion(@NonNull Integer projectId, @NonNull Integer eventId) {
        Long version = ((ProjectVersionMapper) mapper).lastVersion(projectId, eventId, 3);
        if(Objects.nonNull(version)){
            int c = ((ProjectVersionMapper) mapper).deleteByVersion(projectId, eventId, version);
            log.warn("自动清理项目历史版本记录 数量 = {}", c);
        }
    }


    /**
     * 查找项目项目版本信息
     *
     * @param projectId 项目id
     * @param eventId   事件id
     * @param version   版本号
     * @return 历史版本记录 or null
     */
    public ProjectVersion findByProjectAndEventAndVersion(@NonNull Integer projectId, @NonNull Integer eventId, @NonNull Long version) {
        ProjectVersion query = new ProjectVersion();
        query.setProjectId(projectId);
        query.setEventId(eventId);
        query.setVersion(version);
        List<ProjectVersion> pvs = selectList(query);
        return pvs.isEmpty() ? null : pvs.get(0);
    }
}
