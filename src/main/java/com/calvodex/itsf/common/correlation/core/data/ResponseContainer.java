package com.calvodex.itsf.common.correlation.core.data;

import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * ResponseContainer is contains the state of the criteria execution
 * The following are instance variables are available here.
 * 1. Source - This is the source container that is used in query
 * 2. selectedData - This map contains the data that is matching the query
 * 3. Limit - This is the limit that is to be applied for the single 
 * container record.
 * 
 *
 */
public class ResponseContainer {

    private final SortedContainer originalContainer;
    /**
     * Keys are times in ascending order, and each maps to the limit for that time.
     */
    private final NavigableMap<Long, Integer> selectedTimeRange;

    public ResponseContainer(SortedContainer originalContainer) {
        this.selectedTimeRange = new TreeMap<>();
        this.originalContainer = originalContainer;
    }

    public Integer getLimit(Long key) {
        return selectedTimeRange.get(key);
    }

    public void setLimit(Long key, Integer limit) {
        this.selectedTimeRange.put(key, limit);
    }

    /**
     * Returns the live map, so changes go straight into this container.
     */
    public NavigableMap<Long, Integer> getSelectedData() {
        return selectedTimeRange;
    }

    public SortedContainer getOriginalContainer() {
        return originalContainer;
    }

    /**
     * firstKey and lastKey throw NoSuchElementException while nothing is selected.
     */
    public Long firstKey() {
        return selectedTimeRange.firstKey();
    }

    public Long lastKey() {
        return selectedTimeRange.lastKey();
    }

    /**
     * Clears the selection only; the original container is kept.
     */
    public void reset() {
        this.selectedTimeRange.clear();
    }

    @Override
    public String toString() {
        return originalContainer + selectedTimeRange.toString();
    }
}
