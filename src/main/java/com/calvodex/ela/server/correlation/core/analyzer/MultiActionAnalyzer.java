/*
 * Finds ordered matches across a chain of actions within one data combination. The outer process
 * starts a cursor on the primary action's map and repeatedly runs the chain search; after each
 * match it reports the response, cleans matched data and restarts the primary cursor at the last
 * matched primary key, until a search fails. The inner search is depth-first with backtracking:
 * each step fills its response from its cursor window, then opens the next step's cursor at or
 * after its own last key, and on failure slides its window or falls back to the latest earlier
 * step that can still advance.
 */
package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.status.StatusHandler;
import com.calvodex.itsf.common.correlation.core.analyzer.RuleLimitReachedException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiActionAnalyzer extends DSelectorBAnalyzer {
    private static final Logger LOGGER = Logger.getLogger(MultiActionAnalyzer.class.getName());

    public MultiActionAnalyzer(AnalyzerInput input, CorrelationCallBack callBack, long timeout) {
        super(input, callBack, timeout);
    }

    public MultiActionAnalyzer(AnalyzerInput input, CorrelationCallBack callBack,StatusHandler handler,long timeout) {
        super(input, callBack,handler, timeout);
    }

    @Override
    protected void process(RuleSelector selector,Map<Long,SortedContainer> data) {
        final AnalyzerInput input = super.getAnalyzerInput();
        final CorrelationCallBack callBack = super.getCallBack();
        try{
            CrossActionChain chainHead = input.getCorssChainAction().getHead();
            int iterations = 0;
            int successIteration=0;
            Long primaryActionID= chainHead.getConfigActionID();
            // Start point computed from the data to skip keys; the primary action's container must
            // be present in data.
            final Long optimizedStartPoint=SkipDataAnalyzer.getPossibleMASPoint(data,chainHead);
            AnalyzerCursor cursor= new AnalyzerCursorImpl(data.get(primaryActionID).getDirectMap(), chainHead,optimizedStartPoint);
            Map<Long, ResponseContainer> response = new HashMap<>();
            while (true)
            {
                iterations++;
                // The clock is read only every iterationLimit iterations, e.g. with a limit of 100
                // at iterations 100, 200 and so on; exceeding the timeout ends this combination
                // through RuleLimitReachedException.
                if(this.executorTimeoutFlag &&  (iterations % iterationLimit == 0) && checkAnalyzerTimeLimit())
                {
                    throw new RuleLimitReachedException();
                }
                if(!process(cursor, chainHead,data, response))
                {
                    LOGGER.log(Level.FINER,"Rule analyzer total iteration : {0} , success : {1} ",new Object[]{iterations,successIteration});
                    break;
                }
                successIteration++;
                callBack.callBack(input.getIdentity(), response);
                super.clean(selector,data,response);
                // ceilingKey makes the restart include that key itself; the response is cleared
                // next so the following search builds fresh containers.
                cursor.rebuildDerivedContainer(response.get(primaryActionID).lastKey());
                response.clear();
            }
        }catch (BaseStatusCode statusCode){
            // 12289 is the status code the cursor raises for an empty container; any status code
            // ends this combination.
            if(statusCode.getOrgStatusCode() == 12289L){
                LOGGER.log(Level.FINER,"Rule analyzer chain broken - invalid rule request");
            }
        }catch (RuleLimitReachedException exp) {
            LOGGER.log(Level.INFO,"The limit had been reached for the corresponding rule id: "+getIdentity());
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }

    private boolean process(AnalyzerCursor initiatedCursor, CrossActionChain startPoint, Map<Long,SortedContainer> data, Map<Long, ResponseContainer> response) throws BaseStatusCode {
        AnalyzerCursor dynamicCursor =initiatedCursor;
        CrossActionChain dynamiccaChain=startPoint;
        boolean matchResult=false;
        LinkedList<AnalyzerCursor> cursorSeqList=new LinkedList<>();

        while (true){

            final Long currentActionID= dynamiccaChain.getConfigActionID() ;

            ResponseContainer responseContainer=response.get(currentActionID);

            // One response container per action id; on a revisit while backtracking it is reset so
            // picks from a failed attempt do not remain.
            if(responseContainer == null){
                responseContainer = new ResponseContainer(data.get(currentActionID));
                response.put(currentActionID,responseContainer);
            }else{
                responseContainer.reset();
            }

            if(dynamicCursor.isValidCursor()){
                if (AnalyzerDataFiller.fillDataFromDataPool(dynamicCursor, dynamiccaChain, responseContainer,true))
                {
                    // Cursors are stacked only after a successful fill, so the stack holds the
                    // steps that currently match.
                    cursorSeqList.add(dynamicCursor);
                    if(dynamiccaChain.hasNext()){
                        final Long lastKey = responseContainer.lastKey();
                        dynamiccaChain=dynamiccaChain.next();
                        // The new step's window starts at or after this step's last filled key
                        // and, with a time limit, ends within that key plus the limit.
                        dynamicCursor=new AnalyzerCursorImpl(lastKey,data.get(dynamiccaChain.getConfigActionID()).getDirectMap(),dynamiccaChain);
                        continue;
                    }
                    matchResult=true;
                }
                else{
                    // Slide this step's own window first; only when it cannot advance does the
                    // search fall back to an earlier step.
                    if(dynamicCursor.isNextPointAvailable()){
                        dynamicCursor.moveStartingPoint();
                        continue;
                    }
                    dynamicCursor = reOrderActionCursor(cursorSeqList);
                    if (dynamicCursor != null) {
                        dynamiccaChain = dynamicCursor.getActionChainPoint();
                        continue;
                    }
                }
            }else{
                dynamicCursor = reOrderActionCursor(cursorSeqList);
                if (dynamicCursor != null) {
                    dynamiccaChain = dynamicCursor.getActionChainPoint();
                    continue;
                }
            }
            // Reached after a full match or when no stacked cursor can advance.
            break;
        }
        return matchResult;
    }

    /**
     * Pops cursors from the newest step backwards, discarding those already at their last key, and
     * returns the first that could be moved; it is stacked again only if its next fill succeeds.
     * Null means the search is exhausted.
     */
    private AnalyzerCursor reOrderActionCursor(LinkedList<AnalyzerCursor> cursorSeqList) throws BaseStatusCode
    {
        AnalyzerCursor dynamicCursor;
        while (cursorSeqList.size()>0) {
            dynamicCursor = cursorSeqList.removeLast();
            if (dynamicCursor.isNextPointAvailable()) {
                dynamicCursor.moveStartingPoint();
                return dynamicCursor;
            }
        }
        return null;
    }
}
