/*
 * Task-engine job that does no work: each run only logs its schedule ID, and stopTask is empty, so
 * its only effect is one log line.
 */
package com.calvodex.dsp.fileaudit.component.server.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DummyTask implements Task {

    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Skipping task for schedule ID...." + taskContext.getScheduleID());

    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
