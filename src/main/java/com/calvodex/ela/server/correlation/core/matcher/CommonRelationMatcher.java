/*
 * Decides whether recorded event history meets an occurrence-within-period condition. For a single
 * SortedContainer, checkCountinTimePeriod slides a window across the time keys and succeeds once
 * the document count inside the window reaches the occurrence. With no condition, any non-empty
 * history matches. matchNonUnique instead counts the field-value containers that have entries
 * within one period of some container's start point. SkipDataAnalyzer supplies the starting times
 * for both.
 */
package com.calvodex.ela.server.correlation.core.matcher;

import com.calvodex.ela.server.correlation.core.analyzer.SkipDataAnalyzer;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonRelationMatcher {

    private static final Logger LOGGER = Logger.getLogger(CommonRelationMatcher.class.getName());
    /**
     * Created lazily on the first call to get, without synchronization.
     */
    private static CommonRelationMatcher instence = null;

    public static CommonRelationMatcher get() {
        if (instence == null) {
            instence = new CommonRelationMatcher();
        }
        return instence;
    }

    public boolean match(ActionDelimiter relation, SortedContainer history) {
        if (relation == null) {
            // With no delimiter, any recorded entry is enough. A null history throws
            // NullPointerException here, not false.
            return !history.isEmpty();
        }
        int occurance = relation.getOccurrence();
        long period = relation.getPeriod();
        return checkCountinTimePeriod(history, occurance, period);
    }

    public boolean match(Long period, Integer occurrence, SortedContainer history) {
        if (period == null || occurrence == null) {
            return !history.isEmpty();
        }
        return checkCountinTimePeriod(history, occurrence, period);
    }

    private boolean checkCountinTimePeriod(SortedContainer history, int occurance, long period) {
        if (history == null || history.isEmpty()) {
            return false;
        }
        NavigableMap<Long, List<String>> docinfo;
        // When SkipDataAnalyzer gives no start point, the scan covers the history up to and
        // including its last key. Otherwise it runs from the start point to the last key.
        Long startPoint = SkipDataAnalyzer.getPossibleSASPoint(history, occurance, false);
        if (startPoint == null) {
            docinfo = history.headMap(history.lastKey(), true);
        } else {
            docinfo = history.subMap(startPoint, history.lastKey());
        }
        // total is the same object as size, so document additions and window drops update one
        // running count.
        AtomicInteger size = new AtomicInteger(0);
        LinkedList<Long> dataList = new LinkedList<>();
        // Sliding window: drop the oldest entries once the span exceeds the period
        return docinfo.entrySet().stream().anyMatch(entry -> {
            AtomicInteger total = size;
            Long time = entry.getKey();
            int listSize = entry.getValue().size();
            if (listSize == 0) {
                // An empty time slot goes to history.removeIfEmpty and is kept out of the window
                // and the count.
                history.removeIfEmpty(time);
            } else {
                dataList.add(time);
                size.addAndGet(listSize);
            }
            try {
                // If no key has been added yet (the first slots were empty), getLast throws
                // NoSuchElementException. It is logged, and the count check below still runs.
                if (dataList.getLast() - dataList.getFirst() > period) {
                    total.accumulateAndGet((docinfo.get(dataList.removeFirst()).size()), (x, y) -> x - y);
                }
            } catch (NoSuchElementException exp) {
                LOGGER.log(Level.WARNING, "No Such Element");
                LOGGER.log(Level.FINER, "Error occurred at checkCountinTimePeriod {0}", exp);
            }

            if (total.get() >= occurance) {
                return true;
            }
            return false;
        });
    }

    /**
     * Without a delimiter, every container must be non-empty; an empty map matches.
     */
    public static boolean matchNonUnique(ActionDelimiter relation, Map<String, SortedContainer> data) {
        if (relation == null) {
            return data.values().stream().allMatch(value -> !value.isEmpty());
        }
        // Each field value contributes one container, so fewer values than the occurrence can
        // never match.
        if (data.size() < relation.getOccurrence()) {
            return false;
        }
        int occurrence = relation.getOccurrence();
        long period = relation.getPeriod();
        AtomicInteger total = new AtomicInteger(0);

        List<Long> startPoints = new ArrayList<>();

        data.forEach((fieldValue, container) -> {
            if (!container.isEmpty()) {
                // The start point is taken with an occurrence of 1, falling back to the
                // container's first key.
                Long possibleStartPoint = SkipDataAnalyzer.getPossibleSASPoint(container, 1, false);
                if (possibleStartPoint == null) {
                    startPoints.add(container.firstKey());
                } else {
                    startPoints.add(possibleStartPoint);
                }
            }
        });

        // Only non-empty containers produced a start point, so this compares the number of
        // non-empty containers with the occurrence.
        if (startPoints.size() < occurrence) {
            return false;
        }

        return startPoints.stream().anyMatch(startPoint -> data.entrySet().stream().anyMatch(entry -> {
            SortedContainer fieldContainer = entry.getValue();
            // A container counts when containsEntry finds data within one period before or after
            // the start point. This includes the container the start point came from. total is
            // shared by all start points and never reset, so counts carry over from one start
            // point to the next.
            if (fieldContainer.containsEntry(startPoint - period, startPoint) || fieldContainer.containsEntry(startPoint, startPoint + period)) {
                total.incrementAndGet();
            }
            if (total.get() >= occurrence) {
                return true;
            }
            return false;
        }));
    }

}
