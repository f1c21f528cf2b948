/*
 * Scheduled cleanup task that clears old file-info records for each configured server, then clears
 * old alert records. Errors are printed to the console and not rethrown to the task engine.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisDataTableUtil;

import java.util.logging.Logger;

public class ClearOldRecordsTask implements Task {

    //logger for this task.
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.info("Starting ClearOldRecordsTask");
        // One try block covers the whole loop. An exception for one server skips the remaining
        // servers and the alert cleanup for that run.
        try {
            Long[] serverIds = FileAnalysisServerManager.getInstance().getServerIds();
            for (Long serverId : serverIds) {
                FileAnalysisDataTableUtil.clearOldFileInfoRecords(serverId);
            }
            FileAnalysisDataTableUtil.clearOldAlertRecords();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTask() throws TaskExecutionException {
        //do nothing to stop the task.
    }

}
