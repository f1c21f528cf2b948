/*
 * Task-engine job that runs the dashboard crunch once per call, logging its start and end;
 * stopTask does nothing.
 */
package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.casb.component.dashboard.CasbDashUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dashboard schedule of the web gateway part: crunches the gateways' audit data and refills the
 * dashboard graphs and counts.
 */
public class CasbDashBoardTask implements Task {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "Casb_Op - CasbDashBoardTask - started");
        try {
            CasbDashUtil.runCrunchNow();
        } catch (Exception ex) {
            throw new TaskExecutionException(ex.getMessage());
        }
        LOGGER.log(Level.INFO, "Casb_Op - CasbDashBoardTask - completed");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
