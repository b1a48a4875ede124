/*
 * Calls TaskSchedule's ticks directly, built from the same beans the application wires, so that
 * each scheduling decision can be checked step by step. The first test shows that etlTaskMonitor
 * starts nothing while maxTask is 0, and that it starts the condition push before the test push.
 * The second shows that etlGlobalMonitor runs a created emr_data_monitor task, which picks up a
 * history inserted after the task was made. maxTask lives in a shared config bean, so it is
 * restored in a finally block.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.syrotro.station.elink.task.TaskHanderFactory;
import com.syrotro.station.elink.task.TaskService;
import com.syrotro.station.elink.task.config.TaskConfig;
import com.syrotro.station.elink.task.schedule.TaskSchedule;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** The schedule is off in tests: its ticks are called here as the scheduler calls them. */
class TaskScheduleTest extends EtlTestSupport {
    @Autowired
    private TaskConfig config;
    @Autowired
    private TaskService taskService;
    @Autowired
    private ThreadPoolTaskExecutor elinkTaskExecutor;
    @Autowired
    private TaskHanderFactory taskHanderFactory;

    private TaskSchedule schedule() {
        // A new schedule each call, but the config, service and executor are the shared beans.
        return new TaskSchedule(config, taskService, elinkTaskExecutor, taskHanderFactory);
    }

    private boolean created(int taskId) {
        return taskRow(taskId).get("task_status").equals("created");
    }

    @Test
    void eachTickStartsOneConditionPushBeforeAnyTestPushWhileTheExecutorHasRoom() throws Exception {
        emr(null);
        Etl etl = etl();
        int test = task(etl, "test_pushing", Map.of("totalLimit", 1));
        int push = task(etl, "condition_push", Map.of());
        TaskSchedule schedule = schedule();
        Integer maxTask = config.getMaxTask();
        // With room for no tasks, the tick must leave the push in created.
        config.setMaxTask(0);
        try {
            schedule.etlTaskMonitor();
            assertThat(created(push)).isTrue();
        } finally {
            // This runs even if the assertion fails, so other tests see the original limit.
            config.setMaxTask(maxTask);
        }
        // The tick repeats until the push leaves created; the test push is checked right after, so
        // it is still waiting at that point.
        runUntil(() -> {
            schedule.etlTaskMonitor();
            return !created(push);
        });
        assertThat(created(test)).isTrue();
        assertThat(finished(push)).containsEntry("task_status", "succeed").containsEntry("done_count", 4);
        runUntil(() -> {
            schedule.etlTaskMonitor();
            return !created(test);
        });
        assertThat(finished(test)).containsEntry("task_status", "succeed").containsEntry("done_count", 1);
    }

    @Test
    void theNightlyMonitorRunsTheCreatedMonitorTasks() throws Exception {
        emr(null);
        Etl etl = etl();
        int monitor = task(etl, "emr_data_monitor", Map.of());
        Object createLeft = taskRow(monitor).get("create_left");
        // This adds a fifth history, for P002, after the monitor task already exists.
        jdbc.update("insert into " + EMR + ".h7_visit values (5,'P002','2026-06-01','哮喘',null,'2026-06-01','2026-06-01')");
        // one night's run starts every created monitor task once
        schedule().etlGlobalMonitor();
        // The run is over once create_left has changed and the task is back in created.
        await(() -> !taskRow(monitor).get("create_left").equals(createLeft) && created(monitor));
        // Only histories 4 and 5 are stored by this run.
        assertThat(docs("mhs", Map.of("projectId", etl.projectId())).get("items").findValuesAsText("uniqueSource"))
            .containsExactlyInAnyOrder("4", "5");
        ok(put("/api/elink/task/cancel").param("id", "" + monitor));
    }
}
