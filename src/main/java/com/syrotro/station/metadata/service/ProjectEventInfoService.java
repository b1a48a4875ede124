/*
 * Spring service for the events of a project: basic create, modify and list operations, saving an
 * event's domain and field selection, and publishing versions. `releaseVersion` asks
 * `buildEventRelease` to derive an event release from the project's latest release. Unless
 * `single` is set, that release is narrowed to the event's chosen domains and fields. It is
 * stamped with a time-based version, recorded on the event row and stored as JSON in the version
 * table, and then older versions are cleared. `currentRelease` and `releaseByVersion` parse that
 * JSON back. `clearReleaseCache` resets the version held by `IndexDefinitionFactoryImpl`.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.DomainType;
import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.model.ProjectEventDomain;
import com.syrotro.station.metadata.model.ProjectEventField;
import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.model.ProjectInfo;
import com.syrotro.station.metadata.model.ProjectVersion;
import com.syrotro.station.metadata.release.IndexDefinitionFactoryImpl;
import com.syrotro.station.metadata.release.ProjectDomainField;
import com.syrotro.station.metadata.release.ProjectEventRelease;
import com.syrotro.station.metadata.release.ProjectRelease;
import com.syrotro.station.metadata.release.ReleaseBuildContext;
import com.syrotro.station.metadata.vo.ProjectEventVo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.model.BaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.tool.utils.TimestampUtil;

import tk.mybatis.mapper.entity.Condition;

/**
 * ProjectEventInfo
 */
