/*
 * Runs as a scheduled job that logs its schedule ID and hands the license expiry alert to
 * LicenseUtil. Any exception from that call is printed and not rethrown, so the task returns
 * normally.
 */
package com.calvodex.dsp.framework.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.utils.LicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that has the logic to send license expiry alert mails.
 */
public class LicenseExpiryMailTask implements Task {

    /**
     * Shares the logger named "ReportLogger" instead of one named after this class, so its
     * messages appear with that logger's output.
     */
    private static Logger logger = Logger.getLogger("ReportLogger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        logger.log(Level.INFO, "License expiry check initiated " + taskContext.getScheduleID());
        try {
            LicenseUtil.sendLicenseExpiryAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is empty, so a stop request has no effect on an alert already being sent.
     */
    public void stopTask() throws TaskExecutionException {

    }
}
