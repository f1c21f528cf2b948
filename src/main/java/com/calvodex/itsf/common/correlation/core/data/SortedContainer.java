/*
 * Keeps document IDs grouped under Long time keys in a caller-supplied NavigableMap, so iteration
 * and range queries follow key order, not insertion order. New IDs enter through store, which also
 * moves the DataMarker's delayed commit point back when an ID lands before the last commit point.
 * clearCorrelatedActions removes IDs and adds to clearedEntries, which getAndResetClearedEntries
 * drains while setting cleanupStatus. The range methods return views backed by the current map, so
 * swapDataContainer changes what later calls see but not views already handed out.
 */
package com.calvodex.itsf.common.correlation.core.data;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * <pre>
 * Holds sorted data
 * access of internal data is enabled
 *
 *
 * IMPORTANT NOTE*******************
 *
 * SortedContainer class is TIME-SORTED DATA, So it can't be used to store normal data.
 *
 * IMPLEMENTATION : Data is kept sorted by its keys,
 *                  so iteration will not be in order of insertion,
 *                  it will be in the order of the keys.
 *
 * </pre>
 */
public class SortedContainer implements Serializable {

    private static final long serialVersionUID = 12345L;

    private static final Logger LOGGER = Logger.getLogger(SortedContainer.class.getName());

    /**
     * Grows in clearCorrelatedActions and is set back to zero only by getAndResetClearedEntries.
     */
    protected final AtomicLong clearedEntries = new AtomicLong(0L);

    /**
     * Turned on by getAndResetClearedEntries; no shown method turns it off again.
     */
    protected final AtomicBoolean cleanupStatus = new AtomicBoolean(false);

    /**
     * Not final so swapDataContainer can replace the whole map.
     */
    protected NavigableMap<Long, List<String>> data_container;

    /**
     * Must not be null; containers built by getCustomContainer get -1.
     */
    protected final Long cold_period;

    protected final boolean isDuplicateContainer;

    protected final DataMarker dataMarker;

    /**
     * The constructor does not null-check this map, unlike the other references.
     */
    protected final Map<String, Map<String, Long>> fieldMappingContainer;

    protected final String uuid;

    public SortedContainer(Long cold_period, String uuid, NavigableMap<Long, List<String>> container, Map<String, Map<String, Long>> fieldMappingContainer) {
        this(cold_period, uuid, container, fieldMappingContainer, new DataMarker());
    }

    public SortedContainer(Long cold_period, String uuid, NavigableMap<Long, List<String>> container, Map<String, Map<String, Long>> fieldMappingContainer, DataMarker dataMarker) {
        // Both shorter constructors pass false here, so only the six-argument constructor can mark
        // a container as holding duplicate data.
        this(container, uuid, cold_period, false, fieldMappingContainer, dataMarker);
    }

    public SortedContainer(NavigableMap<Long, List<String>> container, String uuid, Long cold_period, boolean isCustom, Map<String, Map<String, Long>> fieldMappingContainer, DataMarker dataMarker) {
        this.uuid = Objects.requireNonNull(uuid);
        this.data_container = Objects.requireNonNull(container);
        this.dataMarker = Objects.requireNonNull(dataMarker);
        this.cold_period = Objects.requireNonNull(cold_period);
        this.isDuplicateContainer = isCustom;
        this.fieldMappingContainer = fieldMappingContainer;
    }

    public static SortedContainer getCustomContainer(NavigableMap<Long, List<String>> data_container, Map<String, Map<String, Long>> fieldMappingContainer, boolean isDuplicateData) {
        return getCustomContainer(data_container,isDuplicateData,fieldMappingContainer,new DataMarker());
    }

