/*
 * Scheduled job that applies a directory's license criteria. The constructor passes the job id to
 * the base class together with the IDMFLicenseSchedulerConfig table and its SCHEDULE_ID column.
 * Each run reads the license row from the inherited jobDataObject, hands its ids to
 * IDMDirectoryHandler, and only logs a failure.
 */
package com.calvodex.idmf.fw.license.manage;

import com.adventnet.persistence.Row;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.scheduler.impl.IDMAbstractScheduleOperationsImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IDM Licensing Manage Criteria Schedule
 */
public class IDMManageLicenseSchedule extends IDMAbstractScheduleOperationsImpl {

    private static Logger logger = Logger.getLogger(IDMManageLicenseSchedule.class.getName());

    public IDMManageLicenseSchedule(Long jobID) {
        super(jobID, "IDMFLicenseSchedulerConfig", "SCHEDULE_ID");
    }

    /***
     * Apply manage licensing criteria
     */
    @Override
    public void onSchedule() {
        try {
            // Only the first license row is used; its DIRECTORY_ID picks the directory and its
            // SCHEDULE_ID identifies the schedule whose criteria are applied.
            Row licenseScheduleRow = jobDataObject.getFirstRow("IDMFLicenseSchedulerConfig");
            IDMDirectoryHandler.applyManageLicenseCriteria((Long) licenseScheduleRow.get("DIRECTORY_ID"), (Long) licenseScheduleRow.get("SCHEDULE_ID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured in job : " + e.getMessage(), e);
        }
    }
}
