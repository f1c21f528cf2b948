/*
 * A scheduled task that logs its schedule and task IDs and then runs three clean-ups in a fixed
 * order: schedule history, object details, then the access log. No exception is caught here, so a
 * failure in one clean-up skips the ones after it and passes to the task engine.
 */
package com.calvodex.fap.common.server.wengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.utils.CleanUpUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUpTask implements Task
{
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask( TaskContext taskContext ) throws TaskExecutionException
    {
        reportLogger.log(Level.INFO, "Scheduling the CleanUp Scheduler Task.....");
        reportLogger.log(Level.INFO, " TASK getScheduleID : " + taskContext.getScheduleID() + ", for the Task ID :  "
                + taskContext.getTaskID());

        CleanUpUtil.cleanUpScheduleHistory();
        CleanUpUtil.cleanUpObjectDetails();
        CleanUpUtil.cleanupAccessLog();
    }

    @Override
    public void stopTask() throws TaskExecutionException
    {
    }

}
