package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.itsf.common.correlation.core.callback.CorrelationCallBack;
import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;
import com.calvodex.itsf.common.correlation.core.data.ResponseContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.core.status.StatusHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiActionAnalyzer extends DSelectorBAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(MultiActionAnalyzer.class.getName());

    public MultiActionAnalyzer(AnalyzerInput analyzerInput,CorrelationCallBack callback, long timeOut) throws Exception {
        super(analyzerInput, callback, timeOut);
    }

    public MultiActionAnalyzer(AnalyzerInput analyzerInput, CorrelationCallBack callback, StatusHandler statusHandler, long timeOut) throws Exception {
        super(analyzerInput, callback, statusHandler, timeOut);
    }

    @Override
    protected void process(final RuleSelector selector, Map<Long, SortedContainer> data) {
        AnalyzerInput input = super.getAnalyzerInput();
        CorrelationCallBack callBack = super.getCallBack();
        try {
            // Each match reports the response, cleans, then restarts the cursor after the primary
            // action's last matched key. The map is cleared after every match, so a callback that
            // keeps a reference will see it emptied.
            CrossActionChain chainHead = input.getCrossActionChain().getHead();
            int iterations = 0;
            int successIteration = 0;
            Long primaryActionID = chainHead.getConfigActionID();
            Long optimizedStartPoint = SkipDataAnalyzer.getPossibleMASPoint(data, chainHead);
            // A missing primary action in data throws here and ends in the SEVERE log below.
            AnalyzerCursor cursor = new AnalyzerCursorImpl(data.get(primaryActionID)
                    .getDirectMap(), chainHead, optimizedStartPoint);
            Map<Long, ResponseContainer> response = new HashMap<Long, ResponseContainer>();
            while (true) {
                iterations++;
                // The clock is read only every iterationLimit iterations, so the limit can be
                // overrun by up to that many iterations.
                if(executorTimeoutFlag && iterations % iterationLimit == 0 && checkAnalyzerTimeLimit()){
                    throw new RuleLimitReachedException();
                }
                if (!process(cursor, chainHead, data, response)) {
                    LOGGER.log(Level.FINER, "Rule analyzer total iteration : {0} , success : {1} ", new Object[]{iterations, successIteration});
                    break;
                }
                successIteration++;
                callBack.callBack(input.getIdentity(), response);
                super.clean(selector, data, response);
                // Always present, because the inner search fills the head's container first.
                cursor.rebuildDerivedContainer((response.get(primaryActionID)).lastKey());
                response.clear();
            }
        } catch (RuleChainBrokenException exp) {
            LOGGER.log(Level.FINER, "Rule analyzer chain broken - invalid rule request");
        }catch(RuleLimitReachedException exp){
            LOGGER.log(Level.INFO,"The limit had been reached for the corresponding rule id: "+getIdentity());
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Correlation Analyzer Failed to Process - ", exp);
        }
    }

    /**
     * Backtracking search along the chain. Each later action's cursor starts after the previous
     * action's last matched key. When an action fails, its cursor advances. When a cursor is
     * exhausted, the search falls back to the latest matched action that still has a next point.
     * Returns true only when the final action matches.
     */
    private boolean process(final AnalyzerCursor initiatedCursor, final CrossActionChain startPoint, final Map<Long, SortedContainer> data,
                               final Map<Long, ResponseContainer> response) throws  RuleChainBrokenException, RuleLimitReachedException {

        AnalyzerCursor dynamicCursor = initiatedCursor;
        CrossActionChain dynamiccaChain = startPoint;
        boolean matchResult = false;
        LinkedList<AnalyzerCursor> cursorSeqList = new LinkedList<AnalyzerCursor>();
        ResponseContainer responseContainer;
        Long currentActionID;
        Long lastKey;
        while (true) {
            currentActionID = dynamiccaChain.getConfigActionID();
            responseContainer = response.get(currentActionID);
            if (responseContainer == null) {
               // Containers are reused across backtracks and rebuilt only for actions not seen
               // yet, so reset() is needed to drop the old contents.
               responseContainer = new ResponseContainer(data.get(currentActionID));
               response.put(currentActionID, responseContainer);
            } else {
                responseContainer.reset();
            }
            if (dynamicCursor.isValidCursor()) {
                if (AnalyzerDataFiller.fillDataFromDataPool(dynamicCursor, dynamiccaChain, responseContainer, true)) {
                    // Only matched cursors are recorded, so backtracking returns only to actions
                    // that matched.
                    cursorSeqList.add(dynamicCursor);
                    if (dynamiccaChain.hasNext()) {
                        lastKey = responseContainer.lastKey();
                        dynamiccaChain = dynamiccaChain.next();
                        dynamicCursor = new AnalyzerCursorImpl(lastKey, data.get(dynamiccaChain.getConfigActionID())
                                .getDirectMap(), dynamiccaChain);
                        continue;
                    } else {
                        matchResult = true;
                    }
                } else {
                    if (dynamicCursor.isNextPointAvailable()) {
                        dynamicCursor.moveStartingPoint();
                        continue;
                    } else if ((dynamicCursor = reOrderActionCursor(cursorSeqList)) != null) {
                        dynamiccaChain = dynamicCursor.getActionChainPoint();
                        continue;
                    }
                }
            } else if ((dynamicCursor = reOrderActionCursor(cursorSeqList)) != null) {
                dynamiccaChain = dynamicCursor.getActionChainPoint();
                continue;
            }
            break;
        }
        return matchResult;
    }

    /**
     * Pops from the end, discarding cursors with no next point. Returns null when none remain,
     * which ends the search with no match.
     */
    private AnalyzerCursor reOrderActionCursor(LinkedList<AnalyzerCursor> cursorSeqList) throws RuleChainBrokenException {

        AnalyzerCursor dynamicCursor;
        while (cursorSeqList.size() > 0) {
            dynamicCursor = cursorSeqList.removeLast();
            if (dynamicCursor.isNextPointAvailable()) {

                dynamicCursor.moveStartingPoint();
                return dynamicCursor;

            }
        }
        return null;

    }
}
