/*
 * Stores push logs in MySQL through PushLogMapper, filling placeholder ids before each insert. It
 * also supports batch status counts, paged error lookup, lookup by baseId, and cleanup by project
 * and batch or of all logs.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.elink.task.mapper.PushLogMapper;
import com.syrotro.station.elink.task.model.PushLog;
import com.syrotro.station.elink.task.model.StatusCountPair;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.util.DocIdUtil;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.mysql.service.SimpleService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

@RequiredArgsConstructor
@Component
@Slf4j
public class EtlTaskLoggerMysqlImpl extends SimpleService<PushLog, String> implements EtlTaskLogger {

    private final PushLogMapper pushLogMapper;


    @Override
    public void logging(IndexDefinition definition, PushLog pushLog) {

        // Any id already on the log is overwritten with a fresh UUID, so each call inserts a new
        // row.
        pushLog.setId(DocIdUtil.getUUID());

        // pushOne sets rootId and baseId only on success, so failed pushes are stored with rootId
        // "0" and baseId "1". As a result, findTaskLogsByBaseId("1") returns all of them.
        if (pushLog.getRootId() == null) {
            pushLog.setRootId("0");
        }
        if (pushLog.getBaseId() == null) {
            pushLog.setBaseId("1");
        }

        if (log.isDebugEnabled()) {
            log.debug("数据推送结果日志: {}", pushLog);
        }
        pushLogMapper.insert(pushLog);

    }

    @Override
    public List<StatusCountPair> batchStatusInfo(Integer projectId, Integer hospitalId, Long batch) {
        return pushLogMapper.batchStatusInfo(projectId, hospitalId, batch);
    }


    @Override
    public PageResult<PushLog> findErrorLogsByPage(PageQuery<PushLog> pageQuery) {
        // A page request without a query object fails fast here, before any select is issued.
        Assert.notNull(pageQuery.getQuery(), "查询对象为空");
        return this.selectPage(pageQuery);
    }

    @Override
    public List<PushLog> findTaskLogsByBaseId(String baseId) {
        // Results are ordered newest first by timestamp.
        return pushLogMapper.selectByExample(Example.builder(PushLog.class)
                .where(Sqls.custom().andEqualTo("baseId", baseId))
                .orderByDesc("timestamp")
                .build());
    }


    /**
     * Runs on the elinkTaskExecutor pool, so the call returns before the delete finishes. It
     * removes the project's rows whose batch is less than or equal to endTime.
     */
    @Async("elinkTaskExecutor")
    @Override
    public void clearLogsByBatch(Integer projectId, Long endTime) {
        pushLogMapper.deleteByExample(Example.builder(PushLog.class)
                .where(Sqls.custom()
                        .andEqualTo("projectId", projectId)
                        .andLessThanOrEqualTo("batch", endTime))
                .build());
    }

    @Override
    public void clearLogsAll() {
        pushLogMapper.clearAllLogs();
    }
}
