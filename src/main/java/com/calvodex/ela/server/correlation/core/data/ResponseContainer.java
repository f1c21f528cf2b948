package com.calvodex.ela.server.correlation.core.data;

import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * State of one criteria execution: the container the data came from and, for each selected
 * time, how many of its entries were taken.
 */
public class ResponseContainer {

    private final SortedContainer originalContainer;
    private final NavigableMap<Long, Integer> selectedTimeRange = new TreeMap<>();

    public ResponseContainer(SortedContainer originalContainer) {
        this.originalContainer = originalContainer;
    }

    public void setLimit(Long key, Integer limit) {
        this.selectedTimeRange.put(key, limit);
    }

    /**
     * The live map of selected times to the number of entries taken at each.
     */
    public NavigableMap<Long, Integer> getSelectedData() {
        return selectedTimeRange;
    }

    public SortedContainer getOriginalContainer() {
        return originalContainer;
    }

    public Long firstKey() {
        return selectedTimeRange.firstKey();
    }

    public Long lastKey() {
        return selectedTimeRange.lastKey();
    }

    /**
     * Clears the selection; the original container is kept.
     */
    public void reset() {
        this.selectedTimeRange.clear();
    }

    @Override
    public String toString() {
        return originalContainer + selectedTimeRange.toString();
    }
}
