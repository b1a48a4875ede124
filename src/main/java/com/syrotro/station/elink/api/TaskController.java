/*
 * REST endpoints under /api/elink/task manage data push tasks. They page tasks, start a task by
 * hand, create tasks from a mapping config, and cancel, pause or restart them. They also clear a
 * data-transform cache, query and clear push logs, and download a test export file. The task list
 * and the three log queries carry no access control, and every other endpoint requires
 * elink_push_task. State-changing task endpoints resolve the current user before calling
 * TransformTaskService and then record a target on the UserOperation.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.service.MappingConfigService;
import com.syrotro.station.elink.service.TransformTaskService;
import com.syrotro.station.elink.task.DataPushHelper;
import com.syrotro.station.elink.task.EtlTaskLogger;
import com.syrotro.station.elink.task.TaskHanderFactory;
import com.syrotro.station.elink.task.config.TaskConfig;
import com.syrotro.station.elink.task.model.PushLog;
import com.syrotro.station.elink.vo.TransformTaskParam;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping(value = "/api/elink/task", produces = MediaType.APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class TaskController {

    private final TaskHanderFactory taskHanderFactory;
    private final TransformTaskService transformTaskService;
    private final EtlTaskLogger etlTaskLogger;
    /**
     * Supplies expFileRoot, the directory in which downloadable test export files are looked up.
     */
    private final TaskConfig taskConfig;

    private final MappingConfigService mappingConfigService;

    @PostMapping("/page")
    public R<PageResult<TransformTask>> getTransformTaskPage(@RequestBody PageQuery<TransformTask> pageQuery) {
        PageResult<TransformTask> page = transformTaskService.pageList(pageQuery);
        return R.DATA(page);
    }

    @PostMapping("/start")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<?> manualStartTask(@RequestParam Integer taskId) {
        // The fetched task goes straight to taskHanderFactory.execute, and the reply tells the
        // caller that progress shows up after refreshing the task list.
        TransformTask task = transformTaskService.get(taskId);
        taskHanderFactory.execute(task);
        return R.OK("任务在后台开始执行，刷新任务列表以查看进度");
    }

    @PostMapping("")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<String> addTransformTask(@RequestBody TransformTaskParam param,
                                       @Operation(operate = "新增了", target = "推送任务") UserOperation operation) {
        // Checks run in order. A null configId throws NullPointerException with its message, then
        // an unknown config fails the assertion, and only after both passes is the user resolved
        // and the task created from the param and config.
        Integer configId = Objects.requireNonNull(param.getConfigId(), "配置ID为空");
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "推送配置不存在");
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = transformTaskService.createFromMappingConfig(param, config, userId);
        operation.targetId(id + "");
        return R.OK("新增推送任务成功");
    }

    @PutMapping("/cancelall")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<String> cancelAllTransformTask(@RequestParam Integer configId,
                                           @Operation(operate = "取消了", target = "所有推送任务") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // configId scopes the cancellation, and the operation log records that config id, not any
        // task id, as its target, together with an explanatory comment.
        transformTaskService.cancelAllAliveTasks(configId, userId);
        operation
                .targetId(configId + "")
                .comment("取消所有正在执行的任务");
        return R.OK("取消所有推送任务成功");
    }

    @PutMapping("/cancel")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<String> cancelOneTransformTask(@RequestParam Integer id,
                                           @Operation(operate = "取消了", target = "推送任务") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        transformTaskService.cancel(id, userId);
        operation.targetId(id + "");
        return R.OK("取消推送任务成功");
    }

    @PutMapping("/pause")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<String> pauseOneTransformTask(@RequestParam Integer id,
                                        @Operation(operate = "暂停了", target = "推送任务") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        transformTaskService.pause(id, userId);
        operation.targetId(id + "");
        return R.OK("暂停推送任务成功");
    }

    @PutMapping("/restart")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<String> restartOneTransformTask(@RequestParam Integer id,
                                           @Operation(operate = "重启了", target = "推送任务") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        transformTaskService.restart(id, userId);
        operation.targetId(id + "");
        return R.OK("重启推送任务成功");
    }

    @PostMapping("/cleardtcache")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<String> clearDataTransformCache(@RequestParam Integer projectId, @RequestParam Integer eventId, @RequestParam Integer hospitalId) {
        // All three parameters are required request parameters, so Spring rejects a request
        // missing any of them before this static helper runs for that project, event and hospital.
        DataPushHelper.clearDataTransform(projectId, eventId, hospitalId);
        return R.OK("刷新数据转换上下文");
    }

    /**
     * 按项目、医院和批次统计推送日志的执行状态
     */
    @PostMapping("/log/stat")
    public R<?> taskStatusCount(@RequestBody PushLog pushLog) {
        // Only projectId, hospitalId and batch are read from the posted PushLog; any other field
        // in the body is ignored.
        return R.DATA(etlTaskLogger.batchStatusInfo(pushLog.getProjectId(), pushLog.getHospitalId(), pushLog.getBatch()));
    }

    @PostMapping("/log/page")
    public R<?> taskStatusErrorsInPage(@RequestBody PageQuery<PushLog> pageQuery) {
        // The whole PageQuery, including its PushLog criteria, is passed through unchanged to
        // findErrorLogsByPage.
        return R.DATA(etlTaskLogger.findErrorLogsByPage(pageQuery));
    }

    @PostMapping("/log/items")
    public R<?> taskLogsByBaseId(@RequestParam String baseId) {
        return R.DATA(etlTaskLogger.findTaskLogsByBaseId(baseId));
    }

    @PostMapping("/log/clear")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public R<?> clearPushTaskLogs() {
        // Unlike the log queries, clearing is guarded by the push-task access control and takes no
        // filter; the call is left entirely to clearLogsAll.
        etlTaskLogger.clearLogsAll();
        return R.OK("日志清理完成");
    }


    @GetMapping("/file")
    @ActionAccessControl(value = "elink_push_task", name = "数据推送任务", module = "elink_task")
    public void downloadTestFile(@RequestParam Integer taskId, HttpServletResponse response) throws IOException {
        // The name comes from the task id alone; for example, taskId 42 gives etl_test_42.xlsx,
        // resolved under expFileRoot.
        String fileName = "etl_test_" + taskId + ".xlsx";
        File file = Paths.get(taskConfig.getExpFileRoot(), fileName).toFile();
        // The existence check comes before any status or header is set, so a missing file throws
        // IllegalArgumentException before the response has been marked as a download.
        Assert.isTrue(file.exists(), "下载的文件不存在");
        response.setStatus(HttpServletResponse.SC_OK);
        // The class declares JSON as its produced type, but this void method writes raw bytes to
        // the response itself with an octet-stream content type.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
        // The file name is sent twice, once in Content-Disposition and again in the custom fn
        // header.
        response.setHeader("fn", file.getName());
        // try-with-resources closes only the file input stream after the copy; this method does
        // not close the response output stream.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            IOUtils.copy(in, response.getOutputStream());
        }
    }
}
