/*
 * Keeps usage counters in tracker tables. updateCount finds the row whose columns equal all the
 * given values and adds to its count column, or inserts such a row. convertMETrackTableToMap later
 * copies every row and deletes the table. getMETrackDataBasedOnSyncID reads only rows whose id is
 * above a sync point kept in METrackerProperties, then moves that point forward through the
 * get/set property pair. updateCount and the two readers log failures and return what they have;
 * setMETrackerPropertyValue and getReportDetailsforMetracker pass exceptions to their callers.
 */
package com.adventnet.sa.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.tools.zcutil.METrack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The usage counts kept for the usage tracker: METracker* tables counting how often something
 * was used, read out (and emptied) when the tracker sends them, and the sync points of
 * METrackerProperties (PROPERTY_NAME, PROPERTY_VALUE).
 */
public class METrackerUtil {

    private static final Logger LOGGER = Logger.getLogger(METrackerUtil.class.getName());

    private static final String PROPERTIES_TABLE = "METrackerProperties";
    private static final METrackerUtil INSTANCE = new METrackerUtil();

    public static METrackerUtil getInstance() {
        return INSTANCE;
    }

    public void updateCount(Map<String, String> rowData, String tableName, String countColumn) {
        // Counting one use means delegating with a count of 1.
        updateCount(rowData, tableName, countColumn, 1L);
    }

    /**
     * Adds the count to the row matching all the values, or adds the row with the count. Nothing
     * is counted while the tracker is not connected.
     */
    public synchronized void updateCount(Map<String, String> rowData, String tableName, String countColumn, Long count) {
        // The connection is checked before any query, so counts made while disconnected are
        // dropped rather than kept for later.
        if (!METrack.getZCUtil().getConnectStatus()) {
            return;
        }
        // The method is synchronized on the singleton, so two callers cannot both find no row and
        // both insert the same key.
        try {
            // The criteria join one equality per map entry with AND; for example,
            // {ACTION_NAME=Search} matches only rows whose ACTION_NAME is Search.
            Criteria criteria = null;
            for (Map.Entry<String, String> entry : rowData.entrySet()) {
                Criteria column = new Criteria(Column.getColumn(tableName, entry.getKey()), entry.getValue(), QueryConstants.EQUAL);
                criteria = criteria == null ? column : criteria.and(column);
            }
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(tableName, criteria);
            // When no row matches, the new row holds the given values as its key columns and the
            // count itself as its first value.
            if (dataObject.isEmpty()) {
                Row row = new Row(tableName);
                for (Map.Entry<String, String> entry : rowData.entrySet()) {
                    row.set(entry.getKey(), entry.getValue());
                }
                row.set(countColumn, count);
                dataObject.addRow(row);
            } else {
                // Only the first matching row is increased: a stored 4 plus a count of 1 gives 5,
                // and a null stored count is taken as 0.
                Row row = dataObject.getFirstRow(tableName);
                Object old = row.get(countColumn);
                row.set(countColumn, (old == null ? 0L : ((Number) old).longValue()) + count);
                dataObject.updateRow(row);
            }
            // One update writes either the added row or the changed row.
            PersistenceDBUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            // On failure the count is lost and the caller is not told.
            LOGGER.log(Level.WARNING, "Usage count of " + tableName + " could not be updated", e);
        }
    }

    /**
     * Counts one use of the action (METrackerELAActions: ACTION_NAME, HIT_COUNT).
     */
    public void addMETrackerEntryInELAActionsTable(String actionName) {
        Map<String, String> rowData = new HashMap<String, String>();
        // The action name is the only key, so each distinct name gets its own HIT_COUNT row.
        rowData.put("ACTION_NAME", actionName);
        updateCount(rowData, "METrackerELAActions", "HIT_COUNT");
    }

