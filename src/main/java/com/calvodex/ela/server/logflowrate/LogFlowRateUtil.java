package com.calvodex.ela.server.logflowrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Hourly log counts (ELALogFlowRateDetails): one row per hour, with the logs received by the
 * server itself (identity 1), by agents (identity 2) and by the native collector (identity 3).
 */
public class LogFlowRateUtil {

    private static final Logger LOGGER = Logger.getLogger(LogFlowRateUtil.class.getName());
    private static final String TABLE = "ELALogFlowRateDetails";
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    private LogFlowRateUtil() {
    }

    /**
     * The count column of an identity.
     */
    static String getCountColumn(int identity) {
        switch (identity) {
            case 1:
                return "JVM_LOG_COUNT";
            case 2:
                return "AGENT_LOG_COUNT";
            case 3:
                return "SYSEVT_LOG_COUNT";
            default:
                throw new IllegalArgumentException("Unknown log flow identity " + identity);
        }
    }

    /**
     * The rows of the last day; null when they cannot be read.
     */
    public static DataObject getPreviousStateDO() {
        try {
            Criteria criteria = new Criteria(Column.getColumn(TABLE, "START_TIME"), getHourStart(System.currentTimeMillis()) - DAY, 4);
            return PersistenceDBUtil.getPersistence().get(TABLE, criteria);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.WARNING, "Unable to read the log flow rate", exp);
            return null;
        }
    }

    /**
     * The count of the identity in the current hour; 0 when the hour has no row yet.
     */
    public static long getPreviousState(DataObject dataObject, int identity) {
        try {
            Row row = dataObject.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "START_TIME"), getHourStart(System.currentTimeMillis()), 0));
            Object count = row == null ? null : row.get(getCountColumn(identity));
            return count == null ? 0L : ((Number) count).longValue();
        } catch (DataAccessException exp) {
            LOGGER.log(Level.FINER, "Unable to read the log flow state", exp);
            return 0L;
        }
    }

    /**
     * Sets the count of the identity in the hour starting at startTime, adding the hour's row when
     * it is missing.
     */
    public static void updateOrCreateRow(DataObject dataObject, Long startTime, long endTime, int identity, Long count) {
        try {
            Row row = dataObject.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "START_TIME"), startTime, 0));
            if (row == null) {
                row = new Row(TABLE);
                row.set("START_TIME", startTime);
                row.set("END_TIME", endTime);
                row.set("JVM_LOG_COUNT", 0L);
                row.set("AGENT_LOG_COUNT", 0L);
                row.set("SYSEVT_LOG_COUNT", 0L);
                row.set(getCountColumn(identity), count == null ? 0L : count);
                dataObject.addRow(row);
            } else {
                row.set(getCountColumn(identity), count == null ? 0L : count);
                dataObject.updateRow(row);
            }
        } catch (DataAccessException exp) {
            LOGGER.log(Level.FINER, "Unable to update the log flow rate", exp);
        }
    }

    /**
     * Drops the hours that ended more than limit milliseconds ago; the next write of the data
     * object removes them from the table.
     */
    public static void deleteOldData(DataObject dataObject, long limit) {
        try {
            dataObject.deleteRows(TABLE, new Criteria(Column.getColumn(TABLE, "END_TIME"), System.currentTimeMillis() - limit, 7));
        } catch (DataAccessException exp) {
            LOGGER.log(Level.FINER, "Unable to remove old log flow rates", exp);
        }
    }

    /**
     * The logs received in the previous hour, by all three sources.
     */
    public static long getPreviousHourLogCount() throws DataAccessException {
        long previousHour = getHourStart(System.currentTimeMillis()) - HOUR;
        DataObject dobj = PersistenceDBUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "START_TIME"), previousHour, 0));
        Row row = dobj.isEmpty() ? null : dobj.getFirstRow(TABLE);
        if (row == null) {
            return 0L;
        }
        long count = 0L;
        for (int identity = 1; identity <= 3; identity++) {
            Object value = row.get(getCountColumn(identity));
            count += value == null ? 0L : ((Number) value).longValue();
        }
        return count;
    }

    private static long getHourStart(long time) {
        return DateUtils.truncate(new Date(time), Calendar.HOUR).getTime();
    }
}
