/*
 * Groups a project ID and an event ID with that event's domain and field settings. It can be
 * filled through setters or all at once by the four-argument constructor.
 */
package com.syrotro.station.metadata.vo;

import com.syrotro.station.metadata.model.ProjectEventDomain;
import com.syrotro.station.metadata.model.ProjectEventField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 项目事件属性
 */
@Getter
@Setter
public class ProjectEventVo {

	/**
	 * 项目ID
	 */
	private Integer projectId;
	/**
	 * 事件ID
	 */
	private Integer eventId;

	private List<ProjectEventDomain> domains;

	private List<ProjectEventField> fields;

	public ProjectEventVo() {
	}

	/**
	 * The lists are kept as the same references, so changes the caller makes to them later show
	 * through this object.
	 */
	public ProjectEventVo(Integer projectId, Integer eventId, List<ProjectEventDomain> domains, List<ProjectEventField> fields) {
		this.projectId = projectId;
		this.eventId = eventId;
		this.domains = domains;
		this.fields = fields;
	}
}
