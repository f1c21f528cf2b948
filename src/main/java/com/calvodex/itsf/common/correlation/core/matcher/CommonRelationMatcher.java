package com.calvodex.itsf.common.correlation.core.matcher;

import com.calvodex.itsf.common.correlation.core.analyzer.SkipDataAnalyzer;
import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonRelationMatcher {

    private static final Logger LOGGER = Logger.getLogger(CommonRelationMatcher.class.getName());

    /**
     * Created lazily without synchronization; the class has no instance fields, so any extra
     * instance from a race behaves the same.
     */
    private static CommonRelationMatcher instence = null;

    public static CommonRelationMatcher get() {
        if (instence == null) {
            instence = new CommonRelationMatcher();
        }
        return instence;
    }

    /**
     * This method is used for matching non-unique field values based on the given
     * action delimiter and data stored inside the correlation engine.
     *
     * Collects a possible start point for each field value and checks whether the
     * configured number of occurrences have data within the configured period
     * around a start point.
     *
     * @param relation correlation time relation delimiter
     * @param data     data to be validated
     * @return true if all fields matched, false otherwise
     */
    public static boolean matchNonUnique(ActionDelimiter relation, Map<String, SortedContainer> data) {
        // With no delimiter, every field value needs data; an empty map yields true.
        if (relation == null) {
            return data.values().stream().allMatch(value -> !value.isEmpty());
        }
        // occurrence count from the delimiter
        if (data.size() < relation.getOccurrence()) {
            return false;
        }
        int occurrence = relation.getOccurrence();
        long period = relation.getPeriod();

        AtomicInteger total = new AtomicInteger(0);
        Set<Long> startPoints = new HashSet<>();

        // collecting probable start point
        data.forEach((fieldValue, container) -> {
            if (!container.isEmpty()) {
                // Looks for a start point needing one occurrence, falling back to the container's
                // first key.
                Long possibleStartPoint = SkipDataAnalyzer.getPossibleSASPoint(container, 1, false);
                if (possibleStartPoint == null) {
                    startPoints.add(container.firstKey());
                } else {
                    startPoints.add(possibleStartPoint);
                }
            }
        });

        if (startPoints.size() < occurrence) {
            return false;
        }

        // total is shared and never reset, so counts from earlier start points carry into later
        // ones.
        return startPoints.stream().anyMatch(startPoint -> data.entrySet().stream().anyMatch(entry -> {
            SortedContainer fieldContainer = entry.getValue();
            // The two half-open windows together cover [startPoint - period, startPoint + period).
            // Example: start 100, period 5 covers 95 up to, but not including, 105.
            if (fieldContainer.containsEntry(startPoint - period, startPoint)
                    || fieldContainer.containsEntry(startPoint, startPoint + period)) {
                total.incrementAndGet();
            }
            return total.get() >= occurrence;
        }));
    }

    /**
     * This method is used for matching the SortedContainer with correlation time delimiter.
     *
     * @param relation correlation time relation delimiter
     * @param history  data container
     * @return true if container follows the given delimiter, false otherwise.
     */
    public boolean match(ActionDelimiter relation, SortedContainer history) {
        // With no delimiter, any stored data is a match.
        if (relation == null) {
            return !history.isEmpty();
        }
        // occurance count from the deliminator
        int occurance = relation.getOccurrence();
        // Correlation Time Period delta from the delimitor
        long period = relation.getPeriod();
        return checkCountinTimePeriod(history, occurance, period);
    }

    /**
     * Checks whether delta of data in history container satisfies correlation time period
     *
     * @param history   data container
     * @param occurance number of data entries required
     * @param period    correlation time period
     * @return true if container follows the given delimiter
     */
    private boolean checkCountinTimePeriod(SortedContainer history, int occurance, long period) {
        if (history == null || history.isEmpty()) {
            return false;
        }
        // A null start point means scanning everything up to the last key; otherwise both ends are
        // inclusive.
        Long startPoint = SkipDataAnalyzer.getPossibleSASPoint(history, occurance, false);
        NavigableMap<Long, List<String>> docinfo;
        if (startPoint == null) {
            docinfo = history.headMap(history.lastKey(), true);
        } else {
            docinfo = history.subMap(startPoint, history.lastKey());
        }
        AtomicInteger size = new AtomicInteger(0);
        LinkedList<Long> dataList = new LinkedList<>();
        // Sliding window in time order: when the span from the oldest to the newest kept time
        // exceeds period, the oldest time's count is subtracted, one time per step. Example:
        // period 10, times 0 (2 IDs), 5 (1), 15 (1); at 15 the span is 15, so 0 is dropped and
        // size goes from 4 to 2.
        return docinfo.entrySet().stream().anyMatch(entry -> {
            Long time = entry.getKey();
            int listSize = entry.getValue().size();
            if (listSize == 0 ) {
                history.removeIfEmpty(time);
            } else {
                dataList.add(time);
                size.addAndGet(listSize);
            }
            try {
                // getLast throws NoSuchElementException when no non-empty time has been kept yet;
                // it is logged and the step goes on.
                if (dataList.getLast() - dataList.getFirst() > period) {
                    size.accumulateAndGet(docinfo.get(dataList.removeFirst()).size(), (x, y) -> x - y);
                }
            } catch (NoSuchElementException exp) {
                LOGGER.log(Level.WARNING,"No Such Element");
                LOGGER.log(Level.FINER, "Error occurred at checkCountinTimePeriod {0}", exp);
            }
            if (size.get() >= occurance) {
                return true;
            }
            return false;
        });
    }
}
