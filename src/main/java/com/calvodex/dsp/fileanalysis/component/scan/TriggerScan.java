/*
 * Starts a data collection for one server and schedule, and chains the scheduled security scan
 * into the full scan. triggerScan checks that the server is enabled and asks canBeRun about agent
 * HTTP health and the current status. It then looks up the schedule's collector, calls
 * CollectorManager.startCollection, marks the scan WAITING and returns a JSON object with
 * "success" and a message key. triggerScanAndAddToSchedule decides what to do from the stored
 * statuses. On the security schedule it triggers and then registers either the full scan or the
 * security scan again through ScanManager.registerForScan. On the full schedule it waits for the
 * security permission crunch, and after a success or a PAUSED status it adds the server to
 * ScanManager.completedList so its registration is removed.
 */
package com.calvodex.dsp.fileanalysis.component.scan;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchUtil;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TriggerScan {

    /**
     * Three schedule ids are resolved once, when the class loads. They are later compared with
     * equals, so a null lookup never matches an incoming id.
     */
    private static Long fullScanScheduleId = (Long)DBObjectUtil.getUVHValues("DataCollectionSchedules", "DataCollectionSchedules:SCHEDULE_ID:13");
    private static Long securityScanScheduleId = (Long)DBObjectUtil.getUVHValues("DataCollectionSchedules", "DataCollectionSchedules:SCHEDULE_ID:11");
    private static Long incrementalScanScheduleId = (Long)DBObjectUtil.getUVHValues("DataCollectionSchedules", "DataCollectionSchedules:SCHEDULE_ID:12");
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * SERVER_ID and SCHEDULE_ID must be present in input, since org.json getLong throws otherwise.
     * canRunScheduledScan decides whether a SCHEDULED status counts as runnable.
     */
    public static JSONObject triggerScan(JSONObject input, Boolean canRunScheduledScan) throws Exception {
        Long serverID = (Long) input.getLong("SERVER_ID");
        Long scheduleID = (Long) input.getLong("SCHEDULE_ID");
        
        JSONObject inputMap = new JSONObject();
        if(input.has("INPUT_MAP")){
            inputMap = (JSONObject)input.get("INPUT_MAP");
            //Adding the generation ID only when the scan is resumed
            if(inputMap.has("resumeScan") && inputMap.getBoolean("resumeScan")){
                inputMap.put("REPORT_GENERATION_ID",ScheduleStatusManager.getReportGenerationID(serverID, scheduleID));
            }
        }
        
        JSONObject returnMessage = new JSONObject();
        boolean isSuccess = false;
        FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
        if (cObj.isEnabled()) {
            // On refusal, canRunScan carries the message key that is passed back to the caller.
            JSONObject canRunScan = canBeRun(serverID, scheduleID, canRunScheduledScan);
            if(canRunScan.getBoolean("runScan")){
                JSONObject jsonData = new JSONObject();
                jsonData.put("SERVER_ID", serverID);
                jsonData.put("SCHEDULE_ID", scheduleID);
                jsonData.put("INPUT_MAP", inputMap);

                //Getting COLLECTOR_ID and SCHEDULE_NAME from DataCollectionSchedules table
                Criteria criteria = new Criteria(Column.getColumn("DataCollectionSchedules", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                DataObject dObj = CommonUtil.getPersistence().get("DataCollectionSchedules", criteria);
                // If several rows match, the last one's COLLECTOR_ID and SCHEDULE_NAME win. If
                // none match, neither key is put into jsonData.
                Iterator itr = dObj.getRows("DataCollectionSchedules");
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    jsonData.put("COLLECTOR_ID",(Long) row.get("COLLECTOR_ID"));
                    jsonData.put("SCHEDULE_NAME", row.get("SCHEDULE_NAME"));
                }
                isSuccess = CollectorManager.getInstance().startCollection(jsonData);
            }
            else{
                logger.log(Level.INFO, "CanRunScan check failed -> Triggering scan failed for serverId " + serverID + " and scheduleId " + scheduleID);
                returnMessage.put("success", false);
                returnMessage.put("message", canRunScan.get("message"));
            }
        } else {
            logger.log(Level.INFO, "Triggering scan failed for serverId " + serverID + " and scheduleId " + scheduleID);
            logger.log(Level.INFO, "server is disabled");
            returnMessage.put("success", false);
            returnMessage.put("message", "fap.scan.cannot_scan_for_disabled_server");
        }
        // There are three outcomes. Collection started means success. A failed enabled or canBeRun
        // check has already filled returnMessage. Otherwise startCollection returned false and the
        // generic failure message is used.
        if(isSuccess) {
            logger.log(Level.INFO, "Scan triggered for serverId " + serverID + " and scheduleId " + scheduleID);
            // A scan whose status is UNKNOWN_STATE keeps it; any other status becomes WAITING
            // after a successful start.
            if(!ScheduleStatusManager.getCurrentStatus(serverID, scheduleID).equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE)) {
                ScheduleStatusManager.setStatus(serverID, scheduleID, CrunchConstants.CrunchStatus.WAITING);
            }
            returnMessage.put("success", true);
            returnMessage.put("message", "fap.scan.scan_triggered_successfully");
        }
        else if(returnMessage.isEmpty()) {
            logger.log(Level.INFO, "StartCollection faield -> Triggering scan failed for serverId " + serverID + " and scheduleId " + scheduleID);
            returnMessage.put("success", false);
            returnMessage.put("message", "fap.scan.triggering_scan_failed");
        }
        return returnMessage;
    }

    public static void triggerScanAndAddToSchedule(Long serverID, Long scheduleID) throws Exception {
        triggerScanAndAddToSchedule(serverID, scheduleID, false);
    }

    public static void triggerScanAndAddToSchedule(Long serverID, Long scheduleID, boolean skipDriveUpdateCheck) throws Exception {
        // With no schedule id, the security scan schedule is used.
        if(scheduleID == null) {
            scheduleID = securityScanScheduleId;
        }

        JSONObject json = new JSONObject();
        json.put("SERVER_ID", serverID);
        json.put("SCHEDULE_ID", scheduleID);

        JSONObject inputMap = new JSONObject();

        if(scheduleID.equals(securityScanScheduleId)) {
            JSONObject result = null;
            Long securityScanStatus = ScheduleStatusManager.getCurrentStatus(serverID, "DspFANSecurityDescriptorReport");
            Long fullScanStatus = ScheduleStatusManager.getCurrentStatus(serverID, "DspFANMetadataReport");
            // PAUSED is accepted here, unlike in the full-scan branch. Only UNKNOWN_STATE, RUNNING
            // or a null security status block the trigger.
            if(securityScanStatus != null && !(securityScanStatus.equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE) || securityScanStatus.equals(CrunchConstants.CrunchStatus.RUNNING))) {
                FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
                if (cObj.isEnabled()) {    
                    ScheduleStatusManager.setStatus(serverID, securityScanScheduleId, CrunchConstants.CrunchStatus.SCHEDULED);
                    // The full scan is reset to SCHEDULED only if its last run ended in SUCCESS or
                    // ERROR_OCCURRED.
                    if(fullScanStatus.equals(CrunchConstants.CrunchStatus.SUCCESS) || fullScanStatus.equals(CrunchConstants.CrunchStatus.ERROR_OCCURRED))
                    ScheduleStatusManager.setStatus(serverID, fullScanScheduleId, CrunchConstants.CrunchStatus.SCHEDULED);
                    
                    json.put("INPUT_MAP", inputMap);
                    Thread.sleep(10000);
                    // true is required because the security status was just set to SCHEDULED, and
                    // canBeRun would otherwise refuse it.
                    result = triggerScan(json, true);    //Giving scan execution permission
                }
            }
            // registerForScan updates the server's existing row, so the follow-up switches which
            // schedule runs on the next pass. Example: the trigger succeeds, the row's SCHEDULE_ID
            // becomes fullScanScheduleId, and the next checkForScheduledScans takes the full-scan
            // branch. On failure the security id is stored again and finished statuses are reset
            // to SCHEDULED.
            if(securityScanStatus != null && !(securityScanStatus.equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE))) {
                if(result!=null && result.getBoolean("success")) {
                    ScanManager.registerForScan(serverID, fullScanScheduleId, skipDriveUpdateCheck);
                    logger.log(Level.INFO, "Registering scan for schedule id " + fullScanScheduleId + " and server id "+ serverID);
                }
                else{               //Register the security scan again for the next schedule execution
                    ScanManager.registerForScan(serverID, securityScanScheduleId, skipDriveUpdateCheck);
                    logger.log(Level.INFO, "Registering scan for schedule id " + securityScanScheduleId + " and server id "+ serverID);
                    
                    if(securityScanStatus.equals(CrunchConstants.CrunchStatus.SUCCESS) || securityScanStatus.equals(CrunchConstants.CrunchStatus.ERROR_OCCURRED))
                    ScheduleStatusManager.setStatus(serverID, securityScanScheduleId, CrunchConstants.CrunchStatus.SCHEDULED);
                    
                    if(fullScanStatus.equals(CrunchConstants.CrunchStatus.SUCCESS) || fullScanStatus.equals(CrunchConstants.CrunchStatus.ERROR_OCCURRED))
                    ScheduleStatusManager.setStatus(serverID, fullScanScheduleId, CrunchConstants.CrunchStatus.SCHEDULED);
                }
            }
        }
        else if(scheduleID.equals(fullScanScheduleId)) {
            Long fullScanStatus = ScheduleStatusManager.getCurrentStatus(serverID, "DspFANMetadataReport");
            JSONObject result = null;
            // Only a known, non-null full-scan status other than PAUSED or RUNNING is considered.
            if(fullScanStatus!=null && !(fullScanStatus.equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE) || fullScanStatus.equals(CrunchConstants.CrunchStatus.PAUSED) || fullScanStatus.equals(CrunchConstants.CrunchStatus.RUNNING))){
                // The full scan waits until the security permission crunch covers every scanned
                // configured drive. Until then result stays null and the registration is kept.
                if(CrunchUtil.checkSecurityPermissionCrunchContainsAllScannedConfiguredDrives(serverID)){
                    logger.log(Level.INFO, "Security permission crunch completed. Triggering full scan for server id "+ serverID);

                    // driveSpecific is the inverse of skipDriveUpdateCheck. REPORT_GENERATION_ID
                    // is only sent for a drive-specific run.
                    inputMap.put("driveSpecific", !skipDriveUpdateCheck);
                    if(!skipDriveUpdateCheck){
                        inputMap.put("REPORT_GENERATION_ID",ScheduleStatusManager.getReportGenerationID(serverID, scheduleID));
                    }
                    inputMap.put("overrideBusinessHour", false);
                    json.put("INPUT_MAP", inputMap);
                    result = triggerScan(json, true);            //Giving scheduled scan execution permission
                }
                else{
                    logger.log(Level.INFO, "Waiting for security permission crunch to complete");
                }
            }

            // A successful trigger or a PAUSED status queues the server for removal from the
            // registration table at the end of the pass. Any other case leaves the row so the full
            // scan is retried on the next pass.
            if((result!=null && result.getBoolean("success")) || (fullScanStatus != null && fullScanStatus.equals(CrunchConstants.CrunchStatus.PAUSED))) {
                ScanManager.addToCompletedList(serverID);
            }
        }
    }

    /**
     * Returns {"runScan": boolean, "message": key}. runScan starts as true and each failed check
     * turns it off.
     */
    private static JSONObject canBeRun(Long serverID, Long scheduleID, Boolean canRunScheduledScan) throws Exception {
        JSONObject canRun = new JSONObject();
        canRun.put("runScan", true);
        AgentObject agentObject = AgentManager.getInstance().getAgentObject(serverID);
        // The value from checkHTTPHealth is overwritten by the polling loop below.
        Boolean communicationStatus = agentObject.checkHTTPHealth();

        //Polling the HTTP health status for up to 15 seconds
        int count = 15;
        // Each round sleeps 1 second before reading the cached "status". With count at 15 that is
        // at most 15 reads, and at least one second always passes even if the agent is already
        // healthy.
        while(count-- > 0){
            Thread.sleep(1000);
            communicationStatus = (Boolean) agentObject.getHttpHealthStatus().get("status");
            if(communicationStatus){
                break;
            }
        }

        if(communicationStatus){
            // The status branches are exclusive. RUNNING always refuses. WAITING refuses only
            // while another schedule runs on the server. SCHEDULED refuses unless
            // canRunScheduledScan is true. The crunch check is reached only for full or
            // incremental scans in any other status.
            Long status = ScheduleStatusManager.getCurrentStatus(serverID, scheduleID);
            if(status.equals(CrunchConstants.CrunchStatus.RUNNING)) {
                canRun.put("message", "fap.scan.already_running");
                canRun.put("runScan", false);
            }
            else if(status.equals(CrunchConstants.CrunchStatus.WAITING)) {
                if(ScheduleStatusManager.isAnotherScheduleRunning(serverID, scheduleID)) {
                    canRun.put("message", "fap.scan.in_waiting");
                    canRun.put("runScan", false);
                }
            }
            else if(status.equals(CrunchConstants.CrunchStatus.SCHEDULED)) {
                if(!canRunScheduledScan) {
                    canRun.put("message", "fap.scan.already_scheduled");
                    canRun.put("runScan", false);
                }
            }
            else if(scheduleID.equals(fullScanScheduleId) || scheduleID.equals(incrementalScanScheduleId)) {
                //Full and incremental scans need the security permission crunch to be completed
                if(!CrunchUtil.checkSecurityPermissionCrunchContainsAllScannedConfiguredDrives(serverID)) {
                    logger.log(Level.INFO, "Security permission crunch not completed for server id "+ serverID);
                    canRun.put("runScan", false);
                    // UNKNOWN_STATE gets the "will run shortly" key, and any other status asks the
                    // user to retry after the crunch.
                    if(status.equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE)){
                        canRun.put("message", "fap.scan.scan_will_run_shortly");
                    }
                    else{
                        canRun.put("message", "fap.scan.try_after_securityPermissionCrunch");
                    }
                }
                else{
                    logger.log(Level.INFO,"Security permission crunch completed. Triggering scan for schedule id " + scheduleID + "and server id "+ serverID);
                }
            }
        }
        else{
            logger.log(Level.INFO, "There is no http communication. Cannot trigger scan for server id " + serverID);
            // No HTTP contact within the polling window refuses the scan, whatever its status.
            canRun.put("message", "fap.scan.triggering_scan_failed");
            canRun.put("runScan", false);
        }
        return canRun;
    }
}
