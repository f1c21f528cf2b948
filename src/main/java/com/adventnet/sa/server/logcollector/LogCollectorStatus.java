/*
 * Names the native log collector's process exit codes, plus a few internal states, and turns an
 * exit code back into a status through getValue.
 */
package com.adventnet.sa.server.logcollector;

public enum LogCollectorStatus {

    STOPPED_SHUTDOWN(0L),
    STOPPED_ODBCERROR(-1L),
    STOPPED_KILL(1L),
    STOPPED_KILL_LINUX(143L),
    STOPPED_NOFREESPACE(2L),
    RESTART_SETTINGS(3L),
    STOPPED_ADMINSERVER(4L),
    RESTART_SYSPORTMANAGEMENT(5L),
    STOPPED_LICENSEEXPIRED(7L),
    RUNNING(9L),
    RESTART_LICENSEAPPLIED(10L),
    RESTART_SERVERBINDIP(12L),
    STOPPED_CRASHED(-2L),
    STOPPED_NOTPRESENT(9009L),
    STOPPED_NOTPRESENT_LINUX(127L),
    RESTART_WINRTPORTMANAGEMENT(10L);

    private long value;

    LogCollectorStatus(Long value) {
        this.value = value;
    }

    public static LogCollectorStatus getValue(int value) {
        // Scans in declaration order and returns the first match, so 10 gives
        // RESTART_LICENSEAPPLIED. Any code with no entry, for example 42, is treated as
        // STOPPED_CRASHED.
        for (LogCollectorStatus s : LogCollectorStatus.values()) {
            if (s.value == value) {
                return s;
            }
        }
        return STOPPED_CRASHED;
    }
}
