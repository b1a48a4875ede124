/*
 * Writes each push log's toString at info level, and leaves every query and cleanup call on the
 * throwing defaults.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.elink.task.model.PushLog;

import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.internal.IndexDefinition;

/**
 * 打印日志到控制台
 */
@Slf4j
public class EtlTaskLoggerConsole implements EtlTaskLogger {

    @Override
    public void logging(IndexDefinition definition, PushLog pushLog) {
        log.info("打印到日志文件: {}", pushLog.toString());
    }
}
