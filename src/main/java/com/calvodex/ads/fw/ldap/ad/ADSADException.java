package com.calvodex.ads.fw.ldap.ad;

/**
 * A failure of a directory operation; its message is the resource key of the text shown for it.
 */
public class ADSADException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String exceptionMsg;
    private final long errorCode;

    public ADSADException(String exceptionMsg) {
        this(exceptionMsg, 0L, null);
    }

    public ADSADException(String exceptionMsg, long errorCode, Throwable cause) {
        super(exceptionMsg, cause);
        this.exceptionMsg = exceptionMsg;
        this.errorCode = errorCode;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
