package com.syrotro.station.elink.vo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 结果解决请求参数
 *
 */
@Getter
@Setter
public class ResultResolveParam {

	/**
	 * 执行任务ID
	 */
	private Integer taskId;

	/**
	 * 结果ID列表
	 */
	private List<Integer> resultIds;

	/**
	 * 问题原因
	 */
	private String questionCause;

}
