package com.syrotro.station.elink.task;

/**
 * 任务处理类
 */
public interface TaskHander extends TaskExecutor {

	/**
	 * 任务名
	 */
	String taskName();

}
