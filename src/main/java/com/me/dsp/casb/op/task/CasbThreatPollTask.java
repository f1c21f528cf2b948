package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.me.dsp.casb.op.component.threat.data.ThreatFeedPoll;

/**
 * Threat feed schedule of the web gateway part: fetches the feed updates into the local store.
 */
public class CasbThreatPollTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        ThreatFeedPoll.poll();
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
