/*
 * A project plus a list of child projects.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysProject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

public class SysProjectVo extends SysProject {

	private static final long serialVersionUID = 7505727166011794654L;

	public SysProjectVo() {

	}

	/**
	 * Copies matching properties; children stays null until set.
	 */
	public SysProjectVo(final SysProject entity) {
		BeanUtils.copyProperties(entity, this);
	}

	@Getter
	@Setter
	private List<SysProject> children;

}
