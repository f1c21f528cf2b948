/*
 * Runs periodic threat-data maintenance on one daemon-named scheduler thread. After each fixed
 * delay it resets the storage-corruption counter unless corruption handling is under way. It also
 * checks the secondary store and, once the rediscovery period has passed, queues a rediscovery
 * action for every non-default threat server. A shutdown hook stops the scheduler when the JVM
 * exits.
 */
package com.calvodex.ela.server.threat.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.data.MapDBCorruptionHandler;
import com.calvodex.ela.server.threat.data.taxii.MapDBLogCallbackHandler;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatScheduleExecutorServiceAPI {
    /**
     * With a single thread, the periodic job never overlaps itself. beforeExecute renames the
     * worker so that its runs can be recognised in thread dumps and logs.
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1){
        protected void beforeExecute(Thread t , Runnable r) {
            super.beforeExecute(t, r);
            t.setName("threatmanagement[scheduler]");
        }
    };
    /**
     * Starts at class-load time, so the first rediscovery waits a full rediscovery period after
     * startup.
     */
    private static final AtomicLong LAST_REDISCOVERY_TIME = new AtomicLong(System.currentTimeMillis());

    private static final Logger LOGGER = Logger.getLogger(ThreatScheduleExecutorServiceAPI.class.getName());

    static {
        // With a fixed delay, the next run starts one period after the previous one finishes. An
        // exception escaping this lambda would stop all later runs, which is why
        // checkAndReDiscoverFeeds catches its own exceptions.
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
            if(!MapDBCorruptionHandler.isCorruptionBeingHandled()) {
                MapDBCorruptionHandler.resetCorruptionCounter();
            }
            MapDBLogCallbackHandler.checkSecondaryStore();
            checkAndReDiscoverFeeds();
        }, ThreatConstants.THREAT_SCHEDULES_INITIAL_DELAY, ThreatConfigInfo.getDefaultMapdbCompactTimeperiod() ,TimeUnit.MILLISECONDS);

        // Allows running work up to 10 seconds to finish, then interrupts it with shutdownNow.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.log(Level.INFO , "Shutting down schedule service");
            SCHEDULED_EXECUTOR_SERVICE.shutdown();
            try {
                if (!SCHEDULED_EXECUTOR_SERVICE.awaitTermination(10 , TimeUnit.SECONDS)) {
                    SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
                    LOGGER.log(Level.SEVERE , "Interrupted schedule service");
                }else {
                    LOGGER.log(Level.INFO , "Schedule service safely shut-down");
                }
            } catch (InterruptedException ie) {
                SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
                LOGGER.log(Level.SEVERE , "Interrupted schedule service");
            }
        }));
    }

    /**
     * Empty on purpose: calling it forces class initialization, which runs the static block that
     * starts the schedule and registers the hook.
     */
    public static void initStatic() {
    }

    private static void checkAndReDiscoverFeeds() {

        // Thread.interrupted also clears the flag. A run interrupted by shutdownNow skips the
        // database work.
        if (Thread.interrupted()) {
            return ;
        }

        // With a period of 3,600,000 ms and a last run 3,700,000 ms ago, 3,700,000 > 3,600,000 and
        // rediscovery runs.
        boolean shouldReDiscover = System.currentTimeMillis() - LAST_REDISCOVERY_TIME.get() > ThreatConfigInfo.getDefaultReDiscoverTimePeriod();

        if (shouldReDiscover) {
            try {
                final Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
                selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
                // 1 = not equal: every server except the default one
                final Criteria criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), ThreatConstants.DEFAULT_SERVER_ID, 1);
                selectQuery.setCriteria(criteria);

                final DataObject dataObject = persistence.get(selectQuery);

                final Iterator rowsIterator = dataObject.getRows("ThreatServers");
                while (rowsIterator.hasNext()) {
                    final Row row = (Row) rowsIterator.next();
                    // Only queues the action on the action executor, so this scheduler thread is
                    // not held up by the rediscovery itself.
                    ThreatActionExecutorServiceAPI.addReDiscoveryAction((Long) row.get("ID"));
                }

                // Set only after every server is queued. A failure above leaves the old time, so
                // the next scheduled run tries again.
                LAST_REDISCOVERY_TIME.set(System.currentTimeMillis());

            } catch (final Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception: ", ex);
            }
        }
    }
}
