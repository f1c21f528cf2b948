package com.calvodex.fap.common.server.wengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;

import java.util.ArrayList;

/**
 * Pushes the general configuration to every agent that has a module.
 */
public class ServerPortSyncTask implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Any exception ends the loop, so agents after the failing one are not synced in this run.
        try {
            ArrayList<Long> agentIds = AgentManager.getInstance().getAllAgentIDs();
            for (Long agentId : agentIds) {
                AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentId);
                // Agents with no module are skipped.
                if (!agentObject.hasModule()) {
                    continue;
                }
                agentObject.syncConfiguration(AgentObject.GENERAL_CONF_SYNC_ID);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

}
