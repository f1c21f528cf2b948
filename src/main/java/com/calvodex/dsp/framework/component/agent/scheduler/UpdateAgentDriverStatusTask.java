/*
 * Runs a background thread that drains a queue of agent IDs and asks each matching agent object to
 * refresh its agent and driver status. Other threads add IDs with addAgentIDToQueue, and the queue
 * is guarded by its own monitor. When the queue is empty the thread sleeps for ten seconds before
 * polling again. The caller must start the thread; destroy only sets a flag that the loop checks.
 */
package com.calvodex.dsp.framework.component.agent.scheduler;

import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;

import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateAgentDriverStatusTask extends Thread {
    
    private Logger logger = Logger.getLogger(UpdateAgentDriverStatusTask.class.getName());

    private static volatile UpdateAgentDriverStatusTask instance = null;
    
    /**
     * Read and written only inside synchronized blocks on this queue.
     */
    private Queue<Long> agentIDQueue = new LinkedList<Long>();
    
    private Boolean isStopped = Boolean.FALSE;

    public static UpdateAgentDriverStatusTask getInstance() {
        if (instance == null) {
            synchronized (UpdateAgentDriverStatusTask.class) {
                if (instance == null) {
                    instance = new UpdateAgentDriverStatusTask();
                }
            }
        }
        return instance;
    }

    public void addAgentIDToQueue(Long agentID) {
        synchronized (agentIDQueue) {
            agentIDQueue.add(agentID);
        }
    }

    private Long getAgentIDFromQueue() {
        Long agentID = null;
        synchronized (agentIDQueue) {
            if (agentIDQueue.size() > 0) {
                agentID = agentIDQueue.poll();
            }
        }
        return agentID;
    }

    @Override
    public void run() {
        while (!isStopped) {
            try {
                Long agentID = getAgentIDFromQueue();
                if (agentID == null) {
                    // With a 10000 ms nap, an ID added just after a poll can wait up to ten
                    // seconds.
                    Thread.sleep(10000);
                } else {
                    AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
                    if (agentObject == null) {
                        logger.log(Level.SEVERE, "Agent object for agent id " + agentID + " is not found");
                        // An unknown ID is dropped, not queued again.
                        continue;
                    }
                    logger.log(Level.SEVERE, "Updating agent and driver status for " + agentObject.getAgentName() + " with id " + agentID);
                    agentObject.updateAgentDriverStatus();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in updaAgentDriverStatusTask: ", ex);
                // Any exception, including an interrupt during sleep, ends the loop for good.
                break;
            }
        }
    }

    public void destroy() {
        // Takes effect at the next loop check, which can come after a sleep of up to ten seconds.
        isStopped = Boolean.TRUE;
    }
    
    
}
