package com.adventnet.logsearch.facet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts of the distinct values of a field among the records of a search.
 */
public class MEFacetResult {

    public enum FacetResultOrder {
        TOP,
        LEAST
    }

    private final Map<String, Long> valueCounts;
    private final long searchTotal;

    public MEFacetResult(Map<String, Long> valueCounts, long searchTotal) {
        this.valueCounts = new LinkedHashMap<>(valueCounts);
        this.searchTotal = searchTotal;
    }

    /**
     * Number of records the search found.
     */
    public long getSearchTotal() {
        return searchTotal;
    }

    /**
     * Rows of [value, count] (and the share of the search total in percent when asked), the most
     * or least frequent values first, at most count rows.
     */
    public List<List> getResultsListForExport(FacetResultOrder order, int count, boolean withPercentage, boolean withCount) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(valueCounts.entrySet());
        entries.sort((a, b) -> order == FacetResultOrder.TOP ? Long.compare(b.getValue(), a.getValue()) : Long.compare(a.getValue(), b.getValue()));
        List<List> rows = new ArrayList<>();
        for (Map.Entry<String, Long> entry : entries) {
            if (rows.size() >= count) {
                break;
            }
            List<Object> row = new ArrayList<>();
            row.add(entry.getKey());
            if (withCount) {
                row.add(entry.getValue());
            }
            if (withPercentage) {
                row.add(searchTotal == 0 ? 0d : entry.getValue() * 100d / searchTotal);
            }
            rows.add(row);
        }
        return rows;
    }
}
