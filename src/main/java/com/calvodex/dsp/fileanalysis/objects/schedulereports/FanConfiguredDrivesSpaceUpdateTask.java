/*
 * Scheduled task that refreshes configured-drive space for each server from that server's
 * disk-usage report. For each server ID it reads the schedule-status row with the
 * DspFANDiskUsageReport table prefix and takes its report generation ID. It then passes the server
 * and that ID to FileAnalysisServerObjectUtil. Servers with no such row are skipped.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.logging.Logger;

public class FanConfiguredDrivesSpaceUpdateTask implements Task {

    //logger for this task.
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.info("Starting Configured drives Space update Task");

        Long[] serverIds = FileAnalysisServerManager.getInstance().getServerIds();
        for (Long serverID : serverIds) {
            // The try is inside the loop, so a failure for one server is printed and the remaining
            // servers are still processed.
            try {
                Criteria criteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus", "SERVER_ID"), serverID, 0);
                // Both conditions must match, so the lookup is limited to this server's disk-usage
                // report entry.
                criteria = criteria.and(new Criteria(Column.getColumn("FileAnalysisScheduleStatus", "TABLE_PREFIX"), "DspFANDiskUsageReport", 0));
                DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus", criteria);
                if (dObj.containsTable("FileAnalysisScheduleStatus")) {
                    // getRow takes a single row, so if several rows match, only that one is used.
                    Row row = dObj.getRow("FileAnalysisScheduleStatus");
                    // A missing generation ID becomes 0, and the update is still called with it.
                    // Otherwise the value is parsed from its string form, and a non-numeric value
                    // throws, which skips this server.
                    Long reportGenerationId = row.get("REPORT_GENERATION_ID") != null ? Long.parseLong(row.get("REPORT_GENERATION_ID").toString()) : 0;
                    FileAnalysisServerObjectUtil.updateConfiguredDrivesFromDiskUsageReport(serverID, reportGenerationId);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopTask() throws TaskExecutionException {
        //do nothing to stop the task.
    }
}
