package com.calvodex.fap.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduler's state across a crash. While the server runs, a marker file
 * (${server.home}/conf/.server_running) exists; a clean stop removes it. Finding it at start
 * means the previous run ended without stopping, and the schedules whose time passed meanwhile are
 * set to run now.
 */
public final class ScheduleHandler {

    private static final Logger LOGGER = Logger.getLogger(ScheduleHandler.class.getName());
    private static final String MARKER = ".server_running";

    private ScheduleHandler() {
    }

    static File getMarkerFile() {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + MARKER);
    }

    /**
     * True when the previous run did not stop cleanly. Marks this run as running; the mark goes at
     * a clean stop of the JVM.
     */
    public static synchronized boolean isCrashOccuredOnPreviousStart() {
        File marker = getMarkerFile();
        boolean crashed = marker.exists();
        try {
            marker.getParentFile().mkdirs();
            marker.createNewFile();
            marker.deleteOnExit();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write " + marker, e);
        }
        return crashed;
    }

    /** Sets the enabled task inputs whose schedule time has passed to run now; gives how many there were. */
    public static int checkSchedulerStatus() {
        int overdue = 0;
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), now, QueryConstants.LESS_THAN);
            DataObject dataObject = CommonUtil.getPersistence().get("Task_Input", criteria);
            Iterator iterator = dataObject.getRows("Task_Input");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("SCHEDULE_TIME", now);
                dataObject.updateRow(row);
                overdue++;
            }
            if (overdue > 0) {
                CommonUtil.getPersistence().update(dataObject);
            }
            LOGGER.log(Level.INFO, "{0} schedules missed during the crash are due now", overdue);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not check the scheduler after a crash", e);
        }
        return overdue;
    }
}
