package com.calvodex.ads.fw.ldap.ad;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects the errors of a directory operation by domain or server: ERROR_CODE (hexadecimal
 * text) and ERROR_MESSAGE. Native and JNDI collectors record into it instead of throwing.
 */
public class ADSADErrorHandler {

    private final Map<String, Hashtable<String, Object>> errors = new ConcurrentHashMap<String, Hashtable<String, Object>>();

    public void setError(String name, String errorCode, String errorMessage) {
        Hashtable<String, Object> error = new Hashtable<String, Object>();
        if (errorCode != null) {
            error.put("ERROR_CODE", errorCode);
        }
        if (errorMessage != null) {
            error.put("ERROR_MESSAGE", errorMessage);
        }
        errors.put(name.toLowerCase(), error);
    }

    public void setError(String name, long errorCode, String errorMessage) {
        setError(name, Long.toHexString(errorCode), errorMessage);
    }

    /** The error recorded for the name, null when there is none. */
    public Hashtable getError(String name) {
        return name == null ? null : errors.get(name.toLowerCase());
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
