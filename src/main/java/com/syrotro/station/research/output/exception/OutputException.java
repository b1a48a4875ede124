/*
 * Export failure with the fixed code 500702; as a CodedException, its message is stored as the
 * task's failure reason.
 */
package com.syrotro.station.research.output.exception;

import org.station.core.exception.CodedException;

/**
 * 导出异常
 *
 */
public class OutputException extends CodedException {

    public OutputException(String message) {
        super("500702", message);
    }

}
