/*
 * Manages the lifecycle of data quality check tasks in the database. create inserts a task in
 * created/fresh state with the caller as both creator and leader, and startTask, processTask,
 * finishedTask and taskFailed then move the task through its run. Each state change builds a new
 * entity holding only the task id and the fields to change, hands it to the inherited update and
 * asserts that exactly one row was hit. An unknown id therefore ends in an
 * IllegalArgumentException from Spring's Assert. resolveTask asks DataQualityCheckResultService
 * whether the task's results are all closed before marking its handling succeeded.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.DataQualityCheckTask;
import com.syrotro.station.elink.model.DisposeStatus;
import com.syrotro.station.elink.model.TaskStatus;

import java.util.Date;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.auth.AppUserInfo;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.utils.HostUtil;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Service
@RequiredArgsConstructor
public class DataQualityCheckTaskService extends IntIdService<DataQualityCheckTask> {

    /**
     * Used only by resolveTask to learn whether the task still has open check results.
     */
    private final DataQualityCheckResultService dataQualityCheckResultService;

    /**
     * Project, event and hospital ids are required, and any status, version, creator or leader
     * values the caller set are overwritten. The returned id is read back from the task after
     * insertOne, so it relies on the insert filling in the generated key.
     */
    public Integer create(@NonNull DataQualityCheckTask task, @NonNull AppUserInfo userInfo) {
        Assert.notNull(task.getProjectId(), "项目id为空");
        Assert.notNull(task.getEventId(), "事件ID为空");
        Assert.notNull(task.getHospitalId(), "医院ID为空");
        task.setTaskStatus(TaskStatus.created.name());
        task.setDisposeStatus(DisposeStatus.fresh.name());
        task.setVersion(0);
        String userId = userInfo.getId();
        task.setCreateUser(userId);
        task.setCreaterName(userInfo.getRealName());
        // The creator also becomes the first leader; resetLeader can hand the task to someone else
        // later.
        task.setLeaderId(userId);
        task.setLeaderName(userInfo.getRealName());

        int ret = insertOne(task);
        Assert.isTrue(ret == 1, "数据库操作失败");

        return task.getId();
    }

    /**
     * Every query is limited to rows whose status is IBaseDto.NORMAL. Id filters are added only
     * when the field is non-null, and string filters only when non-blank. Example: a query with
     * projectId 3 and taskStatus "" yields status = NORMAL and projectId = 3.
     */
    private Condition buildQuery(@NonNull DataQualityCheckTask query) {
        Condition condition = new Condition(DataQualityCheckTask.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);

        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (Objects.nonNull(query.getEventId())) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (Objects.nonNull(query.getHospitalId())) {
            criteria.andEqualTo("hospitalId", query.getHospitalId());
        }
        if (StringUtils.isNotBlank(query.getCreateUser())) {
            criteria.andEqualTo("createUser", query.getCreateUser());
        }
        if (StringUtils.isNotBlank(query.getLeaderId())) {
            criteria.andEqualTo("leaderId", query.getLeaderId());
        }
        if (StringUtils.isNotBlank(query.getTaskStatus())) {
            criteria.andEqualTo("taskStatus", query.getTaskStatus());
        }
        if (StringUtils.isNotBlank(query.getDisposeStatus())) {
            criteria.andEqualTo("disposeStatus", query.getDisposeStatus());
        }

        return condition;
    }

    public PageResult<DataQualityCheckTask> pageList(@NonNull PageQuery<DataQualityCheckTask> pageQuery) {
        DataQualityCheckTask query = pageQuery.getOrDefaultQuery(DataQualityCheckTask::new);

        Condition condition = buildQuery(query);
        // Newest tasks are listed first.
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }

    /**
     * Sets the task status to process, resets the dispose status to fresh and progress to 0, and
     * stamps the start date and this host's IP, so a restarted task starts again from zero.
     */
    public void startTask(Integer taskId) {
        DataQualityCheckTask entity = new DataQualityCheckTask();
        entity.setId(taskId);
        entity.setStartDate(new Date());
        entity.setTaskStatus(TaskStatus.process.name());
        entity.setDisposeStatus(DisposeStatus.fresh.name());
        entity.setProgress(0);
        entity.setExecutorIp(HostUtil.HOST_IP);

        int ret = update(entity);
        Assert.isTrue(ret == 1, "开启质检任务失败");
    }

    public void resetLeader(Integer taskId, String leaderId, String leaderName) {
        DataQualityCheckTask entity = new DataQualityCheckTask();
        entity.setId(taskId);
        entity.setLeaderId(leaderId);
        entity.setLeaderName(leaderName);

        int ret = update(entity);
        Assert.isTrue(ret == 1, "数据更新失败");
    }

    public void finishedTask(Integer taskId) {
        DataQualityCheckTask entity = new DataQualityCheckTask();
        entity.setId(taskId);
        entity.setStopDate(new Date());
        entity.setTaskStatus(TaskStatus.succeed.name());
        entity.setStopCause("任务执行成功");
        entity.setProgress(100);

        int ret = update(entity);
        Assert.isTrue(ret == 1, "数据更新失败");
    }

    /**
     * Progress and total are stored as given; neither is checked against the other.
     */
    public void processTask(Integer taskId, Integer progress, Integer total) {
        DataQualityCheckTask entity = new DataQualityCheckTask();
        entity.setId(taskId);
        entity.setProgress(progress);
        entity.setDataTotal(total);

        int ret = update(entity);
        Assert.isTrue(ret == 1, "数据更新失败");
    }

    /**
     * Failure is recorded as progress -1, outside the 0 to 100 range used by start and finish,
     * with the caller's message as the stop cause.
     */
    public void taskFailed(Integer taskId, String subErrMessage) {
        DataQualityCheckTask entity = new DataQualityCheckTask();
        entity.setId(taskId);
        entity.setStopDate(new Date());
        entity.setTaskStatus(TaskStatus.failed.name());
        entity.setStopCause(subErrMessage);
        entity.setProgress(-1);

        int ret = update(entity);
        Assert.isTrue(ret == 1, "任务状态变更失败");
    }

    /**
     * Any string is accepted; nothing checks that it names a TaskStatus constant or that the
     * transition is allowed.
     */
    public void changeTaskStatus(Integer taskId, String taskStatus) {
        DataQualityCheckTask entity = new DataQualityCheckTask();
        entity.setId(taskId);
        entity.setTaskStatus(taskStatus);

        int ret = update(entity);
        Assert.isTrue(ret == 1, "任务操作失败");
    }

    public void changeDisposeStatus(Integer taskId, String disposeStatus) {
        DataQualityCheckTask entity = new DataQualityCheckTask();
        entity.setId(taskId);
        entity.setDisposeStatus(disposeStatus);

        int ret = update(entity);
        Assert.isTrue(ret == 1, "任务操作失败");
    }

    /**
     * The checks run in order: the task exists, its dispose status is processing, and all its
     * results are closed. Any failed check throws before anything is written.
     */
    public void resolveTask(Integer taskId) {
        DataQualityCheckTask task = get(taskId);
        Assert.notNull(task, "任务不存在");
        Assert.isTrue(DisposeStatus.processing.name().equals(task.getDisposeStatus()), "任务非【处理中】状态");
        // 判断质检问题是否处理完毕
        boolean isAllClosed = dataQualityCheckResultService.checkIfAllClosed(taskId);
        Assert.isTrue(isAllClosed, "您还有未处理的质检问题，无法进行此操作！");

        changeDisposeStatus(taskId, DisposeStatus.succeed.name());
    }
}
