/*
 * A scheduled task that, on each run, sends a check-and-install request to the agent installer for
 * every agent not marked deleted, then logs JVM heap figures in megabytes. Each agent gets its own
 * request, and all requests go through the single installer instance in list order. An exception
 * from any agent is logged and ends the loop early, but the memory logging after it still runs.
 */
package com.calvodex.fap.common.server.wengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.component.agent.installer.AgentAction;
import com.calvodex.dsp.framework.component.agent.installer.AgentInstallManager;
import com.calvodex.dsp.framework.component.agent.installer.AgentInstallerRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentDriverStatusTask implements Task {
    private static Logger logger = Logger.getLogger(AgentDriverStatusTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            ArrayList<Long> agentIds = AgentManagerUtil.getNotDeletedAgentIds();
            for (Long id : agentIds) {
                // The retry count is read from the installer again for each agent, so a change
                // made to it during the loop applies to the remaining requests.
                AgentInstallerRequest request = AgentInstallerRequest.builder(id).action(AgentAction.CHECK_AND_INSTALL)
                                                                     .retryCount(AgentInstallManager.getInstance()
                                                                                                    .getRetryCount()).build();
                AgentInstallManager.getInstance().execute(request);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error while running agent status update schedule", e);
        }
        // Dividing by 1048576 (2^20) truncates, so 1,572,864 bytes logs as 1 MB.
        Long MegaBytes = 1048576l;
        final long total_memory_bytes = Runtime.getRuntime().totalMemory();
        final long total_memory_in_MB = total_memory_bytes / MegaBytes;
        final long max_memory_bytes = Runtime.getRuntime().maxMemory();
        final long max_memory_in_MB = max_memory_bytes / MegaBytes;
        final long free_memory_bytes = Runtime.getRuntime().freeMemory();
        final long free_memory_in_MB = free_memory_bytes / MegaBytes;

        // Used memory is total minus free after each has been rounded down on its own, so it can
        // differ by one from the exact used megabytes.
        logger.log(Level.INFO, "Used Memory in JVM: " + (total_memory_in_MB - free_memory_in_MB));
        logger.log(Level.INFO, "totalMemory in JVM shows current size of java heap: " + total_memory_in_MB);
        logger.log(Level.INFO, "maxMemory in JVM: " + max_memory_in_MB);
        logger.log(Level.INFO, "freeMemory in JVM: " + free_memory_in_MB);
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
