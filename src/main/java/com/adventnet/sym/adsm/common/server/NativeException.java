package com.adventnet.sym.adsm.common.server;

/**
 * Failure of a directory operation. The message is a resource key; the key names the object
 * (domain, controller or account) the failure belongs to.
 */
public class NativeException extends Exception {

    private final String exceptionSeverity;
    private final String exceptionCode;
    private final String exceptionMsg;
    private final String exceptionKey;

    public NativeException(String severity, String code, String message, String key) {
        super(message);
        this.exceptionSeverity = severity;
        this.exceptionCode = code;
        this.exceptionMsg = message;
        this.exceptionKey = key;
    }

    public String getExceptionSeverity() {
        return exceptionSeverity;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public String getExceptionKey() {
        return exceptionKey;
    }
}
