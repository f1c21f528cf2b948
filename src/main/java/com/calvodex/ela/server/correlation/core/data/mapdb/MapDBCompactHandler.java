/*
 * Keeps a static registry of MapDB-backed rule containers and checks each one on a schedule that
 * starts when the class is first initialised. A store is compacted when its file is longer than
 * the configured limit, or when the force period has passed since the store was registered or last
 * compacted. Compaction commits the datastore and then compacts its underlying store. It holds the
 * rule's processing lock and then the store swap lock the whole time.
 */
package com.calvodex.ela.server.correlation.core.data.mapdb;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compacts the MapDB stores of the correlation rules. Every compaction period, a store whose file
 * has grown past the size limit is committed and compacted in place; a store not compacted within
 * the force period is compacted whatever its size.
 */
class MapDBCompactHandler {

    private static final Logger LOGGER = Logger.getLogger(MapDBCompactHandler.class.getName());
    private static final Map<Long, MapDBDataContainer> STORES = new ConcurrentHashMap<>();
    /**
     * Time of registration or of the last compaction for each rule; the force period is measured
     * from it.
     */
    private static final Map<Long, Long> LAST_COMPACTED = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService COMPACTOR;

    static {
        // Math.max keeps at least one thread even when the configured count is zero or negative.
        COMPACTOR = new ScheduledThreadPoolExecutor(Math.max(1, CorrConfigInfo.getDefault_mapdb_compact_threads())) {
            @Override
            protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
                paramThread.setName("correlation[mapdb][compact]");
                super.beforeExecute(paramThread, paramRunnable);
            }
        };
        long period = CorrConfigInfo.getDefault_mapdb_compact_timeperiod();
        COMPACTOR.scheduleWithFixedDelay(MapDBCompactHandler::compactStores, period, period, TimeUnit.MILLISECONDS);
    }

    private MapDBCompactHandler() {
    }

    static void registerForCompact(Long ruleID, MapDBDataContainer container) {
        STORES.put(ruleID, container);
        LAST_COMPACTED.put(ruleID, System.currentTimeMillis());
    }

    static void deRegisterForCompact(Long ruleID, MapDBDataContainer container) {
        // The two-argument remove drops the entry only while the rule still maps to this
        // container, so removing a replaced container leaves the newer registration and its
        // timestamp in place.
        if (container != null && STORES.remove(ruleID, container)) {
            LAST_COMPACTED.remove(ruleID);
        }
    }

    private static void compactStores() {
        long now = System.currentTimeMillis();
        STORES.forEach((ruleID, container) -> {
            try {
                boolean overSize = new File(container.getFilePath()).length() > CorrConfigInfo.getDefault_mapdb_compact_limit();
                // A rule with no timestamp counts as just compacted; e.g. with a force period of
                // 3600000 ms, a store last compacted 3600000 ms ago is compacted even if it is
                // small.
                boolean forced = now - LAST_COMPACTED.getOrDefault(ruleID, now) >= CorrConfigInfo.getDefault_mapdb_force_compact_timeperiod();
                if (overSize || forced) {
                    compact(container);
                    // Stamped with the time the check started, not the time compaction ended.
                    LAST_COMPACTED.put(ruleID, now);
                }
            } catch (Exception exp) {
                // A failure on one store is logged, and the loop goes on to the other stores.
                LOGGER.log(Level.WARNING, "Unable to compact the store of rule " + ruleID, exp);
            }
        });
    }

    /**
     * Runs under the rule's processing lock and the store swap lock, so no data is read or written
     * while the store is compacted.
     */
    static void compact(MapDBDataContainer container) {
        Lock processingLock = container.getProcessingLock();
        Lock storeSwapLock = container.getStoreSwapLock();
        // The processing lock comes before the swap lock; code that takes both locks in the
        // reverse order could deadlock with this.
        processingLock.lock();
        try {
            storeSwapLock.lock();
            try {
                long before = new File(container.getFilePath()).length();
                // Commit first, so pending changes are in the store before it is compacted.
                container.getDatastore().commit();
                container.getDatastore().getStore().compact();
                LOGGER.log(Level.FINE, "Compacted store of rule {0}: {1} to {2} bytes", new Object[]{container.getIdentity(), before, new File(container.getFilePath()).length()});
            } finally {
                storeSwapLock.unlock();
            }
        } finally {
            processingLock.unlock();
        }
    }
}
