/*
 * Keeps one periodic schedule of ManagedServerSyncRunner passes on a single-threaded executor,
 * which is created lazily and only on a managed server. Each sync call cancels the previous
 * schedule and starts a new one with the given initial delay and a fixed delay of 300 TIMEUNIT
 * units between runs. stopSyncSchedule only cancels and leaves the executor in place for later
 * sync calls. On a server that is not managed, the public methods return at once.
 */
package com.calvodex.ela.server.distributed;

import com.calvodex.ela.server.distributed.DistributedSystemConstants.RequestFrom;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;

import static com.calvodex.ela.server.distributed.DistributedSystemConstants.Limits.TIMEUNIT;
import static com.calvodex.ela.server.distributed.DistributedSystemProperties.LOGGER;

public class ManagedServerSyncScheduler {

    private static ManagedServerSyncScheduler managedServerSyncScheduler;
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture scheduledFuture;

    static synchronized ManagedServerSyncScheduler getInstance() {
        if (managedServerSyncScheduler == null) {
            managedServerSyncScheduler = new ManagedServerSyncScheduler();
        }
        return managedServerSyncScheduler;
    }

    /**
     * The executor is created only on a managed server. The public entry points check the same
     * flag before calling getInstance.
     */
    private ManagedServerSyncScheduler() {
        if (DistributedSystemProperties.getInstance().isManagedServer()) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * cancel(false) lets a pass that is already running finish, and because the executor has one
     * thread, the first run of the new schedule cannot overlap it. Example: a delay of 30 runs
     * first after 30 TIMEUNIT units, then 300 units after each run ends.
     */
    private void createManagedServerSyncSchedule(final RequestFrom requestFrom, final long initialDelay) {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        this.scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(new ManagedServerSyncRunner(), initialDelay, 300L, TIMEUNIT);
        LOGGER.log(Level.INFO, "ManagedServerSyncScheduler.createManagedServerSyncSchedule :: Schedule created successfully - requestFrom = {0}, initialDelay = {1}", new Object[]{requestFrom, initialDelay});
    }

    private void cancelScheduledFuture(final RequestFrom requestFrom, final boolean mayInterruptIfRunning) {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(mayInterruptIfRunning);
            LOGGER.log(Level.INFO, "ManagedServerSyncScheduler.createManagedServerSyncSchedule :: Schedule cancelled successfully - requestFrom = {0}, mayInterruptIfRunning = {1}", new Object[]{requestFrom, mayInterruptIfRunning});
        }
    }

    public static void syncNow(final RequestFrom syncStarter) {
        sync(syncStarter, 0);
    }

    public static void sync(final RequestFrom requestFrom, final long delayPeriod) {
        if (!DistributedSystemProperties.getInstance().isManagedServer()) {
            return;
        }
        getInstance().createManagedServerSyncSchedule(requestFrom, delayPeriod);
    }

    public static void stopSyncSchedule(final RequestFrom requestedFrom) {
        stopSyncSchedule(requestedFrom, false);
    }

    /**
     * forceStop is passed as mayInterruptIfRunning, so true also interrupts a pass in progress. If
     * no schedule exists yet, nothing happens.
     */
    public static void stopSyncSchedule(final RequestFrom requestedFrom, final boolean forceStop) {
        if (!DistributedSystemProperties.getInstance().isManagedServer()) {
            return;
        }
        getInstance().cancelScheduledFuture(requestedFrom, forceStop);
    }
}
