/*
 * Drives the lifecycle of data-quality-check tasks under /api/elink/dqc/task: creation, lookup,
 * paging, deletion, leader reassignment, execution and later handling. Two status tracks are
 * touched. Run state uses TaskStatus and is set to waiting before DataQualityCheckExecuter
 * receives the reloaded task. Handling state uses DisposeStatus: accept and reject both set
 * processing, close sets closed, and resolve leaves the change to the service. Result endpoints
 * list each task's results and mark several results resolved with a cause. The read endpoints
 * carry no access annotation, and every write shares one access code under the QA project module.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.ElinkPlugin;
import com.syrotro.station.elink.model.DataQualityCheckTask;
import com.syrotro.station.elink.model.DisposeStatus;
import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.elink.service.DataQualityCheckExecuter;
import com.syrotro.station.elink.service.DataQualityCheckResultService;
import com.syrotro.station.elink.service.DataQualityCheckTaskService;
import com.syrotro.station.elink.vo.ResultResolveParam;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping(value = "/api/elink/dqc/task", produces = "application/json")
@RequiredArgsConstructor
public class DataQualityCheckTaskController {

    /**
     * One permission code guards all nine mutating endpoints in this controller.
     */
    private static final String CODE_ELINK_DQC_TASK = "elink_dqc_task";

    private final DataQualityCheckTaskService dataQualityCheckTaskService;
    private final DataQualityCheckExecuter dataQualityCheckExecuter;
    private final DataQualityCheckResultService dataQualityCheckResultService;

    @PostMapping("")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> addDQCTask(@RequestBody DataQualityCheckTask task,
                                      @Operation(operate = "新增了", target = "质检任务") UserOperation operation) {
        // Create receives the whole account info, unlike the other handlers here, which pass only
        // the user id.
        AppUserInfo userInfo = CurrentUser.getAccountNonNull();
        Integer id = dataQualityCheckTaskService.create(task, userInfo);
        // The project id comes from the request body and tags the log entry with the task's
        // project.
        operation.targetId("" + id).projectId(task.getProjectId());
        return R.OK("创建任务成功");
    }

    @GetMapping("")
    public R<?> getDQCTaskInfo(@RequestParam Integer id) {
        DataQualityCheckTask task = dataQualityCheckTaskService.get(id);
        return R.DATA(task);
    }

    @DeleteMapping("")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> removeDQCTask(@RequestParam Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = dataQualityCheckTaskService.remove(id, userId, DataQualityCheckTask.class);
        Assert.isTrue(ret == 1, "数据操作失败");
        return R.OK("删除质检任务成功");
    }

    @PostMapping("/page")
    public R<?> findDQCTaskInPage(@RequestBody PageQuery<DataQualityCheckTask> pageQuery,
                               @RequestParam(required = false) Integer queryType) {
        String userId = CurrentUser.getUserIdNonNull();
        // A body without a query object fails here with a NullPointerException carrying this
        // message, so the listing never runs unfiltered by that object.
        DataQualityCheckTask query = Objects.requireNonNull(pageQuery.getQuery(), "查询参数为空");
        // queryType narrows the query in place and overwrites any createUser or leaderId the
        // client sent. A value of 1 lists tasks the caller created, and 2 lists tasks the caller
        // leads. Null or any other value, for example 3, leaves the client's filters as they are.
        // Objects.equals compares without unboxing, so a null queryType is handled.
        if (Objects.equals(1, queryType)) {
            query.setCreateUser(userId);
        } else if (Objects.equals(2, queryType)) {
            query.setLeaderId(userId);
        }
        PageResult<DataQualityCheckTask> pageResult = dataQualityCheckTaskService.pageList(pageQuery);
        return R.DATA(pageResult);
    }

    @PostMapping("/leader")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> resetDQCTaskLeader(@RequestBody DataQualityCheckTask task,
                                @Operation(operate = "指派了", target = "质检任务") UserOperation operation) {
        // All three fields are checked before the service call, so a partial body fails with a
        // NullPointerException before anything changes. The leader's id and name are then both
        // logged as the affected user.
        Integer taskId = Objects.requireNonNull(task.getId(), "任务ID为空");
        String leaderId = Objects.requireNonNull(task.getLeaderId(), "负责人ID为空");
        String leaderName = Objects.requireNonNull(task.getLeaderName(), "负责人名称为空");
        dataQualityCheckTaskService.resetLeader(taskId, leaderId, leaderName);
        operation.targetId("" + taskId).affectedUserId(leaderId).affectedUser(leaderName);
        return R.OK("任务负责人变更成功");
    }

    @PostMapping("/start")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> startDQCTask(@RequestParam("taskId") Integer taskId,
                             @Operation(operate = "执行了", target = "质检任务") UserOperation operation) {
        // For an unknown id, this status update is attempted before the not-null assertion below
        // rejects the request.
        dataQualityCheckTaskService.changeTaskStatus(taskId, TaskStatus.waiting.name());
        // 从数据库加载，确保更新后的数据
        DataQualityCheckTask task = dataQualityCheckTaskService.get(taskId);
        Assert.notNull(task, "质检任务不存在");
        // The handler reports success as soon as executeTask returns.
        dataQualityCheckExecuter.executeTask(task);
        operation.targetId("" + taskId);
        return R.OK("任务启动成功");
    }

    @PostMapping("/accept")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> acceptDQCTask(@RequestParam("taskId") Integer taskId,
                           @Operation(operate = "认领了", target = "质检任务") UserOperation operation) {
        // Accept and reject both set the handling state to processing; only the logged verb
        // differs.
        dataQualityCheckTaskService.changeDisposeStatus(taskId, DisposeStatus.processing.name());
        operation.targetId("" + taskId);
        return R.OK("操作成功");
    }

    @PostMapping("/resolve")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> resolveDQCTask(@RequestParam("taskId") Integer taskId,
                           @Operation(operate = "解决了", target = "质检任务") UserOperation operation) {
        // Resolve goes through its own service method rather than changeDisposeStatus, so the
        // resulting state is decided there.
        dataQualityCheckTaskService.resolveTask(taskId);
        operation.targetId("" + taskId);
        return R.OK("操作成功");
    }

    @PostMapping("/close")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> closeDQCTask(@RequestParam("taskId") Integer taskId,
                            @Operation(operate = "关闭了", target = "质检任务") UserOperation operation) {
        // Close is the only handler here that sets the closed handling state.
        dataQualityCheckTaskService.changeDisposeStatus(taskId, DisposeStatus.closed.name());
        operation.targetId("" + taskId);
        return R.OK("操作成功");
    }

    @PostMapping("/reject")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> rejectDQCTask(@RequestParam("taskId") Integer taskId,
                            @Operation(operate = "驳回了", target = "质检任务") UserOperation operation) {
        // This sends the task back to the same processing state that accept sets.
        dataQualityCheckTaskService.changeDisposeStatus(taskId, DisposeStatus.processing.name());
        operation.targetId("" + taskId);
        return R.OK("操作成功");
    }

    @PostMapping("/result/all")
    public R<?> fetchAllResultByTaskId(@RequestParam Integer taskId) {
        // Returns every result of the task at once, without paging.
        return R.DATA(dataQualityCheckResultService.findByTaskId(taskId));
    }

    @PostMapping("/result/resolve")
    @ActionAccessControl(value = CODE_ELINK_DQC_TASK, name = "数据质检任务", module = ElinkPlugin.PRO_MODULE_QA)
    public R<?> resolveField(@RequestBody ResultResolveParam params) {
        // Marks all listed result ids resolved in one call, sharing a single question cause.
        // Unlike the other writes in this controller, it records no operation-log entry.
        dataQualityCheckResultService.resolveMutiples(params.getResultIds(), params.getQuestionCause());
        return R.OK("操作成功");
    }
}