    /**
     * The rows of the table, numbered from 0, each with its columns and its count as
     * COUNTCOLUMN_field; the table is emptied, so that each count is sent once.
     */
    public Map<Integer, Properties> convertMETrackTableToMap(String tableName, String countColumn) {
        Map<Integer, Properties> rows = new HashMap<Integer, Properties>();
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(tableName, (Criteria) null);
            Iterator<?> iterator = dataObject.getRows(tableName);
            // Keys follow the read order from 0, so three rows give 0, 1 and 2.
            int i = 0;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Properties props = new Properties();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    // Null columns are skipped because Properties rejects null values. Only the
                    // count column is renamed, for example HIT_COUNT becomes HIT_COUNT_field, and
                    // every value is stored as a string.
                    if (value != null) {
                        props.put(column.equals(countColumn) ? column + "_field" : column, value.toString());
                    }
                }
                rows.put(i++, props);
            }
            // The delete runs only after all rows were copied; if reading throws, it is skipped
            // and the counts stay for the next call.
            PersistenceDBUtil.getPersistence().delete(new DeleteQueryImpl(tableName));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Usage counts of " + tableName + " could not be read", e);
        }
        // After a failure the map holds whatever rows were copied before the error, possibly none.
        return rows;
    }

    /**
     * The names (nameColumn) of the rows of the table added since the last call (idColumn beyond
     * the sync point kept as propertyName), numbered from 0; the sync point moves to the last id.
     */
    public Map<Integer, Properties> getMETrackDataBasedOnSyncID(String propertyName, Integer defaultValue, String tableName, String idColumn,
            String nameColumn) {
        Map<Integer, Properties> rows = new HashMap<Integer, Properties>();
        try {
            // Without a stored property the default is the sync point; for example, a default of 0
            // returns ids 1 and up.
            Long syncId = getMETrackerPropertyValue(propertyName, defaultValue);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(tableName,
                    new Criteria(Column.getColumn(tableName, idColumn), syncId, QueryConstants.GREATER_THAN));
            Iterator<?> iterator = dataObject.getRows(tableName);
            // Starting at syncId means an empty result rewrites the same sync point. With a sync
            // point of 10 and rows 11, 15 and 12, Math.max makes the next point 15 whatever the
            // row order.
            long lastId = syncId;
            int i = 0;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Properties props = new Properties();
                // String.valueOf makes a null name the text "null" instead of failing in
                // Properties.
                props.put(nameColumn, String.valueOf(row.get(nameColumn)));
                rows.put(i++, props);
                lastId = Math.max(lastId, ((Number) row.get(idColumn)).longValue());
            }
            // The sync point is written only after every row was read; if anything throws earlier,
            // it stays and the same rows come again next time.
            setMETrackerPropertyValue(propertyName, lastId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Usage data of " + tableName + " could not be read", e);
        }
        return rows;
    }

    /**
     * The sync point kept as the property, the default when there is none.
     */
    public Long getMETrackerPropertyValue(String propertyName, Integer defaultValue) {
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(PROPERTIES_TABLE,
                    new Criteria(Column.getColumn(PROPERTIES_TABLE, "PROPERTY_NAME"), propertyName, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                // The value is stored as text, so it is trimmed and parsed; a non-numeric value
                // throws, is logged, and the default is returned.
                return Long.valueOf(String.valueOf(dataObject.getFirstValue(PROPERTIES_TABLE, "PROPERTY_VALUE")).trim());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Property " + propertyName + " could not be read", e);
        }
        // defaultValue must not be null, because it is unboxed whenever no stored value is used.
        return defaultValue.longValue();
    }

    /**
     * Uses the same insert-or-update pattern as updateCount, but stores the value as text. Its
     * exceptions reach the caller, which in getMETrackDataBasedOnSyncID is the catch that logs
     * them.
     */
    private void setMETrackerPropertyValue(String propertyName, long value) throws DataAccessException {
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(PROPERTIES_TABLE,
                new Criteria(Column.getColumn(PROPERTIES_TABLE, "PROPERTY_NAME"), propertyName, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            Row row = new Row(PROPERTIES_TABLE);
            row.set("PROPERTY_NAME", propertyName);
            row.set("PROPERTY_VALUE", String.valueOf(value));
            dataObject.addRow(row);
        } else {
            Row row = dataObject.getFirstRow(PROPERTIES_TABLE);
            row.set("PROPERTY_VALUE", String.valueOf(value));
            dataObject.updateRow(row);
        }
        PersistenceDBUtil.getPersistence().update(dataObject);
    }

    /**
     * The report's name (REPORT_NAME), group (GROUP_NAME) and log format (FORMAT_NAME).
     */
    public static Map<String, String> getReportDetailsforMetracker(long reportId) throws DataAccessException {
        // Joins the report to its group on IMPGROUPID and the group to its format on FORMAT_ID.
        // Because these are inner joins, a report without a group or format yields an empty map.
        // All columns of each table are selected so that getFirstValue can read them.
        SelectQuery query = new SelectQueryImpl(Table.getTable("EventLogReports"));
        query.addSelectColumn(Column.getColumn("EventLogReports", "*"));
        query.addSelectColumn(Column.getColumn("EventLogReportGroups", "*"));
        query.addSelectColumn(Column.getColumn("ReportsFormats", "*"));
        query.addJoin(new Join("EventLogReports", "EventLogReportGroups", new String[]{"IMPGROUPID"}, new String[]{"IMPGROUPID"}, Join.INNER_JOIN));
        query.addJoin(new Join("EventLogReportGroups", "ReportsFormats", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("EventLogReports", "IMPID"), reportId, QueryConstants.EQUAL));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        Map<String, String> details = new HashMap<String, String>();
        // An unknown IMPID gives an empty map, not null. The casts expect these three columns to
        // hold strings.
        if (!dataObject.isEmpty()) {
            details.put("REPORT_NAME", (String) dataObject.getFirstValue("EventLogReports", "IMP_REPORTNAME"));
            details.put("GROUP_NAME", (String) dataObject.getFirstValue("EventLogReportGroups", "IMP_GROUP_NAME"));
            details.put("FORMAT_NAME", (String) dataObject.getFirstValue("ReportsFormats", "NAME"));
        }
        return details;
    }
}
