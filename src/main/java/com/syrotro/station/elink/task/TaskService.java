package com.syrotro.station.elink.task;

import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.elink.model.TransformTask;

import java.util.Date;

import org.springframework.lang.NonNull;

/**
 * Task state store keyed by task id. TaskHanderFactory calls start before running a handler, then
 * success or fail. costTime is in milliseconds, measured from just before start.
 */
public interface TaskService {

    /**
     * 记录总数
     *
     * @param taskId 任务id
     * @param count  数量
     */
    void recordTotal(@NonNull Integer taskId, int count);

    /**
     * 记录数
     *
     * @param taskId        任务id
     * @param successCount  成功数量
     * @param totalCount    总数量
     */
    void recordRate(@NonNull Integer taskId, int successCount, int totalCount);


    /**
     * 开始
     *
     * @param taskId    任务id
     * @param startTime 开始时间
     */
    void start(@NonNull Integer taskId, Date startTime);

    /**
     * 成功
     *
     * @param taskId    任务id
     * @param costTime  耗时
     * @param message   成功提示信息
     */
    void success(@NonNull Integer taskId, long costTime, String message);
    /**
     * 重置为创建状态
     */
    void resetToCreated(@NonNull Integer taskId);
    /**
     * 是否取消
     */
    boolean isCanceled(@NonNull Integer taskId);

    /**
     * 失败
     *
     * @param taskId    任务id
     * @param costTime  耗时
     * @param message   失败提示信息
     */
    void fail(@NonNull Integer taskId, long costTime, String message);

    /**
     * 查到的任务并加锁, 锁用完, 请及时解锁
     * @param name taskName
     * @return task
     */
    TransformTask getOneByNameThenLock(@NonNull String name);

    /**
     * 查到的任务并加锁, 锁用完, 请及时解锁
     * @param name taskName
     * @return task
     */
    TransformTask getOneByNameAndStatusThenLock(@NonNull String name, @NonNull TaskStatus status);

}
