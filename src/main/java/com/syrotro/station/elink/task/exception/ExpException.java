/*
 * Coded exception that always sends the fixed code 500701 with the message it is given.
 */
package com.syrotro.station.elink.task.exception;

import org.station.core.exception.CodedException;

public class ExpException extends CodedException {

    private static final long serialVersionUID = -4380366726842043139L;

    public ExpException(String msg) {
        super("500701", msg);
    }
}
