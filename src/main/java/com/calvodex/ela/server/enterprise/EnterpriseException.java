package com.calvodex.ela.server.enterprise;

/**
 * Failure in the communication between the admin server and its collectors.
 */
public class EnterpriseException extends Exception {

    private static final long serialVersionUID = 1L;

    public EnterpriseException(String message) {
        super(message);
    }

    public EnterpriseException(Throwable cause) {
        super(cause);
    }

    public EnterpriseException(String message, Throwable cause) {
        super(message, cause);
    }
}
