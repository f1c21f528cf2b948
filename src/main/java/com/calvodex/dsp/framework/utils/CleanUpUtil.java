package com.calvodex.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.io.File;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes what the server keeps only for a while: the scheduler's run history, the results of
 * directory object reports, and the web server's access logs.
 */
public final class CleanUpUtil {

    private static final Logger LOGGER = Logger.getLogger("ReportLogger");

    static final int SCHEDULE_HISTORY_DAYS = 30;
    static final int OBJECT_DETAILS_DAYS = 7;
    static final int ACCESS_LOG_DAYS = 30;

    private CleanUpUtil() {
    }

    private static long cutOff(int days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    /** Deletes the scheduler's run records (Schedule_Audit) older than 30 days. */
    public static void cleanUpScheduleHistory() {
        try {
            int deleted = CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"),
                    new Timestamp(cutOff(SCHEDULE_HISTORY_DAYS)), QueryConstants.LESS_THAN));
            LOGGER.log(Level.INFO, "Removed {0} schedule history rows", deleted);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not clean up the schedule history", ex);
        }
    }

    /** Deletes the directory object report generations (DspObjectGenerationDetails) older than 7 days. */
    public static void cleanUpObjectDetails() {
        try {
            int deleted = CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("DspObjectGenerationDetails", "CREATION_TIME"),
                    cutOff(OBJECT_DETAILS_DAYS), QueryConstants.LESS_THAN));
            LOGGER.log(Level.INFO, "Removed {0} object report generations", deleted);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not clean up the object details", ex);
        }
    }

    /** Deletes the web server's access logs (${server.home}/logs/*access_log*) last written over 30 days ago. */
    public static void cleanupAccessLog() {
        File[] logs = new File(System.getProperty("server.home", "."), "logs").listFiles();
        if (logs == null) {
            return;
        }
        long cutOff = cutOff(ACCESS_LOG_DAYS);
        for (File log : logs) {
            if (log.isFile() && log.getName().contains("access_log") && log.lastModified() < cutOff && !log.delete()) {
                LOGGER.log(Level.WARNING, "Could not delete {0}", log);
            }
        }
    }
}
