/*
 * Static helpers that manage ITSCloudSourcesLogFileReader rows, each keyed by UID and linked to a
 * periodic job through SCHEDULE_ID. addNewFileReader creates the job first and writes the row only
 * if the job was created. The enable, disable, update and delete methods look up the row by UID
 * and act on its job through ScheduleManager. Where several rows match, only the first is used.
 */
package com.calvodex.itsf.common.logcollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.util.RowHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSourcesFileReaderHandler {
    private static final Logger LOGGER = Logger.getLogger(CloudSourcesFileReaderHandler.class.getName());

    /**
     * Returns false when no row has this UID; otherwise it returns whatever ScheduleManager
     * reports for disabling the linked job.
     */
    public static boolean disableFileReader(String fileReaderId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSCloudSourcesLogFileReader", "UID"), fileReaderId, 0);
        Row csRow = DBHandler.getPersistenceObject().get("ITSCloudSourcesLogFileReader", criteria).getFirstRow("ITSCloudSourcesLogFileReader");
        if (csRow != null) {
            return ScheduleManager.disableSchedule((Long) csRow.get("SCHEDULE_ID"));
        }
        return false;
    }

    /**
     * Mirrors disableFileReader: false for an unknown UID, otherwise the result of enabling the
     * linked job.
     */
    public static boolean enableFileReader(String fileReaderId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSCloudSourcesLogFileReader", "UID"), fileReaderId, 0);
        Row csRow = DBHandler.getPersistenceObject().get("ITSCloudSourcesLogFileReader", criteria).getFirstRow("ITSCloudSourcesLogFileReader");
        if (csRow != null) {
            return ScheduleManager.enableSchedule((Long) csRow.get("SCHEDULE_ID"));
        }
        return false;
    }

    /**
     * Returns null when no row matches, so callers must check before use.
     */
    public static RowHelper getCloudSourcesFileReaderRow(String fileReaderId) throws DataAccessException {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSCloudSourcesLogFileReader", new Criteria(Column.getColumn("ITSCloudSourcesLogFileReader", "UID"), fileReaderId, 0));
        if (!dataObject.isEmpty()) {
            return new RowHelper(dataObject.getFirstRow("ITSCloudSourcesLogFileReader"));
        }
        return null;
    }

    /**
     * The linked job is deleted only if the row exists, but the delete by UID runs in every case
     * and the method always returns true.
     */
    public static boolean deleteFileReader(String fileReaderId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSCloudSourcesLogFileReader", "UID"), fileReaderId, 0);
        Row cloudSourcesRow = DBHandler.getPersistenceObject().get("ITSCloudSourcesLogFileReader", criteria).getFirstRow("ITSCloudSourcesLogFileReader");
        if (cloudSourcesRow != null) {
            ScheduleManager.deleteSchedule(new JSONArray().put(cloudSourcesRow.get("SCHEDULE_ID")));
        }
        DBHandler.getPersistenceObject().delete(criteria);
        return true;
    }

    public static boolean updateFileReader(String fileReaderId, int hours, int minutes, String prefix, int retryInterval) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSCloudSourcesLogFileReader", "UID"), fileReaderId, 0);
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSCloudSourcesLogFileReader", criteria);
        Row cloudSourcesRow = dataObject.getFirstRow("ITSCloudSourcesLogFileReader");
        if (cloudSourcesRow != null) {
            // The job is rescheduled first, on the thread pool looked up for the prefix; INTERVAL
            // is stored only if that succeeds, so a failed reschedule leaves the row unchanged and
            // returns false.
            if (ScheduleManager.updatePeriodicSchedule(hours, minutes, (Long) cloudSourcesRow.get("SCHEDULE_ID"), PropertyHandler.getInstance().getThreadPool(prefix), retryInterval)) {
                // INTERVAL is kept in minutes, for example 1 hour and 30 minutes gives 90.
                cloudSourcesRow.set("INTERVAL", (hours * 60) + minutes);
                dataObject.updateRow(cloudSourcesRow);
                DBHandler.getPersistenceObject().update(dataObject);
                return true;
            }
        }
        return false;
    }

    public static JSONObject addNewFileReader(JSONObject tableValues) throws Exception {
        // The UID is generated before the job exists, so an id is drawn even when job creation
        // fails.
        long fileReaderId = (long) DBUtilHandler.generateUniqueId("ITSCloudSourcesLogFileReader", "UID");
        JSONObject scheduleParams = new JSONObject();
        scheduleParams.put("scheduleType", "PERIODIC_SCHEDULE");
        // The name joins PREFIX and hostId with an underscore and then appends MODULE with no
        // separator, for example PREFIX "S3", hostId 7 and MODULE "Logs" give "S3_7Logs".
        scheduleParams.put("SCHEDULE_NAME", tableValues.getString("PREFIX") + "_" + tableValues.get("hostId") + tableValues.getString("MODULE"));
        scheduleParams.put("SCHEDULE_CLASS", ObjectFactory.getImplClass("LOG_COLLECTOR"));
        scheduleParams.put("THREAD_POOL", tableValues.getString("THREAD_POOL"));
        scheduleParams.put("MODULE", tableValues.getString("MODULE"));
        // Both the run interval and the retry time are given in minutes.
        scheduleParams.put("TIME", new JSONObject().put("MINUTES", tableValues.get("INTERVAL")));
        scheduleParams.put("RETRY_TIME", new JSONObject().put("MINUTES", tableValues.get("RETRY_TIME")));
        scheduleParams.put("FAIL_MAX_COUNT", tableValues.get("FAIL_MAX_COUNT"));
        scheduleParams.put("FREQUENCY", tableValues.getInt("FREQUENCY"));
        LOGGER.log(Level.INFO, "Creating Cloud Account Schedule for params : {0}, schedule details : {1}", new Object[]{tableValues, scheduleParams});
        JSONObject result = ScheduleManager.addSchedule(scheduleParams);
        // getBoolean throws if the result lacks JobCreated; when no job was created, the result is
        // returned without a fileReaderId and no row is written.
        if (result.getBoolean("JobCreated")) {
            Long scheduleId = result.getLong("ScheduleId");
            DataObject dataObj = new WritableDataObject();
            Row sfRow = new Row("ITSCloudSourcesLogFileReader");
            sfRow.set("UID", fileReaderId);
            sfRow.set("SCHEDULE_ID", scheduleId);
            sfRow.set("CLOUD_ACCOUNT_UID", tableValues.get("CLOUD_ACCOUNT_UID"));
            sfRow.set("HANDLER_CLASS", tableValues.get("HANDLER_CLASS"));
            sfRow.set("INTERVAL", tableValues.get("INTERVAL"));
            sfRow.set("TARGET", "");
            dataObj.addRow(sfRow);
            DBHandler.getPersistenceObject().add(dataObj);
            result.put("fileReaderId", fileReaderId);
        }
        return result;
    }
}
