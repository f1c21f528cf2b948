package com.calvodex.ela.server.threat.action;

import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ThreatActionExecutor implements Runnable
{
    protected final long serverId;
    protected final ReentrantLock serverActionsLock;

    /**
     * Ordered by ascending priority, so the head of the queue is the action with the lowest
     * priority value. With the current enum, POLL (ordinal 0) comes before CONFIG.
     */
    protected final PriorityQueue<ThreatAction> serverActions = new PriorityQueue<>(1, (o1, o2) -> {
        if (o1 == null || o2 == null) {
            return -1;
        }
        return Integer.compare(o1.getPriority(), o2.getPriority());
    });

    protected ThreatActionExecutor(long serverId, ReentrantLock serverActionsLock)
    {
        this.serverId = serverId;
        this.serverActionsLock = serverActionsLock;
    }

    /**
     * Wraps a plain task as a POLL-priority action and adds it straight to the queue. It does not
     * go through the abstract startAction(ThreatAction).
     */
    public void startAction(Runnable runnable)
    {
        serverActions.add(new ThreatAction(ThreatActionPriority.POLL.ordinal()) {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    /**
     * Starts the given action
     */
    public abstract void startAction(ThreatAction action);

    /**
     * Stops all actions from the serverActions queue
     */
    public abstract boolean stop();

    /**
     * Stops priority actions from the serverActions queue
     */
    public abstract boolean stopAction(ThreatActionPriority priority);

    /**
     * Stops a specific action from the serverActions queue
     * Stops actions based on both priority and id
     */
    public abstract boolean stopAction(ThreatActionPriority priority, Object id);
}
