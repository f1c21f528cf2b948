package com.calvodex.ela.server.correlation.core.status;

import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;

/**
 * Holds the status of a correlation executor.
 */
public interface StatusHandler {

    void setStatus(ExecutorStatus status);

    /**
     * True while the executor is queued or running.
     */
    boolean isBusy();
}
