package com.calvodex.itsf.common.rest.exceptions;

/**
 * Exception to be thrown when mandatory parameter is missing for a request
 */
public class ParamMissingException extends Exception {

    public ParamMissingException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Keeps the underlying cause so the original failure stays in the stack trace.
     */
    public ParamMissingException(String errorMessage, Throwable e) {
        super(errorMessage, e);
    }

}
