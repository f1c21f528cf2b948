/*
 * Keeps a sliding window over a map from time keys to string lists for one step of an action
 * chain. The start is the first key at or after a reference key, or the first key when there is
 * none. A start past the reference plus the step's time limit is rejected. The end is the
 * reference plus the limit, capped at the last key and snapped down to an existing key.
 * moveStartingPoint slides the start to the next key and rebuildDerivedContainer restarts from a
 * given key. Both clear the window first, so a failed move leaves the cursor invalid.
 */
package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;

import java.util.List;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

class AnalyzerCursorImpl implements AnalyzerCursor
{
    /**
     * Full map the cursor walks; windows are subMap views of it, so later changes to it show
     * through.
     */
    private final NavigableMap<Long,List<String>> originalContainer;
    /**
     * End key of the preceding chain step; null for a cursor built from an optimal start point,
     * where time limits are measured from the window start instead.
     */
    private final Long dependentActionEndKey;
    private final CrossActionChain actionChainPoint;
    private NavigableMap<Long,List<String>> derivedContainer;
    private Long startPoint;
    private Long endPoint;
    /**
     * Last key of the original map, read once at construction and not recomputed.
     */
    private Long maxLimit;
    private static final Logger LOGGER = Logger.getLogger(AnalyzerCursorImpl.class.getName());

    public AnalyzerCursorImpl(Long dependentActionEndKey, NavigableMap<Long, List<String>> originalContainer, CrossActionChain actionChainPoint) throws BaseStatusCode {
        this.actionChainPoint = Objects.requireNonNull(actionChainPoint);
        this.dependentActionEndKey = dependentActionEndKey;
        this.originalContainer = Objects.requireNonNull(originalContainer);
        // An empty map throws status code 12289 here, so no cursor is built over an empty
        // container.
        this.maxLimit=getMaxLimit(this.originalContainer);

        // Example: keys {10,20,35,50}, previous end 15, time limit 20: ceilingKey(15)=20 lies
        // within 15+20=35, so the start is 20; the end is floorKey(35)=35, giving window {20,35}.
        this.startPoint=findValidStartPoint(this.dependentActionEndKey,actionChainPoint.getTimeLimit(),originalContainer);

        if(this.startPoint==null){
            LOGGER.log(Level.FINER,"No valid cursor found");
        }else{
            this.endPoint=getAllowedEndPoint(this.dependentActionEndKey,this.startPoint,actionChainPoint.getTimeLimit(),this.maxLimit,originalContainer);
            this.derivedContainer=getContainerFromPoints(originalContainer,this.startPoint,this.endPoint);
            LOGGER.log(Level.FINER,"New cursor initialized  start : {0}  and   End : {1}",new Object[]{this.startPoint,this.endPoint});
        }
    }

    /**
     * Builds a cursor with no preceding step: the start is checked against optimalStartPoint plus
     * the limit and the end is measured from the start. Example: keys {10,20,35,50}, optimal 12,
     * limit 20: start 20, end floorKey(40)=35.
     */
    AnalyzerCursorImpl(NavigableMap<Long, List<String>> originalContainer, CrossActionChain actionChainPoint, Long optimalStartPoint) throws BaseStatusCode {
        this.actionChainPoint = Objects.requireNonNull(actionChainPoint);
        this.originalContainer = Objects.requireNonNull(originalContainer);
        this.dependentActionEndKey=null;
        this.maxLimit=getMaxLimit(this.originalContainer);
        this.startPoint=findValidStartPoint(optimalStartPoint,actionChainPoint.getTimeLimit(),originalContainer);
        if(this.startPoint==null){
            LOGGER.log(Level.FINER,"No valid cursor found");
        }else{
            this.endPoint=getAllowedEndPoint(null,this.startPoint,actionChainPoint.getTimeLimit(),this.maxLimit,originalContainer);
            this.derivedContainer=getContainerFromPoints(originalContainer,this.startPoint,this.endPoint);
            LOGGER.log(Level.FINER,"New cursor initialized  start : {0}  and   End : {1}",new Object[]{this.startPoint,this.endPoint});
        }
    }

    @Override
    public void moveStartingPoint() throws BaseStatusCode {
        // Read before the reset clears startPoint. Continuing the first example, higherKey(20)=35
        // is within 35, giving window {35}; the next move finds 50 > 35 and leaves the cursor
        // invalid.
        final Long nextStartPoint=originalContainer.higherKey(startPoint);
        resetDynamicData();
        LOGGER.log(Level.FINER,"Moving current cursor : {0}",startPoint);
        if(nextStartPoint!=null && isValidStartKey(nextStartPoint)){
            startPoint=nextStartPoint;
            this.endPoint=getAllowedEndPoint(this.dependentActionEndKey,this.startPoint,actionChainPoint.getTimeLimit(),this.maxLimit,originalContainer);
            this.derivedContainer=getContainerFromPoints(originalContainer,this.startPoint,this.endPoint);
            LOGGER.log(Level.FINER,"New cursor initialized  start : {0}  and   End : {1}",new Object[]{this.startPoint,this.endPoint});
        }else{
            LOGGER.log(Level.FINER,"No valid cursor found");
        }
    }

