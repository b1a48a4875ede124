/*
 * Polls for export tasks every 3 seconds, and only when station.research.output.enabled is "true",
 * since otherwise the bean is not created. Each tick claims at most one task through
 * getOneWithLock and hands it to the factory's async path. Because of that handoff, the scheduler
 * thread returns at once instead of waiting for the file to be produced.
 */
package com.syrotro.station.research.output.schedule;

import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.DocsOutputHandlerFactory;
import com.syrotro.station.research.service.OutputTaskRecordService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 导出任务定时执行
 *
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "station.research.output", name = "enabled", havingValue = "true")
public class DocsOutputTaskSchedule {
    private final DocsOutputHandlerFactory handlerFactory;
    private final OutputTaskRecordService outputTaskRecordService;

    public DocsOutputTaskSchedule(DocsOutputHandlerFactory handlerFactory, OutputTaskRecordService outputTaskRecordService) {
        this.handlerFactory = handlerFactory;
        this.outputTaskRecordService = outputTaskRecordService;
        log.info("数据研究：导出记录定时任务初始化完成");
    }

    /**
     * 定时任务，每3s执行一次
     */
    @Scheduled(fixedRate = 3000)
    public void taskSchedule() {
        OutputTaskRecord task = outputTaskRecordService.getOneWithLock();
        // A null result means no task was claimed on this tick.
        if (task != null) {
            handlerFactory.doOutputAsync(task);
        }
    }
}
