/*
 * Checked exception whose message is the code, a colon and the text, e.g. E1 and bad give "E1:
 * bad".
 */
package com.calvodex.apminsight.framework.common;

/**
 * An exception that carries an error code; the code leads the message.
 */
public class CodedException extends Exception {

    public CodedException(String code, String message) {
        super(code + ": " + message);
    }
}
