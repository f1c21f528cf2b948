/*
 * Indexes document IDs by timestamp in a navigable map and, optionally, records the latest time
 * each field value was seen. Inserts and removals on the time map lock the lock of the shared
 * DataMarker, so several containers built with the same marker exclude one another. The field
 * mapping is guarded by this instance's own lock. store also moves the marker's delayed commit
 * point back when data arrives earlier than a point already committed. Cold cleanup removes
 * entries older than the larger of the container's cold period and the configured default, and
 * counts removed IDs for later reporting.
 */
package com.calvodex.ela.server.correlation.core.data;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;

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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SortedContainer implements Serializable {

	private static final long serialVersionUID = 12345L;
	private static final Logger LOGGER = Logger.getLogger(SortedContainer.class.getName());
	/**
	 * Holds -1 for custom containers; getTimeLimitForCleanUp then falls back to the configured
	 * default.
	 */
	private final Long cold_period;
	private final boolean isDuplicateContainer;
	/**
	 * Not final because swapDataContainer replaces the whole map under the marker lock.
	 */
	private NavigableMap<Long, List<String>> data_container;
	private final DataMarker dataMarker;
	/**
	 * Maps field to value to the latest time seen; it may be null, and cleanup skips it in that
	 * case.
	 */
	private final Map<String, Map<String, Long>> fieldMappingContainer;
	private final String uuid;
	/**
	 * Guards only fieldMappingContainer; operations on the time map use the DataMarker's lock
	 * instead.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * Counts document IDs removed by correlation or cold cleanup; getAndResetClearedEntries drains
	 * it.
	 */
	private final AtomicLong clearedEntries = new AtomicLong(0);
	private final AtomicBoolean cleanupStatus = new AtomicBoolean(false);

	public SortedContainer(Long cold_period, String uuid, NavigableMap<Long, List<String>> container,Map<String, Map<String, Long>> fieldMappingContainer) {
		this(cold_period, uuid, container,fieldMappingContainer, new DataMarker());
	}

	public SortedContainer(Long cold_period, String uuid, NavigableMap<Long, List<String>> container,Map<String, Map<String, Long>> fieldMappingContainer, DataMarker dataMarker) {
		this(container, uuid, cold_period, false, fieldMappingContainer,dataMarker);
	}

	/**
	 * Every argument except fieldMappingContainer is null-checked, so a missing map, marker, uuid
	 * or period fails at construction.
	 */
	private SortedContainer(NavigableMap<Long, List<String>> container, final String uuid, Long coldPeriod, boolean isCustom,Map<String, Map<String, Long>> fieldMappingContainer, DataMarker dataMarker) {
		this.uuid = Objects.requireNonNull(uuid);
		this.data_container = Objects.requireNonNull(container);
		this.dataMarker = Objects.requireNonNull(dataMarker);
		this.cold_period = Objects.requireNonNull(coldPeriod);
		this.isDuplicateContainer = isCustom;
		this.fieldMappingContainer = fieldMappingContainer;

	}

	public static SortedContainer getCustomContainer(NavigableMap<Long, List<String>> data_container,Map<String, Map<String, Long>> fieldMappingContainer, boolean isDuplicateData) {
		return getCustomContainer(data_container, isDuplicateData, fieldMappingContainer, new DataMarker());
	}

	public static SortedContainer getCustomContainer(NavigableMap<Long, List<String>> data_container, boolean isDuplicateData, Map<String, Map<String, Long>> fieldMappingContainer, DataMarker dataMarker) {
		// Custom containers get a random UUID and a -1 cold period, so cleanup always uses the
		// default cold period for them.
		return new SortedContainer(data_container, UUID.randomUUID().toString(), -1L, isDuplicateData,fieldMappingContainer ,dataMarker);
	}

	void clearAllActions() {
		this.data_container.clear();
	}

	/**
	 * The counter grows by dataCopy's size, not by how many IDs were actually found in the list.
	 */
	public void clearCorrelatedActions(Long time, List<String> dataCopy) {
		final Lock lock = dataMarker.getLock();
		lock.lock();
		try {
			final List<String> existing = data_container.get(time);
			if (existing != null) {
				existing.removeAll(dataCopy); // remove the docIDs which were correlated.
				// Drops the timestamp key once its list is empty, so firstKey and lastKey never
				// land on an empty bucket left by this method.
				if (existing.isEmpty()) {
					data_container.remove(time);
				} else {
					data_container.put(time, existing);
				}
				clearedEntries.addAndGet(dataCopy.size());
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the key only if its list exists and is empty; a missing key or a non-empty list is
	 * left alone.
	 */
	public void removeIfEmpty(final Long time) {
		final Lock lock = dataMarker.getLock();
		lock.lock();
		try {
			final List<String> docIDList = data_container.get(time);
			if (docIDList != null && docIDList.isEmpty()) {
				data_container.remove(time);
			}
		} finally {
			lock.unlock();
		}
	}

	void store(final Long time, final String docID, final String key, final String value) {

		// Taking the marker lock here keeps the insert and the commit-point update atomic with
		// respect to other users of the same marker.
		final Lock lock = dataMarker.getLock(); // check for the pre commit point when the data is inserted.
		lock.lock();
		try {
			List<String> docIDList = data_container.get(time);
			if (docIDList == null) {
				docIDList = new ArrayList<>();
				data_container.put(time, docIDList);
			}
			docIDList.add(docID);
			// For example, with a last commit point of 100, storing at 80 sets the delayed commit
			// to 80; a later store at 90 leaves it at 80; a store at 70 lowers it to 70.
			if (dataMarker.isDelayedCommit()) {
				if (dataMarker.fetchDelayedCommitPoint() > time) {
					dataMarker.setDelayedCommit(time);
				}
			} else if (dataMarker.getLastCommitPoint() > time) {
				dataMarker.setDelayedCommit(time);
			}
			data_container.put(time, docIDList);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Keeps the newest time per value: seeing "x" at 50 and then at 40 leaves 50 stored.
	 */
	public void storeFieldMapping(final String key, final String value, final Long time) {
		try {
			lock.lock();
			fieldMappingContainer.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
			Map<String, Long> valueContainer = fieldMappingContainer.get(key);
			final Long oldTime = valueContainer.get(value);
			if (oldTime == null || oldTime < time) {
				valueContainer.put(value,time);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * No lock is taken, and putAll replaces whole lists for keys that already exist rather than
	 * merging them.
	 */
	public void store(final NavigableMap<Long, List<String>> data) {
		this.data_container.putAll(data);
	}

	public void swapDataContainer(NavigableMap<Long, List<String>> updatedDataContainer) {
		Lock lock = dataMarker.getLock();
		lock.lock();
		try {
			data_container = Objects.requireNonNull(updatedDataContainer);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns false only when cleanup throws; an empty container, or a successful run, returns
	 * true.
	 */
	boolean removeColdDocInfo() {
		if (!isEmpty()) {
			try {
				// For example, with a default of 3600000 ms and a cold period of -1, the benchmark
				// is now minus 3600000.
				final long benchmark = getTimeLimitForCleanUp(cold_period);
				LOGGER.log(Level.FINER, "Before cleanup startKey : {0}  EndKey: {1}  benchmark: {2}  ", new Object[]{firstKey(), lastKey(), benchmark});
				
				// headMap excludes the benchmark itself, so only timestamps strictly below it are
				// removed, and each removed list's size is added to clearedEntries.
				data_container.headMap(benchmark).forEach((key, value) -> {
					data_container.remove(key);
					clearedEntries.addAndGet(value.size());
				});
				if(fieldMappingContainer != null) {
					fieldMappingContainer.forEach((field, valueMap) -> {
						  // Field values are removed at or below the benchmark, which is
						  // inclusive, unlike the exclusive headMap above.
						  valueMap.entrySet().removeIf(entry -> entry.getValue() <= benchmark);
					});
					// Fields left with no values are removed entirely.
					fieldMappingContainer.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().size() == 0);
				}
				LOGGER.log(Level.FINER, "After cleanup startKey : {0}  EndKey: {1}  benchmark: {2}  ", new Object[]{firstKey(), lastKey(), benchmark});
			} catch (Exception exp) {
				LOGGER.log(Level.INFO, "Error occurred during cold data cleanup {0}", exp.getMessage());
				return false;
			}
		} else {
			LOGGER.log(Level.FINER, "DocContainer {0} is empty. Skipped cold data cleanup.", uuid);
		}
		return true;
	}

	/**
	 * Returns null rather than throwing when the map is empty; lastKey behaves the same way.
	 */
	public Long firstKey() {
		if (!isEmpty()) {
			return data_container.firstKey();
		}
		return null;
	}

	public Long lastKey() {
		if (!isEmpty()) {
			return data_container.lastKey();
		}
		return null;
	}

	public Long ceilingKey(final Long key) {
		return data_container.ceilingKey(key);
	}

	public Long floorKey(final Long key) {
		return data_container.floorKey(key);
	}

	public boolean isEmpty() {
		return data_container.isEmpty();
	}

	public boolean containsKey(final Long key) {
		return data_container.containsKey(key);
	}

	public List<String> get(final Long key) {
		return data_container.get(key);
	}

	public DataMarker getDataMarker() {
		return dataMarker;
	}

	/**
	 * This and the view methods below return live views or the map itself, so changes through them
	 * affect the container without taking any lock.
	 */
	public NavigableMap<Long, List<String>> getDirectMap() {
		return data_container;
	}

	public NavigableMap<Long, List<String>> subMap(final Long start, final Long end) {
		return data_container.subMap(start, true, end, true);
	}
	
	public NavigableMap<Long, List<String>> headMap(final Long key, final boolean inclusive) {
		return data_container.headMap(key, inclusive);
	}

	public NavigableMap<Long, List<String>> tailMap(final Long key, final boolean inclusive) {

		return data_container.tailMap(key, inclusive);
	}

	public NavigableMap<Long, List<String>> descendingMap() {

		return data_container.descendingMap();
	}

	public Collection<List<String>> getAllDocInfo() {
		return data_container.values();
	}

	/**
	 * Keys come back newest first.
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

	/**
	 * Marks that a cleanup count has been taken; the status is never set back to false here.
	 */
	public long getAndResetClearedEntries() {
		cleanupStatus.set(true);
		return clearedEntries.getAndSet(0);
	}

	/**
	 * Returns a copy under the field lock, copying both the outer map and each value map, so
	 * callers can iterate it without racing storeFieldMapping.
	 */
	public Map<String, Map<String, Long>> getFieldMappingContainer() {		
		lock.lock();
		try {
			
			ConcurrentHashMap<String, Map<String, Long>> resultMap = new ConcurrentHashMap<>();
			fieldMappingContainer.forEach((key, value) -> {
				resultMap.computeIfAbsent(key, v -> new ConcurrentHashMap<>(value));
			});
			
			return resultMap;
		}finally {
			lock.unlock();
		}
	}

	public boolean getCleanupStatus() {
		return cleanupStatus.get();
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		data_container.forEach((timeStamp, docDataList) -> {
			buffer.append(timeStamp).append("=>").append(docDataList);
		});
		return buffer.toString();
	}

	/**
	 * start is inclusive and end is exclusive; the result is true only if some list in that range
	 * is non-empty.
	 */
	public boolean containsEntry(long start, long end) {

		return data_container.subMap(start, end).values().stream().anyMatch(value -> value.isEmpty() ? false : true);
	}

	public Set<Long> keySet() {
		return data_container.keySet();
	}
	
	/**
	 * Uses the longer of the two periods: a cold period of 7200000 ms against a default of 3600000
	 * ms gives now minus 7200000.
	 */
	private Long getTimeLimitForCleanUp(final Long coldDataPeriod) {
		return System.currentTimeMillis() - ((coldDataPeriod != null && coldDataPeriod > CorrConfigInfo.getDefaultColdPeriod()) ? coldDataPeriod : CorrConfigInfo.getDefaultColdPeriod());
	}

}
