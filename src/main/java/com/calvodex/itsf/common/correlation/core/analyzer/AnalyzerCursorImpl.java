/*
 * Tracks a window over a time-keyed container for one step of an action chain. At construction the
 * start is the first key, or the first key at or after a given time. The end is capped by the
 * chain's time limit and by the container's last key. The window is an inclusive sub-map view
 * between start and end. moveStartingPoint advances the start to the next key, and
 * rebuildDerivedContainer restarts from a new time. Both first clear the start, end and window, so
 * a failed move leaves the cursor invalid.
 */
package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;

import java.util.List;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

class AnalyzerCursorImpl implements AnalyzerCursor {

    private final static java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(AnalyzerCursorImpl.class.getName());

    private final NavigableMap<Long, List<String>> originalContainer;
    private final CrossActionChain actionChainPoint;
    private NavigableMap<Long, List<String>> derivedContainer;
    /**
     * When set, both the time limit on start keys and the end point are measured from this key
     * rather than from the current start.
     */
    private final Long dependentActionEndKey;
    private Long startPoint;
    private Long endPoint;
    /**
     * The last key of the container, read once; later additions past it are never included in a
     * window.
     */
    private Long maxLimit;

    public AnalyzerCursorImpl(
            final Long dependentActionEndKey, //   Dependent Action End point
            final NavigableMap<Long, List<String>> originalContainer,
            final CrossActionChain actionChain
    ) throws RuleChainBrokenException {
        this.actionChainPoint = Objects.requireNonNull(actionChain);
        this.dependentActionEndKey = dependentActionEndKey;
        this.originalContainer = Objects.requireNonNull(originalContainer);
        // Throws RuleChainBrokenException when the container is empty, before any start point is
        // searched.
        this.maxLimit = getMaxLimit(this.originalContainer);
        this.startPoint = findValidStartPoint(this.dependentActionEndKey, actionChain.getTimeLimit(), originalContainer);
        if (this.startPoint == null) {
            LOGGER.log(Level.FINER, "No valid cursor found");
        } else {
            this.endPoint = getAllowedEndPoint(this.dependentActionEndKey, startPoint, actionChain.getTimeLimit(), maxLimit, originalContainer);
            this.derivedContainer = getContainerFromPoints(originalContainer, startPoint, endPoint);
            LOGGER.log(Level.FINER, "New cursor initialized  start : {0}  and   End : {1}", new Object[]{startPoint, endPoint});
        }
    }

    /**
     * Used when no earlier action bounds this one. The optimal start is only a lower bound for the
     * first key, and the window end is always measured from the chosen start.
     */
    AnalyzerCursorImpl(
            final NavigableMap<Long, List<String>> originalContainer,
            final CrossActionChain actionChain,
            Long optimalStartPoint
    ) throws RuleChainBrokenException {
        this.actionChainPoint = Objects.requireNonNull(actionChain);
        this.originalContainer = Objects.requireNonNull(originalContainer);
        this.dependentActionEndKey = null;
        this.maxLimit = getMaxLimit(this.originalContainer);
        this.startPoint = findValidStartPoint(optimalStartPoint, actionChain.getTimeLimit(), originalContainer);
        if (this.startPoint == null) {
            LOGGER.log(Level.FINER, "No valid cursor found");
        } else {
            this.endPoint = getAllowedEndPoint(null, startPoint, actionChain.getTimeLimit(), maxLimit, originalContainer);
            this.derivedContainer = getContainerFromPoints(originalContainer, startPoint, endPoint);
            LOGGER.log(Level.FINER, "New cursor initialized  start : {0}  and   End : {1}", new Object[]{startPoint, endPoint});
        }
    }

    @Override
    public void moveStartingPoint() {
        // Taken before the reset, because resetting clears startPoint.
        Long nextStartPoint = this.originalContainer.higherKey(this.startPoint);
        resetDynamicData();
        LOGGER.log(Level.FINER, "Moving current cursor : {0}", this.startPoint);
        // With no next key, or with a key beyond the limit, the cursor stays reset and
        // isValidCursor returns false.
        if (nextStartPoint != null && isValidStartKey(nextStartPoint)) {
            this.startPoint = nextStartPoint;
            this.endPoint = getAllowedEndPoint(dependentActionEndKey, startPoint, actionChainPoint.getTimeLimit(), maxLimit, originalContainer);
            this.derivedContainer = getContainerFromPoints(originalContainer, startPoint, endPoint);
            LOGGER.log(Level.FINER, "New cursor initialized  start : {0}  and   End : {1}", new Object[]{startPoint, endPoint});
        } else {
            LOGGER.log(Level.FINER, "No valid cursor found");
        }
    }

