/*
 * Scheduled task that turns a schedule ID into one Creator sync. It loads the matching
 * DSPCreatorV2Details row, uses reflection to create the DataRequester subclass named in its
 * DATA_REQUESTER_CLASS_NAME column, and passes the row to processRequest. Each failure along the
 * way is logged rather than rethrown, so executeTask returns normally whether or not the sync ran.
 */
package com.calvodex.dsp.framework.component.base.creator.task;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.component.base.creator.db.DSPCreatorV2Details;
import com.calvodex.dsp.framework.component.base.creator.requester.DataRequester;
import com.calvodex.dsp.framework.constants.LoggerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CreatorTaskHandler implements Task {

    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());

    /**
     * Log prefix naming the report for the current run. executeTask sets it before
     * getRequesterObject reads it, so that method must only be called after the row is loaded.
     */
    private String prefixLoggerString;

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        Long scheduleId = context.getScheduleID();
        logger.log(Level.INFO, "Creator Sync schedule starts for scheduleId: " + scheduleId);

        Row creatorDetails = null;
        try {
            // A DataAccessException leaves creatorDetails null, which is handled the same way as a
            // schedule with no entry.
            creatorDetails = DSPCreatorV2Details.getCreatorParams(scheduleId);

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException occurred while fetching creator details for ScheduleId: " + scheduleId);
        }

        if (creatorDetails != null) {
            prefixLoggerString = "Log for ReportID: " + creatorDetails.getLong("FORM_OR_REPORT_ID") + " and ReportName: " + creatorDetails.getString("FORM_OR_REPORT_NAME") + " , ";
            try {
                logger.log(Level.INFO, prefixLoggerString + "Going to Execute API Sync");
                String className = creatorDetails.getString("DATA_REQUESTER_CLASS_NAME");
                DataRequester requester = getRequesterObject(className);
                // Null here means the class could not be loaded, cast or instantiated;
                // getRequesterObject has already logged the cause.
                if (requester != null) {
                    requester.processRequest(creatorDetails);
                } else {
                    logger.log(Level.SEVERE, prefixLoggerString + "DataRequester is null for the scheduleId: " + scheduleId);
                }

            } catch (Exception ex) {
                String msg = prefixLoggerString + "Exception in API_MODE Sync: ";
                logger.log(Level.INFO, msg, ex);
            }

        } else {
            logger.log(Level.SEVERE, prefixLoggerString + "DSPCreatorV2Details doesn't have entry for scheduleId: " + scheduleId);
        }

        logger.log(Level.INFO, "Creator Sync schedule ends for scheduleId: " + scheduleId);
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // No code required as of now.
    }

    private DataRequester getRequesterObject(String className) {
        DataRequester requester = null;
        try {
            // The class must be on the classpath and have an accessible no-argument constructor. A
            // class that is not a DataRequester fails the cast on assignment, and each such
            // failure is logged and yields null.
            Class<DataRequester> classToInvoke = (Class<DataRequester>) Class.forName(className);
            requester = classToInvoke.newInstance();

        } catch (Exception ex) {
            String msg = prefixLoggerString + "Exception while creating data requester Object, className: " + className + "\nException: ";
            logger.log(Level.INFO, msg, ex);
        }
        return requester;
    }

}
