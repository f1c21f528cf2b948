/*
 * Adapts the backup to the task engine. It copies each default task input of the schedule into a
 * JSON object keyed by VARIABLE_NAME, then passes that object to AutoBackupHandler.doBackup.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The task of the schedule AutomaticDBBackupSchedule: backs the database up with the schedule's
 * default task inputs (BACKUP_LOCATION).
 */
public class AutoBackupTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        JSONObject backupInputs = new JSONObject();
        Iterator<Row> inputs = taskContext.getDefaultTaskInputs();
        while (inputs.hasNext()) {
            Row input = inputs.next();
            // A later row with the same variable name replaces an earlier one.
            backupInputs.put((String) input.get("VARIABLE_NAME"), input.get("VARIABLE_VALUE"));
        }
        try {
            AutoBackupHandler.doBackup(backupInputs);
        } catch (Exception e) {
            // Only the message is passed on. For the already-running rejection, that message is
            // its status key.
            throw new TaskExecutionException(e.getMessage());
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
