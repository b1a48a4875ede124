/*
 * Exposes project event endpoints under /api/meta/project/event for reading the main event and
 * listing events. It also reads and saves an event's field configuration, creates, updates and
 * deletes events, and updates single event domains and fields. Finally it releases, fetches and
 * exports event versions. Work is split across three injected services: event info handles events,
 * configuration and releases, and the event domain and event field services handle single-record
 * updates. Most writes read the caller's id from CurrentUser, call a service, then fill the
 * injected UserOperation. Release additionally pushes the new version to
 * IndexDefinitionFactoryImpl. Release reads and exports pick a specific version when version is
 * above zero, otherwise the current release.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.ProjectEventDomain;
import com.syrotro.station.metadata.model.ProjectEventField;
import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.release.IndexDefinitionFactoryImpl;
import com.syrotro.station.metadata.release.ProjectEventRelease;
import com.syrotro.station.metadata.service.ProjectEventDomainService;
import com.syrotro.station.metadata.service.ProjectEventFieldService;
import com.syrotro.station.metadata.service.ProjectEventInfoService;
import com.syrotro.station.metadata.vo.ProjectEventVo;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

/**
 * Lombok generates a constructor over the three final service fields, through which they are
 * injected.
 */
@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping({"/api/meta/project/event"})
public class ProjectEventInfoController {

    // Serves events, their field configuration and their released versions.
    private final ProjectEventInfoService projectEventInfoService;

    // Used only by the event domain update endpoint.
    private final ProjectEventDomainService projectEventDomainService;

    // Used only by the event field update endpoint.
    private final ProjectEventFieldService projectEventFieldService;


    @GetMapping({"/main"})
    public R<ProjectEventInfo> getMainProjectEventInfo(@RequestParam Integer projectId) {
        return R.DATA(projectEventInfoService.getMainEvent(projectId));
    }


    @GetMapping({"/list"})
    public R<List<ProjectEventInfo>> getProjectEventInfoPage(@RequestParam Integer projectId,
                                                             @RequestParam(defaultValue="false")Boolean actived) {

        // actived defaults to false, so omitting it lists every event in the project; true narrows
        // the list to active ones.
        if (actived) {
            return R.DATA(projectEventInfoService.activeEventsInProject(projectId));
        } else {
            return R.DATA(projectEventInfoService.allEventsInProject(projectId));
        }
    }


    @GetMapping({"/config"})
    public R<ProjectEventVo> getProjectEventConfig(Integer projectId, Integer eventId) {
        // Neither id has @RequestParam, so both are optional and reach the service as null when
        // missing.
        ProjectEventVo eventVo = projectEventInfoService.eventConfig(projectId, eventId);
        return R.DATA(eventVo);
    }


    @PostMapping({"/fields"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<ProjectEventVo> saveProjectEventConfig(@RequestBody ProjectEventVo eventVo,
                                                     @Operation(operate = "更新了", target = "项目事件字段表")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        projectEventInfoService.modifyEventConfig(eventVo, userId);
        // Project and event ids for the record are read from the submitted configuration, not from
        // stored data.
        operation.projectId(eventVo.getProjectId()).targetId(eventVo.getEventId() + "");
        return R.OK("保存事件字段配置成功");
    }

    @PostMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<ProjectEventInfo> addProjectEventInfo(@RequestBody ProjectEventInfo data,
                                                    @Operation(operate = "新增了", target = "项目患者事件")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The new id goes only to the operation record, not into the reply message.
        Integer id = projectEventInfoService.create(data, userId);
        operation.targetId(id + "");
        return R.OK("新增项目患者事件成功");

    }

    @PutMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> updateProjectEventInfo(@RequestBody ProjectEventInfo data,
                                              @Operation(operate = "更新了", target = "项目患者事件")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        projectEventInfoService.modify(data, userId);
        operation.targetId(data.getId() + "");
        return R.OK("更新项目患者事件成功");
    }



    @DeleteMapping({""})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> deleteProjectEventInfo(Integer id,
                                                 @Operation(operate = "删除了", target = "项目患者事件")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The class argument tells the service which entity type to delete; the return value is
        // the affected row count.
        int ret = projectEventInfoService.remove(id, userId, ProjectEventInfo.class);
        // Any count other than 1, such as 0 for an unknown id, makes Assert throw
        // IllegalArgumentException before the record gets a target.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除项目患者事件成功");
    }

    @PutMapping({"/domain"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> updateProjectEventDomain(@RequestBody ProjectEventDomain data,
                                          @Operation(operate = "更新了", target = "项目患者事件域")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // Event domains are updated through their own service; only the domain id is recorded,
        // with no project id.
        projectEventDomainService.modify(data, userId);
        operation.targetId(data.getId() + "");
        return R.OK("更新项目患者事件域成功");
    }

    @PutMapping({"/field"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> updateProjectEventField(@RequestBody ProjectEventField data,
                                                   @Operation(operate = "更新了", target = "项目患者事件字段")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // Event fields are updated through their own service; only the field id is recorded.
        projectEventFieldService.modify(data, userId);
        operation.targetId(data.getId() + "");
        return R.OK("更新项目事件字段成功");
    }

    @PostMapping({"/release"})
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> releaseProjectEventVersion(Integer projectId, Integer eventId) {
        String userId = CurrentUser.getUserIdNonNull();
        // The false flag is passed through as given; the service returns the version string of the
        // new release.
        String version = projectEventInfoService.releaseVersion(projectId, eventId, userId, false);
        // This static call runs only after releaseVersion has returned, so a failed release never
        // reaches it.
        IndexDefinitionFactoryImpl.resetEventVersion(projectId, eventId, version);
        return R.OK("项目事件版本发布成功");
    }

    @GetMapping({"/release/latest"})
    public R<ProjectEventRelease> getProjectEventRelease(Integer projectId, Integer eventId,
                                                         @RequestParam(required = false,defaultValue = "0")Long version) {
        // version defaults to 0, so by default the current release is returned; e.g. version=5
        // fetches release 5, while 0 or a negative value falls through to currentRelease.
        if (Objects.nonNull(version) && version > 0) {
            return R.DATA(projectEventInfoService.releaseByVersion(projectId, eventId, version));
        } else {
            return R.DATA(projectEventInfoService.currentRelease(projectId, eventId));
        }
    }

    @GetMapping({"/export"})
    public ModelAndView exportProjectEventRelease(Integer projectId, Integer eventId,
                                                        @RequestParam(required = false, defaultValue = "0") Long version) {
        ProjectEventRelease pr;
        // Same version choice as the release read above.
        if (Objects.nonNull(version) && version > 0) {
            pr = projectEventInfoService.releaseByVersion(projectId, eventId, version);
        } else {
            pr = projectEventInfoService.currentRelease(projectId, eventId);
        }
        // A missing release raises NullPointerException with the given message instead of building
        // the view around null.
        return new ModelAndView(new ProjectRelaseXlsxView(Objects.requireNonNull(pr, "项目事件版本获取失败")));
    }


}
