/*
 * Collects every TaskHander bean by its task name and runs a TransformTask through the handler
 * whose name matches the task's name, reporting progress to TaskService. executeTask looks up the
 * handler, marks the task as started, and then takes one of two paths: if the handler returns null
 * it records success itself, otherwise it runs the returned Runnable. Any exception is logged and
 * recorded as a failure with the elapsed milliseconds. execute runs this work on the
 * elinkTaskExecutor pool through Spring's @Async, while executeSync runs it on the caller's
 * thread.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.elink.model.TransformTask;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class TaskHanderFactory {

    private final TaskService taskService;

    public TaskHanderFactory(final TaskService taskService, final List<TaskHander> taskHanders) {
        this.taskService = taskService;
        List<TaskHander> handers = taskHanders == null ? Collections.emptyList() : taskHanders;
        for (TaskHander hander : handers) {
            String name = hander.taskName();
            // If two handlers return the same taskName, construction fails with
            // IllegalArgumentException rather than one handler silently replacing the other.
            Assert.isNull(handerMap.get(name), "同名任务处理类已存在，请重新命名");
            handerMap.put(name, hander);
        }
        log.info("任务执行器：{}", handerMap.keySet());
    }

    /**
     * The map is static, so this name registry is shared by every instance of the class and is
     * filled in by the constructor.
     */
    private static final Map<String, TaskHander> handerMap = new HashMap<>();

    public TaskHander instance(String name) {
        TaskHander hander = handerMap.get(name);
        Assert.notNull(hander, "未找到任务处理类");
        return hander;
    }

    private void executeTask(final TransformTask task) {
        String taskName = task.getTaskName();
        Integer taskId = task.getId();
        long start = System.currentTimeMillis();
        try {
            // The lookup happens inside the try, so an unknown name is recorded through fail
            // without start ever being called.
            TaskHander hander = instance(taskName);
            log.info("##任务开始执行：taskName ={}, ID = {}", taskName, taskId);
            taskService.start(taskId, new Date());
            Runnable callback = hander.execute(task);
            // When a callback is returned, it runs on this thread and no success is recorded here.
            if (Objects.isNull(callback)) {
                taskService.success(taskId, (System.currentTimeMillis() - start), "执行成功");
            } else {
                callback.run();
            }
            log.info("##任务执行成功：taskName ={}, ID = {}", taskName, taskId);
        } catch (Exception e) {
            log.error(String.format("##任务执行失败：taskName = %s, ID = %s", taskName, taskId), e);
            taskService.fail(taskId, (System.currentTimeMillis() - start), e.getMessage());
        }
    }

    @Async("elinkTaskExecutor")
    public void execute(final TransformTask task){
        executeTask(task);
    }

    public void executeSync(final TransformTask task){
        executeTask(task);
    }

}
