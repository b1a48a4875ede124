package com.syrotro.station.metadata.release;

import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.model.ProjectInfo;

import java.util.List;

/**
 * Supplies extra domains for a release. Null or empty results add nothing, and domains whose name
 * already exists are skipped by ReleaseBuildContext.
 */
public interface ReleaseFieldProvider {

    /**
     * 获取项目下拓展字段
     *
     * @param projectInfo 项目信息
     * @return 项目下拓展的字段
     */
    List<ProjectDomainField> getByProject(ProjectInfo projectInfo);

    /**
     * 获取项目事件下拓展字段
     *
     * @param projectInfo 项目信息
     * @param eventInfo   事件信息
     * @return 事件下拓展的字段
     */
    List<ProjectDomainField> getByProjectAndEvent(ProjectInfo projectInfo, ProjectEventInfo eventInfo);
}