    public static SortedContainer getCustomContainer(NavigableMap<Long, List<String>> data_container, boolean isDuplicateData, Map<String, Map<String, Long>> fieldMappingContainer, DataMarker dataMarker) {
        try {
            // Builds the class configured under this key through its six-argument constructor, in
            // the same order as the one below, with a fresh random UUID and a cold period of -1
            // for every call.
            return (SortedContainer) ObjectFactory.getInstance().getInstance("CORRELATION_SORTED_CONTAINER_IMPL_CLASS", new Class[]{NavigableMap.class, String.class, Long.class, boolean.class, Map.class, DataMarker.class}, new Object[]{data_container, UUID.randomUUID().toString(), -1L, isDuplicateData, fieldMappingContainer, dataMarker});
        } catch (Exception e) {
            // Any exception from the factory is rethrown unchecked, so callers see no checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    void clearAllActions() {
        data_container.clear();
    }

    public void clearCorrelatedActions(Long time, List<String> dataCopy) {
        List<String> existing = data_container.get(time);
        if (existing != null) {
            // removeAll drops every occurrence of each ID listed in dataCopy, not just one.
            existing.removeAll(dataCopy);
            if (existing.isEmpty()) {
                // Dropping the key once its list is empty keeps isEmpty and firstKey from
                // reporting keys that hold nothing.
                data_container.remove(time);
            } else {
                data_container.put(time, existing);
            }
            // The counter grows by dataCopy.size(), not by how many IDs were really removed:
            // removing [a, b] from [a] adds 2. If the time key is absent, nothing is counted.
            clearedEntries.addAndGet(dataCopy.size());
        }
    }

    /**
     * Removes the specified time entry if it is empty.
     */
    public void removeIfEmpty(Long time) {
        List<String> docIDList = data_container.get(time);
        if (docIDList != null && docIDList.isEmpty()) {
            data_container.remove(time);
        }
    }

    public void store(Long time, String docID) {
        List<String> docIDList = getDirectMap().get(time);
        if (docIDList == null) {
            docIDList = new ArrayList<>();
            // The new list is registered before the add, so the add below goes straight into the
            // map's list.
            getDirectMap().put(time, docIDList);
        }
        docIDList.add(docID);

        /* Entries stored before the last commit point are marked as delayed,
         * keeping the delayed commit point at the earliest such entry */
        if (getDataMarker().isDelayedCommit()) {
            // Example: with last commit point 100, storing at 90 sets the delayed point to 90; a
            // later store at 95 leaves it at 90, and one at 80 moves it to 80.
            if (getDataMarker().fetchDelayedCommitPoint() > time) {
                getDataMarker().setDelayedCommit(time);
            }
        } else if (getDataMarker().getLastCommitPoint() > time) {
            // Only a store earlier than the last commit point starts a delayed commit; storing at
            // or after it leaves the marker unchanged.
            getDataMarker().setDelayedCommit(time);
        }
        getDirectMap().put(time, docIDList);
    }

    public void store(NavigableMap<Long, List<String>> data) {
        // putAll replaces the whole list for any key already present instead of merging the IDs.
        data_container.putAll(data);
    }

    /**
     * Used to update the dataContainer when you remove the correlated Data.
     * This method will swap the previous map with the new map.
     */
    public void swapDataContainer(NavigableMap<Long, List<String>> updatedDataContainer) {
        this.data_container = Objects.requireNonNull(updatedDataContainer);
    }

    public Long firstKey() {
        if (!this.isEmpty()) {
            return data_container.firstKey();
        }
        // Returns null rather than letting the map throw NoSuchElementException on an empty
        // container.
        return null; // no such element
    }

    public Long lastKey() {
        if (!this.isEmpty()) {
            return data_container.lastKey();
        }
        return null; // no such element
    }

    public Long ceilingKey(Long key) {
        return data_container.ceilingKey(key);
    }

    public Long floorKey(Long key) {
        return data_container.floorKey(key);
    }

    public boolean isEmpty() {
        return data_container.isEmpty();
    }

    public boolean containsKey(Long key) {
        return data_container.containsKey(key);
    }

    public List<String> get(Long key) {
        return data_container.get(key);
    }

    public DataMarker getDataMarker() {
        return dataMarker;
    }

    public NavigableMap<Long, List<String>> getDirectMap() {
        return data_container;
    }

    public NavigableMap<Long, List<String>> subMap(Long key1, Long key2) {
        // Both bounds are inclusive, unlike containsEntry, whose end bound is exclusive.
        return data_container.subMap(key1, true, key2, true);
    }

    public NavigableMap<Long, List<String>> headMap(Long key, boolean isInclusive) {
        return data_container.headMap(key, isInclusive);
    }

    public NavigableMap<Long, List<String>> tailMap(Long key, boolean isInclusive) {
        return data_container.tailMap(key, isInclusive);
    }

    public NavigableMap<Long, List<String>> descendingMap() {
        return data_container.descendingMap();
    }

    /**
     * @return doc ID lists of all entries.
     */
    public Collection<List<String>> getAllDocInfo() {
        return data_container.values();
    }

    /**
     * @return Time interval keys from last to first
     */
    public Set<Long> getAllTimeInterval() {
        return data_container.descendingKeySet();
    }

    public boolean isDuplicateContainer() {
        return isDuplicateContainer;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getColdPeriod() {
        return cold_period;
    }

    public long getClearedEntries() {
        return clearedEntries.get();
    }

    public long getAndResetClearedEntries() {
        cleanupStatus.set(true);
        // The flag is set before draining, so a reader can see the flag before the counter is
        // zeroed.
        return clearedEntries.getAndSet(0L);
    }

    /**
     * Returns deep copy of field mapping container.
     */
    public Map<String, Map<String, Long>> getFieldMappingContainer() {
        ConcurrentHashMap<String, Map<String, Long>> resultMap = new ConcurrentHashMap<>();
        // deep copying field mapping container
        fieldMappingContainer.forEach((key, value) -> resultMap.computeIfAbsent(key, v -> new ConcurrentHashMap<>(value)));
        return resultMap;
    }

    public boolean getCleanupStatus() {
        return cleanupStatus.get();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Entries are joined with no separator: {1=[a], 2=[b]} becomes "1=>[a]2=>[b]".
        data_container.forEach((timeStamp, docDataList) -> buffer.append(timeStamp).append("=>").append(docDataList));
        return buffer.toString();
    }

    /**
     * returns true if sorted container contains non-empty entries from given start (inclusive) to end (exclusive)
     *
     */
    public boolean containsEntry(long start, long end) {
        // Keys whose lists are empty do not count, so a range holding only empty lists gives
        // false.
        return data_container.subMap(start, end).values().stream().anyMatch(value -> !value.isEmpty());
    }

    public Set<Long> keySet() {
        return data_container.keySet();
    }

}
