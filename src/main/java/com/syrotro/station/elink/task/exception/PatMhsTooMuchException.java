/*
 * Unchecked exception that carries only a message, so no throws clause is needed.
 */
package com.syrotro.station.elink.task.exception;

/**
 * 患者数据特别大的异常
 */
public class PatMhsTooMuchException extends RuntimeException{

    public PatMhsTooMuchException(String msg) {
        super(msg);
    }
}
