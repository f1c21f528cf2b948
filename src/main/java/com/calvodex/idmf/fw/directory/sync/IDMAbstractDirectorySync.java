/*
 * Runs one directory sync job as the fixed sequence onInit, onSync, onComplete, either called
 * directly or as a Runnable whose run only logs exceptions. onInit loads the scheduler row for the
 * job id, decides between full and delta sync from SYNC_TYPE, records a RUNNING sync-details row,
 * and fills the protected fields that onSync in subclasses reads. onComplete unassigns licenses of
 * deleted users, applies license criteria, and records the end time. After a full sync it switches
 * the scheduler to delta, so later runs of the job are delta syncs.
 */
package com.calvodex.idmf.fw.directory.sync;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IDMAbstractDirectorySync implements IDMDirectorySyncInterface, Runnable {

    private static Logger logger = Logger.getLogger(IDMAbstractDirectorySync.class.getName());

    /**
     * All of these stay null until onInit runs.
     */
    protected Long directoryID = null;
    protected JSONObject directoryType = null;
    protected JSONObject directoryParams = null;
    protected Long syncStartTime = null;
    protected Long syncEndTime = null;
    protected Long scheduleConfigID = null;
    protected DataObject dirSchedulerDataObject = null;
    protected Row dirSchedulerRow = null;
    protected DataObject syncDataObject = null;
    protected Row syncDetailsRow = null;
    protected Long syncId = null;
    protected Boolean isDeltaSync = null;

    /**
     * Leaves scheduleConfigID null, and onInit passes that null to getSchedulerDataObject.
     */
    public IDMAbstractDirectorySync(){
        this.scheduleConfigID = null;
    }

    public IDMAbstractDirectorySync(Long jobId){
        this.scheduleConfigID = jobId;
    }

    /***
     * Initialize sync properties
     * @throws Exception
     */
    @Override
    public void onInit() throws Exception {
        syncStartTime = System.currentTimeMillis();
        dirSchedulerDataObject = IDMDirectoryHandler.getSchedulerDataObject(scheduleConfigID);
        dirSchedulerRow = dirSchedulerDataObject.getFirstRow("IDMFDirectoryScheduler");
        directoryID = (Long) dirSchedulerRow.get("DIRECTORY_ID");
        // True only when SYNC_TYPE equals DELTA_SYNC; any other value means a full sync, and a
        // null SYNC_TYPE throws.
        isDeltaSync = dirSchedulerRow.get("SYNC_TYPE").equals(IDMDirectoryHandler.SYNC_TYPE.DELTA_SYNC);
        // Only a full sync clears the data of an earlier run that is still marked RUNNING; a delta
        // sync starts without this check.
        if(!isDeltaSync){
            JSONObject lastSyncDetails = IDMDirectoryHandler.getLastDirectorySyncInfo(directoryID);
            if(lastSyncDetails!=null && lastSyncDetails.getLong("SYNC_STATUS") == IDMDirectoryHandler.SYNC_STATUS.RUNNING.longValue()) {
                logger.log(Level.SEVERE, "Directory - {0} is already in running state for a job - {1}", new Object[]{directoryID, scheduleConfigID});
                IDMDirectoryHandler.deletePreviousDirectorySyncData(directoryID);
            }
        }
        // Creates this run's RUNNING record; its SYNC_ID becomes syncId for the rest of the run.
        syncDataObject = IDMDirectoryHandler.updateSyncDetails(dirSchedulerRow, IDMDirectoryHandler.SYNC_STATUS.RUNNING, syncStartTime);
        syncDetailsRow = syncDataObject.getFirstRow("IDMFDirectorySyncDetails");
        syncId = (Long) syncDetailsRow.get("SYNC_ID");
        directoryType = IDMDirectoryHandler.getDirectoryTypeForDirectory(directoryID);
        directoryParams = IDMDirectoryHandler.getDirectoryParams(directoryID);
    }


    @Override
    public void run() {
        try {
            executeSync();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred during execution of directory sync :: " + e.getMessage(), e);
        }
    }

    /***
     * Execute sync steps
     * @throws Exception
     */
    @Override
    public final void executeSync() throws Exception {
        // Because executeSync is final, subclasses cannot reorder the steps. If onInit or onSync
        // throws, onComplete does not run.
        onInit();
        onSync();
        onComplete();
    }

    /**
     * Update license assignments and sync properties
     */
    @Override
    public void onComplete() {

        // All steps share one try block, so a failure in the license steps leaves the end time
        // unrecorded and SYNC_TYPE unchanged.
        try {
            IDMDirectoryUtils.unassignLicenseToDeletedUsers(directoryID);
            IDMDirectoryHandler.applyManageLicenseCriteria(directoryID, scheduleConfigID);
            syncEndTime = System.currentTimeMillis();
            IDMDirectoryHandler.updateSyncProps(syncDataObject, syncDetailsRow, syncEndTime);
            // Only a full sync changes the scheduler row; a delta sync leaves it as it was.
            if(!isDeltaSync) {
                dirSchedulerRow.set("SYNC_TYPE", IDMDirectoryHandler.SYNC_TYPE.DELTA_SYNC);
                dirSchedulerDataObject.updateRow(dirSchedulerRow);
                CommonUtil.getPersistence().update(dirSchedulerDataObject);
            }
        }  catch(Exception e) {
            logger.log(Level.SEVERE," Exception while updating DirectorySync Type :: ", e);
        }
    }
}
