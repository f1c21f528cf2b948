/*
 * Builds and serves a fixed lookup from LogCollectorStatus to its LCHealthProperties. The first
 * getInstance call creates the single instance and fills the shared static map, and every later
 * call returns that same instance. The map is then read through getLCStatusToDetailsProp.
 * getInstance is synchronized, so two threads racing on the first call cannot both create the
 * instance and fill the map.
 */
package com.adventnet.sa.server.logcollector;

import java.util.HashMap;

public class LCStatusDetails {
    // Different parameter details of each Exit status of LogCollector
    public static final int INFINITY = -1;
    /**
     * A zero count makes the matching do* check in LogCollectorProcess skip its action.
     */
    public static final int NOT_APPLICABLE = 0;

    /**
     * Static and null until getInstance runs fillLCDetails, so lookups must go through an instance
     * obtained from getInstance.
     */
    private static HashMap<LogCollectorStatus, LCHealthProperties> lcStatusToDetailsMap = null;
    private static LCStatusDetails lcStatusDetailsObj = null;

    private LCStatusDetails() {

    }

    public static synchronized LCStatusDetails getInstance() {
        if (lcStatusDetailsObj == null) {
            lcStatusDetailsObj = new LCStatusDetails();
            fillLCDetails();
        }
        return lcStatusDetailsObj;
    }

    /**
     * Returns null for any status with no entry, such as RUNNING or RESTART_SERVERBINDIP. In that
     * case troubleShoot logs a warning and does nothing.
     */
    public LCHealthProperties getLCStatusToDetailsProp(LogCollectorStatus logCollectorStatus) {
        return lcStatusToDetailsMap.get(logCollectorStatus);
    }
    // MAP with exit status and it's properties
    private static void fillLCDetails() {
        lcStatusToDetailsMap = new HashMap<>();
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_ADMINSERVER, new LCHealthProperties(NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, null, null, null, null));
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_KILL, new LCHealthProperties(1, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, 1, "ela.notification_center.log_collector_killed", "ela.notification_center.restart_logcollector", "logCollectorDown", "LogCollector.Alert.Mail.STOPPED_KILLED"));
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_KILL_LINUX, new LCHealthProperties(1, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, 1, "ela.notification_center.log_collector_killedlinux", "ela.notification_center.restart_logcollector", "logCollectorDown", "LogCollector.Alert.Mail.STOPPED_KILLEDLINUX"));
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_NOTPRESENT, new LCHealthProperties(1, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, 1, "ela.notification_center.log_collector_missing", null, null, "LogCollector.Alert.Mail.STOPPED_NOTPRESENT"));
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_NOTPRESENT_LINUX, new LCHealthProperties(1, NOT_APPLICABLE, NOT_APPLICABLE, NOT_APPLICABLE, 1, "ela.notification_center.log_collector_missinglinux", null, null, "LogCollector.Alert.Mail.STOPPED_NOTPRESENT_LINUX"));
        // ODBC errors mail and notify on the first attempt and zip logs on every attempt, because
        // 1 divides every attempt number. They restart while restartCount + 1 is at most 5.
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_ODBCERROR, new LCHealthProperties(1, NOT_APPLICABLE, 5, 1, 1, "ela.notification_center.log_collector_odbc", null, null, "LogCollector.Alert.Mail.STOPPED_ODBCERROR"));
        // A plain shutdown triggers no mail, notification, zip or restart.
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_SHUTDOWN, new LCHealthProperties(0, 0, 0, 0, 0, null, null, null, null));
        // Crashes mail on attempt 2 and then on attempts 7, 12, 17 and so on. They notify from
        // attempt 2, zip on every attempt and restart with no limit.
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_CRASHED, new LCHealthProperties(2, 5, INFINITY, 1, 2, "ela.notification_center.log_collector_crashed", null, null, "LogCollector.Alert.Mail.STOPPED_CRASHED"));
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_NOFREESPACE, new LCHealthProperties(0, 0, 0, 0, 0, "", "", "", ""));
        lcStatusToDetailsMap.put(LogCollectorStatus.RESTART_SETTINGS, new LCHealthProperties(0, 0, 0, 0, 0, "", "", "", ""));
        // An expired licence only mails, on the first attempt, and is never restarted from here.
        lcStatusToDetailsMap.put(LogCollectorStatus.STOPPED_LICENSEEXPIRED, new LCHealthProperties(1, 0, 0, 0, 0, "", "", "", "LogCollector.Alert.Mail.STOPPED_LICENSEEXPIRED"));
        lcStatusToDetailsMap.put(LogCollectorStatus.RESTART_LICENSEAPPLIED, new LCHealthProperties(0, 0, 0, 0, 0, "", "", "", ""));
        lcStatusToDetailsMap.put(LogCollectorStatus.RESTART_SYSPORTMANAGEMENT, new LCHealthProperties(0, 0, 0, 0, 0, "", "", "", ""));
        lcStatusToDetailsMap.put(LogCollectorStatus.RESTART_WINRTPORTMANAGEMENT, new LCHealthProperties(0, 0, 0, 0, 0, "", "", "", ""));
    }
}
