package com.calvodex.ela.server.logcollection.logcollector.sync.quicksync;

import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This Class is used to Avoid Sending multiple sync requests to the collector for every small Sync operations.
 *
 */
public class LCQuickSyncHandler {
    /**
     * Maps a collector ID to the number of sync requests counted since its last quick sync.
     */
    private static ConcurrentMap<Long,Integer> quickSyncCache = new ConcurrentHashMap<>();

    public static final Logger LOGGER = Logger.getLogger(LCQuickSyncHandler.class.getName());
    private static LCQuickSyncListener quickSyncListener;

    static {
        // The listener must exist before the scheduler runs, and its first run has zero delay.
        quickSyncListener = new LCQuickSyncListener();
        // Schedule cleanup task to run every 30 seconds
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // Every 30 seconds each cached collector gets one update request, however many changes
        // were counted, so small syncs are batched.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                cleanUp();
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Removes every collector ID from the "quickSyncCache", triggering a quick sync for each of them.
     */
    private static void cleanUp(){
        try {
            quickSyncCache.forEach((key,value)-> deleteFromCache(key));
        } catch (Exception e){
            LOGGER.log(Level.INFO,"Exception occurred while performing cleanup for quick sync cache : {0}",e.getMessage());
        }
    }

    /**
     * Listener invoked when a collector ID is removed from the cache. It triggers the collector update request
     * so that the sync data is sent to the collector.
     */
    private static class LCQuickSyncListener {
        /**
         * This method is called when a removal event occurs in the cache.
         *
         * @param colId is the key representing the removed item.
         */
        private void onRemoval(Long colId) {
            try {
                LOGGER.log(Level.INFO,"Going to execute quick sync for collector : {0}",colId);
                ImplProvider.getLCUpdateImpl().triggerCollectorUpdateRequest(colId);
            } catch (Exception e){
                LOGGER.log(Level.INFO,"Exception occurred while quick sync for collector : {0} with message : {1}",new Object[]{colId,e.getMessage()});
            }
        }
    }

    /**
     * Triggers the quick sync for the collector and removes the collector ID from the cache.
     *
     * @param colId Collector ID
     */
    public static void deleteFromCache(Long colId){
        try {
            // The update is triggered before the entry is removed. onRemoval catches its own
            // exceptions, so the removal still happens.
            quickSyncListener.onRemoval(colId);
            quickSyncCache.remove(colId);
        } catch (Exception e){
            LOGGER.log(Level.INFO,"Exception occurred while deleting from quick sync cache : {0}",e.getMessage());
        }
    }

    public static Integer addToCache(Long colId){
        try {
            // Returns the new count, for example 1 on the first add and 3 after two more adds. It
            // returns 0 only when an exception occurred.
            Integer refCount = quickSyncCache.get(colId);
            if(refCount == null){
                refCount = 0;
            }
            quickSyncCache.put(colId,++refCount);
            return refCount;
        } catch (Exception e){
            LOGGER.log(Level.INFO,"Exception occurred while adding to quick sync cache : {0}",e.getMessage());
        }
        return 0;
    }

}
