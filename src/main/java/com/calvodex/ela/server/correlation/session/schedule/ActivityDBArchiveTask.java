/*
 * executeTask only calls stopTask, which has an empty body; a TaskExecutionException from stopTask
 * is printed rather than passed on to the task engine.
 */
package com.calvodex.ela.server.correlation.session.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

public class ActivityDBArchiveTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            stopTask();
        } catch (TaskExecutionException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
