/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.calvodex.apminsight.common.exception;

/**
 * Unchecked failure of an APM service call.
 */
public class APMException extends RuntimeException {

    public APMException(String message) {
        super(message);
    }
}
