/*
 * Mapping filter view that also carries a project id and a configuration id alongside the
 * inherited filter fields.
 */
package com.syrotro.station.elink.vo;

import com.syrotro.station.elink.model.MappingFilter;

import lombok.Getter;
import lombok.Setter;

/**
 * 过滤条件视图对象
 *
 */
@Getter
@Setter
public class MappingFilterVo extends MappingFilter {
	private static final long serialVersionUID = 4013410624189264017L;

	/**
	 * 项目ID
	 */
	private Integer projectId;

	/**
	 * 配置ID
	 */
	private Integer configId;

}