    private boolean isValidStartKey(Long nextStartPoint) {
        // The check applies only when both a time limit and a dependent end key exist. With limit
        // 20 and dependent end 15, a next start of 36 is rejected and 35 is allowed.
        return !(this.actionChainPoint.getTimeLimit() != null && this.dependentActionEndKey != null && (nextStartPoint > (this.actionChainPoint.getTimeLimit() + this.dependentActionEndKey)));
    }

    @Override
    public void rebuildDerivedContainer(Long dependentActionEndKey) throws RuleChainBrokenException {
        resetDynamicData();
        LOGGER.log(Level.FINER, "Rebuilding current cursor : {0}", this.startPoint);
        this.startPoint = findStartPoint(dependentActionEndKey, originalContainer);
        if (this.startPoint == null) {
            LOGGER.log(Level.FINER, "No valid cursor found");
        } else {
            this.endPoint = getAllowedEndPoint(this.dependentActionEndKey, startPoint, actionChainPoint.getTimeLimit(), maxLimit, originalContainer);
            this.derivedContainer = getContainerFromPoints(originalContainer, startPoint, endPoint);
            LOGGER.log(Level.FINER, "New cursor initialized  start : {0}  and   End : {1}", new Object[]{startPoint, endPoint});
        }
    }

    private void resetDynamicData() {
        this.startPoint = null;
        this.endPoint = null;
        this.derivedContainer = null;
    }

    private Long getMaxLimit(NavigableMap<Long, List<String>> container) throws RuleChainBrokenException {
        try {
            return container.lastKey();
        } catch (NoSuchElementException exp) {
            throw new RuleChainBrokenException();
        }
    }

    private Long findValidStartPoint(
            Long previousActionEnd,
            Long timeLimit,
            NavigableMap<Long, List<String>> container
    ) throws RuleChainBrokenException {
        // With no previous end this is the first key; otherwise it is the first key at or after
        // that end. That key is rejected when it lies past previousActionEnd + timeLimit.
        Long startingCursor = findStartPoint(previousActionEnd, container);
        if (previousActionEnd != null && startingCursor != null && timeLimit != null) {
            Long derived = timeLimit + previousActionEnd;
            if (startingCursor > derived) {
                return null;
            }
        }
        return startingCursor;
    }

    private Long findStartPoint(
            Long previousActionEnd,
            NavigableMap<Long, List<String>> container
    ) throws RuleChainBrokenException {
        Long startingCursor;
        // An empty container has no first key and is reported as a broken chain. The ceiling
        // branch instead returns null on an empty or exhausted container.
        if (previousActionEnd == null) {
            try {
                startingCursor = container.firstKey();
            } catch (NoSuchElementException exp) {
                throw new RuleChainBrokenException();
            }
        } else {
            startingCursor = container.ceilingKey(previousActionEnd);
        }
        return startingCursor;
    }

    private Long getAllowedEndPoint(
            Long dependentEndKey,
            Long currentStartingKey,
            Long within,
            Long maxCursorLimit,
            NavigableMap<Long, List<String>> container
    ) {
        // Without a time limit the window reaches the last key.
        if (within == null) {
            return maxCursorLimit;
        }
        Long derived;
        if (dependentEndKey == null) {
            derived = currentStartingKey + within;
        } else {
            derived = dependentEndKey + within;
        }
        // Example with keys 10, 20, 35 and 50 and a limit of 20. With no dependent key and start
        // 10, derived is 30 and floorKey gives 20, so the window is 10..20. With dependent end 15,
        // derived is 35 and the window is 20..35. A derived value past 50 is capped at 50.
        if (derived > maxCursorLimit) {
            return maxCursorLimit;
        }
        return container.floorKey(derived);
    }

    private NavigableMap<Long, List<String>> getContainerFromPoints(
            NavigableMap<Long, List<String>> container,
            Long startingCursor,
            Long endCursorLimit
    ) {
        // Both bounds are inclusive, and the result is a view backed by the original container.
        return container.subMap(startingCursor, true, endCursorLimit, true);
    }

    @Override
    public boolean isValidCursor() {
        return this.startPoint != null && this.endPoint != null && this.maxLimit != null;
    }

    @Override
    public CrossActionChain getActionChainPoint() {
        return this.actionChainPoint;
    }

    @Override
    public NavigableMap<Long, List<String>> getDerivedContainer() {
        return this.derivedContainer;
    }

    @Override
    public boolean isNextPointAvailable() {
        // True while the start is before the last key, so a move can still find a higher key.
        return this.startPoint != null && this.maxLimit != null && this.startPoint < this.maxLimit;
    }

}
