/*
 * Sends threat-intelligence work to one ThreatActionExecutor per server id and runs each executor
 * on a shared five-thread pool. Each add method takes that id's ReentrantLock. Inside
 * SERVER_EXECUTOR_MAP.compute it either queues the new action on the existing executor, or builds
 * a new executor, queues the action, submits it and records its Future in SERVER_FUTURE_MAP. The
 * remove methods ask the executor to stop all or some of its actions and cancel its Future when it
 * reports success. init rewrites statuses left as in-progress in the database, and a one-thread
 * scheduler keeps one pending delayed analytics poll in scheduledTask, replacing any earlier one.
 */
package com.calvodex.ela.server.threat.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.threat.action.analytics.L3CAnalyticsActionExecutor;
import com.calvodex.ela.server.threat.action.creator.CreatorActionExecutor;
import com.calvodex.ela.server.threat.action.taxii.TAXIIActionExecutor;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.constants.taxii.FeedStatus;
import com.calvodex.ela.server.threat.util.ThreatInitUtil;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.dae.database.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static, so every caller in the process shares one pool, one scheduler and one
 * set of maps.
 */
public class ThreatActionExecutorServiceAPI
{
    private static final Logger LOGGER = Logger.getLogger(ThreatActionExecutorServiceAPI.class.getName());
    /**
     * This thread only runs the delayed analytics trigger, so a pending delay never occupies one
     * of the five action threads.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Both analytics methods cancel this first, so a new schedule or an immediate poll replaces
     * any earlier delayed one.
     */
    private static Future scheduledTask = null;
    /**
     * Core and maximum sizes are both five and the queue is unbounded. Each submitted executor
     * holds a thread while its run method runs, and a sixth concurrently running executor waits in
     * the queue instead of being rejected.
     */
    private static final ExecutorService ACTION_SERVICE = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>())
    {
        @Override
        protected void beforeExecute(Thread t, Runnable r)
        {
            super.beforeExecute(t, r);
            // Renames the worker each time a task starts, so every pool thread carries the same
            // name in thread dumps whichever server it is serving.
            t.setName("threatmanagement[action]");
        }
    };

    static
    {
        // At JVM exit, running executors get up to five seconds to finish and are then
        // interrupted. shutdownNow returns the submitted executors that never started, and that
        // count is logged. If shutdownActionService already ran, shutdown does nothing more and
        // awaitTermination returns at once.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO, "Shutting down action service");
            ACTION_SERVICE.shutdown();
            try
            {
                if(!ACTION_SERVICE.awaitTermination(5, TimeUnit.SECONDS))
                {
                    List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                    LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
                }
                else
                {
                    LOGGER.log(Level.INFO, "Action service safely shut-down");
                }
            }
            catch(InterruptedException iE)
            {
                List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
            }
        }));
    }

    /**
     * Maps each server id to its live executor; a null returned from compute removes the entry.
     * Entries are written inside compute while that id's lock is held.
     */
    protected static final Map<Long, ThreatActionExecutor> SERVER_EXECUTOR_MAP = new HashMap<>();
    /**
     * Maps each server id to the Future returned when its executor was submitted;
     * cancelServerFuture uses it to interrupt the executor's thread.
     */
    private static final Map<Long, Future<?>> SERVER_FUTURE_MAP = new HashMap<>();
    /**
     * Holds one lock per server id, created on first use. The same instance is handed to the
     * executor, so the executor and these methods contend on a single lock per id.
     */
    private static final Map<Long, ReentrantLock> SERVER_ACTION_LOCKS_MAP = new HashMap<>();

    /**
     * Turns statuses that say work is in progress into their failed counterparts, so no server or
     * feed stays marked as running without an executor behind it. Example: a server left at
     * POLLING becomes POLLING_FAILED, and its feeds left at POLLING or POLL_WAITING become
     * POLL_FAILED. Servers in other states keep their status.
     */
    public static void init()
    {
        try
        {
            Persistence persistence = DBManager.getPersistence();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEEDS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEED_STATUS"));
            // Joins feeds to servers on ThreatFeeds.SERVER_ID = ThreatServers.ID, so one read
            // yields both row sets. The two sets are then walked separately from the same
            // DataObject.
            selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[]{"ID"}, new String[]{"SERVER_ID"}, 1));
            DataObject dataObject = persistence.get(selectQuery);

            Iterator serverRows = dataObject.getRows("ThreatServers");
            while(serverRows.hasNext())
            {
                Row row = (Row)serverRows.next();
                // STATUS holds the enum ordinal as a Long, and unboxing compares it numerically
                // with the int ordinal. A null STATUS would throw here, and the whole reset would
                // end in the catch with nothing written.
                if((Long)row.get("STATUS") == ThreatServerStatus.POLLING.ordinal())
                {
                    row.set("STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
                    dataObject.updateRow(row);
                }
                else if((Long)row.get("STATUS") == ThreatServerStatus.DISCOVERY_RUNNING.ordinal())
                {
                    row.set("STATUS", ThreatServerStatus.DISCOVERY_FAILED.ordinal());
                    dataObject.updateRow(row);
                }
            }

            Iterator feedsRows = dataObject.getRows("ThreatFeeds");
            while(feedsRows.hasNext())
            {
                Row row = (Row)feedsRows.next();
                if((Long)row.get("FEED_STATUS") == FeedStatus.POLLING.getValue() || (Long)row.get("FEED_STATUS") == FeedStatus.POLL_WAITING.getValue())
                {
                    row.set("FEED_STATUS", FeedStatus.POLL_FAILED.getValue());
                    dataObject.updateRow(row);
                }
            }

           // Writes every changed server and feed row in one call, after both loops have marked
           // them.
           persistence.update(dataObject);

            // Analytics servers are not part of the joined read, so their POLLING rows are
            // switched to POLLING_FAILED by a direct update query. This runs only if the earlier
            // write succeeded, because an exception jumps to the catch.
            UpdateQuery updateQuery3 = new UpdateQueryImpl("ThreatAnalyticsServers");
            Criteria criteria3 = new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"), ThreatServerStatus.POLLING.ordinal(), 0);
            updateQuery3.setCriteria(criteria3);
            updateQuery3.setUpdateColumn("ANALYTICS_SERVER_STATUS", ThreatServerStatus.POLLING_FAILED.ordinal());
            persistence.update(updateQuery3);
        }
        catch(Exception e)
        {
            // Failures are logged and swallowed, so the caller carries on with whatever statuses
            // were already written.
            LOGGER.log(Level.SEVERE, "Failed to reset statuses:", e);
        }
    }

    /**
     * cancel(true) interrupts the executor's thread. The entry is removed only when cancel
     * succeeds; if the task already completed, cancel returns false and the old Future stays
     * mapped until the next submit for this id overwrites it. No lock is taken here, but the
     * callers shown invoke it inside compute while holding the server's lock.
     */
    public static void cancelServerFuture(long serverId)
    {
        Future<?> serverFuture = SERVER_FUTURE_MAP.get(serverId);
        if(serverFuture != null && serverFuture.cancel(true))
        {
            SERVER_FUTURE_MAP.remove(serverId);
        }
    }

    protected static ReentrantLock getServerActionLock(Long serverId)
    {
        // computeIfAbsent returns the same lock for every later call with this id, which makes all
        // add and remove calls for one server mutually exclusive.
        return SERVER_ACTION_LOCKS_MAP.computeIfAbsent(serverId, id -> new ReentrantLock());
    }

    /**
     * Drops the mapping without stopping the executor, cancelling its Future or taking the lock.
     * After that, the next add call for this id sees null in compute and creates and submits a
     * fresh executor.
     */
    public static void removeServerActionExecutor(Long serverId)
    {
        SERVER_EXECUTOR_MAP.remove(serverId);
    }

    /**
     * Queues polls for every enabled feed of the server tied to a schedule. Example: a server with
     * feeds 7 (enabled), 8 (disabled) and 9 (enabled) gets 7 and 9 marked POLL_WAITING and both
     * queued on one executor, while feed 8 is left unchanged.
     */
    public static void addPollTaskForSchedule(Long scheduleId) {

        if (scheduleId == null)
            return;

        LOGGER.log(Level.INFO, "Adding poll task for schedule id: {0}", scheduleId);

        try {
            Persistence persistence = DBManager.getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));

            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEEDS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEED_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "IS_FEED_ENABLED"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "SCHEDULE_ID"), scheduleId, 0));
            selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[]{"ID"}, new String[]{"SERVER_ID"}, 1));

            DataObject dataObject = persistence.get(selectQuery);

            // Nothing happens when no server uses this schedule.
            if (!dataObject.isEmpty()) {

                Row serverRow = dataObject.getRow("ThreatServers");
                Long serverId = (Long) serverRow.get("ID");

                // This enabled check is a separate lookup by server id, not the IS_ENABLED column
                // read above. A disabled server returns before any status is changed.
                if(!TAXIIServerUtils.isServerEnabled(serverId))
                {
                    return;
                }

                Iterator<?> feedRows = dataObject.getRows("ThreatFeeds");
                boolean hasFeedRows = false;
                ArrayList<Long> feedIds = new ArrayList<>();

                while (feedRows.hasNext()) {
                    hasFeedRows = true;
                    Row feedRow = (Row) feedRows.next();
                    // IS_FEED_ENABLED is unboxed directly, so a null value throws and ends in the
                    // catch with nothing persisted.
                    if ((Boolean) feedRow.get("IS_FEED_ENABLED")) {
                        feedRow.set("FEED_STATUS", FeedStatus.POLL_WAITING.getValue());
                        dataObject.updateRow(feedRow);
                        feedIds.add((Long) feedRow.get("FEEDS_ID"));
                    }
                }

                // A server with no feeds at all is reset to IDLE or DISABLED according to its
                // IS_ENABLED flag. When feeds exist but none is enabled, the server status is left
                // as it was and no task is queued.
                if (!hasFeedRows) {
                    if ((Boolean) serverRow.get("IS_ENABLED")) {
                        serverRow.set("STATUS", ThreatServerStatus.IDLE.ordinal());
                    } else {
                        serverRow.set("STATUS", ThreatServerStatus.DISABLED.ordinal());
                    }
                    dataObject.updateRow(serverRow);
                }

                // Feed statuses are saved as POLL_WAITING before any poll action is queued.
                persistence.update(dataObject);
                if (!feedIds.isEmpty()) {
                    addPollTask(serverId, feedIds);
                }

            }
        } catch (Exception exception) {
            // Only the exception message is logged, not the stack trace. A failure while queueing
            // also lands here, after the statuses were already saved.
            LOGGER.log(Level.SEVERE, "Exception in adding poll task for the schedule id : {0} , exception : {1} ",new Object[]{scheduleId, exception.getMessage()});
        }
    }

    /**
     * All feeds of one schedule go onto the server's single executor. The lock is released in
     * finally, so an exception from submit still frees it, and because compute threw, the map
     * keeps its previous state.
     */
    private static void addPollTask(Long serverId, ArrayList<Long> feedIds)
    {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(serverId, (id, executor) -> {
                if(executor == null)
                {
                    // The new executor gets the shared per-server lock. Its actions are queued
                    // before submit, so its run method starts with work in its queue, and the
                    // returned Future is kept for cancelServerFuture.
                    executor = new TAXIIActionExecutor(serverId, serverActionsLock);
                    for(Long feedId : feedIds)
                    {
                       executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId));
                    }
                    ThreatActionExecutorServiceAPI.SERVER_FUTURE_MAP.put(serverId, ThreatActionExecutorServiceAPI.ACTION_SERVICE.submit(executor));
                }
                else
                {
                    // An existing executor only receives the new poll actions in its queue;
                    // nothing is resubmitted to the pool.
                    for(Long feedId : feedIds)
                    {
                        executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId));
                    }
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Uses the same create-or-enqueue steps, keyed by DEFAULT_SERVER_ID with a
     * CreatorActionExecutor. Calling it twice queues two CreatorPollAction objects on the same
     * executor.
     */
    public static void addCreatorPollTask()
    {
        ReentrantLock serverActionsLock = getServerActionLock(ThreatConstants.DEFAULT_SERVER_ID);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(ThreatConstants.DEFAULT_SERVER_ID, (id, executor) -> {
                if(executor == null)
                {
                    executor = new CreatorActionExecutor(ThreatConstants.DEFAULT_SERVER_ID, serverActionsLock);
                    executor.startAction(new CreatorActionExecutor.CreatorPollAction());
                    ThreatActionExecutorServiceAPI.SERVER_FUTURE_MAP.put(ThreatConstants.DEFAULT_SERVER_ID, ThreatActionExecutorServiceAPI.ACTION_SERVICE.submit(executor));
                }
                else
                {
                    executor.startAction(new CreatorActionExecutor.CreatorPollAction());
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Single-feed form of the list method above; locking, compute and submit happen in the same
     * order.
     */
    public static void addPollTask(Long serverId, Long feedId)
    {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(serverId, (id, executor) -> {
                if(executor == null)
                {
                    executor = new TAXIIActionExecutor(serverId, serverActionsLock);
                    executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId));
                    ThreatActionExecutorServiceAPI.SERVER_FUTURE_MAP.put(serverId, ThreatActionExecutorServiceAPI.ACTION_SERVICE.submit(executor));
                }
                else
                {
                    executor.startAction(new TAXIIActionExecutor.TAXIIPollAction(feedId));
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Stops every action of the server and forgets its executor. Because compute returns null, the
     * mapping is removed even when stop() returns false, and in that case the Future is neither
     * cancelled nor removed.
     */
    public static void removeServerTasks(Long serverId)
    {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(serverId, (id, executor) -> {
                if(executor != null)
                {
                    if(executor.stop())
                    {
                        cancelServerFuture(serverId);
                    }
                }
                return null;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Stops only POLL-priority actions. The executor stays mapped whatever stopAction returns, so
     * later add calls for this id enqueue on it rather than creating a new one; a true result also
     * cancels the Future.
     */
    public static void removeServerPollTasks(Long serverId)
    {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(serverId, (id, executor) -> {
                if(executor != null)
                {
                    if(executor.stopAction(ThreatActionPriority.POLL))
                    {
                        cancelServerFuture(serverId);
                    }
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Works like removeServerPollTasks, but the stop request names both the POLL priority and the
     * feed id. When stopAction returns true, the Future is cancelled as well.
     */
    public static void removeServerPollTask(Long serverId, Long feedId)
    {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(serverId, (id, executor) -> {
                if(executor != null)
                {
                    if(executor.stopAction(ThreatActionPriority.POLL, feedId))
                    {
                        cancelServerFuture(serverId);
                    }
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Queues discovery for the server, passing lastPollTime and shouldTriggerPoll through to
     * TAXIIDiscoveryAction unchanged.
     */
    public static void addDiscoveryAction(Long serverId, Long lastPollTime,boolean shouldTriggerPoll)
    {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(serverId, (id, executor) -> {
                if(executor == null)
                {
                    // getServerActionLock returns the lock already created for this id, so this is
                    // the same instance as serverActionsLock.
                    executor = new TAXIIActionExecutor(serverId, getServerActionLock(serverId));
                    executor.startAction(new TAXIIActionExecutor.TAXIIDiscoveryAction(serverId, lastPollTime, shouldTriggerPoll));
                    SERVER_FUTURE_MAP.put(serverId, ThreatActionExecutorServiceAPI.ACTION_SERVICE.submit(executor));
                }
                else
                {
                    executor.startAction(new TAXIIActionExecutor.TAXIIDiscoveryAction(serverId, lastPollTime, shouldTriggerPoll));
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Queues re-discovery with the same create-or-enqueue steps; longValue() unboxes the id for
     * the action's constructor.
     */
    public static void addReDiscoveryAction(Long serverId)
    {
        ReentrantLock serverActionsLock = getServerActionLock(serverId);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(serverId, (id, executor) -> {
                if(executor == null)
                {
                    executor = new TAXIIActionExecutor(serverId, serverActionsLock);
                    executor.startAction(new TAXIIActionExecutor.TAXIIReDiscoveryAction(serverId.longValue()));
                    ThreatActionExecutorServiceAPI.SERVER_FUTURE_MAP.put(serverId, ThreatActionExecutorServiceAPI.ACTION_SERVICE.submit(executor));
                }
                else
                {
                    executor.startAction(new TAXIIActionExecutor.TAXIIReDiscoveryAction(serverId.longValue()));
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Triggers an analytics poll now and cancels any pending delayed one, so the two do not both
     * fire. cancel(false) does not interrupt a task that is already running, so when the scheduled
     * lambda itself calls this method, its own run continues.
     */
    public static void addThreatAnalyticsPollTask()
    {
        if (ThreatActionExecutorServiceAPI.scheduledTask != null) {
            ThreatActionExecutorServiceAPI.scheduledTask.cancel(false);
            ThreatActionExecutorServiceAPI.scheduledTask = null;
        }

        ReentrantLock serverActionsLock = getServerActionLock(ThreatConstants.THREAT_ANALYTICS_SERVER_ID);
        serverActionsLock.lock();

        try
        {
            ThreatActionExecutorServiceAPI.SERVER_EXECUTOR_MAP.compute(ThreatConstants.THREAT_ANALYTICS_SERVER_ID, (id, executor) -> {
                if(executor == null)
                {
                    executor = new L3CAnalyticsActionExecutor(ThreatConstants.THREAT_ANALYTICS_SERVER_ID, serverActionsLock);
                    // The license id is read each time an action is created, so every queued poll
                    // carries the value current when it was queued.
                    executor.startAction(new L3CAnalyticsActionExecutor.L3CAnalyticsPollAction(ThreatInitUtil.getLicenseID()));
                    ThreatActionExecutorServiceAPI.SERVER_FUTURE_MAP.put(ThreatConstants.THREAT_ANALYTICS_SERVER_ID, ThreatActionExecutorServiceAPI.ACTION_SERVICE.submit(executor));
                }
                else
                {
                    executor.startAction(new L3CAnalyticsActionExecutor.L3CAnalyticsPollAction(ThreatInitUtil.getLicenseID()));
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Replaces any pending delayed poll with one that fires after delayInSeconds. The
     * configuration, demo and admin-server checks run when the delay expires, not now. Example:
     * with 1800, disabling the configuration ten minutes later means no poll is queued when the
     * delay ends.
     */
    public static void scheduleThreatAnalyticsPollTask(long delayInSeconds)
    {
        if (ThreatActionExecutorServiceAPI.scheduledTask != null) {
            ThreatActionExecutorServiceAPI.scheduledTask.cancel(false);
            ThreatActionExecutorServiceAPI.scheduledTask = null;
        }
        ThreatActionExecutorServiceAPI.scheduledTask = ThreatActionExecutorServiceAPI.scheduler.schedule(() -> {
            if (L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled() && !CommonUtil.isDemo() && !ServerDetailsBean.getInstance().isAdminServer()) {
                addThreatAnalyticsPollTask();
            }
        }, delayInSeconds, java.util.concurrent.TimeUnit.SECONDS);
        LOGGER.log(java.util.logging.Level.INFO, "Scheduled Threat Analytics Poll in 30 minutes");
    }

    /**
     * Queues the caller's action on the CreatorActionExecutor keyed by GEO_INFO_SERVER_ID,
     * creating and submitting that executor if it is absent.
     */
    public static void addGeoInfoCreatorPollTask(ThreatAction pollAction)
    {
        ReentrantLock serverActionsLock = getServerActionLock(ThreatConstants.GEO_INFO_SERVER_ID);
        serverActionsLock.lock();

        try
        {
            SERVER_EXECUTOR_MAP.compute(ThreatConstants.GEO_INFO_SERVER_ID, (id, executor) -> {
                if(executor == null)
                {
                    executor = new CreatorActionExecutor(ThreatConstants.GEO_INFO_SERVER_ID, serverActionsLock);
                    executor.startAction(pollAction);
                    SERVER_FUTURE_MAP.put(ThreatConstants.GEO_INFO_SERVER_ID, ACTION_SERVICE.submit(executor));
                }
                else
                {
                    executor.startAction(pollAction);
                }
                return executor;
            });
        }
        finally
        {
            serverActionsLock.unlock();
        }
    }

    /**
     * Runs the same stop sequence as the shutdown hook, but can be called directly. Afterwards the
     * pool rejects submit, so an add call that has to create an executor throws from inside
     * compute, while finally still unlocks and the map keeps its previous state.
     */
    public static void shutdownActionService()
    {
        ACTION_SERVICE.shutdown();
        try
        {
            if(!ACTION_SERVICE.awaitTermination(5, TimeUnit.SECONDS))
            {
                List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
            }
            else
            {
                LOGGER.log(Level.INFO, "Action service safely shut-down");
            }
        }
        catch(InterruptedException iE)
        {
            // An interrupt during the wait skips the rest of the grace period and forces the stop
            // immediately.
            List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
            LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
        }
    }
}
