/*
 * Cancelled export with code 500700; as a CodedException, its message is recorded as the task's
 * failure reason.
 */
package com.syrotro.station.research.output.task;

import org.station.core.exception.CodedException;

/**
 * 导出任务被取消异常
 *
 */
public class OutputTaskCanceledException extends CodedException {

    private static final long serialVersionUID = 3338963416415010102L;

    public OutputTaskCanceledException() {
        super("500700", "导出任务被取消了");
    }

}
