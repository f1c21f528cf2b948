/* Stand-in for the platform's request-security failure; carries the error code and the rejected URI. */
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String uri;

    public IAMSecurityException(String errorCode) {
        this(errorCode, null);
    }

    public IAMSecurityException(String errorCode, String uri) {
        super(errorCode);
        this.errorCode = errorCode;
        this.uri = uri;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getUri() {
        return uri;
    }
}
