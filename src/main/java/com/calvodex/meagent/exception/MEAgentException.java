/*
 * Checked exception that carries one MEAgentErrorCodes constant and builds its message from that
 * constant plus a caller-supplied detail.
 */
package com.calvodex.meagent.exception;

public class MEAgentException extends Exception {
    private MEAgentErrorCodes errorCodes;
    private String errorCodeType;
    public MEAgentException(String msg, MEAgentErrorCodes errorCodes) {
        // For example, INVALID_OBJECT with detail "bad id" gives "Invalid parameters:MEAAP400->bad
        // id"; a null errorCodes argument throws NullPointerException here.
        super(errorCodes.getMessage()+":"+errorCodes.getErrorCode()+"->"+msg);
        this.errorCodes = errorCodes;
        this.errorCodeType = errorCodes.getErrorCode();
    }

    public String getErrorCodeType() {
        return errorCodeType;
    }

    public MEAgentErrorCodes getErrorCodes() {
        return errorCodes;
    }
}
