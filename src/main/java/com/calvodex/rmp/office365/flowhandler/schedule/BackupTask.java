/*
 * Task-engine entry point for a scheduled backup: it finds the backup id among the schedule's
 * default inputs and starts the backup with backupNow, passing the schedule id and "Scheduler" as
 * initiator; a refusal is only logged.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The scheduled run of an Office 365 backup; the schedule's task input backupIdO365 names the
 * backup.
 */
public class BackupTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long backupId = null;
        // If several inputs match, the last one wins; a non-numeric value throws
        // NumberFormatException.
        for (Iterator<Row> inputs = taskContext.getDefaultTaskInputs(); inputs.hasNext();) {
            Row input = inputs.next();
            if ("backupIdO365".equals(input.get("VARIABLE_NAME"))) {
                backupId = Long.valueOf(input.get("VARIABLE_VALUE").toString());
            }
        }
        if (backupId == null) {
            // A schedule without the input fails the task instead of starting anything.
            throw new TaskExecutionException("No backup named for schedule " + taskContext.getScheduleID());
        }
        JSONObject result = O365BackupUtil.backupNow(backupId, taskContext.getScheduleID(), "Scheduler");
        if (!result.optBoolean("status")) {
            LogWriter.office365.info("Scheduled run of backup " + backupId + " not started: " + result.optString("errorMsg"));
        }
    }

    /**
     * Stop requests from the task engine are ignored here.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
