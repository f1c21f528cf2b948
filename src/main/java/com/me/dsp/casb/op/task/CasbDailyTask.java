package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.casb.task.CasbCommonTask;
import com.me.dsp.casb.op.component.config.retention.RetentionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Daily schedule of the web gateway part, also run at once by "purge now": the common daily work,
 * then the purge of audit and upload data older than the configured retention.
 */
public class CasbDailyTask implements Task {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "Casb_Op - CasbDailyTask - started");
        CasbCommonTask.executeCommonDailyTask();
        RetentionManager.getInstance().purgeData();
        LOGGER.log(Level.INFO, "Casb_Op - CasbDailyTask - completed");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
