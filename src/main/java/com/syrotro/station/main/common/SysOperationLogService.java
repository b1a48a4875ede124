/*
 * Stores operation log rows. saveAction turns a UserOperation into a SysOperationLog and passes it
 * to create, which stamps the creator and inserts it. pageList lists live logs newest first,
 * optionally narrowed to one project. No field checks are made beyond modify's id check.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.model.SysOperationLog;

import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.log.UserOperation;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Service
public class SysOperationLogService extends IntIdService<SysOperationLog> {

    /**
     * 添加记录
     * @param data
     * @return
     */
    @Override
    public Integer create(@NonNull SysOperationLog data, String userId) {
        data.setCreateUser(userId);
        int ret = insertOne(data);
        // Any row count other than 1 raises IllegalArgumentException; otherwise the id that data
        // carries after insertOne is returned.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改记录
     * @param data
     */
    @Override
    public void modify(@NonNull SysOperationLog data, String userId) {
        // The update is keyed by id, so a missing id is rejected before the modify user is
        // stamped.
        Assert.notNull(data.getId(), "记录ID为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 根据条件创建查询
     * @param query
     * @return
     */
    private Condition buildQuery(@NonNull SysOperationLog query) {
        // 根据条件构建查询
        Condition condition = new Condition(SysOperationLog.class);
        Example.Criteria criteria = condition.createCriteria();
        // 不查询已删除记录
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (query.getProjectId() != null) {
            criteria.andEqualTo("projectId", query.getProjectId()); // 项目id
        }
        return condition;
    }

    /**
     * 分页查询列表
     * @param pageQuery
     * @return
     */
    public PageResult<SysOperationLog> pageList(@NonNull PageQuery<SysOperationLog> pageQuery) {
        // With no query object an empty log is used, leaving the status filter as the only
        // condition.
        SysOperationLog query = pageQuery.getOrDefaultQuery(SysOperationLog::new);
        // 查询条件
        Condition condition = buildQuery(query);
        // 排序方式
        condition.orderBy("createTime").desc();
        // 查询分页
        return this.selectPage(condition, pageQuery);
    }

    public void saveAction(UserOperation userOperation){
        SysOperationLog ent = new SysOperationLog();
        // copyProperties copies each readable property of userOperation onto a same-named writable
        // property of ent; properties with no match stay unset.
        BeanUtils.copyProperties(userOperation, ent);
        // The actor id of the operation becomes the create user of the log row.
        create(ent, userOperation.getActorId());
    }
}
