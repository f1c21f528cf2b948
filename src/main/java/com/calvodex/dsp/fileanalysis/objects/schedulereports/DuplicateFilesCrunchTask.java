/*
 * Scheduled task that runs the duplicate-files crunch across all servers by creating a
 * RunCrunchForAllServers for the duplicate-files crunch ID and calling run on it. There is no
 * exception handling here, so any runtime exception reaches the task engine.
 */
package com.calvodex.dsp.fileanalysis.objects.schedulereports;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchEnum;
import com.calvodex.fap.common.server.RunCrunchForAllServers;

import java.util.logging.Logger;

public class DuplicateFilesCrunchTask implements Task {

    //logger for this task
    private static Logger logger = Logger.getLogger("FileAnalysisLogger");

    /**
     * Read once when the class loads and shared by every run.
     */
    private static Long duplicateFilesCrunchId = CrunchEnum.DUPLICATE_FILES_CRUNCH.crunchID;

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        logger.info("Starting Duplicate Files Task");
        //create new instance of the crunch
        RunCrunchForAllServers duplicateFilesCrunch = new RunCrunchForAllServers(duplicateFilesCrunchId);
        // run is called directly, so the crunch executes inside executeTask and not on a separate
        // thread.
        duplicateFilesCrunch.run();
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        //do nothing to stop the task.
    }

}
