package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;
import com.calvodex.itsf.common.correlation.core.data.DataMarker;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class SkipDataAnalyzer {


    /**
     *  This method locate the best possible start point for optimization.
     */
    public static Long getPossibleMASPoint(final Map<Long, SortedContainer> data, final CrossActionChain actionChain) {

        // Keyed by each action's first key, so the last entry is the action whose data starts
        // latest. Actions sharing a first key overwrite one another.
        NavigableMap<Long, CrossActionChain> actionMap = new TreeMap<Long, CrossActionChain>();
        CrossActionChain customActionList = actionChain.getHead();
        actionMap.put(data.get(customActionList.getConfigActionID())
                .firstKey(), customActionList);
        while (customActionList.hasNext()) {
            customActionList = customActionList.next();

            actionMap.put(data.get(customActionList.getConfigActionID())
                    .firstKey(), customActionList);
        }
        Map.Entry<Long, CrossActionChain> maxStartTime = actionMap.lastEntry();
        customActionList = maxStartTime.getValue();
        Long startPoint = null;
        SortedContainer dataContainer;
        // Starts at 0 rather than null, so the first pass takes the first key of the
        // latest-starting action.
        Long nextActionTimeLimit = 0L;

        do {
            dataContainer = data.get(customActionList.getConfigActionID());
            // Walks backwards from that action. Example: start 1000, current limit 100, next limit
            // 50 gives the floor key of 850 in the current action's data.
            startPoint = getPossiblePoint(startPoint, dataContainer, customActionList.getTimeLimit(), nextActionTimeLimit);
            nextActionTimeLimit = customActionList.getTimeLimit();
        } while ((customActionList = customActionList.getPrevious()) != null);

        return startPoint;
    }

    private static Long getPossiblePoint(Long startPoint, final SortedContainer dataContainer,
                                             final Long curActionTimeLimit, final Long nextActionTimeLimit) {
        // A null next limit resets the point to this container's first key.
        if (startPoint == null || nextActionTimeLimit == null) {
            startPoint = dataContainer.firstKey();
        } else {
            // A null current limit counts as 0.
            Long timeBarrier = (curActionTimeLimit != null ? curActionTimeLimit.longValue() : 0L) + nextActionTimeLimit;
            Long possiblePoint = dataContainer.floorKey(startPoint - timeBarrier);
            if (possiblePoint == null) {
                possiblePoint = dataContainer.firstKey();
            }
            startPoint = possiblePoint;
        }
        return startPoint;
    }

    /**
     * Locate the possible start pointer for single action analyzer
     */
    public static Long getPossibleSASPoint(final SortedContainer cHeadData, int maxPossibleCount, final boolean reset) {
        DataMarker dataMarker = cHeadData.getDataMarker();
        if (dataMarker == null) {
            return null;
        }
        Long possibleStartPoint = dataMarker.getLastCommitPoint();
        if(possibleStartPoint.longValue() == 0) {
            return null;
        }
        // A delayed commit point overrides the last commit point. With reset it is also cleared.
        if(dataMarker.isDelayedCommit()) {
            if(reset) {
                possibleStartPoint = dataMarker.fetchDelayedCommitPointAndReset();
            } else {
                possibleStartPoint = dataMarker.fetchDelayedCommitPoint();
            }
        }
        NavigableMap<Long, List<String>> dataMap = cHeadData.getDirectMap();
        while(maxPossibleCount-- > 0 && possibleStartPoint != null) {
            possibleStartPoint = dataMap.lowerKey(possibleStartPoint);
        }
        return possibleStartPoint;
    }

    /**
     * Update the last commit point.
     */
    public static void updateDataMarker(final SortedContainer cHeadData) {
        DataMarker dataMarker = cHeadData.getDataMarker();
        if (dataMarker != null) {
            if(cHeadData.isEmpty()) {
                // 0 means the data is empty. getPossibleSASPoint reads it as no commit point, so a
                // real key of 0 looks the same.
                dataMarker.setLastCommitPoint(0L);
            } else {
                dataMarker.setLastCommitPoint(cHeadData.lastKey());
            }
        }
    }
}
