/*
 * Manages terminology tasks. It serves paged lists of hospital events and of the tasks in a
 * project, and creates tasks in batches from a TerminologyTaskParam. It also moves tasks to
 * canceled or done. Each status change builds a fresh entity holding only the id, modifier and new
 * status, plus completion time and remark on resolve, and passes it to update.
 */
package com.syrotro.station.metadata.service;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.syrotro.station.metadata.mapper.TerminologyTaskMapper;
import com.syrotro.station.metadata.model.TerminologyTask;
import com.syrotro.station.metadata.vo.HospitalEventQuery;
import com.syrotro.station.metadata.vo.HospitalEventVo;
import com.syrotro.station.metadata.vo.TerminologyTaskParam;
import com.syrotro.station.metadata.vo.TerminologyTaskVo;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

/**
 * TerminologyTaskService
 */
@Service
public class TerminologyTaskService extends IntIdService<TerminologyTask> {


    /**
     * 获取未指派的事件列表
     *
     * @param pageQuery 查询条件
     * @return 分页列表
     */
    public PageResult<HospitalEventVo> listUnassignmentHospitalEvents(PageQuery<HospitalEventQuery> pageQuery) {
        // 1. 参数校验
        HospitalEventQuery query = pageQuery.getOrDefaultQuery(HospitalEventQuery::new);
        // Project, group domain, field name and rule id must all be present before the query runs.
        Assert.notNull(query.getProjectId(), "项目ID为空");
        Assert.notNull(query.getDn(), "分组域名为空");
        Assert.notNull(query.getFn(), "字段名为空");
        Assert.notNull(query.getRuleId(), "术语ID为空");

        // 2. 分页查询
        try (Page<HospitalEventVo> ret = PageHelper.startPage(pageQuery.getPageIndex(), pageQuery.getPageSize())) {
            // PageHelper.startPage binds paging to the current thread and doSelectPage runs the
            // mapper query under it; closing the Page in try-with-resources clears that binding
            // even if the query throws.
            ret.doSelectPage(() -> ((TerminologyTaskMapper) mapper).listHospitalEvents(query));
            // Page number, size, total count and rows are copied out of the PageHelper Page.
            return new PageResult<>(ret.getPageNum(),
                    ret.getPageSize(),
                    ret.getTotal(),
                    ret.getResult());
        }
    }


    /**
     * 获取项目下所有任务列表
     *
     * @param pageQuery 查询条件
     * @return 分页列表
     */
    public PageResult<TerminologyTaskVo> listByPage(PageQuery<TerminologyTaskVo> pageQuery) {
        TerminologyTaskVo query = pageQuery.getOrDefaultQuery(TerminologyTaskVo::new);
        // A missing query object becomes an empty one, which then fails this projectId check.
        Assert.notNull(query.getProjectId(), "项目ID为空");
        return selectPageWithSelector(pageQuery, () -> ((TerminologyTaskMapper) mapper).listRuleTasks(query));
    }


    /**
     * 创建任务列表
     *
     * @param param 批量任务信息
     * @param userId 用户Id
     * @return 任务列表
     */
    @Transactional(rollbackFor = Exception.class)
    public List<TerminologyTask> createList(TerminologyTaskParam param, String userId) {
        // valid() runs before the tasks are built; an empty task list fails the call.
        param.valid();
        List<TerminologyTask> tasks = param.toTaskList();
        Assert.notEmpty(tasks, "任务列表为空");

        // 插入数据
        tasks.forEach(t -> {
            t.setCreaterId(userId);
            t.setCreateUser(userId);
            t.setModifyUser(userId);
            // Every task starts in TASK_CREATED, with the caller recorded as creator, create user
            // and modifier.
            t.setTaskStatus(TerminologyTask.TASK_CREATED);
        });
        int rets = insertList(tasks);
        // An insert count smaller than the list size throws, and the transaction rolls back the
        // whole batch.
        Assert.isTrue(rets == tasks.size(), "任务列表创建失败");
        // The same task objects passed to insertList are returned.
        return tasks;
    }


    /**
     * 撤销任务
     *
     * @param task   任务信息
     * @param userId 用户ID
     */
    public void cancelTask(TerminologyTask task, String userId) {
        Assert.notNull(task.getId(), "ID为空");

        // 修改任务状态
        TerminologyTask entity = new TerminologyTask();
        entity.setId(task.getId());
        entity.setModifyUser(userId);
        entity.setTaskStatus(TerminologyTask.TASK_CANCELED);
        int ret = update(entity);
        Assert.isTrue(ret == 1, "数据库操作失败");
    }


    /**
     * 提交任务解决方案
     *
     * @param task   任务信息
     * @param userId 用户ID
     */
    public void resolveTask(TerminologyTask task, String userId) {
        Assert.notNull(task.getId(), "ID为空");

        // 修改任务状态
        TerminologyTask entity = new TerminologyTask();
        entity.setId(task.getId());
        entity.setModifyUser(userId);
        // The completion time is the server's current time at resolve, and the remark comes from
        // the caller.
        entity.setActualTime(new Date());
        entity.setRemark(task.getRemark());
        entity.setTaskStatus(TerminologyTask.TASK_DONE);
        int ret = update(entity);
        // Any updated-row count other than 1 fails the call.
        Assert.isTrue(ret == 1, "数据库操作失败");
    }


}
