/*
 * Spring service for the named modules of a project event, each holding a `domainNames` string.
 * `create` and `modify` run the same `validData` checks before writing and assert exactly one
 * affected row. `findAllByProjectAndEvent` lists the modules of one event in NORMAL status,
 * ordered by position.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.ProjectEventModule;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;

import tk.mybatis.mapper.entity.Condition;

/**
 * ProjectEventModule
 */
@Service
public class ProjectEventModuleService
        extends IntIdService<ProjectEventModule> {
	private void validData(@NonNull ProjectEventModule data) {
		Assert.notNull(data.getProjectId(), "项目ID为空");
		Assert.notNull(data.getEventId(), "事件ID为空");
		// Both text checks reject empty and whitespace-only values, not just null.
		Assert.isTrue(StringUtils.isNotBlank(data.getName()), "模块名称为空");
		Assert.isTrue(StringUtils.isNotBlank(data.getDomainNames()), "分组域列表为空");
	}

	/**
	 * 创建
	 */
	public Integer create(@NonNull ProjectEventModule data, String userId) {
		validData(data);

		data.setCreateUser(userId);
		int ret = insertOne(data);
		Assert.isTrue(ret == 1, "新增数据失败");
		return data.getId();
	}

	/**
	 * 更新
	 */
	public void modify(@NonNull ProjectEventModule data, String userId) {
		// The id is checked only on modify, because create leaves it to the insert.
		Assert.notNull(data.getId(), "记录ID为空");
		validData(data);

		data.setModifyUser(userId);
		int ret = update(data);
		Assert.isTrue(ret == 1, "修改数据失败");
	}

	/**
	 * 查询项目事件模块
	 */
	public List<ProjectEventModule> findAllByProjectAndEvent(Integer projectId,
	        Integer eventId) {
		// Soft-deleted modules are excluded, and results come back in ascending `position` order.
		Condition condition = new Condition(ProjectEventModule.class);
		condition.createCriteria()
		        .andEqualTo("status", IBaseDto.NORMAL)
		        .andEqualTo("projectId", projectId)
		        .andEqualTo("eventId", eventId);
		condition.orderBy("position").asc();
		return selectList(condition);
	}
}