    /**
     * A start key is allowed when no limit applies or it does not pass the previous step's end
     * plus the time limit.
     */
    private boolean isValidStartKey(Long nextStartPoint){
        return (this.actionChainPoint.getTimeLimit()==null ||
                this.dependentActionEndKey==null ||
                (nextStartPoint<= this.actionChainPoint.getTimeLimit()+ this.dependentActionEndKey));
    }

    @Override
    public void rebuildDerivedContainer(Long newStartPoint) throws BaseStatusCode {
        resetDynamicData();
        LOGGER.log(Level.FINER,"Rebuilding current cursor : {0}",startPoint);
        // The new start is the first key at or after newStartPoint, taken without the time-limit
        // check used by the constructors and moveStartingPoint.
        startPoint=findStartPoint(newStartPoint,originalContainer);
        if(startPoint==null){
            LOGGER.log(Level.FINER,"No valid cursor found");
        }else{
            endPoint=getAllowedEndPoint(this.dependentActionEndKey,this.startPoint,actionChainPoint.getTimeLimit(),this.maxLimit,originalContainer);
            derivedContainer=getContainerFromPoints(originalContainer,this.startPoint,this.endPoint);
            LOGGER.log(Level.FINER,"New cursor initialized  start : {0}  and   End : {1}",new Object[]{this.startPoint,this.endPoint});
        }
    }

    private void resetDynamicData(){
        startPoint=null;
        endPoint=null;
        derivedContainer=null;
    }

    private Long getMaxLimit(NavigableMap<Long,List<String>> container) throws BaseStatusCode {
        try {
            return container.lastKey();
        }catch (NoSuchElementException exp){
            throw BaseStatusCode.getBaseStatusCode(12289);
        }
    }

    /**
     * Returns null when the candidate key lies after previousActionEnd + timeLimit, so a cursor
     * whose data comes too late starts invalid; with no previous end or no limit the candidate
     * stands.
     */
    private Long findValidStartPoint(Long previousActionEnd, Long timeLimit, NavigableMap<Long, List<String>> container) throws BaseStatusCode {
        final Long startingCursor=findStartPoint(previousActionEnd,container);
        if((previousActionEnd!=null && startingCursor!=null && timeLimit!=null)){
            final Long derived= timeLimit+previousActionEnd;
            if(startingCursor>derived){
                return null;
            }
        }
        return startingCursor;
    }

    /**
     * With no reference key the first key is used and an empty map raises status code 12289;
     * otherwise ceilingKey returns null when every key is smaller.
     */
    private Long findStartPoint(Long previousActionEnd, NavigableMap<Long, List<String>> container) throws BaseStatusCode {
        final Long startingCursor;
        if(previousActionEnd==null){
            try {
                startingCursor=container.firstKey();
            }catch (NoSuchElementException exp){
                throw BaseStatusCode.getBaseStatusCode(12289);
            }
        }else{
            startingCursor=container.ceilingKey(previousActionEnd);
        }
        return startingCursor;
    }

    /**
     * Measures the limit from the dependent end key when present, else from the current start,
     * then snaps down to the nearest existing key; without a limit the window runs to the last
     * key.
     */
    private Long getAllowedEndPoint(Long dependentEndKey, Long currentStartingKey, Long within,
                                                 Long maxCursorLimit,NavigableMap<Long,List<String>> container) throws BaseStatusCode {
        if(within==null){
            return maxCursorLimit;
        }
        final Long derived;
        if(dependentEndKey==null){
            derived=currentStartingKey+within;
        }else{
            derived=dependentEndKey+within;
        }
        if(derived > maxCursorLimit){
            return maxCursorLimit;
        }
        return container.floorKey(derived);
    }

    private NavigableMap<Long,List<String>> getContainerFromPoints(NavigableMap<Long,List<String>> container,Long startingCursor,Long endCursorLimit){
        return container.subMap(startingCursor,true,endCursorLimit,true);
    }

    @Override
    public boolean isValidCursor() {
        return (startPoint!=null && endPoint!=null && maxLimit!=null);
    }

    @Override
    public CrossActionChain getActionChainPoint() {
        return actionChainPoint;
    }

    @Override
    public NavigableMap<Long, List<String>> getDerivedContainer() {
        return derivedContainer;
    }

    @Override
    public boolean isNextPointAvailable() {
        // True while the start is below the last key, so higherKey can still find a key; the time
        // limit is not checked, so a move may still leave the cursor invalid.
        return startPoint!=null &&  maxLimit!=null && startPoint<maxLimit;
    }
}
