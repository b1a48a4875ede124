/*
 * Keeps one custom column configuration per project, config code and current user, with a
 * SearchConfig held on a CustomColumn row. upsert and remove both find that row through
 * findByProjectId, using the user from CurrentUser. upsert merges the new config into an existing
 * row or inserts a new one. remove lets the caller edit the stored SearchConfig in place and saves
 * it back.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.CustomColumn;
import com.syrotro.station.research.model.SearchConfig;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.service.IntIdService;

/**
 * CustomColumnService.
 *
 */
@Service
public class CustomColumnService extends IntIdService<CustomColumn> {

    /**
     * 更新或插入定制列配置参数.
     *
     * @param projectId 项目
     * @param configCode 配置标识
     * @param config 配置
     * @return id
     */
    public Integer upsert(
            Integer projectId,String configCode, SearchConfig config) {
        String userId = CurrentUser.getUserIdNonNull();
        CustomColumn data = new CustomColumn();
        data.setConfig(config);
        data.setProjectId(projectId);
        // eventId is fixed at 0 for every row this service builds.
        data.setEventId(0);
        data.setConfigCode(configCode);
        CustomColumn origin = this.findByProjectId(projectId, configCode, userId);
        int ret;
        if(Objects.nonNull(origin)){
            // An existing row is updated with the merged config rather than replaced, so its id is
            // kept and is what the method returns.
            origin.mergeConfig(data);
            origin.setModifyUser(userId);
            origin.setModifyTime(new Date());
            ret = this.update(origin);
        }
        else{
            data.setCreateUser(userId);
            data.setCreateTime(new Date());
            ret = this.insertOne(data);
        }
        Assert.isTrue(ret == 1,"操作失败");
        return Objects.nonNull(origin) ? origin.getId() : data.getId();
    }

    /**
     * 删除定制列.
     *
     * @param projectId 项目ID
     * @param configCode configCode
     * @param changeConfig 配置操作
     */
    public void remove(Integer projectId, String configCode, Consumer<SearchConfig> changeConfig){
        String userId = CurrentUser.getUserIdNonNull();
        CustomColumn origin = this.findByProjectId(projectId, configCode, userId);
        // If this user has no stored row, nothing changes and no error is raised.
        if(Objects.nonNull(origin)){
            SearchConfig config = origin.getConfig();
            // The consumer gets the stored SearchConfig object, and its changes are saved with the
            // row.
            changeConfig.accept(config);
            origin.setConfig(config);
            int ret = this.update(origin);
            Assert.isTrue(ret == 1,"数据删除失败");
        }
    }

    /**
     * 查询用户的配置信息.
     *
     * @param projectId projectId
     * @param configCode code
     * @param userId userId
     * @return CustomColumn
     */
    public CustomColumn findByProjectId(
            Integer projectId, String configCode, String userId) {
        CustomColumn query = new CustomColumn();
        query.setProjectId(projectId);
        query.setConfigCode(configCode);
        query.setCreateUser(userId);
        List<CustomColumn> items = this.selectList(query);
        // When several rows match, the first one returned is taken.
        return items.isEmpty() ? null : items.get(0);
    }
}
