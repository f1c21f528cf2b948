/*
 * Links log collection configurations to schedules and reads them back. A collection entry either
 * reuses a schedule id supplied in the parameters or creates a new schedule through
 * ScheduleManager, then stores a row pairing the collection config id with that schedule id. Reads
 * build one query that walks from hosts through configured log formats and collections to their
 * schedules and store parameters. Deleting removes the schedule from ScheduleManager first and
 * then the pairing rows.
 */
package com.calvodex.itsf.common.logcollection.logcollector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.schedule.ScheduleManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogCollectorHandler {

    private static final Logger LOGGER = Logger.getLogger(LogCollectorHandler.class.getName());

    public static void addLogCollectionEntry(final JSONObject scheduleParams,
            final Long collectionConfigId) throws Exception {
        addLogCollectionEntry(scheduleParams, collectionConfigId, null);
    }

    /**
     * Example: with scheduleParams {"ScheduleId": 42} and collectionConfigId 7, no schedule is
     * created and the row (7, 42) is inserted. Without ScheduleId, the caller's scheduleParams
     * object is modified by adding SCHEDULE_CLASS before it is passed on.
     */
    public static void addLogCollectionEntry(final JSONObject scheduleParams, final Long collectionConfigId,
            final HashMap<String, String> defaultInputs) throws Exception {
        long scheduleId;
        if (scheduleParams.has("ScheduleId")) {
            scheduleId = scheduleParams.getLong("ScheduleId");
        } else {
            // The schedule class is resolved through ObjectFactory from the "LOG_COLLECTOR" key.
            scheduleParams.put("SCHEDULE_CLASS", ObjectFactory.getImplClass("LOG_COLLECTOR"));
            final JSONObject scheduleObj = ScheduleManager.addSchedule(scheduleParams, defaultInputs);
            scheduleId = scheduleObj.getLong("ScheduleId");

        }
        LOGGER.log(Level.INFO, "Adding log collection entry for collectionconfigid: {0} with scheduleId : {1}",
                new Object[] { collectionConfigId, scheduleId });

        final DataObject dataObject = new WritableDataObject();
        final Row row = new Row("ITSConfiguredLogCollectionSchedules");
        row.set("COLLECTION_CONFIG_ID", collectionConfigId);
        row.set("SCHEDULE_ID", scheduleId);
        dataObject.addRow(row);
        // The pairing row is written only after the schedule id is known; if addSchedule throws,
        // nothing is inserted.
        DBHandler.getPersistenceObject().add(dataObject);
    }

    public static DataObject getLogCollectionDO(final Criteria criteria) throws DataAccessException {
        return getLogCollectionDO(criteria, null);
    }

    public static DataObject getLogCollectionDO(final Criteria criteria, final SortColumn sortColumn)
            throws DataAccessException {
        final SelectQuery query = getLogCollectionQuery(criteria, sortColumn);
        return DBHandler.getPersistenceObject().get(query);
    }

    /**
     * Every join except the one to ITSDeviceConfigParams is an inner join, so a host appears only
     * when it has HostDetails, a configured log format with a collector mapping, a configured
     * collection, a schedule row and store parameters. Device config params are optional and come
     * back empty when absent. All columns of all joined tables are selected, and the sort column
     * is added only when one is given.
     */
    public static SelectQuery getLogCollectionQuery(final Criteria criteria, final SortColumn sortColumn) {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" },
                Join.INNER_JOIN));
        selectQuery.addJoin(new Join("Hosts", "ITSDeviceConfigParams", new String[] { "HOST_ID" },
                new String[] { "HOST_ID" }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[] { "HOST_ID" },
                new String[] { "DEVICE_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ITSLogFormatToLogCollectorMapping",
                new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection",
                new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSConfiguredLogCollectionSchedules",
                new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams",
                new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        if (sortColumn != null) {
            selectQuery.addSortColumn(sortColumn);
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    public static SelectQuery getLogCollectionQuery(final Criteria criteria) {
        return getLogCollectionQuery(criteria, null);
    }

    public static Long getLogCollectionScheduleId(final Long collectionConfigId) throws DataAccessException {
        final Criteria criteria = new Criteria(Column.getColumn("ITSConfiguredLogCollectionSchedules",
                "COLLECTION_CONFIG_ID"), collectionConfigId, QueryConstants.EQUAL);
        final DataObject dataObject = DBHandler.getPersistenceObject().get("ITSConfiguredLogCollectionSchedules",
                criteria);
        // Only the first matching row is read, so if one config id were paired with several
        // schedules, just one schedule id would be returned.
        final Row row = dataObject.getFirstRow("ITSConfiguredLogCollectionSchedules");
        return (Long) row.get("SCHEDULE_ID");
    }

    public static boolean deleteSchedule(final Long scheduleId) {
        try {
            final JSONArray result = new JSONArray().put(scheduleId);
            // The schedule is removed from ScheduleManager before the pairing rows are deleted; if
            // the database delete then fails, the method returns false although the schedule is
            // already gone.
            ScheduleManager.deleteSchedule(result);
            final Criteria scheuleIdCriteria = new Criteria(Column.getColumn("ITSConfiguredLogCollectionSchedules",
                    "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DBHandler.getPersistenceObject().delete(scheuleIdCriteria);
            return true;
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Error while deleting the periodic schedule", e);
        }
        return false;
    }
}
