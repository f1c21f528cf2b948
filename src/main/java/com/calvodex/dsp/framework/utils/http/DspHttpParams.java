/*
 * Holds one request parameter in three final strings, set once by a constructor and only read back
 * afterwards, so an instance never changes.
 */
package com.calvodex.dsp.framework.utils.http;

/**
 * One request parameter: key, value and the operator between them ("=" unless given).
 */
public class DspHttpParams {

    private final String key;
    private final String value;
    private final String condition;

    public DspHttpParams(String key, String value) {
        this(key, value, "=");
    }

    /**
     * The condition is stored as given, null included, with no check against the operators of
     * DSPQueryConstants.
     */
    public DspHttpParams(String key, String value, String condition) {
        this.key = key;
        this.value = value;
        this.condition = condition;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getCondition() {
        return condition;
    }
}
