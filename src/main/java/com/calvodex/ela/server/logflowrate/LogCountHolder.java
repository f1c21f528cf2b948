/*
 * Keeps per-source log counts split into clock-hour buckets and stores them in a shared DataObject
 * that is written to the database from time to time. getFromCache gives one holder per identity (1
 * through getJvmHolder, 2 through getAgentHolder). increment adds to the current hour and moves a
 * finished hour into count_map. One scheduler thread runs each holder's commit every five minutes,
 * copying pending and current hours into DATACONTAINER and raising UPDATE_REQUEST. It also runs a
 * shared flush every ten minutes, and flush runs again at JVM shutdown; it persists the container
 * only when that flag is set, then prunes data past a 24-hour limit.
 */
package com.calvodex.ela.server.logflowrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.util.DBUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.DateUtils;

public class LogCountHolder {
    private final AtomicLong logcount = new AtomicLong(0);
    private final int identity;
    /**
     * Start of the current bucket, always truncated to the hour; count_map keys use the same
     * values.
     */
    private long starttime;

    private static final int COUNT_FLUSH_TIMEDELAY = 5;
    private static final int DO_FLUSH_TIMEDELAY = 10;
    private static final long TIME_DIFF = 60 * 60 * 1000L;
    /**
     * 24 hours in milliseconds, passed to deleteOldData on every flush.
     */
    private static final long CACHE_LIMIT = TIME_DIFF * 24;

    private static final ScheduledExecutorService FLUSHSCHEDULER;

    private static final DataObject DATACONTAINER = LogFlowRateUtil.getPreviousStateDO();

    private static final Lock DO_SYNC = new ReentrantLock(); // For flush() and commit()

    private static final Lock REQUEST_SYNC = new ReentrantLock(); // For getFromCache()
    private final Lock data_sync = new ReentrantLock(); // For its class instance

    /**
     * False when no previous-state DataObject was loaded; every increment then returns 0 and
     * counts nothing.
     */
    private static final boolean IS_INITIALIZED = DATACONTAINER != null;

    /**
     * Starts true so the first flush writes the container even if no commit has run yet.
     */
    private static final AtomicBoolean UPDATE_REQUEST = new AtomicBoolean(true);

    private static final Logger LOGGER = Logger.getLogger(LogCountHolder.class.getName());

    /**
     * Finished hours waiting for commit, keyed by bucket start, each with the count that bucket
     * reached.
     */
    private final Map<Long, Long> count_map = new HashMap<>();
    private static final Map<Integer, LogCountHolder> CACHE;

    private static void flush(){
        DO_SYNC.lock();
        try{
            if(UPDATE_REQUEST.get()) {
                PersistenceDBUtil.getPersistence().update(DATACONTAINER);
                UPDATE_REQUEST.set(false);
            }
        }catch (Exception e){
            LOGGER.log(Level.FINER, "Problem in data flusher");
        } finally {
            // Pruning sits in finally so it runs even when the update throws or no update was
            // requested.
            LogFlowRateUtil.deleteOldData(DATACONTAINER, CACHE_LIMIT);
            DO_SYNC.unlock();
        }
    }

    public static LogCountHolder getJvmHolder(){
        return getFromCache(1);
    }

    public static LogCountHolder getAgentHolder(){
        return getFromCache(2);
    }

    /**
     * Creates one holder per identity on first request under REQUEST_SYNC, so concurrent first
     * calls share one instance and its commit task is scheduled only once.
     */
    private static LogCountHolder getFromCache(Integer identity){
        LogCountHolder counter;
        REQUEST_SYNC.lock();
        try{
            counter = CACHE.get(identity);
            if(counter == null){
                counter = new LogCountHolder(identity);
                CACHE.put(identity, counter);
            }
        }finally {
            REQUEST_SYNC.unlock();
        }
        return  counter;
    }

