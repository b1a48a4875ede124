/*
 * Spring service that keeps the field choices made for one event of a project. Each choice holds a
 * domain name, a field name and a label alias. `modify` rewrites one record. `upsertMultiFields`
 * reconciles a submitted list against the stored rows, which `findByProjectAndEvent` loads, by
 * inserting new entries and soft-deleting stored rows the submission no longer contains.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.ProjectEventField;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.BaseIdDto;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;

import tk.mybatis.mapper.entity.Condition;

/**
 * ProjectEventField
 */
@Service
public class ProjectEventFieldService
        extends IntIdService<ProjectEventField> {
	/**
	 * 更新
	 *
	 * @param data
	 *            ProjectEventField -
	 */
	public void modify(@NonNull ProjectEventField data, String userId) {
		Assert.notNull(data.getId(), "记录ID为空");
		Assert.notNull(data.getProjectId(), "项目ID为空");
		Assert.notNull(data.getEventId(), "事件ID为空");
		Assert.notNull(data.getDomainName(), "分组域名为空");
		Assert.notNull(data.getFieldName(), "字段名为空");
		Assert.notNull(data.getLabelAlias(), "字段中文名为空");

		data.setModifyUser(userId);
		int ret = update(data);
		// Exactly one row must change; a count of 0, for example when no row has this id, makes
		// Spring's Assert throw IllegalArgumentException.
		Assert.isTrue(ret == 1, "修改数据失败");
	}

	public List<ProjectEventField> findByProjectAndEvent(Integer projectId,
	        Integer eventId) {
		// The example object carries only the project and event ids as filter values.
		ProjectEventField query = new ProjectEventField();
		query.setProjectId(projectId);
		query.setEventId(eventId);
		return selectList(query);
	}

	public void upsertMultiFields(List<ProjectEventField> fields,
	        String userId) {
		if (fields.isEmpty()) {
			return;
		}
		// The project and event ids for the whole list come from the first element, so every entry
		// must share them; `modifyEventConfig` sets them on each entry before calling.
		ProjectEventField first = fields.get(0);

		// Rows are matched by `uniqueName`, not by id. For example, submitted {a,b} against stored
		// {b,c} inserts a and deletes c, while b is left untouched, so a changed alias on b is not
		// written here.
		Set<String> fieldNames = fields.stream()
		        .map(ProjectEventField::uniqueName)
		        .collect(Collectors.toSet());
		List<ProjectEventField> origins = findByProjectAndEvent(
		        first.getProjectId(), first.getEventId());
		Set<String> originNames = origins.stream()
		        .map(ProjectEventField::uniqueName)
		        .collect(Collectors.toSet());
		// 新增
		List<ProjectEventField> addList = fields.stream()
		        .filter(i -> !originNames.contains(i.uniqueName()))
		        .peek(i -> i.setCreateUser(userId))
		        .collect(Collectors.toList());
		if (!addList.isEmpty()) {
			int ret = insertList(addList);
			// A short insert count throws, which lets the caller's transaction roll back.
			Assert.isTrue(ret == addList.size(), "数据插入失败");
		}
		// 删除
		List<Integer> removeIds = origins.stream()
		        .filter(i -> !fieldNames.contains(i.uniqueName()))
		        .map(BaseIdDto::getId)
		        .collect(Collectors.toList());
		// The delete is soft: `updateByExampleSelective` writes only the non-null fields of `ent`,
		// namely the status DELETED and the modifier, to every listed id.
		if (!removeIds.isEmpty()) {
			ProjectEventField ent = new ProjectEventField();
			ent.setModifyUser(userId);
			ent.setStatus(IBaseDto.DELETED);
			Condition query = new Condition(ProjectEventField.class);
			query.and().andIn("id", removeIds);
			int ret = mapper.updateByExampleSelective(ent, query);
			Assert.isTrue(ret == removeIds.size(), "数据操作失败");
		}
	}
}
