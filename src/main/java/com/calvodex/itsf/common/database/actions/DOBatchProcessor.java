/*
 * Collects DataObjects into one cached DataObject and writes it through PersistenceHandler in
 * batches. A batch is written when the counted rows reach the configured maximum, or on a
 * fixed-delay schedule run by a single-thread executor. A fair lock guards the cache and the
 * counter, so merges, size-triggered commits, timed commits and the final commit on shutdown never
 * overlap. Instances come only from create(), and shutdown() stops the scheduler and flushes what
 * remains.
 */
package com.calvodex.itsf.common.database.actions;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.constants.ConfigConstants;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Create new BatchProcessor by using this class
 * 
 */
public class DOBatchProcessor {

  private DataObject datacache;
  private final int maxcache = ConfigConstants.getResult_dispatcher_row_maxcache_size();
  private volatile int currentEntries = 0;
  private final Lock sync = new ReentrantLock(true);
  private final ScheduledExecutorService flushscheduler;
	private static final Logger LOGGER = Logger.getLogger(DOBatchProcessor.class.getName());

  /**
   * Local Constructure instantiation for the Processor
   * 
   */
  private DOBatchProcessor() throws DataAccessException {
    this.datacache =  PersistenceHandler.getPersistenceLite().constructDataObject();
    long processingInterval = ConfigConstants.getResult_dispatcher_cold_processing_period();
    flushscheduler = new ScheduledThreadPoolExecutor(1) {
      @Override
      protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
        paramThread.setName("correlation[dispatcher][flush]");
        super.beforeExecute(paramThread, paramRunnable);
      }
    };
    // The first flush runs one interval after construction, and each later one starts an interval
    // after the previous one ends.
    flushscheduler.scheduleWithFixedDelay(this::directCommit, processingInterval, processingInterval, TimeUnit.MILLISECONDS);

  }

  /**
   * Instantiate new Processor 
   */
  public static DOBatchProcessor create() throws DataAccessException {
    return new DOBatchProcessor();
  }
/**
 * Process the Given data object entry into the batch 
 * 
 * @param data
 */
  public void insert(DataObject data) {
    // The row count is the sum of the row counts of every table in the object; if counting throws,
    // the partial sum is kept and the object is still merged.
    long count = 0;
    try {
      List<?> tableNames = data.getTableNames();
      for (Object table : tableNames) {
        count += data.size(table.toString());
      }
    } catch (Exception exp) {
      LOGGER.log(Level.FINER, "Unable to process insert request", exp.getMessage());
    }
    delayedCommit(count, data);
  }
  public void shutdown() {
    flushscheduler.shutdown();
    directCommit();
  }
  private void directCommit() {
    sync.lock();
    try {
      if (currentEntries > 0) {
        commitChanges();
      }
    } finally {
      sync.unlock();
    }
  }

  private void delayedCommit(long currentCount, DataObject data) {
    sync.lock();
    try {
        try {
            this.datacache.merge(data);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }

      currentEntries += currentCount;
      // For example, with a maximum of 100 and 90 cached rows, inserting an object of 15 rows
      // brings the count to 105 and commits at once.
      if (currentEntries >= maxcache) {
        commitChanges();
      }
    } finally {
      sync.unlock();
    }
  }

  private void commitChanges() {
    try {
      long time = System.currentTimeMillis();
        PersistenceHandler.getPersistenceLite().update(this.datacache);
      LOGGER.log(Level.FINER, "DocIDBatchProcessor processed {0} entries, Total time taken : {1}", new Object[]{currentEntries, System.currentTimeMillis() - time});
    } catch (Exception exp) {
      LOGGER.log(Level.FINER, "Unable to process database update", exp);
    } finally {
        try {
            this.datacache = PersistenceHandler.getPersistenceLite().constructDataObject();
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        } finally {
            currentEntries = 0;
        }
    }
  }

}
