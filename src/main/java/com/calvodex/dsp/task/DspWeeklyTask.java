package com.calvodex.dsp.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Weekly task that purges old Schedule_Audit rows, logging the schedule id before and after.
 */
public class DspWeeklyTask implements Task {

    private static final Logger LOGGER = Logger.getLogger("ReportLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        Long scheduleId = taskContext.getScheduleID();
        // The {0} and {1} placeholders are filled from the array in order, with the class name
        // first and the schedule id second.
        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Initiated", new Object[]{DspWeeklyTask.class.getSimpleName(), scheduleId});

        //Remove records which exceeds the DB preserve period from Schedule_Audit table
        ScheduleAuditPurgeTask.purgeScheduleAuditData();

        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Completed", new Object[]{DspWeeklyTask.class.getSimpleName(), scheduleId});

    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

}
