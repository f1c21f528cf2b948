package com.calvodex.ela.server.correlation.core.executors;

import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;

/**
 * A command object that the correlation executors run asynchronously.
 */
public interface CorrelationExecutor {

    /**
     * Executes the command.
     */
    void execute();

    /**
     * The identity of this executor, such as the rule or action ID.
     */
    Object getIdentity();

    void setStatus(ExecutorStatus status);

    /**
     * False when the executor is free to take a job.
     */
    boolean isBusy();
}
