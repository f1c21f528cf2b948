/*
 * Abstract task carrying a fixed int priority; executor queues hand out lower values first.
 */
package com.calvodex.ela.server.threat.action;

public abstract class ThreatAction
{
    private final int priority;

    public abstract void run();

    public ThreatAction(int priority)
    {
        this.priority = priority;
    }

    int getPriority()
    {
        return priority;
    }
}
