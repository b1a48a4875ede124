/*
 * Unchecked exception that carries only a message, so no throws clause is needed.
 */
package com.syrotro.station.elink.task.exception;

public class CountMhsException extends RuntimeException{

    public CountMhsException(String msg) {
        super(msg);
    }
}
