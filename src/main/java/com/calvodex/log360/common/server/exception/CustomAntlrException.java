package com.calvodex.log360.common.server.exception;

/**
 * A search query that could not be translated, with the reason's code.
 */
public class CustomAntlrException extends Exception {

    private final ErrorCode errorCode;

    public CustomAntlrException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }
}
