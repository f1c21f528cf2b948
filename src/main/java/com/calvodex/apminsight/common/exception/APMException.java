/*
 * Checked exception that carries only a message, with no cause.
 */
package com.calvodex.apminsight.common.exception;

public class APMException extends Exception {

    private static final long serialVersionUID = 1L;

    public APMException(String message) {
        super(message);
    }
}
