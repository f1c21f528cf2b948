package com.calvodex.itsf.common.correlation.core.executors;

import com.calvodex.itsf.common.correlation.core.constants.ExecutorStatus;

/**
 * Lets a CorrelationExecutor's state be set and its busy flag read, so a free executor can be
 * chosen.
 */
public interface StatusMonitor {

    /**
     * Sets the status of the CorrelationExecutor
     *
     */
    public void setStatus(ExecutorStatus status);

    /**
     * returns the busy status of particular CorrelationExecutor.
     *
     *
     * FALSE, means it is free to take a job.
     * TRUE, means it is busy with some other job.
     */

    public boolean isBusy();



}
