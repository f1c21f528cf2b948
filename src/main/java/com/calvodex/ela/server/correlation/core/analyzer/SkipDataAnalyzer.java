package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.data.DataMarker;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Finds the points from which an analysis can start, so data that cannot take part in a match is
 * skipped.
 */
public class SkipDataAnalyzer {

    private SkipDataAnalyzer() {
    }

    /**
     * Start point for a multi action analysis: from the action whose data starts latest, walks the
     * chain backwards by the time limits of the actions.
     */
    public static Long getPossibleMASPoint(final Map<Long, SortedContainer> data, final CrossActionChain actionChain) {
        NavigableMap<Long, CrossActionChain> actionMap = new TreeMap<>();
        CrossActionChain customActionList = actionChain.getHead();
        actionMap.put(data.get(customActionList.getConfigActionID()).firstKey(), customActionList);
        while (customActionList.hasNext()) {
            customActionList = customActionList.next();
            actionMap.put(data.get(customActionList.getConfigActionID()).firstKey(), customActionList);
        }
        customActionList = actionMap.lastEntry().getValue();
        Long startPoint = null;
        Long nextActionTimeLimit = 0L;
        do {
            SortedContainer dataContainer = data.get(customActionList.getConfigActionID());
            startPoint = getPossiblePoint(startPoint, dataContainer, customActionList.getTimeLimit(), nextActionTimeLimit);
            nextActionTimeLimit = customActionList.getTimeLimit();
        } while ((customActionList = customActionList.getPrevious()) != null);
        return startPoint;
    }

    private static Long getPossiblePoint(Long startPoint, final SortedContainer dataContainer,
            final Long curActionTimeLimit, final Long nextActionTimeLimit) {
        if (startPoint == null || nextActionTimeLimit == null) {
            return dataContainer.firstKey();
        }
        long timeBarrier = (curActionTimeLimit != null ? curActionTimeLimit : 0L) + nextActionTimeLimit;
        Long possiblePoint = dataContainer.floorKey(startPoint - timeBarrier);
        return possiblePoint != null ? possiblePoint : dataContainer.firstKey();
    }

    /**
     * Start point for a single action analysis: maxPossibleCount keys before the last commit
     * point (or the delayed commit point when one is set). Null when the whole data must be read.
     */
    public static Long getPossibleSASPoint(final SortedContainer cHeadData, int maxPossibleCount, final boolean reset) {
        DataMarker dataMarker = cHeadData.getDataMarker();
        if (dataMarker == null) {
            return null;
        }
        Long possibleStartPoint = dataMarker.getLastCommitPoint();
        if (possibleStartPoint == 0L) {
            return null;
        }
        if (dataMarker.isDelayedCommit()) {
            possibleStartPoint = reset ? dataMarker.fetchDelayedCommitPointAndReset() : dataMarker.fetchDelayedCommitPoint();
        }
        NavigableMap<Long, List<String>> dataMap = cHeadData.getDirectMap();
        while (maxPossibleCount-- > 0 && possibleStartPoint != null) {
            possibleStartPoint = dataMap.lowerKey(possibleStartPoint);
        }
        return possibleStartPoint;
    }

    /**
     * Records the last key of the container as its commit point (0 when it is empty).
     */
    public static void updateDataMarker(final SortedContainer cHeadData) {
        DataMarker dataMarker = cHeadData.getDataMarker();
        if (dataMarker != null) {
            dataMarker.setLastCommitPoint(cHeadData.isEmpty() ? 0L : cHeadData.lastKey());
        }
    }
}
