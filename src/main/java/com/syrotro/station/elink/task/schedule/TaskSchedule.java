/*
 * Polls for transform tasks on two schedules and hands each locked task to the handler factory.
 * Every ten seconds, after a thirty-second start delay, etlTaskMonitor tries to lock one
 * condition_push task, falling back to test_pushing. It skips the round when the executor's active
 * thread count has reached the configured maximum. etlGlobalMonitor runs on a configurable cron,
 * by default 03:00 daily, and keeps locking and executing emr_data_monitor tasks until none is
 * left. The bean exists only when station.elink.schedule.enabled is true.
 */
package com.syrotro.station.elink.task.schedule;

import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.task.TaskHanderFactory;
import com.syrotro.station.elink.task.TaskService;
import com.syrotro.station.elink.task.config.TaskConfig;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 定时任务
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "station.elink.schedule", name = "enabled", havingValue = "true")
@AllArgsConstructor
public class TaskSchedule {

    private final TaskConfig config;
    private final TaskService taskService;
    private final ThreadPoolTaskExecutor elinkTaskExecutor;
    private final TaskHanderFactory taskHanderFactory;

    /**
     * 轮询条件推送任务，没有时再取测试推送任务
     */
    @Scheduled(fixedRate = 10000 , initialDelay = 30000)
    public void etlTaskMonitor() {
        // Checked before any lock is taken, so a full pool leaves tasks unclaimed for a later
        // tick.
        if (elinkTaskExecutor.getActiveCount() >= config.getMaxTask()) {
            return;
        }
        TransformTask task;
        try {
            task = taskService.getOneByNameThenLock("condition_push");
            if (task == null) {
                task = taskService.getOneByNameThenLock("test_pushing");
            }
        } catch (Exception e) {
            log.error("获取任务记录异常：", e);
            return;
        }
        if (task == null) {
            return;
        }
        taskHanderFactory.execute(task);
    }

    /**
     * 依次执行所有待处理的数据监控任务，直到没有可锁定的任务
     */
    @Scheduled(cron = "${station.elink.task.monitor.cron:0 0 3 1/1 * ?}")
    public void etlGlobalMonitor() {
        TransformTask task;
        // The loop ends only when no task can be locked; an exception from the lock call leaves
        // this method, unlike in etlTaskMonitor.
        while (true) {
            task = taskService.getOneByNameThenLock("emr_data_monitor");
            if (task == null) {
                break;
            }
            taskHanderFactory.execute(task);
        }
    }
}
