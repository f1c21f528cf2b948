package com.calvodex.ela.server.correlation.core.status;

import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;

/**
 * Status holder of one executor. It starts IDLE; STARTED and QUEUED count as busy.
 */
public class StatusHandlerImpl implements StatusHandler {

    private volatile ExecutorStatus status = ExecutorStatus.IDLE;

    @Override
    public void setStatus(ExecutorStatus status) {
        this.status = status;
    }

    @Override
    public boolean isBusy() {
        ExecutorStatus current = status;
        return current == ExecutorStatus.STARTED || current == ExecutorStatus.QUEUED;
    }
}
