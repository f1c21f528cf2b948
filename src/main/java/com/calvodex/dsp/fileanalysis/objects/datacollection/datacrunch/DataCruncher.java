/*
 * Base for a crunch job that runs on its own thread for one server and crunch id. run stamps the
 * generation id and start time. If the subclass prerequisites pass, it writes RUNNING through
 * CrunchManager and takes its status from runCrunch. Finally it frees the wrapper slot and hands
 * the finished record to CrunchManager.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.datacollection.CrunchManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;

import java.util.logging.Logger;

public abstract class DataCruncher implements Runnable {
    public String tableName ;
    /**
     * Stays UNKNOWN_STATE until run assigns a result.
     */
    public Long status = CrunchConstants.CrunchStatus.UNKNOWN_STATE;
    public Long startTime;
    public Long endTime;
    public String tablePrefix;
    public Long serverID;
    public Long reportGenerationID;
    public Long crunchID;
    private CrunchWrapper crunchWrapper;
    protected static Logger logger = Logger.getLogger("FileAnalysisLogger");

    public DataCruncher(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper) {
        this.serverID = serverId;
        this.crunchID = (Long) collectorRow.get("CRUNCH_ID");
        this.crunchWrapper=crunchWrapper;
    }

    public DataCruncher(Long serverId, Long crunchId) {
        this.serverID = serverId;
        this.crunchID = crunchId;
    }

    public String getGroupBySumCol()
    {
        return (String) FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.SIZE_ON_DISK_CONFIG.reportNameId);
    }


    /**
     * Subclasses override this with the actual work and return a CrunchConstants.CrunchStatus
     * value.
     */
    public synchronized Long runCrunch() {

        return CrunchConstants.CrunchStatus.UNKNOWN_STATE;
    }
    abstract boolean checkCrunchPrerequisites();

    @Override
    public void run() {
        try {
            // The clock value in milliseconds becomes the run's id, which the status queries
            // compare to find the newest run.
            reportGenerationID = System.currentTimeMillis();
            startTime = System.currentTimeMillis();
            if (checkCrunchPrerequisites()) {
                updateCrunchStartStatus();
                status = runCrunch();
            } else {
                // No RUNNING row is written when the prerequisites fail.
                status = CrunchConstants.CrunchStatus.CRUNCH_DEPENDENCY_FAILED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = CrunchConstants.CrunchStatus.ERROR_OCCURRED;
        } finally {
            // Runs in finally so that even a failing crunch frees its server's slot. This happens
            // before endTime and the final update.
            crunchWrapper.crunchCompleted(serverID);
        }
        endTime = System.currentTimeMillis();
        CrunchManager.getInstance().update(this);
    }

    public void updateCrunchStartStatus() {
        this.status = CrunchConstants.CrunchStatus.RUNNING;
        CrunchManager.getInstance().updateDB(this);
    }
}
