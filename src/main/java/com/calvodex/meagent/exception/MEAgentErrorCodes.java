/*
 * Defines the framework's error kinds, each pairing a code string with a readable message that
 * MEAgentException folds into its own message text.
 */
package com.calvodex.meagent.exception;

public enum MEAgentErrorCodes {
    INVALID_OBJECT("MEAAP400", "Invalid parameters"),
    MISSING_VALUE("MEAAP404", "Value not found"),
    INITIATED("MEAAP102", "Method call already initiated"),
    PRECONDITION_REQUIRE("MEAAP425", "Precondition Required"),
    PRECONDITION_FAILED("MEAAP412", "Precondition Failed"),
    VERIFICATION_FAILED("MEAAP401", "Verification Failed"),
    EXTERNAL_ERROR("MEAAP500", "External error");


    private String message;
    private String errorCode;

    /**
     * The code comes first and the message second, which is the reverse of the field order, so new
     * constants must list the code before the text.
     */
    MEAgentErrorCodes(String errorCode, String message) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getErrorCode () {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

}
