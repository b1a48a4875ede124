package com.syrotro.station.elink.task;

import com.syrotro.station.elink.model.TransformTask;

import org.springframework.lang.NonNull;

/**
 * 任务执行器
 */
public interface TaskExecutor {

    /**
     * 任务执行回调 Runnable ，返回 null 代表任务执行成功，抛出异常代表任务执行失败
     *
     * @param task         初始化后的任务对象， 可从中获取任务id、任务名等
     * @return 回调 Runnable
     */
    Runnable execute(@NonNull final TransformTask task);

}
