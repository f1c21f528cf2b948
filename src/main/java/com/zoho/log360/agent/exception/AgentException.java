package com.zoho.log360.agent.exception;

import java.io.IOException;

/**
 * A failure reported by the cloud service or by the agent itself. It is an IOException, so the
 * callers that only declare IOException for a cloud request see it, and the ones that need the
 * reason switch on {@link #getErrorCode()}.
 */
public class AgentException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * TA1xx are the STATUS_CODE values the cloud service returns for the access key; the others
     * are raised locally before anything is sent.
     */
    public enum ErrorCode {
        /** the access key is not valid */
        TA106,
        /** the request was malformed */
        TA107,
        /** the licence of the account does not allow the request */
        TA108,
        /** the access key was revoked or has expired */
        TA109,
        /** no access key is stored */
        TOKEN_NOT_CONFIGURED,
        /** no host URL is configured for the access key's data centre */
        HOST_NOT_CONFIGURED,
        /** the service answered something that is not an access token */
        INVALID_RESPONSE;

        /**
         * The code for a STATUS_CODE of the cloud service, null when it names none.
         */
        public static ErrorCode fromStatusCode(String statusCode) {
            if (statusCode == null) {
                return null;
            }
            for (ErrorCode code : values()) {
                if (code.name().equalsIgnoreCase(statusCode)) {
                    return code;
                }
            }
            return null;
        }
    }

    private final ErrorCode errorCode;

    public AgentException(ErrorCode errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public AgentException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode + ": " + message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
