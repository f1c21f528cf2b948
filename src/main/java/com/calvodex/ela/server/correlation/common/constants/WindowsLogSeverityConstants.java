package com.calvodex.ela.server.correlation.common.constants;

/**
 * Severities of Windows event logs as stored in the SEVERITY field.
 */
public enum WindowsLogSeverityConstants {

    ERROR(0),
    WARNING(1),
    INFORMATION(2),
    SUCCESS(3),
    FAILURE(4),
    OTHERS(-1);

    private final int value;

    WindowsLogSeverityConstants(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Values outside 0 to 4 give OTHERS.
     */
    public static WindowsLogSeverityConstants getType(int value) {
        for (WindowsLogSeverityConstants severity : values()) {
            if (severity.value == value && severity != OTHERS) {
                return severity;
            }
        }
        return OTHERS;
    }
}
