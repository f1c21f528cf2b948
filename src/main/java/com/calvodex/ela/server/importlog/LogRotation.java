/*
 * Names the log rotation modes as int codes stored by LogProperties, with a lookup from a code
 * back to its constant.
 */
package com.calvodex.ela.server.importlog;

public enum LogRotation {
    DEFAULT(0),
    RENAME_FILE(1),
    ;

    private int value;
    LogRotation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes fall back to DEFAULT, e.g. 5 returns DEFAULT.
     */
    public static LogRotation getValue(int value) {
        for (LogRotation logRotationType: LogRotation.values()) {
            if (logRotationType.getValue() == value) {
                return logRotationType;
            }
        }
        return LogRotation.DEFAULT;
    }
}
