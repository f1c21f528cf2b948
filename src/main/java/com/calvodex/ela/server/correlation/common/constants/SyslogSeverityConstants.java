package com.calvodex.ela.server.correlation.common.constants;

/**
 * Syslog severities (RFC 5424 levels) as stored in the SEVERITY field of Unix logs.
 */
public enum SyslogSeverityConstants {

    EMERGENCY(0),
    ALERT(1),
    CRITICAL(2),
    ERROR(3),
    WARNING(4),
    NOTICE(5),
    INFORMATION(6),
    DEBUG(7),
    OTHERS(-1);

    private final int value;

    SyslogSeverityConstants(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Values outside 0 to 7, and null, give OTHERS.
     */
    public static SyslogSeverityConstants getType(Integer value) {
        if (value != null) {
            for (SyslogSeverityConstants severity : values()) {
                if (severity.value == value && severity != OTHERS) {
                    return severity;
                }
            }
        }
        return OTHERS;
    }
}
