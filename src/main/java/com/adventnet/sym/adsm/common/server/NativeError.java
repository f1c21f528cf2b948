package com.adventnet.sym.adsm.common.server;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Errors of one directory operation, kept per object name (domain, controller, container or
 * account). Each entry holds ERROR_SEVERITY, ERROR_CODE and ERROR_MESSAGE, the message being a
 * resource key.
 */
public class NativeError {

    private final Hashtable<Object, ArrayList<Hashtable>> errors = new Hashtable<Object, ArrayList<Hashtable>>();

    public void setErrorList(Object key, String errorSeverity, Object errorCode, String errorMessage) {
        ArrayList<Hashtable> list = errors.get(key);
        if (list == null) {
            list = new ArrayList<Hashtable>();
            errors.put(key, list);
        }
        Hashtable entry = new Hashtable();
        entry.put("ERROR_SEVERITY", errorSeverity);
        if (errorCode != null) {
            entry.put("ERROR_CODE", errorCode);
        }
        entry.put("ERROR_MESSAGE", errorMessage);
        list.add(entry);
    }

    /** The first error of the key, or null. */
    public Hashtable getError(Object key) {
        ArrayList<Hashtable> list = key == null ? null : errors.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<Hashtable> getErrorList(Object key) {
        ArrayList<Hashtable> list = key == null ? null : errors.get(key);
        return list == null ? new ArrayList<Hashtable>() : list;
    }

    /** The message keys of the key's errors; empty when it has none. */
    public ArrayList getErrorMessage(Object key) {
        ArrayList messages = new ArrayList();
        for (Hashtable entry : getErrorList(key)) {
            messages.add(entry.get("ERROR_MESSAGE"));
        }
        return messages;
    }

    public String getSeverityLevel(Object key) {
        Hashtable entry = getError(key);
        return entry == null ? null : (String) entry.get("ERROR_SEVERITY");
    }

    /** Throws the key's first SEVERE error as a NativeException. */
    public void checkForException(String key) throws NativeException {
        for (Hashtable entry : getErrorList(key)) {
            if ("SEVERE".equals(entry.get("ERROR_SEVERITY"))) {
                Object code = entry.get("ERROR_CODE");
                throw new NativeException("SEVERE", code == null ? null : code.toString(), (String) entry.get("ERROR_MESSAGE"), key);
            }
        }
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
