/*
 * Base for scheduled export jobs tied to an ADSExportHistory record. onSchedule runs preSchedule,
 * the subclass's schedule and postSchedule in that order, and any exception marks the export
 * FAILED. preSchedule loads the export adapter, reads the requesting user and the export type from
 * the job's row, and registers that user with IDMExportHandler before schedule runs.
 */
package com.calvodex.idmf.fw.export;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.idmf.fw.scheduler.impl.IDMAbstractScheduleOperationsImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class IDMAbstractExportSchedule extends IDMAbstractScheduleOperationsImpl {

    private static Logger logger = Logger.getLogger(IDMAbstractExportSchedule.class.getName());

    protected Long exportScheduleJobID;
    protected String exportType;
    protected Long userID;
    protected String uniqueFileName;
    protected JSONObject outputStreamParams;
    protected ExportAdapter adsExportAdapter;

    public IDMAbstractExportSchedule(Long jobID) {
        // Passes the history table and its EXPORT_ID key column to the parent along with the job
        // id; a null jobID throws when it is unboxed.
        super(jobID.longValue(), "ADSExportHistory", "EXPORT_ID");
    }

    @Override
    public void onSchedule() {
        try {
            preSchedule();
            schedule();
            postSchedule();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while exporting export for id :: " + scheduleConfigID, e);
            // If the failure came from preSchedule before adsExportAdapter was assigned, this call
            // throws and the inner catch only logs it.
            try {
                adsExportAdapter.updateExportStatus(scheduleConfigID, "FAILED");
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Error occurred while updating status", e1);
            }
        }
    }

    public void preSchedule() throws Exception {
        adsExportAdapter = ObjectFactory.getInstance().getExportAdapter();
        Row row = this.jobDataObject.getRow("ADSExportHistory");
        this.exportScheduleJobID = this.scheduleConfigID;
        this.userID = (Long) row.get("USER_ID");
        this.exportType = (String) row.get("EXPORT_TYPE");

        IDMExportHandler.setCurrentUserID(userID);
    }

    public abstract void schedule() throws Exception;

    public void postSchedule()throws Exception{

    }
}
