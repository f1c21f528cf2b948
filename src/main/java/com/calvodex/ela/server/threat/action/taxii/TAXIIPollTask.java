/*
 * Task-engine task that queues a TAXII poll for the schedule that fired it, passing on that
 * schedule's ID.
 */
package com.calvodex.ela.server.threat.action.taxii;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;

public class TAXIIPollTask implements Task {

    @Override
    public void executeTask(TaskContext taskcontext) {
        long scheduleID = taskcontext.getScheduleID();
        ThreatActionExecutorServiceAPI.addPollTaskForSchedule(scheduleID);
    }

    @Override
    public void stopTask() {
    }
}
