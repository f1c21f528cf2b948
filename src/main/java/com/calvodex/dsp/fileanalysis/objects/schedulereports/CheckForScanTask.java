/*
 * Scheduled task that asks ScanManager to check for, and trigger, a scan each time it runs.
 * Exceptions are printed and logged but not rethrown, so the task engine never sees this task
 * fail.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileanalysis.component.scan.ScanManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckForScanTask implements Task {

    //logger for this task
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        try {
            logger.info("Starting Scan Check Task");
            ScanManager.checkAndTriggerScan();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Error in Scan Check Task", ex);
        }
    }

    /**
     * Nothing is interrupted, so a check already in progress runs to completion.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
        //do nothing to stop the task
    }
}
