/*
 * getPDsToBeForecasted picks the entries due for a new forecast, removeStaleEntriesIfAny deletes
 * entries whose poll data is gone, and cacheATDetailsRowCount keeps the entry count in a field
 * other threads can read. Each method queries through the shared persistence layer; the two
 * maintenance methods log database access failures instead of throwing them.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * The monitors (poll data) adaptive thresholds are forecast for: ATDETAILS (POLLID, INSTANCE,
 * LASTFORECAST_TIME, MODEL_ID), with the poll data's failure state (FailedPolldata: ID, Status).
 */
public class AdaptiveThresholdDBUtil {

    private static final AdaptiveThresholdDBUtil INSTANCE = new AdaptiveThresholdDBUtil();
    /**
     * One day, 86,400,000 ms.
     */
    static final long FORECAST_INTERVAL = 24L * 60 * 60 * 1000;

    /**
     * Volatile so a count written by one thread is seen by others; it keeps its last value when
     * counting fails.
     */
    private volatile int atDetailsRowCount = 0;

    public static AdaptiveThresholdDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The entries not forecast within the last day, with their poll data's failure rows.
     */
    public DataObject getPDsToBeForecasted() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ATDETAILS"));
        query.addSelectColumn(Column.getColumn("ATDETAILS", "*"));
        query.addSelectColumn(Column.getColumn("FailedPolldata", "*"));
        // The left join keeps entries that have no FailedPolldata row.
        query.addJoin(new Join("ATDETAILS", "FailedPolldata", new String[]{"POLLID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        long due = System.currentTimeMillis() - FORECAST_INTERVAL;
        // An entry last forecast 25 hours ago is due and one forecast 23 hours ago is not; a null
        // LASTFORECAST_TIME marks an entry never forecast, which is always due.
        query.setCriteria(new Criteria(Column.getColumn("ATDETAILS", "LASTFORECAST_TIME"), due, QueryConstants.LESS_THAN)
                .or(new Criteria(Column.getColumn("ATDETAILS", "LASTFORECAST_TIME"), null, QueryConstants.EQUAL)));
        return PersistenceDBUtil.getPersistence().get(query);
    }

    /**
     * Removes the entries whose poll data no longer exists (Polleddata.ID).
     */
    public void removeStaleEntriesIfAny() {
        try {
            DataObject entries = PersistenceDBUtil.getPersistence().get("ATDETAILS", (Criteria) null);
            Iterator<?> rows = entries.getRows("ATDETAILS");
            int removed = 0;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // One lookup per entry: an entry whose POLLID matches no Polleddata ID is deleted
                // and counted.
                if (PersistenceDBUtil.getPersistence().get("Polleddata",
                        new Criteria(Column.getColumn("Polleddata", "ID"), row.get("POLLID"), QueryConstants.EQUAL)).isEmpty()) {
                    PersistenceDBUtil.getPersistence().delete(row);
                    removed++;
                }
            }
            OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] ::stale entries removed ::" + removed);
        } catch (DataAccessException e) {
            OpManagerLogger.printErr(1, "[::AdaptiveThresholds::] ::stale entries could not be removed::", e);
        }
    }

    /**
     * Keeps the number of entries.
     */
    public void cacheATDetailsRowCount() {
        try {
            DataObject entries = PersistenceDBUtil.getPersistence().get("ATDETAILS", (Criteria) null);
            // An empty result counts as 0 without asking the table size.
            atDetailsRowCount = entries.isEmpty() ? 0 : entries.size("ATDETAILS");
        } catch (DataAccessException e) {
            OpManagerLogger.printErr(1, "[::AdaptiveThresholds::] ::entries could not be counted::", e);
        }
    }
}
