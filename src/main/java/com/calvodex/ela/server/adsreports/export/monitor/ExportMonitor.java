/*
 * Watches one running export and cancels it when it stalls. The constructor finds the export's
 * status updater by id. start() then schedules checks on a scheduler thread shared by all
 * monitors: a one-shot check that any entries were exported, a repeating idle check every 20
 * minutes, and an optional time limit. The first check that fires claims the done flag, marks the
 * export CANCELLING, interrupts its thread and cancels the other checks. stop() cancels them
 * instead when the export ends first.
 */
package com.calvodex.ela.server.adsreports.export.monitor;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportMonitor {

    private static final Logger LOGGER = Logger.getLogger(ExportMonitor.class.getName());

    private final long exportId;

    private final ExportStatusUpdater statusUpdater;

    /**
     * Exported count seen at the previous idle check. It starts at 0, so an export with no entries
     * by the first check is idle.
     */
    private long lastExportedCount = 0L;

    /**
     * Scheduler wakes every 20 mins to check for inactivity
     * If inactivity is found exportProcess gets interrupted.
     */
    private static final long IDLE_WAIT_INTERVAL = 20 * 60 * 1000;

    /**
     * This will be the initial wait time for individual exportProcess
     * Scheduler wakes for each exportProcess to perform singular exportProcess operations and stop
     */
    private static final long INITIAL_WAIT_INTERVAL = System.getProperty("EC_exportInitTimeOut") == null ? 600000 : Long.parseLong(System.getProperty("EC_exportInitTimeOut", "10")) * 60L * 1000L;

    /**
     * The exportProcess will stop it self at this time unless completed.
     */
    private final long exportTimeOut = Long.parseLong(System.getProperty("EC_reportTimeOut", "-1"));

    /**
     * Checks of all exports run one at a time on this one thread. Remove-on-cancel drops cancelled
     * tasks from the queue, and the shutdown hook stops the pool when the JVM exits.
     */
    private static final ScheduledThreadPoolExecutor THREAD_POOL_EXECUTOR = new ScheduledThreadPoolExecutor(1);

    static {
        THREAD_POOL_EXECUTOR.setRemoveOnCancelPolicy(true);

        Runtime.getRuntime().addShutdownHook(new Thread(THREAD_POOL_EXECUTOR::shutdown));
    }

    private final List<ScheduledFuture<?>> futures = new ArrayList<>();

    /**
     * Set by the first caller of isNotCompleted(). After that no check acts and stop() does
     * nothing.
     */
    private final AtomicBoolean isDone = new AtomicBoolean();

    private ADSResourceBundle i18n;

    public ExportMonitor(final long exportId, ADSResourceBundle bundle) {
        this.exportId = exportId;
        this.i18n=bundle;
        statusUpdater = ExportHistory.getInstance().get(exportId);
    }

    public void start() {

        // The initial wait is 600000 ms when EC_exportInitTimeOut is unset, otherwise that
        // property in minutes; for example, 15 gives 900000 ms.
        futures.add(THREAD_POOL_EXECUTOR.schedule(this::checkInitialization,
                                                  INITIAL_WAIT_INTERVAL, TimeUnit.MILLISECONDS));

        futures.add(THREAD_POOL_EXECUTOR.scheduleAtFixedRate(this::checkIdle,
                                                             ExportMonitor.IDLE_WAIT_INTERVAL,
                                                             ExportMonitor.IDLE_WAIT_INTERVAL,
                                                             TimeUnit.MILLISECONDS));

        // EC_reportTimeOut is in minutes, and its default of -1 adds no limit; for example, 90
        // cancels the export 90 minutes after start().
        if (this.exportTimeOut >= 1) {
            futures.add(THREAD_POOL_EXECUTOR.schedule(this::timeout, this.exportTimeOut, TimeUnit.MINUTES));
        }
    }

    public void stop() {
        if(this.isNotCompleted()) {
            cancelSchedules();
        }
    }

    private void cancelSchedules() {
        // cancel(false) does not interrupt a task that is already running, so updateStatus() can
        // cancel the task it runs in.
        futures.forEach(scheduledFuture -> scheduledFuture.cancel(false));
    }

    private void checkInitialization() {
        if (this.statusUpdater.getExportedEntries() == 0 && this.isNotCompleted()) {
            LOGGER.info("Unable to start exportProcess for " + ExportMonitor.INITIAL_WAIT_INTERVAL);
            this.updateStatus();
        }
    }

    private void checkIdle() {
        // Counts of 500 at 20 minutes and 500 again at 40 minutes cancel the export. The flag is
        // claimed only when the counts match, through short-circuit evaluation.
        if (this.lastExportedCount == this.statusUpdater.getExportedEntries() && this.isNotCompleted()) {
            LOGGER.info("Waiting time (" + ExportMonitor.IDLE_WAIT_INTERVAL + ") reached max idle time");
            this.updateStatus();
        }
        this.lastExportedCount = this.statusUpdater.getExportedEntries();
    }


    private boolean isNotCompleted() {
        // Returns true for exactly one call in the monitor's life, so the call itself claims the
        // right to finish the export.
        return this.isDone.compareAndSet(false, true);
    }

    private void timeout() {
        LOGGER.info("Export time limit reached. Time limit = " + this.exportTimeOut + " minutes");
        if (this.isNotCompleted()) {
            this.updateStatus();
        }
    }

    private void updateStatus() {
        // A failure while setting the status or message is printed and does not prevent the
        // interrupt below.
        try {
            this.statusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.CANCELLING);
            this.statusUpdater.setCustomStatusMessage((String) i18n.handleGetObject("ela.reports.export.stop.timeout"));
            } catch (Exception e) {
            e.printStackTrace();
        }

        this.statusUpdater.getThread().interrupt();
        LOGGER.log(Level.INFO, "Stopped Export Details: id={0}, name={1}",
                   new Object[]{this.statusUpdater.getExportId(), this.statusUpdater.getExportName()});
        cancelSchedules();
    }
}
