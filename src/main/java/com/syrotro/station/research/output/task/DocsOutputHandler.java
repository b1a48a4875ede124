/*
 * Export strategy: the factory matches type() case-insensitively to a task's output type, and
 * export returns the produced file's path.
 */
package com.syrotro.station.research.output.task;

import com.syrotro.station.research.model.OutputTaskRecord;

public interface DocsOutputHandler {

    /**
     * 导出文件，返回文件路径
     */
    String export(OutputTaskRecord record);

    /**
     * 任务类型
     */
    String type();
}
