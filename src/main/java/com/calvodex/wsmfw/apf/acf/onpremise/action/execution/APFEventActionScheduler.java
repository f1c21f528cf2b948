/*
 * Task-engine task that runs the configured scheduler implementation, taking its id from the task
 * context and its inputs from the task's default input rows. executeTask turns those rows into a
 * name-to-value map, builds and executes the implementation by reflection, then calls stopTask,
 * which only logs.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.execution;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.iamapps.server.interfaces.APFSchedulerInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEventActionScheduler implements Task {

    private static final Logger LOGGER = Logger.getLogger(APFEventActionScheduler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            APFSchedulerInterface executionSchedulerImpl = (APFSchedulerInterface) ObjectFactory.getClassImpl("APF_ACTION_EXECUTION_SCHEDULER_IMPL").getConstructor(Long.class, HashMap.class).newInstance(taskContext.getTaskID(), convertIteratorToHashMap(taskContext.getDefaultTaskInputs()));
            executionSchedulerImpl.executeSchedule();
            // Reached only when execution succeeds; on an exception stopTask is skipped, and the
            // error is logged without being rethrown.
            stopTask();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in the jobs :: " + e.getMessage(), e);
        }
    }



    @Override
    public void stopTask() throws TaskExecutionException {
        LOGGER.log(Level.SEVERE, "Scheduled Task has been finished");
    }

    /**
     * Each row's VARIABLE_NAME becomes a key and its VARIABLE_VALUE the value, both through
     * toString, so a null column throws. A repeated name keeps the last row's value.
     */
    protected static HashMap<String, String> convertIteratorToHashMap(Iterator<Row> taskInputs) throws Exception {
        HashMap<String, String> taskInputMaps = new HashMap<>();
        while (taskInputs.hasNext()) {
            Row taskInput = taskInputs.next();
            taskInputMaps.put(taskInput.get("VARIABLE_NAME").toString(), taskInput.get("VARIABLE_VALUE").toString());
        }
        return taskInputMaps;
    }

}
