/*
 * Contract for recording push results. Only logging must be implemented. Every query and cleanup
 * default throws, either IllegalStateException or, for the baseId lookup, CodedException with code
 * 500101, so an implementation supports an operation only by overriding it.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.elink.task.model.PushLog;
import com.syrotro.station.elink.task.model.StatusCountPair;

import java.util.List;

import org.easydoc.index.internal.IndexDefinition;
import org.station.core.exception.CodedException;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

/**
 * 任务日志接口
 */
public interface EtlTaskLogger {

    void logging(IndexDefinition definition, PushLog pushLog);

    default List<StatusCountPair> batchStatusInfo(Integer projectId, Integer hospitalId, Long batch) {
        throw new IllegalStateException("当前环境不支持状态数据查看！！");
    }


    default PageResult<PushLog> findErrorLogsByPage(PageQuery<PushLog> pageQuery) {
        throw new IllegalStateException("当前环境不支持推送错误数据查看！！");
    }

    default List<PushLog> findTaskLogsByBaseId(String baseId) {
        throw new CodedException("500101", "不支持该操作！");
    }

    default void clearLogsByBatch(Integer projectId, Long endTime) {
        throw new IllegalStateException("当前环境不支持推送日志清理操作！！");
    }

    default void clearLogsAll() {
        throw new IllegalStateException("当前环境不支持推送日志清理操作！！");
    }
}
