/*
 * Keeps one pending-scan registration per server in the DspFileanalysisScanSchedule table and
 * works through queued and registered scans on each pass. checkAndTriggerScan first starts scans
 * whose status is WAITING, then hands each registered row to
 * TriggerScan.triggerScanAndAddToSchedule. That call may re-register the server through
 * registerForScan or add it to the static completedList. At the end of the pass, rows for servers
 * in completedList are deleted and the list is emptied, so completedList only carries state within
 * a single pass.
 */
package com.calvodex.dsp.fileanalysis.component.scan;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.CollectorTypeEnum;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ScanManager {

    private static Logger logger = Logger.getLogger("FileAnalysisLogger");
    
    /**
     * Same as the three-argument form, with the drive update check not skipped.
     */
    public static void registerForScan(Long serverId, Long scheduleId) throws DataAccessException {
        registerForScan(serverId, scheduleId, false);
    }

    /**
     * Upserts keyed on SERVER_ID. For an existing row only SCHEDULE_ID is replaced, so its stored
     * SKIP_DRIVE_UPDATE_CHECK is kept and no SCHEDULED status is set. A new row stores the flag
     * and then marks the scan SCHEDULED.
     */
    public static void registerForScan(Long serverId, Long scheduleId, boolean skipDriveUpdateCheck) throws DataAccessException {
        Criteria serverIDCriteria = new Criteria(Column.getColumn("DspFileanalysisScanSchedule", "SERVER_ID"), serverId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspFileanalysisScanSchedule", serverIDCriteria);
        Row row = dObj.getRow("DspFileanalysisScanSchedule", serverIDCriteria);
        if(row != null) {
            row.set("SCHEDULE_ID", scheduleId);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        } else {
            WritableDataObject wDobj = new WritableDataObject();
            row = new Row("DspFileanalysisScanSchedule");
            row.set("SERVER_ID", serverId);
            row.set("SCHEDULE_ID", scheduleId);
            row.set("SKIP_DRIVE_UPDATE_CHECK", skipDriveUpdateCheck);
            wDobj.addRow(row);
            CommonUtil.getPersistence().add(wDobj);

            //Marking the newly registered scan as scheduled
            setScheduledScanStatus(serverId, scheduleId);
        }
    }

    /**
     * Starts the scan now if its status allows, otherwise leaves it registered for a later pass. A
     * null status, or UNKNOWN_STATE, PAUSED or RUNNING, does nothing at all: the scan is neither
     * triggered nor registered. Any exception is logged and swallowed, so callers never see a
     * failure.
     */
    public static void triggerOrRegisterScan(long serverID, long scheduleID) {
       
        try {
            JSONObject json = new JSONObject();
            json.put("SERVER_ID", serverID);
            json.put("SCHEDULE_ID", scheduleID);

            // The status is looked up under the collector table prefix matched to this schedule
            // id.
            Long scanStatus = ScheduleStatusManager.getCurrentStatus(serverID, CollectorTypeEnum.getCollectorEnumBySchID(scheduleID).tablePrefix);

            if (scanStatus != null && !(scanStatus.equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE) || scanStatus.equals(CrunchConstants.CrunchStatus.PAUSED) || scanStatus.equals(CrunchConstants.CrunchStatus.RUNNING))) {
                // true lets canBeRun accept a scan whose status is already SCHEDULED.
                JSONObject result = TriggerScan.triggerScan(json, true);
                if (!result.getBoolean("success")) {
                    ScanManager.registerForScan(serverID, scheduleID);
                    logger.log(Level.INFO, "Registering scan for schedule id " + scheduleID + " and server id "+ serverID);
                }
            }
        } catch(Exception ex) {
           logger.log(Level.SEVERE, "Exception in triggerOrRegisterScan");
           ex.printStackTrace();
        }
    }

    public static void checkAndTriggerScan() throws Exception {
        // Queued scans run before registered ones within one pass.
        checkForQueuedScans();

        checkForScheduledScans();

    }

    /**
     * For each WAITING row whose server has no other schedule running, waits 5 seconds and
     * re-reads the status. The trigger only goes ahead if the status is still WAITING, because it
     * may have changed during the wait. Each qualifying row adds its own 5-second sleep, so three
     * such rows block for about 15 seconds.
     */
    private static void checkForQueuedScans() throws Exception {
        Criteria c = new Criteria(new Column("FileAnalysisScheduleStatus", "STATUS"), CrunchConstants.CrunchStatus.WAITING,QueryConstants.EQUAL);

        DataObject dobj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus", c);
        if(!dobj.isEmpty()) {
            Iterator servers = dobj.getRows("FileAnalysisScheduleStatus");
            while ( servers.hasNext()) {
                Row serverRow = (Row) servers.next();
                Long serverId = serverRow.getLong("SERVER_ID");
                Long scheduleId = serverRow.getLong("SCHEDULE_ID");
                if(!ScheduleStatusManager.isAnotherScheduleRunning(serverId, scheduleId)) {
                    Thread.sleep(5000);
                    if(ScheduleStatusManager.getCurrentStatus(serverId, scheduleId).equals(CrunchConstants.CrunchStatus.WAITING)) {
                        JSONObject inputJson = new JSONObject();
                        inputJson.put("SERVER_ID", serverId);
                        inputJson.put("SCHEDULE_ID", scheduleId);
                        // With false, canBeRun refuses a schedule whose status is SCHEDULED.
                        TriggerScan.triggerScan(inputJson, false);   //Not giving scheduled scan execution permission
                    }
                }
            }
        }
    }

    private static void checkForScheduledScans() throws Exception {
        // A null criteria reads every registration row.
        DataObject dObj = CommonUtil.getPersistence().get("DspFileanalysisScanSchedule", (Criteria) null);
        if(!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspFileanalysisScanSchedule");
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                Boolean skipDriveUpdateCheck = (Boolean)row.getBoolean("SKIP_DRIVE_UPDATE_CHECK");
                // A missing SKIP_DRIVE_UPDATE_CHECK value is treated as false.
                TriggerScan.triggerScanAndAddToSchedule((Long) row.get("SERVER_ID"), (Long)row.get("SCHEDULE_ID"), skipDriveUpdateCheck!=null?skipDriveUpdateCheck:false);
            }
        }
        // Deletion must come before clear(). Clearing first would leave completed registrations in
        // the table to be triggered again on the next pass.
        removeCompletedListFromTable();
        completedList.clear();
    }

    private static void removeCompletedListFromTable() throws DataAccessException {
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("DspFileanalysisScanSchedule", "SERVER_ID"), completedList.toArray(), QueryConstants.IN));
    }

    /**
     * Shared across the whole class. It is filled by TriggerScan during checkForScheduledScans and
     * consumed at the end of that same pass.
     */
    public static ArrayList<Long> completedList = new ArrayList<Long>();
    public static void addToCompletedList(Long serverId){
        completedList.add(serverId);
    }
    
    /**
     * Reads the DspFANMetadataReport status whatever scheduleID is passed. The status is set to
     * SCHEDULED only if that status is non-null and not UNKNOWN_STATE, PAUSED or RUNNING.
     * Exceptions are logged, not rethrown.
     */
    public static void setScheduledScanStatus(long serverID, long scheduleID) {
        try {
            Long status = ScheduleStatusManager.getCurrentStatus(serverID, "DspFANMetadataReport");
            if(status != null && !(status.equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE)|| status.equals(CrunchConstants.CrunchStatus.PAUSED) || status.equals(CrunchConstants.CrunchStatus.RUNNING))) {
                ScheduleStatusManager.setStatus(serverID, scheduleID, CrunchConstants.CrunchStatus.SCHEDULED);
            }
        }
        catch(Exception exception) {
            logger.log(Level.SEVERE,String.format("Exception in setting scan status as SCHEDULED for schedule ID: %d | server ID: %d",scheduleID,serverID));
            exception.printStackTrace();
        }
    }
}
