/*
 * Manages each user's own chart entries, which point at a chart configuration by configId and
 * carry a name and a position. create uses checkFresh to refuse a second entry for the same
 * configId and user, and sets position 1 when none is given. modify keeps the stored name when
 * none is sent and discards any configId in the request. modifyPositions renumbers a whole ordered
 * list in one transaction by calling modifyPosition for each id.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.ChartUserConfig;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

/**
 * 用户图表配置信息Service.
 *
 */
@Service
public class ChartUserConfigService extends IntIdService<ChartUserConfig> {

    /**
     * 新增用户图表配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public Integer create(@NonNull ChartUserConfig data, String userId) {
        Assert.notNull(data.getConfigId(),"未设置图表配置ID");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "配置名称不能为空");
        Assert.isTrue(this.checkFresh(data.getConfigId(), userId),
                "相同图表已存在，请勿重复添加");
        if (Objects.isNull(data.getPosition())) {
            data.setPosition(1);
        }
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "用户图表：数据插入失败");
        return data.getId();
    }

    /**
     * 验证是否首次保存.
     *
     * @param configId 配置ID
     * @param userId 用户ID
     * @return boolean
     */
    private boolean checkFresh(Integer configId , String userId) {
        ChartUserConfig query = new ChartUserConfig();
        query.setConfigId(configId);
        query.setCreateUser(userId);
        // Matching is on configId and creator; an empty result means this user has no entry for
        // that chart yet.
        List<ChartUserConfig> items = this.selectList(query);
        return items.isEmpty();
    }

    /**
     * 修改用户图表配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public void modify(@NonNull ChartUserConfig data, String userId) {
        Assert.notNull(data.getId(),"记录ID为空");
        ChartUserConfig origin = this.get(data.getId());
        // The stored record must exist only on this branch, where its name replaces the blank one.
        if (StringUtils.isBlank(data.getName())){
            Assert.notNull(origin, "用户图表：数据更新失败");
            data.setName(origin.getName());
        }
        // The caller's configId is discarded, so it never reaches the update.
        data.setConfigId(null);
        data.setModifyUser(userId);
        int ret = this.update(data);
        Assert.isTrue(ret == 1, "用户图表：数据更新失败");
    }

    /**
     * 修改用户图表排序信息.
     *
     * @param id id
     * @param position 位置
     * @param userId 操作用户
     */
    public void modifyPosition(Integer id, Integer position, String userId) {
        ChartUserConfig entity = new ChartUserConfig();
        entity.setId(id);
        entity.setPosition(position);
        entity.setModifyUser(userId);
        int result = this.update(entity);
        // A result other than one row throws an IllegalArgumentException, which inside
        // modifyPositions rolls back the positions already written.
        Assert.isTrue(result == 1, "更新排序失败");
    }

    /**
     * 修改用户图表排序信息.
     *
     * @param ids items
     * @param userId 操作用户
     */
    @Transactional(rollbackFor = Exception.class)
    public void modifyPositions(List<Integer> ids, String userId) {
        if(CollectionUtils.isNotEmpty(ids)){
            // Positions follow list order from 1, e.g. ids [7, 3, 9] get positions 1, 2 and 3; a
            // null or empty list does nothing.
            int pos = 1;
            for(Integer id : ids){
                this.modifyPosition(id, pos++, userId);
            }
        }
    }

    /**
     * 根据项目和操作人查询用户配置的图表配置集合.
     *
     * @param projectId 项目Id
     * @param userId 操作用户
     * @return list
     */
    public List<ChartUserConfig> findAllByUser(Integer projectId, String userId) {
        ChartUserConfig query = new ChartUserConfig();
        query.setProjectId(projectId);
        query.setCreateUser(userId);
        return this.selectList(query);
    }
}
