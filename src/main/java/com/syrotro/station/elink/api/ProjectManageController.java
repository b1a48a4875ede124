/*
 * REST endpoints under /api/elink/manage maintain a project's data index: they refresh cached
 * definitions, show the index mapping, drop, reindex or resync data, repost whole projects or
 * single events, announce hospital renames, and page, track and cancel management tasks. The risky
 * operations run their checks in a fixed order before any service work: the drop-index config flag
 * (drop and reindex only), then CurrentUser.dbmAccountRequired, then indexHasNoTask. A failed
 * assertion stops the request. The repost-by-query handler creates a task record first and returns
 * its id, which /task/progress and /task/cancel accept.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.model.ProjectManageTask;
import com.syrotro.station.elink.service.ProjectManageService;
import com.syrotro.station.main.common.event.HospitalNameChangedEvent;
import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.service.ProjectEventInfoService;
import com.syrotro.station.metadata.service.ProjectInfoService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.easydoc.elasticsearch.param.HistoryDocSearchParam;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.config.BasicConfig;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.tool.utils.SpringUtil;

/**
 * 项目管理接口
 */
@Slf4j
@RestController
@RequestMapping("/api/elink/manage")
@RequiredArgsConstructor
public class ProjectManageController {

    /**
     * BasicConfig is read only for its drop-index switch.
     */
    private final BasicConfig basicConfig;
    private final ProjectInfoService projectInfoService;
    private final ProjectEventInfoService eventInfoService;
    private final ProjectManageService projectManageService;

    /**
     * 刷新项目数据定义
     * 清除项目及其事件的发布缓存
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @PostMapping("/index/refresh")
    public R<?> refreshProject(@RequestParam Integer projectId) {
        // The project cache is cleared first, then the cache of each active event, and only then
        // does refreshByProjectVersion run. With no active events, only the project cache is
        // cleared before the refresh.
        projectInfoService.clearReleaseCache(projectId);
        List<ProjectEventInfo> events = eventInfoService.activeEventsInProject(projectId);
        for (ProjectEventInfo event : events) {
            eventInfoService.clearReleaseCache(projectId, event.getId());
        }
        projectManageService.refreshByProjectVersion(projectId);
        return R.OK("项目定义刷新成功");
    }

    /**
     * 查看项目的映射结构
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @GetMapping("/index/mapping")
    public R<?> catProjectIndexMapping(@RequestParam Integer projectId) {
        return R.DATA(projectManageService.catIndexMapping(projectId));
    }

    /**
     * 删除项目数据
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @PostMapping("/index/drop")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> dropProjectStore(@RequestParam Integer projectId) {
        // Dropping needs the config switch on, a dbm account and no running index task for the
        // project. The checks run in that order.
        Assert.isTrue(basicConfig.getDropIndexEnable(), "禁止删除索引");
        CurrentUser.dbmAccountRequired();
        Assert.isTrue(projectManageService.indexHasNoTask(projectId), "项目索引任务执行中");
        projectManageService.removeProjectStore(projectId);
        return R.OK("项目数据删除成功");
    }

    /**
     * 重置索引
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @PostMapping("/index/reindex")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> projectReindex(@RequestParam Integer projectId) {
        // Reindexing is gated by the same switch as dropping, so turning it off blocks both.
        Assert.isTrue(basicConfig.getDropIndexEnable(), "禁止重置索引");
        CurrentUser.dbmAccountRequired();
        Assert.isTrue(projectManageService.indexHasNoTask(projectId), "项目索引任务执行中");
        projectManageService.reindexProject(projectId);
        return R.OK();
    }

    /**
     * 重新同步项目数据
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @PostMapping("/index/resync")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> projectResync(@RequestParam Integer projectId) {
        // Unlike drop and reindex, resync ignores the config switch. It still requires a dbm
        // account and no running task.
        CurrentUser.dbmAccountRequired();
        Assert.isTrue(projectManageService.indexHasNoTask(projectId), "项目索引任务执行中");
        projectManageService.resyncProject(projectId);
        return R.OK();
    }

    /**
     * 获取任务进度
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @PostMapping("/index/progress")
    public R<?> projectTaskProgress(@RequestParam Integer projectId) {
        // Needs a dbm account but has no action access annotation.
        CurrentUser.dbmAccountRequired();
        return R.DATA(projectManageService.indexProcess(projectId));
    }

    /**
     * 取消项目过程
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @PostMapping("/index/cancel")
    public R<?> cancelProjectTask(@RequestParam Integer projectId) {
        // Cancelling skips the indexHasNoTask check, which it could not pass anyway while a task
        // is running.
        CurrentUser.dbmAccountRequired();
        projectManageService.cancelProject(projectId);
        return R.OK();
    }

    /**
     * 重新发布事件数据索引
     * 重新推送事件数据，发布到索引，以便重新后置处理
     *
     * @param projectId 项目ID
     * @param eventId 事件ID
     * @param hospitalIds 医院列表
     * @return 响应结果
     */
    @PostMapping("/index/repostevent")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> repostProjectEvent(@RequestParam Integer projectId, @RequestParam Integer eventId, @RequestParam(required = false) List<Integer> hospitalIds) {
        CurrentUser.dbmAccountRequired();
        Assert.isTrue(projectManageService.indexHasNoTask(projectId), "项目索引任务执行中");
        // hospitalIds is optional. Null or an empty list reposts the whole event; a list such as
        // [3, 5] reposts only those hospitals.
        if (CollectionUtils.isNotEmpty(hospitalIds)) {
            projectManageService.repostProjectEventHospital(projectId, eventId, hospitalIds);
        } else {
            projectManageService.repostProjectEvent(projectId, eventId);
        }
        return R.OK();
    }

