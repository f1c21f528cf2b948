/*
 * Holds one mutable executor status, null until set, and reports busy only for STARTED or QUEUED;
 * the package-private reset puts it back to IDLE.
 */
package com.calvodex.itsf.common.correlation.core.status;

import com.calvodex.itsf.common.correlation.core.constants.ExecutorStatus;

public class StatusHandler {
    private ExecutorStatus status;

    public ExecutorStatus getStatus() {
        return status;
    }

    public void setStatus(ExecutorStatus status) {
        this.status = status;
    }

    public boolean isBusy() {
        return status == ExecutorStatus.STARTED || status == ExecutorStatus.QUEUED;
    }

    void reset() {
        status = ExecutorStatus.IDLE;
    }
}
