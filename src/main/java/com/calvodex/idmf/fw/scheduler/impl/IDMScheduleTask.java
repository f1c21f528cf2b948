/*
 * Runs one identity-manager schedule when the task engine fires it. executeTask finds the
 * SCHEDULER_CONFIG_ID among the default task inputs and reads that IDMFSchedulerConfig row. It
 * then builds the class named in SCHEDULER_CLASS_NAME with the id and calls executeSchedule on it.
 * Any failure reaches the engine as a TaskExecutionException.
 */
package com.calvodex.idmf.fw.scheduler.impl;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.scheduler.IDMScheduleOperationsInterface;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A run of an identity-manager schedule: the task input SCHEDULER_CONFIG_ID names the
 * IDMFSchedulerConfig row, whose SCHEDULER_CLASS_NAME is made with that id and executed.
 */
public class IDMScheduleTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(IDMScheduleTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleConfigID = null;
        // A null iterator means there are no inputs; when the id occurs more than once, the last
        // value wins.
        for (Iterator<Row> inputs = taskContext.getDefaultTaskInputs(); inputs != null && inputs.hasNext();) {
            Row input = inputs.next();
            if ("SCHEDULER_CONFIG_ID".equals(input.get("VARIABLE_NAME"))) {
                scheduleConfigID = Long.valueOf(input.get("VARIABLE_VALUE").toString());
            }
        }
        try {
            // A missing input and an absent row both end in the exception below; for a missing
            // input the message ends in null.
            Row config = scheduleConfigID == null ? null : DBUtil.getRowFromTable("IDMFSchedulerConfig", "SCHEDULER_CONFIG_ID", scheduleConfigID);
            if (config == null) {
                throw new TaskExecutionException("No scheduler configuration " + scheduleConfigID);
            }
            Class<?> scheduleClass = Class.forName((String) config.get("SCHEDULER_CLASS_NAME"));
            Object schedule;
            try {
                // The class may take the id as a Long or as a long; the boxed form is tried first
                // and the primitive one only when no Long constructor exists.
                Constructor<?> constructor = scheduleClass.getConstructor(Long.class);
                schedule = constructor.newInstance(scheduleConfigID);
            } catch (NoSuchMethodException e) {
                schedule = scheduleClass.getConstructor(long.class).newInstance(scheduleConfigID.longValue());
            }
            ((IDMScheduleOperationsInterface) schedule).executeSchedule();
        } catch (TaskExecutionException e) {
            // Rethrown as it is, so the missing-configuration error keeps its message and is not
            // logged and wrapped again below.
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule " + scheduleConfigID + " failed", e);
            throw new TaskExecutionException(e.getMessage());
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
