/*
 * Singleton over three off-heap maps, one each for initiator, terminator and breaker dependent
 * data. All three are opened from the same custom store under CorrConfigInfo.ACTIVITY_STORE_PATH,
 * each under its own fixed name. Each entry is keyed by the ID passed in and the primary doc ID.
 * The store methods overwrite an entry, fetchInitiatorDepData only reads it, and the
 * fetch-and-remove and delete methods drop it. Since the roles use separate maps, the same ID and
 * doc can hold data for each role at once.
 */
package com.calvodex.ela.server.correlation.session.data.cache;

import com.calvodex.ela.server.common.cache.OffHeapCache;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

import java.util.List;
import java.util.Map;

/**
 * Off-heap store of the logs that took part in an initiator, terminator or breaker match, parked
 * under the primary log of the match until that log is resolved. Values map action ID to time to
 * doc IDs.
 */
public class OffHeapDataHandler {

    /**
     * Created eagerly, so the three maps are opened when the class loads.
     */
    private static final OffHeapDataHandler INSTANCE = new OffHeapDataHandler();

    private final Map<String, Map<Long, Map<Long, List<String>>>> initiatorData;
    private final Map<String, Map<Long, Map<Long, List<String>>>> terminatorData;
    private final Map<String, Map<Long, Map<Long, List<String>>>> breakerData;

    private OffHeapDataHandler() {
        initiatorData = openMap("ActivityInitiatorDepData");
        terminatorData = openMap("ActivityTerminatorDepData");
        breakerData = openMap("ActivityBreakerDepData");
    }

    public static OffHeapDataHandler get() {
        return INSTANCE;
    }

    private static Map<String, Map<Long, Map<Long, List<String>>>> openMap(String name) {
        OffHeapCache<String, Map<Long, Map<Long, List<String>>>> cache = new OffHeapCache<>();
        // Every map is opened as an HTREE map within the same store.
        return cache.setCustomStore(CorrConfigInfo.ACTIVITY_STORE_PATH, "activitydata").get(name, OffHeapCache.MapType.HTREE, false);
    }

    private static String getKey(Long id, String docID) {
        // For example, ID 12 and doc "abc" give "12_abc". A Long has no underscore, so the first
        // underscore always splits the ID from the doc ID.
        return id + "_" + docID;
    }

    public void storeInitiatorDependentData(Long initiatorID, String primaryDoc, Map<Long, Map<Long, List<String>>> data) {
        // An existing entry under the same initiator and doc is replaced.
        initiatorData.put(getKey(initiatorID, primaryDoc), data);
    }

    public void storeTerminatorDependentData(Long terminatorID, String primaryDoc, Map<Long, Map<Long, List<String>>> data) {
        terminatorData.put(getKey(terminatorID, primaryDoc), data);
    }

    public void storeBreakerDependentData(Long breakerID, String primaryDoc, Map<Long, Map<Long, List<String>>> data) {
        breakerData.put(getKey(breakerID, primaryDoc), data);
    }

    /**
     * Null when nothing is parked under the primary log.
     */
    public Map<Long, Map<Long, List<String>>> fetchInitiatorDepData(Long initiatorID, String primaryDoc) {
        return initiatorData.get(getKey(initiatorID, primaryDoc));
    }

    public Map<Long, Map<Long, List<String>>> fetchAndRemoveInitiatorDepData(Long initiatorID, String primaryDoc) {
        // Returns the removed value, or null, so only one caller gets the parked data.
        return initiatorData.remove(getKey(initiatorID, primaryDoc));
    }

    public Map<Long, Map<Long, List<String>>> fetchAndRemoveTerminatorDepData(Long terminatorID, String primaryDoc) {
        return terminatorData.remove(getKey(terminatorID, primaryDoc));
    }

    public Map<Long, Map<Long, List<String>>> fetchAndRemoveBreakerDepData(Long breakerID, String primaryDoc) {
        return breakerData.remove(getKey(breakerID, primaryDoc));
    }

    public void deleteInitiatorDependentData(Long initiatorID, String primaryDoc) {
        // Drops the entry without reading it; nothing happens when no entry is there.
        initiatorData.remove(getKey(initiatorID, primaryDoc));
    }

    public void deleteTerminatorDependentData(Long terminatorID, String primaryDoc) {
        terminatorData.remove(getKey(terminatorID, primaryDoc));
    }

    public void deleteBreakerDependentData(Long breakerID, String primaryDoc) {
        breakerData.remove(getKey(breakerID, primaryDoc));
    }
}