    static {
        FLUSHSCHEDULER = new ScheduledThreadPoolExecutor(1){
            protected void beforeExecute(Thread t, Runnable r) {
                t.setName("logflow[calculator]");
                super.beforeExecute(t, r);
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run() {
                LOGGER.log(Level.INFO, "Shutdown hook recived from JVM");
                 flush();
            }
        });
        CACHE = new HashMap<>();
        FLUSHSCHEDULER.scheduleWithFixedDelay(()-> flush(), DO_FLUSH_TIMEDELAY, DO_FLUSH_TIMEDELAY, TimeUnit.MINUTES);
    }

    private LogCountHolder(int identity){
        setStarttime();
        this.identity = identity;
        // Resumes from the count stored for this identity rather than from zero.
        logcount.set(LogFlowRateUtil.getPreviousState(DATACONTAINER, identity));
        FLUSHSCHEDULER.scheduleWithFixedDelay(()-> commit(), COUNT_FLUSH_TIMEDELAY, COUNT_FLUSH_TIMEDELAY, TimeUnit.MINUTES);
    }

    public long increment() {
       return increment(1l);
    }

    public long get(){
        return logcount.get();
    }

    public long increment(long count){
        if(!IS_INITIALIZED){
            return 0;
        }
        data_sync.lock();
        try{
            long time = System.currentTimeMillis();
            // Counts whole hours since the bucket start. From a 10:00 start, a call at 10:59 gives
            // 0 and stays in the bucket. A call at 11:05 gives 1, so 10:00 is parked with its
            // count and a new bucket starts at 11:00 from zero.
            long timediff = (time - starttime)/TIME_DIFF;
            if(timediff > 0){
                count_map.put(starttime, logcount.get());
                setStarttime();
                logcount.getAndSet(0);
            }
            return logcount.addAndGet(count);
        }finally {
            data_sync.unlock();
        }

    }


    private void setStarttime(){
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        starttime = DateUtils.truncate(date, Calendar.HOUR).getTime();
    }

    private void commit(){
        DO_SYNC.lock();
        try{
            // Loops over a copy of the keys so entries can be removed from count_map during the
            // loop; each parked hour becomes a row spanning its start to start plus one hour.
            if(count_map.size() > 0) {
                Set<Long> keys = new HashSet<>(count_map.keySet());
                keys.forEach(startTime -> {
                    Long count =  count_map.remove(startTime);
                    LogFlowRateUtil.updateOrCreateRow(DATACONTAINER, startTime, startTime+TIME_DIFF, identity, count);
                });
            }
            // The current, still-open hour is written on every commit too, so its row follows the
            // running total.
            LogFlowRateUtil.updateOrCreateRow(DATACONTAINER, starttime, starttime+TIME_DIFF, identity, logcount.get());
            UPDATE_REQUEST.set(true);
        } finally {
           DO_SYNC.unlock();
        }
    }

    // To update from native log file
    public static void updateNativeLogCount(Long start_time, Long log_count){
        // Native counts use identity 3 and the same hourly bucketing; when a row already exists
        // for that hour, the stored count for identity 3 is added to log_count before the row is
        // written.
        start_time = DateUtils.truncate(new Date(start_time), Calendar.HOUR).getTime();
        if(checkIsRowAlreadyExist(start_time)){
            log_count = log_count + LogFlowRateUtil.getPreviousState(DATACONTAINER, 3);
        }
        LogFlowRateUtil.updateOrCreateRow(DATACONTAINER, start_time, start_time+TIME_DIFF, 3, log_count);
    }

    private static boolean checkIsRowAlreadyExist(long time){
        // Counts ELALogFlowRateDetails rows by START_TIME alone, without filtering on identity.
        Criteria c = new Criteria(Column.getColumn("ELALogFlowRateDetails", "START_TIME"), time, 0);
        return DBUtil.getCountInt("ELALogFlowRateDetails", c) > 0;
    }

}