    /**
     * 重新发布事件数据索引
     * 重新推送事件数据，发布到索引，以便重新后置处理
     *
     * @param param 数据查询参数
     * @return 响应结果
     */
    @PostMapping("/index/reposteventbyquery")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> repostProjectEvent(@RequestBody HistoryDocSearchParam param) {
        // This variant skips the indexHasNoTask check used by the other repost endpoints. Instead
        // it records its own task, storing the query as JSON along with the caller's id.
        CurrentUser.dbmAccountRequired();
        // 创建一个索引推送任务。
        Integer taskId = projectManageService.createTask(param.projectId(), param.eventId(), "event_post_process_by_query", JsonUtil.toJson(param), CurrentUser.getUserIdNonNull());
        // The new task's id is handed to the repost and then returned, so the caller can poll
        // progress for that task.
        projectManageService.repostProjectEventByQuery(taskId, param);
        return R.DATA(taskId);
    }

    /**
     * 重新发布项目数据索引
     *
     * @param projectId 项目ID
     * @param hospitalIds 医院列表
     * @return 响应结果
     */
    @PostMapping("/index/repostroot")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> repostProject(@RequestParam Integer projectId, @RequestParam(required = false) List<Integer> hospitalIds) {
        CurrentUser.dbmAccountRequired();
        Assert.isTrue(projectManageService.indexHasNoTask(projectId), "项目索引任务执行中");
        // hospitalIds goes to the service as given, so it may be null here; this handler has no
        // empty-list branch.
        projectManageService.repostProject(projectId, hospitalIds);
        return R.OK();
    }

    /**
     * 重命名医院
     * 发布医院名称变更事件
     *
     * @param projectId 项目ID
     * @param hospitalIds 医院ID
     * @return 响应结果
     */
    @PostMapping("/index/hospitalrename")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> indexRenameHospital(@RequestParam Integer projectId, @RequestParam List<Integer> hospitalIds) {
        CurrentUser.dbmAccountRequired();
        // The only action is to publish an event: a fresh Object is its source and the project id
        // is wrapped in a one-element list. Whatever changes follows from listeners of
        // HospitalNameChangedEvent.
        SpringUtil.publishEvent(new HospitalNameChangedEvent(new Object(), List.of(projectId), hospitalIds));
        return R.OK();
    }

    /**
     * 查询任务
     *
     * @param query 分页条件
     * @return 响应结果
     */
    @PostMapping(value = "/tasks")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> projectManageTaskInPage(@RequestBody PageQuery<ProjectManageTask> query) {
        // The task endpoints check only the access annotation, not the dbm account.
        return R.DATA(projectManageService.pageList(query));
    }

    /**
     * 项目数据索引管理/任务列表/查看进度
     *
     * @param taskId 任务ID
     * @return 响应结果
     */
    @PostMapping(value = "/task/progress")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> progressOfTask(@RequestParam Integer taskId) {
        return R.DATA(projectManageService.progressTask(taskId));
    }

    /**
     * 取消任务
     *
     * @param taskId 任务ID
     * @return 响应结果
     */
    @PostMapping(value = "/task/cancel")
    @ActionAccessControl(value = "elink_manage_index", name = "项目数据索引管理", module = "elink_etl")
    public R<?> cancelMhDeleteTask(@RequestParam Integer taskId) {
        // The reply confirms only that cancelTask returned; its wording says the cancel notice was
        // sent.
        projectManageService.cancelTask(taskId);
        return R.OK("任务取消消息已通知");
    }

}
