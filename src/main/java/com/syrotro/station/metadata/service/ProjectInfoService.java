/*
 * Publishes and serves versioned project definitions. releaseVersion gathers a project's domains
 * and fields and inserts a derived unit field after each field that provides one. It then merges
 * the result with the existing definition, validates it, upserts the ProjectInfo row and stores
 * the whole release as JSON in a ProjectVersion; reads later parse that JSON back through
 * releaseByVersion. releaseVersionWithExists instead installs a ready-made version, refreshes the
 * info row, resets the cached index definition and publishes ProjectReleasedEvent. The remaining
 * methods copy domains and fields into another project or add missing ones, registering unknown
 * field names in the meta field library.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.event.ProjectReleasedEvent;
import com.syrotro.station.metadata.model.MetaField;
import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.model.ProjectInfo;
import com.syrotro.station.metadata.model.ProjectVersion;
import com.syrotro.station.metadata.release.IndexDefinitionFactoryImpl;
import com.syrotro.station.metadata.release.ProjectDomainField;
import com.syrotro.station.metadata.release.ProjectRelease;
import com.syrotro.station.metadata.release.ReleaseBuildContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.tool.utils.SpringUtil;

/**
 * 项目服务
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectInfoService extends IntIdService<ProjectInfo> {
    /** 项目版本服务 */
    private final ProjectVersionService projectVersionService;
    /** 项目分组域服务 */
    private final ProjectDomainService projectDomainService;
    /** 项目字段服务 */
    private final ProjectFieldService projectFieldService;
    /** 发布构建服务 */
    private final ReleaseBuildContext releaseBuildContext;
    /** 元数据域服务 */
    private final MetaDomainService metaDomainService;
    /** 元数据字段服务 */
    private final MetaFieldService metaFieldService;

    /**
     * 更新版本
     * @param projectId 项目ID
     * @param projectName 项目名称
     * @param projectType 项目类型
     * @param features 特性描述
     * @param version 版本号
     * @param userId 操作人ID
     * @return 项目信息
     */
    private ProjectInfo updateVersion(@NonNull Integer projectId, String projectName, String projectType,
                                      String features, Long version, String userId) {
        // The info row uses the project ID as its own primary key, so an existing row is updated
        // in place and a missing one is inserted with that ID.
        ProjectInfo data = get(projectId);
        if (Objects.nonNull(data)) {
            data.setProjectName(projectName);
            data.setProjectType(projectType);
            data.setFeatures(features);
            data.setProjectVersion(version);
            data.setModifyUser(userId);
            int ret = update(data);
            Assert.isTrue(ret == 1, "修改数据失败");
        } else {
            data = new ProjectInfo();
            data.setId(projectId);
            data.setProjectId(projectId);
            data.setProjectName(projectName);
            data.setProjectType(projectType);
            data.setFeatures(features);
            // Partitions, shards and dbName are set only on first creation; later updates leave
            // the stored values as they are.
            data.setPartitions(1);
            data.setShards(5); // 分片数默认
            data.setProjectVersion(version);
            // dbName joins the type prefix, project ID and the first eight characters of the
            // version, e.g. project 7 with version 123456789 gives prefix + "7_12345678"; a
            // version with fewer than eight digits makes substring throw.
            data.setDbName(ProjectInfo.prefix(projectType) + projectId + "_" + version.toString().substring(0,8));
            data.setCreateUser(userId);
            int ret = insertOne(data);
            Assert.isTrue(ret == 1, "新增数据失败");
        }
        return data;
    }

    /**
     * 构建项目分组和字段集合
     * @param projectId 项目ID
     * @return 项目分组和字段集合
     */
    private List<ProjectDomainField> buildDomainFields(Integer projectId) {
        // Both the domain list and the field list must be non-empty, or the release aborts here.
        List<ProjectDomain> domains = projectDomainService.findByProjectId(projectId);
        Assert.notEmpty(domains, "项目分组域列表为空");
        List<ProjectField> fields = projectFieldService.findByProjectId(projectId);
        Assert.notEmpty(fields, "项目字段列表为空");
        List<ProjectDomainField> pdfs = new ArrayList<>();
        // Fields are grouped by domain name, so a field whose domain name matches no domain never
        // reaches the release.
        Map<String, List<ProjectField>> domainFieldsMap = fields.stream().collect(
                Collectors.groupingBy(ProjectField::getDomainName));
        // Sorts the list returned by the domain service in place, by domain type and then by
        // position.
        domains.sort(Comparator.comparing(ProjectDomain::getDomainType).thenComparingInt(ProjectDomain::getPosition));
        for (ProjectDomain domain : domains) {
            List<ProjectField> domainFields = domainFieldsMap.get(domain.getName());
            if (CollectionUtils.isNotEmpty(domainFields)) {
                List<ProjectField> unitFields = new ArrayList<>();
                // Names are captured before any unit field is added, so the duplicate check below
                // sees only the names declared in the domain.
                List<String> fieldNames = domainFields.stream().map(ProjectField::getName).toList();
                for (ProjectField field : domainFields) {
                    // 原字段排序值放大为3倍，单位字段排序值为原字段排序值+1，紧随原字段之后
                    field.setPosition(field.getPosition() * 3);
                    if (Boolean.TRUE.equals(field.getUnitProvided())) {
                        // 防止重复添加单位字段
                        if (!fieldNames.contains(field.getName() + "__UNIT")) {
                            unitFields.add(buildUnitField(field));
                        }
                    }
                }
                if (!unitFields.isEmpty()) {
                    domainFields.addAll(unitFields);
                }
                // After this sort each unit field sits directly after its source field.
                domainFields.sort(Comparator.comparingInt(ProjectField::getPosition));
                ProjectDomainField pdf = new ProjectDomainField(domain, domainFields);
                pdfs.add(pdf);
            }
        }
        // Fails when no domain had any field, even though both lists were non-empty.
        Assert.notEmpty(pdfs, "项目分组域列表为空");
        return pdfs;
    }

    /**
     * 根据字段定义构建单位字段定义，其中ID定义为 10,000,000 + 原来的ID
     * @param field 字段定义
     * @return 单位定义
     */
    private static ProjectField buildUnitField(ProjectField field) {
        ProjectField unit = new ProjectField();
        unit.setId(10000000 + field.getId());
        unit.setProjectId(field.getProjectId());
        unit.setDomainName(field.getDomainName());
        unit.setLabel(field.getLabel() + "单位");
        unit.setName(field.getName() + "__UNIT");
        // Uses the already tripled position, so for original position p the unit lands at 3p+1,
        // between its field at 3p and the next field at 3(p+1).
        unit.setPosition(field.getPosition() + 1);
        unit.setDataType("KEYWORD");
        // A unit field does not provide a unit itself, so it is never expanded again.
        unit.setUnitProvided(false);
        unit.setCreateTime(field.getCreateTime());
        unit.setModifyTime(field.getModifyTime());
        unit.setCreateUser(field.getCreateUser());
        unit.setModifyUser(field.getModifyUser());
        return unit;
    }

    /**
     * 发布项目定义版本：构建分组域字段集合，更新项目信息并保存版本定义
     * @param release 项目发布定义
     * @param userId 操作人ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void releaseVersion(ProjectRelease release, String userId) {
        Integer projectId = release.getProjectId();
        Assert.notNull(projectId, "项目ID为空");
        Assert.notNull(release.getProjectName(), "项目名为空");
        log.warn("项目结构定义版本发布: PID = {}", projectId);
        // 构建域字段集合
        List<ProjectDomainField> domainFields = buildDomainFields(projectId);

        // 检查新版本是否存在字段更新
        ProjectInfo projectInfo = get(projectId);
        if (Objects.nonNull(projectInfo)) {
            // Runs only when an info row already exists; the list returned by the context replaces
            // the freshly built one from here on.
            domainFields = releaseBuildContext.mergeIfMoreFields(projectInfo, domainFields);
        }

        // Domains are attached before validate so validation checks the final field set.
        release.setDomains(domainFields);
        // 发布前校验
        release.validate();

        // 更新项目
        ProjectInfo info = this.updateVersion(projectId, release.getProjectName(),release.getProjectType(),
                release.getFeatures(), release.getProjectVersion(), userId);
        // dbName is taken from the info row, which keeps the name chosen when the row was first
        // created.
        release.setDbName(info.getDbName());
        // 保存项目版本
        ProjectVersion version = new ProjectVersion();
        version.setVersion(release.getProjectVersion());
        version.setProjectId(projectId);
        // The whole release, including domains and dbName, is serialised into the version row;
        // releaseByVersion later parses this JSON back into a ProjectRelease.
        version.setProjectJson(JsonUtil.toJSONString(release));
        projectVersionService.create(version,userId);
        projectVersionService.clearOldVersion(projectId, 0);
    }

    /**
     * 使用给定的版本定义覆盖更新项目定义
     * @param projectId 项目ID
     * @param version 项目版本定义
     */
    public void releaseVersionWithExists(Integer projectId, ProjectVersion version) {
        // All writes in this path are attributed to the fixed user "openapi".
        String userId = "openapi";
        ProjectVersion origin = projectVersionService.findByProjectAndVersion(projectId, version.getVersion());
        // A stored version with the same number is deleted first, so the incoming definition
        // replaces it.
        if (origin != null) {
            projectVersionService.deleteById(origin.getId());
        }
        // Clearing the ID makes create insert a new row instead of reusing the caller's key.
        version.setId(null);
        projectVersionService.create(version, userId);
        // 更新项目定义
        ProjectRelease release = JsonUtil.parseObject(version.getProjectJson(), ProjectRelease.class);
        // Project info is rebuilt from the parsed JSON; unlike releaseVersion, no unit fields are
        // built and no validation runs.
        updateVersion(projectId, release.getProjectName(), release.getProjectType(), release.getFeatures(),
                release.getProjectVersion(), userId);

        // 刷新缓存的项目定义
        IndexDefinitionFactoryImpl.resetProjectVersion(projectId, String.valueOf(release.getProjectVersion()));
        // 发布项目发布事件
        SpringUtil.publishEvent(new ProjectReleasedEvent(this, projectId, userId));
        log.warn("根据云端项目定义版本更新本地项目定义完成#P{}", projectId);
    }

    /**
     * 清除项目定义缓存
     * @param projectId 项目ID
     */
    public void clearReleaseCache(Integer projectId) {
        // An unknown project ID leaves info null, which ends in NullPointerException on the next
        // line.
        ProjectInfo info = get(projectId);
        log.warn("重置项目({})定义版本缓存={}", projectId, info.getProjectVersion());
        IndexDefinitionFactoryImpl.resetProjectVersion(projectId, String.valueOf(info.getProjectVersion()));
    }

    /**
     * 获取项目已发布最新版本定义
     * @param projectId 项目id
     * @return 项目发布版本定义
     */
    @NonNull
    public ProjectRelease currentRelease(@NonNull Integer projectId) {
        return getReleaseLatest(projectId);
    }

    /**
     * copy 项目分组字段定义
     * @param source 模板项目
     * @param targetPid 目标项目ID
     * @param userId 操作人ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void copyProjectFields(@NonNull ProjectRelease source, @NonNull Integer targetPid, String userId) {
        // The target's current domains and fields are loaded once and used to skip what already
        // exists.
        List<ProjectDomain> domains = projectDomainService.findByProjectId(targetPid);
        List<ProjectField> fields = projectFieldService.findByProjectId(targetPid);
        Set<String> domainNames = domains.stream()
                .map(ProjectDomain::getName).collect(Collectors.toSet());
        Map<String, List<ProjectField>> domainFields = fields.stream()
                .collect(Collectors.groupingBy(ProjectField::getDomainName));

        for (ProjectDomainField pdf : source.getDomains()) {
            ProjectDomain pd = pdf.getDomain();
            List<ProjectField> pfs = pdf.getFields();
            String dn = pd.getName();
            List<ProjectField> diffs;
            if (domainNames.contains(dn)) {
                // ListUtils.removeAll keeps the source fields that are not equal to any target
                // field of that domain, so which fields count as new depends on how ProjectField
                // defines equals.
                diffs = ListUtils.removeAll(pfs, domainFields.getOrDefault(dn, Collections.emptyList()));
            } else {
                ProjectDomain domainEnt = new ProjectDomain();
                // ID and project ID are excluded from the copy and the target project ID is set,
                // so the new domain gets its own key.
                BeanUtils.copyProperties(pd, domainEnt, "id", "projectId");
                domainEnt.setProjectId(targetPid);
                projectDomainService.create(domainEnt, userId);
                log.debug("复制分组域: {}", dn);
                // A domain that is new to the target copies all of its fields.
                diffs = pfs;
            }
            if (CollectionUtils.isNotEmpty(diffs)) {
                List<ProjectField> fieldEnts = diffs.stream().map(o -> {
                    ProjectField fieldEnt = new ProjectField();
                    BeanUtils.copyProperties(o, fieldEnt, "id","projectId");
                    fieldEnt.setProjectId(targetPid);
                    return fieldEnt;
                }).collect(Collectors.toList());
                // All new fields of one domain are inserted in a single batch call.
                projectFieldService.insertList(fieldEnts);
                log.debug("复制分组域: {}, 字段数: {}", dn, fieldEnts.size());
            }
        }
    }

    /**
     * 根据项目ID获取项目信息
     * @param projectId 项目ID
     * @return 项目信息
     */
    @NonNull
    public ProjectInfo currentInfo(@NonNull Integer projectId) {
        // Throws NullPointerException naming the project when no info row exists.
        return Objects.requireNonNull(get(projectId), "项目#" + projectId + "#未发布");
    }

    /**
     * 获取项目最新发布版本的定义内容
     * @param projectId 项目ID
     * @return 项目版本定义
     */
    public ProjectRelease getReleaseLatest(@NonNull Integer projectId) {
        ProjectInfo info = Objects.requireNonNull(get(projectId), "项目#" + projectId + "#未发布");
        // The latest release is whichever version number the info row currently points to.
        return releaseByVersion(projectId, info.getProjectVersion());
    }

    /**
     * 获取项目指定版本的定义内容
     * @param version 当前版本号
     * @param projectId 项目ID
     * @return 项目版本定义
     */
    public ProjectRelease releaseByVersion(@NonNull Integer projectId, @NonNull Long version) {
        ProjectVersion pv = projectVersionService.findByProjectAndVersion(projectId, version);
        // A missing version row fails with IllegalArgumentException before any parsing.
        Assert.notNull(pv, "未获取到项目版本定义");
        return JsonUtil.parseObject(pv.getProjectJson(), ProjectRelease.class);
    }

    /**
     * 根据域和字段集合补充项目域和字段定义
     * @param projectId 项目ID
     * @param domainFields 域和字段集合
     * @return 结果描述信息
     */
    public String updateProjectWithDomainFields(Integer projectId, List<ProjectDomainField> domainFields) {
        // Requires a logged-in user; ds and fs count the created domains and fields for the
        // summary text.
        String userId = CurrentUser.getUserIdNonNull();
        int ds = 0, fs = 0;
        List<ProjectDomain> existsDomains = projectDomainService.findByProjectId(projectId);
        Set<String> existsDns = existsDomains.stream().map(ProjectDomain::getName).collect(Collectors.toSet());
        for (ProjectDomainField domainField : domainFields) {
            ProjectDomain domain = domainField.getDomain();
            // A domain is created, exactly as passed in, only when its name is absent from the
            // domains loaded at the start.
            if (existsDns.isEmpty() || !existsDns.contains(domain.getName())) {
                projectDomainService.create(domain, userId);
                ds++;
            }
            // Only NORMAL fields of this domain count as existing, so a soft-deleted field's name
            // is treated as missing.
            List<ProjectField> existsFields = projectFieldService.findByDomainAndProject(domain.getName(), projectId);
            Set<String> exisitFns = existsFields.stream().map(ProjectField::getName).collect(Collectors.toSet());
            for (ProjectField field : domainField.getFields()) {
                if (exisitFns.isEmpty() || !exisitFns.contains(field.getName())) {
                    // A name already in the meta field library dictates the data type; otherwise
                    // the field's own definition is added to the library.
                    MetaField metaField = metaFieldService.findByName(field.getName());
                    // 字段是否在库中已定义
                    if (metaField != null) {
                        field.setDataType(metaField.getDataType());
                    } else {
                        // 元数据字段库补充
                        MetaField item = new MetaField();
                        item.setName(field.getName());
                        item.setLabel(field.getLabel());
                        item.setDataType(field.getDataType());
                        item.setRemark(field.getRemark());
                        item.setCreateUser(userId);
                        metaFieldService.insertOne(item);
                    }
                    // create validates and rejects duplicates, so one bad field throws and stops
                    // the loop.
                    projectFieldService.create(field, userId);
                    fs++;
                }
            }
        }
        return String.format("新增域定义%d，新增字段定义%d", ds, fs);
    }
}
