/*
 * Buffers persistence data objects by merging each one into a single cached data object and adding
 * its row count. The cache is written with a persistence update when the count reaches the
 * configured maximum, or when the single-thread flush scheduler runs after the configured delay.
 * insert, the scheduled flush and shutdown all take the same lock, so a write never overlaps a
 * merge. After every write attempt the count goes back to zero and a fresh empty data object
 * replaces the cache.
 */
package com.calvodex.ela.server.correlation.core.batchprocess;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects data objects and writes them in batches: when the collected rows reach the configured
 * size, and periodically for what is left.
 */
public class DOBatchProcessor {

    private static final Logger LOGGER = Logger.getLogger(DOBatchProcessor.class.getName());

    private DataObject datacache;
    /**
     * Read once at construction; e.g. with 500, an insert that takes the count from 480 to 520
     * writes all 520 rows at once.
     */
    private final int maxcache = CorrConfigInfo.getResult_dispatcher_row_maxcache_size();
    private int currentEntries = 0;
    /**
     * Fair lock: waiting threads get it in arrival order, so a stream of inserts cannot keep the
     * flush thread waiting.
     */
    private final Lock sync = new ReentrantLock(true);
    private final ScheduledExecutorService flushscheduler;

    private DOBatchProcessor() throws DataAccessException {
        this.datacache = PersistenceDBUtil.getPersistence().constructDataObject();
        long processingInterval = CorrConfigInfo.getResult_dispatcher_cold_processing_period();
        flushscheduler = new ScheduledThreadPoolExecutor(1) {
            @Override
            protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
                paramThread.setName("correlation[dispatcher][flush]");
                super.beforeExecute(paramThread, paramRunnable);
            }
        };
        // With a fixed delay, each flush is timed from the end of the previous one; the first runs
        // one interval after construction.
        flushscheduler.scheduleWithFixedDelay(this::directCommit, processingInterval, processingInterval, TimeUnit.MILLISECONDS);
    }

    public static DOBatchProcessor create() throws DataAccessException {
        return new DOBatchProcessor();
    }

    /**
     * Adds the rows of the data object to the batch; the batch is written once it holds the
     * configured number of rows.
     */
    public void insert(DataObject data) {
        // Rows are counted before the lock is taken; if counting fails, the data is still merged
        // but adds only the rows counted before the failure.
        long count = 0;
        try {
            for (Object table : data.getTableNames()) {
                count += data.size(table.toString());
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINER, "Unable to count the rows of the request", exp);
        }
        sync.lock();
        try {
            datacache.merge(data);
            currentEntries += count;
            if (currentEntries >= maxcache) {
                commitChanges();
            }
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        } finally {
            sync.unlock();
        }
    }

    /**
     * Stops the periodic writes and writes what is left.
     */
    public void shutdown() {
        flushscheduler.shutdown();
        // Runs on the caller's thread and takes the lock, so it waits for a flush that is already
        // in progress.
        directCommit();
    }

    private void directCommit() {
        sync.lock();
        try {
            // Skips the write when no rows were counted since the last one.
            if (currentEntries > 0) {
                commitChanges();
            }
        } finally {
            sync.unlock();
        }
    }

    /**
     * Caller holds sync. A failed write is logged and its rows are dropped.
     */
    private void commitChanges() {
        try {
            long time = System.currentTimeMillis();
            PersistenceDBUtil.getPersistence().update(datacache);
            LOGGER.log(Level.FINER, "Batch processor wrote {0} rows in {1} ms", new Object[]{currentEntries, System.currentTimeMillis() - time});
        } catch (Exception exp) {
            LOGGER.log(Level.FINER, "Unable to process database update", exp);
        } finally {
            // Reset even when the update fails; otherwise the count would stay at or above the
            // maximum and every later insert would start another write.
            currentEntries = 0;
            try {
                datacache = PersistenceDBUtil.getPersistence().constructDataObject();
            } catch (DataAccessException exp) {
                LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
            }
        }
    }
}
