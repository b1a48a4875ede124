package com.syrotro.station.elink.vo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 映射复制请求参数
 *
 */
@Getter
@Setter
public class MappingCopyParam {

	/**
	 * 源映射管理id
	 */
	private Integer sourceId;

	/**
	 * 目标映射管理id
	 */
	private Integer targetId;

	/**
	 * 选择的复制映射类型
	 */
	private List<String> types;
}
