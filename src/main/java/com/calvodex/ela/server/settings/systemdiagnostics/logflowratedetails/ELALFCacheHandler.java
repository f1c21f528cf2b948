/*
 * Keeps one running event counter per pair of host type and host ID in a shared static map,
 * creating each entry on first use. Producers call incrementCount; the scheduler reads the map
 * through getCache, takes each counter's value and then subtracts it with resetLastUpdatedCount.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.map.MultiKeyMap;

public class ELALFCacheHandler {

    private static final MultiKeyMap LFCACHE = new MultiKeyMap();
    private String hostType;
    private Long hostID;
    private AtomicLong count;

    ELALFCacheHandler (String hostType,Long hostID){
        count = new AtomicLong(0);
        this.hostType = hostType;
        this.hostID = hostID;
    }

    /**
     * In the shown code this is reached only through the synchronized incrementCount, so two
     * callers cannot both create an entry for the same pair.
     */
    private static ELALFCacheHandler getELALFCache(String hostType,Long hostID) {
        if (!LFCACHE.containsKey(hostType, hostID)) {
            LFCACHE.put(hostType, hostID, new ELALFCacheHandler(hostType,hostID));
        }
        return ((ELALFCacheHandler) LFCACHE.get(hostType, hostID));
    }

    public static synchronized void incrementCount(String hostType,Long hostID) {
        ELALFCacheHandler cache = getELALFCache(hostType,hostID);
        cache.count.incrementAndGet();
    }

    public static MultiKeyMap getCache () {
        return LFCACHE;
    }

    public AtomicLong getCount() {
        return count;
    }

    /**
     * Subtracts the amount already reported instead of setting zero, so increments that arrive
     * after the read carry into the next period: read 50, then 3 more arrive, leaving 3.
     */
    public void resetLastUpdatedCount (long value) {
        count.addAndGet(-value);
    }
}
