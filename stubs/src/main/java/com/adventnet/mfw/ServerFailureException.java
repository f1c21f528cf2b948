/* Stand-in for the platform's start-up failure, carrying the error code that callers test. */
package com.adventnet.mfw;

import java.io.IOException;

public class ServerFailureException extends IOException {

    private final int errorCode;

    public ServerFailureException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
