package com.calvodex.ela.server.archive.store;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to maintain the archive failure status
 * It mainly deals with the failureCount, locationFailStatus for the configuration
 */

public class ArchiveFailureHandling {

    private boolean locationFailed = false;

    private boolean lowDiskSpace = false;

    /**
     * Static, so the count is shared by every instance; a reset through any instance clears it for
     * all.
     */
    private static final AtomicLong FAILURE_COUNT = new AtomicLong(0);

    private ScheduledFuture errorChecker = null;

    private final ScheduledExecutorService errorScheduler = Executors.newScheduledThreadPool(1);

    private String reasonForArchiveFailure = ArchiveErrorPossibilities.UNKNOWN_ISSUE.getI18NKeysForArchiveError();

    private static final Logger LOGGER = Logger.getLogger(ArchiveFailureHandling.class.getName());

    /**
     * Maintains the reason for archive failure
     *
     * @param reasonForArchiveFailure
     */
    public void setReasonForArchiveFailure(ArchiveErrorPossibilities reasonForArchiveFailure) {
        // The message is logged and replaced only when the key changes, so repeated reports of the
        // same reason log nothing.
        if (!this.reasonForArchiveFailure.equals(reasonForArchiveFailure.getI18NKeysForArchiveError())) {
            LOGGER.log(Level.INFO, "Old reason: {0} New reason: {1}", new Object[]{this.reasonForArchiveFailure, reasonForArchiveFailure.getI18NKeysForArchiveError()});
            this.reasonForArchiveFailure = reasonForArchiveFailure.getI18NKeysForArchiveError();
        }
    }

    /**
     * Get the reason for archive failure
     *
     * @return String
     */
    public String getReasonForArchiveFailure() {
        return this.reasonForArchiveFailure;
    }

    /**
     * Increment the archive failure count and return the new value
     *
     * @return long
     */
    public long getAndAddFailureCount() {
        return FAILURE_COUNT.incrementAndGet();
    }

    /**
     * Reset archive failure count to zero
     */
    private void resetFailureCount() {
        FAILURE_COUNT.set(0);
    }

    /**
     * Set the locationstatus of archiving location
     * Has issue =  True
     * No issue = False
     *
     * @param value
     */
    public void setLocationFailed(boolean value) {
        this.locationFailed = value;
    }

    /**
     * Get location status
     *
     * @return boolean
     */
    public boolean hasLocationFailed() {
        return this.locationFailed;
    }

    public void setLowDiskSpace(boolean value) {
        this.lowDiskSpace = value;
    }

    /**
     * Check if archiving can happen or not
     *
     * @return boolean
     */
    public boolean canArchive() {
        // Archiving is allowed only while neither the location-failure flag nor the low-disk flag
        // is set.
        return !locationFailed && !lowDiskSpace;
    }

    private void startErrorCheckTask() {
        // The interval is in seconds and defaults to 600, ten minutes. It serves as both the
        // initial delay and the period. A non-numeric property throws NumberFormatException.
        long errorFrequency = Long.parseLong(System.getProperty("archErrSchedule", "600"));
        errorChecker = errorScheduler.scheduleAtFixedRate(new ErrorChecker(), errorFrequency, errorFrequency, TimeUnit.SECONDS);
    }

    public void restartErrorCheckTask() {
        if (errorChecker != null) {
            // The old task is cancelled so resets do not pile up on the single scheduler thread.
            // Passing false lets a reset already running finish.
            errorChecker.cancel(false);
        }
        startErrorCheckTask();
    }


    private class ErrorChecker implements Runnable {

        @Override
        public void run() {
            resetErrorStatus();
        }
    }

    /**
     * Reset the  the failure count to 0
     * set location status to false
     * and reason to default message
     */

    public void resetErrorStatus() {
        // lowDiskSpace is left as it is; only setLowDiskSpace changes it.
        resetFailureCount();
        setLocationFailed(false);
        setReasonForArchiveFailure(ArchiveErrorPossibilities.UNKNOWN_ISSUE);
    }

}
