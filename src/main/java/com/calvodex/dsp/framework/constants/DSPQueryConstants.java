package com.calvodex.dsp.framework.constants;

/**
 * Comparison operators as they are written into query parameters.
 */
public enum DSPQueryConstants {
    EQUAL("="), GREATER_THAN(">"), GREATER_EQUAL(">=");

    private final String value;

    DSPQueryConstants(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
