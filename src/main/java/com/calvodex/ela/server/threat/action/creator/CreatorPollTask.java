/*
 * Task-engine task that marks creator data as not yet available and then queues a creator poll on
 * the action executor.
 */
package com.calvodex.ela.server.threat.action.creator;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.constants.creator.CreatorConstants;

public class CreatorPollTask implements Task {
    @Override
    public void executeTask(TaskContext taskcontext) {
        // Cleared before the poll is queued, so the flag reads false until the queued poll makes
        // data available.
        CreatorConstants.dataAvailable= false;
        ThreatActionExecutorServiceAPI.addCreatorPollTask();
    }

    public void stopTask() {
    }
}