@Slf4j
@Service
@AllArgsConstructor
public class ProjectEventInfoService
        extends IntIdService<ProjectEventInfo> {
	/**
	 * Collaborators are injected through the Lombok all-args constructor.
	 */
	private final ProjectInfoService projectInfoService;
	private final ProjectVersionService projectVersionService;
	private final ProjectEventDomainService eventDomainService;
	private final ProjectEventFieldService eventFieldService;
	private final ReleaseBuildContext releaseBuildContext;

	/**
	 * 创建项目事件信息
	 *
	 * @param data
	 *            ProjectEventInfo -
	 */
	public Integer create(@NonNull ProjectEventInfo data, String userId) {
		Assert.notNull(data.getProjectId(), "项目ID为空");
		// The name must be non-blank, so an empty or whitespace-only name is rejected, not just
		// null.
		Assert.isTrue(StringUtils.isNotBlank(data.getName()), "患者事件名称为空");
		Assert.isTrue(StringUtils.isNotBlank(data.getDiseaseType()),
		        "数据源类型为空");

		data.setCreateUser(userId);
		int ret = insertOne(data);
		Assert.isTrue(ret == 1, "新增数据失败");
		// Returns the id as it stands on `data` after `insertOne`.
		return data.getId();
	}

	public void modify(@NonNull ProjectEventInfo data, String userId) {
		Assert.notNull(data.getId(), "记录ID为空");
		Assert.notNull(data.getProjectId(), "项目ID为空");
		Assert.isTrue(StringUtils.isNotBlank(data.getName()), "患者事件名称为空");
		Assert.isTrue(StringUtils.isNotBlank(data.getDiseaseType()),
		        "数据源类型为空");

		data.setModifyUser(userId);
		int ret = update(data);
		Assert.isTrue(ret == 1, "修改数据失败");
	}

	public List<ProjectEventInfo> allEventsInProject(
	        @NonNull Integer projectId) {
		// Only rows in NORMAL status are listed, in ascending `position` order; `getMainEvent`
		// relies on this order.
		Condition condition = new Condition(ProjectEventInfo.class);
		condition.createCriteria()
		        .andEqualTo("projectId", projectId)
		        .andEqualTo("status", BaseDto.NORMAL);
		condition.orderBy("position").asc();
		return selectList(condition);
	}

	public List<ProjectEventInfo> activeEventsInProject(
	        @NonNull Integer projectId) {
		// An event counts as active only when it has been published (`eventVersion` non-null and
		// above 0) and `enabled` equals 1.
		return allEventsInProject(projectId).stream()
		        .filter(
		                i -> Objects.nonNull(i.getEventVersion())
		                        && i.getEventVersion() > 0L)
		        .filter(i -> Objects.equals(i.getEnabled(), (short) 1))
		        .collect(Collectors.toList());
	}

	/**
	 * 查询事件配置信息
	 */
	public ProjectEventVo eventConfig(Integer projectId, Integer eventId) {
		List<ProjectEventDomain> domains = eventDomainService
		        .findByProjectAndEvent(projectId, eventId);
		List<ProjectEventField> fields = eventFieldService
		        .findByProjectAndEvent(projectId, eventId);
		return new ProjectEventVo(projectId, eventId, domains, fields);
	}

	/**
	 * Domains and fields are saved in one transaction, so a failed field upsert also rolls back
	 * the domain changes.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyEventConfig(@NonNull ProjectEventVo data, String userId) {
		Assert.notNull(data.getProjectId(), "项目ID为空");
		Assert.notNull(data.getEventId(), "事件ID为空");
		Assert.notEmpty(data.getDomains(), "至少选定一个分组域");
		Assert.notEmpty(data.getFields(), "至少选定一个字段");

		Integer projectId = data.getProjectId();
		Integer eventId = data.getEventId();
		List<ProjectEventDomain> domains = data.getDomains();
		// The ids from the request are stamped onto every entry, because each upsert takes its
		// project and event from its first element.
		for (ProjectEventDomain domain : domains) {
			domain.setProjectId(projectId);
			domain.setEventId(eventId);
		}
		eventDomainService.upsertMultiDomains(domains, userId);

		List<ProjectEventField> fields = data.getFields();
		for (ProjectEventField field : fields) {
			field.setProjectId(projectId);
			field.setEventId(eventId);
		}
		eventFieldService.upsertMultiFields(fields, userId);
	}

	private void updateVersion(@NonNull Integer eventId, Long version,
	        Long projectVersion, String userId) {
		// The update entity carries only the id, both version numbers and the modifier.
		ProjectEventInfo data = new ProjectEventInfo();
		data.setId(eventId);
		data.setEventVersion(version);
		data.setProjectVersion(projectVersion);
		data.setModifyUser(userId);
		int ret = update(data);
		Assert.isTrue(ret == 1, "修改数据失败");
	}

	/**
	 * 构造 ProjectEventRelease
	 */
	private ProjectEventRelease buildEventRelease(@NonNull Integer projectId,
	        @NonNull Integer eventId, boolean single) {
		// Every release starts from the latest published project release, which supplies the name,
		// database, version and features.
		ProjectRelease release = projectInfoService
		        .getReleaseLatest(projectId);

		ProjectEventRelease eventRelease = new ProjectEventRelease();
		eventRelease.setProjectId(projectId);
		eventRelease.setProjectName(release.getProjectName());
		eventRelease.setDbName(release.getDbName());
		eventRelease.setProjectVersion(release.getProjectVersion());
		eventRelease.setFeatures(release.getFeatures());
		eventRelease.setEventId(eventId);
		// In single mode the project's full domain list is used as is, without filtering, sorting
		// or merging.
		if (single) {
			eventRelease.setDomains(release.getDomains());
			return eventRelease;
		}

		List<ProjectEventDomain> eventDomains = eventDomainService
		        .findByProjectAndEvent(projectId, eventId);
		List<ProjectEventField> eventFields = eventFieldService
		        .findByProjectAndEvent(projectId, eventId);

		// Event fields are grouped by domain name, so each project domain can look up its selected
		// fields.
		Map<String, List<ProjectEventField>> eDomainFieldsMap = eventFields
		        .stream().collect(Collectors
		                .groupingBy(ProjectEventField::getDomainName));

		List<ProjectDomainField> eventPdfs = new ArrayList<>(
		        eventDomains.size());
		for (ProjectDomainField pdf : release.getDomains()) {
			ProjectDomain pd = pdf.getDomain();
			String domainName = pd.getName();
			Short domainType = pd.getDomainType();

			// Patient and patient-extension domains are always kept whole. Other domains are kept
			// only if the event selected at least one of their fields.
			if (Objects.equals(domainType,
			        Short.valueOf(DomainType.PATIENT.getCode()))
			        || Objects.equals(domainType,
			                Short.valueOf(DomainType.PATIENT_EXT.getCode()))) {
				eventPdfs.add(pdf);
			} else {
				List<ProjectEventField> pefs = eDomainFieldsMap
				        .get(domainName);
				if (CollectionUtils.isNotEmpty(pefs)) {
					// 过滤
					List<ProjectField> pfs = new ArrayList<>(pefs.size());
					// A field survives only if an event field has the same name, and it takes that
					// field's alias as its label. For example, project fields x, y and z with
					// event choices x (alias X1) and z leave x labelled X1 and z, in the project's
					// order.
					for (ProjectField pf : pdf.getFields()) {
						pefs.stream()
						        .filter(pef -> Objects.equals(
						                pef.getFieldName(), pf.getName()))
						        .findFirst().ifPresent(f -> {
							        pf.setLabel(f.getLabelAlias());
							        pfs.add(pf);
						        });
					}
					// These calls change the domain objects of the fetched release in place. The
					// domain label becomes the alias of the first event domain with the same name,
					// and stays unchanged if none matches.
					pdf.setFields(pfs);
					// 中文别名
					eventDomains.stream()
					        .filter(ped -> Objects
					                .equals(ped.getDomainName(), domainName))
					        .findFirst()
					        .ifPresent(d -> pd.setLabel(d.getLabelAlias()));
					eventPdfs.add(pdf);
				}
			}
		}
		// 排序
		Comparator<ProjectDomainField> comparator = Comparator
		        .comparing(i -> i.getDomain().getDomainType());
		// Domains are sorted by type and then by position, so type 1 at position 5 comes before
		// type 2 at position 0.
		eventPdfs.sort(comparator
		        .thenComparing(i -> i.getDomain().getPosition()));

		// 合并更多字段
		ProjectEventInfo eventInfo = this.get(eventId);
		ProjectInfo projectInfo = projectInfoService.get(projectId);
		// The merged list from `mergeIfMoreFields` replaces the filtered one.
		eventPdfs = releaseBuildContext.mergeIfMoreFields(projectInfo,
		        eventInfo, eventPdfs);

		eventRelease.setDomains(eventPdfs);
		return eventRelease;
	}

	/**
	 * 定义版本发布
	 *
	 * @param projectId
	 *            -
	 * @param eventId
	 *            -
	 */
	@Transactional(rollbackFor = Exception.class)
	public String releaseVersion(@NonNull Integer projectId,
	        @NonNull Integer eventId, String userId, boolean single) {
		Assert.notNull(projectId, "项目ID为空");
		Assert.notNull(eventId, "患者事件ID为空");
		log.info("项目事件结构定义版本发布: PID = {}, EID = {}", projectId, eventId);

		ProjectEventInfo eventInfo = this.get(eventId);
		Assert.notNull(eventInfo, "项目事件信息获取失败");

		// One time-based value serves as the event version, the version-table key and the returned
		// string.
		Long currentVersion = TimestampUtil.nowInReadable();

		ProjectEventRelease eventRelease = buildEventRelease(projectId,
		        eventId, single);
		eventRelease.setEventName(eventInfo.getName());
		eventRelease.setEventVersion(currentVersion);
		// The release is validated before any write, so a failure leaves the event row and the
		// version table untouched.
		eventRelease.validate();

		// 更新版本
		updateVersion(eventId, currentVersion,
		        eventRelease.getProjectVersion(), userId);

		// 版本表
		ProjectVersion version = new ProjectVersion();
		// Writes happen in order within one transaction: the event row's versions, then the new
		// version row, then cleanup of older versions.
		version.setVersion(currentVersion);
		version.setProjectId(projectId);
		version.setEventId(eventId);
		// The serialized release is what `releaseByVersion` later parses back.
		version.setProjectJson(JsonUtil.toJSONString(eventRelease));
		projectVersionService.create(version, userId);

		// 清除旧版本
		projectVersionService.clearOldVersion(projectId, eventId);
		return String.valueOf(currentVersion);
	}

	public void clearReleaseCache(@NonNull Integer projectId,
	        @NonNull Integer eventId) {
		ProjectEventInfo info = get(eventId);
		log.warn("重置项目({})事件({})版本={}", projectId, eventId,
		        info.getEventVersion());
		// The currently recorded event version, converted to a string, is passed to the factory's
		// reset.
		IndexDefinitionFactoryImpl.resetEventVersion(projectId, eventId,
		        String.valueOf(info.getEventVersion()));
	}

	@NonNull
	public ProjectEventRelease currentRelease(@NonNull Integer projectId,
	        @NonNull Integer eventId) {
		ProjectEventInfo info = get(eventId);
		// Only events with a published version above 0 have a current release.
		Assert.isTrue(info != null && info.getEventVersion() > 0L,
		        "当前项目事件未发布任何版本");
		return releaseByVersion(projectId, eventId, info.getEventVersion());
	}

	@NonNull
	public ProjectEventInfo currentInfo(@NonNull Integer projectId,
	        @NonNull Integer eventId) {
		ProjectEventInfo info = get(eventId);
		// Unlike `currentRelease`, a null version is checked explicitly before the comparison.
		Assert.isTrue(info != null && info.getEventVersion() != null
		        && info.getEventVersion() > 0L, "当前项目事件未发布任何版本");
		return info;
	}

	public ProjectEventRelease releaseByVersion(@NonNull Integer projectId,
	        @NonNull Integer eventId, @NonNull Long version) {
		ProjectVersion pv = projectVersionService
		        .findByProjectAndEventAndVersion(projectId, eventId, version);
		// A missing version row throws instead of returning null.
		Assert.notNull(pv, "未获取到版本数据");
		return JsonUtil.parseObject(pv.getProjectJson(),
		        ProjectEventRelease.class);
	}

	public ProjectEventInfo getMainEvent(Integer projectId) {
		List<ProjectEventInfo> infos = allEventsInProject(projectId);
		// A single normal event is returned whatever its `main` flag. Otherwise the first event
		// flagged main, in position order, is returned, or null if none is flagged or the project
		// has no events.
		if (infos.size() == 1) {
			return infos.get(0);
		} else {
			return allEventsInProject(projectId).stream()
			        .filter(o -> Boolean.TRUE.equals(o.getMain())).findFirst()
			        .orElse(null);
		}
	}
}
