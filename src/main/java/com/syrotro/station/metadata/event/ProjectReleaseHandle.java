/*
 * Runs a project release through two chained Spring event listeners. onReleaseProject stores a new
 * project-level version stamped from the current time. It then resets that project version in
 * IndexDefinitionFactoryImpl and publishes ProjectReleasedEvent with the same project and user
 * ids. onProjectRelease handles that event by releasing a version for the project's events and
 * passing each returned version to IndexDefinitionFactoryImpl.
 */
package com.syrotro.station.metadata.event;

import com.syrotro.station.main.common.SysProjectService;
import com.syrotro.station.main.common.model.SysProject;
import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.release.IndexDefinitionFactoryImpl;
import com.syrotro.station.metadata.release.ProjectRelease;
import com.syrotro.station.metadata.service.ProjectEventInfoService;
import com.syrotro.station.metadata.service.ProjectInfoService;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.station.core.tool.utils.SpringUtil;
import org.station.core.tool.utils.TimestampUtil;

/**
 * 项目版本发布
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ProjectReleaseHandle {

    private final ProjectEventInfoService projectEventInfoService;

    private final ProjectInfoService projectInfoService;

    private final SysProjectService sysProjectService;

    @EventListener(ProjectReleasedEvent.class)
    public void onProjectRelease(ProjectReleasedEvent event) {

        log.warn("项目字段结构版本发布事件回调：项目事件版本发布");
        Integer projectId = event.getProjectId();
        // 所有项目事件
        List<ProjectEventInfo> eventInfos = projectEventInfoService.allEventsInProject(projectId);

        // With no events there is nothing to version, so the release ends after the project-level
        // step.
        if (eventInfos.isEmpty()) {  // 项目无事件
            return;
        }

        // A lone event is released even when its eventVersion is null or not positive, and with
        // the flag set to true, unlike the loop below.
        if (eventInfos.size() == 1) {  // 项目单一事件
            ProjectEventInfo eventInfo = eventInfos.get(0);
            String version = projectEventInfoService.releaseVersion(
                    projectId, eventInfo.getId(), event.getUserId(), true);
            IndexDefinitionFactoryImpl.resetEventVersion(projectId, eventInfo.getId(), version);

        } else {  // 项目多个事件
            for (ProjectEventInfo eventInfo : eventInfos) {
                Long eventVersion = eventInfo.getEventVersion();
                // Among several events, only those with a positive eventVersion are released; an
                // event whose eventVersion is null or zero is skipped and gets no new version
                // here.
                if (Objects.isNull(eventVersion) || eventVersion <= 0L) {
                    continue;
                }
                // 事件字段版本号发布
                String version = projectEventInfoService.releaseVersion(
                        projectId, eventInfo.getId(), event.getUserId(), false);
                IndexDefinitionFactoryImpl.resetEventVersion(projectId, eventInfo.getId(), version);
            }
        }
    }

    @EventListener(ReleaseProjectEvent.class)
    public void onReleaseProject(ReleaseProjectEvent event) {

        log.warn("发布项目结构定义");

        String userId = event.getUserId();
        Integer projectId = event.getProjectId();
        SysProject project = sysProjectService.get(projectId);

        ProjectRelease release = new ProjectRelease();
        release.setProjectId(projectId);
        release.setProjectType(project.getType());
        release.setProjectName(project.getTitle());
        release.setFeatures(project.getFeatures());

        // One timestamp serves both the stored release and the string passed to
        // resetProjectVersion, so the two always carry the same version.
        Long currentVersion = TimestampUtil.nowInReadable();
        release.setProjectVersion(currentVersion);

        projectInfoService.releaseVersion(release, userId);
        IndexDefinitionFactoryImpl.resetProjectVersion(projectId, String.valueOf(currentVersion));

        // Published only after releaseVersion and resetProjectVersion have returned, so
        // onProjectRelease sees the new project version already stored.
        ProjectReleasedEvent projectReleasedEvent = new ProjectReleasedEvent(
                this, projectId, userId);
        SpringUtil.publishEvent(projectReleasedEvent);
    }
}
