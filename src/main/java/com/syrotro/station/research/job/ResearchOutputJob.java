/*
 * Runs as the xxl-job researchOutputJobHandler. Each run takes at most one export task record from
 * OutputTaskRecordService and hands it to DocsOutputHandlerFactory.doOutputSync. When the service
 * returns null, the run does nothing.
 */
package com.syrotro.station.research.job;

import com.xxl.job.core.handler.annotation.XxlJob;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.DocsOutputHandlerFactory;
import com.syrotro.station.research.service.OutputTaskRecordService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 导出任务 job
 *
 */
@Slf4j
@Component
public class ResearchOutputJob{

	private final DocsOutputHandlerFactory handlerFactory;
	private final OutputTaskRecordService outputTaskRecordService;

	/**
	 * An explicit constructor instead of the Lombok one, so that bean creation can be logged.
	 */
	public ResearchOutputJob(DocsOutputHandlerFactory handlerFactory, OutputTaskRecordService outputTaskRecordService) {
		this.handlerFactory = handlerFactory;
		this.outputTaskRecordService = outputTaskRecordService;
		log.info("数据研究：导出记录xxljob模块初始化完毕");
	}

	@XxlJob("researchOutputJobHandler")
	public void researchOutputJobHandler() {
		// Only one record is taken per run. A backlog is worked through one task per job trigger.
		OutputTaskRecord task = outputTaskRecordService.getOneWithLock();
		if (task != null) {
			handlerFactory.doOutputSync(task);
		}
	}

}
