/*
 * Finds correlations for a rule whose cross-action chain is a single action by scanning the head
 * action's sorted data with a cursor. Each successful fill from the data pool is reported through
 * the callback under the head action id. The matched entries are then cleaned from the working
 * copy, and the cursor's derived data is rebuilt from the last matched key. A failed fill moves
 * the cursor's starting point, and the scan stops when none is left. The head container's data
 * marker is updated once the scan ends normally.
 */
package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.core.analyzer.RuleLimitReachedException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleActionAnalyzer extends DSelectorBAnalyzer {
    private static final Logger LOGGER = Logger.getLogger(SingleActionAnalyzer.class.getName());

    public SingleActionAnalyzer(AnalyzerInput inputObj, CorrelationCallBack callBack, long timeout) {
        super(inputObj, callBack, timeout);
    }

    @Override
    protected void process(RuleSelector ruleSelector, Map<Long, SortedContainer> cloneofOriginalContainer) {
        AnalyzerInput input = super.getAnalyzerInput();
        CorrelationCallBack callBack = super.getCallBack();
        try {
            CrossActionChain chainHead = input.getCorssChainAction().getHead();
            int iterations = 0;
            int successIteration = 0;
            final Long actionID = chainHead.getConfigActionID();
            SortedContainer cHeadData = cloneofOriginalContainer.get(actionID);

            AnalyzerCursor cursor = new AnalyzerCursorImpl(null,cHeadData.getDirectMap(),chainHead);
            // The response container wraps the same head container the cursor walks and is reused
            // across iterations; the reset at the top of each loop clears the previous match
            // before the next fill.
            ResponseContainer correlatedElementContainer = new ResponseContainer(cloneofOriginalContainer.get(actionID));

            while (true) {
                iterations++;
                LOGGER.log(Level.FINER, "ProcessThis : {0}", cloneofOriginalContainer);

                if( cursor== null || !cursor.isValidCursor()) break;

                correlatedElementContainer.reset();

                if (AnalyzerDataFiller.fillDataFromDataPool(cursor, chainHead, correlatedElementContainer, true)) {
                    successIteration++;
                    // The map holds only the head action's result, since a single-action chain has
                    // no other action to report.
                    Map<Long, ResponseContainer> response = new HashMap<>();
                    response.put(actionID, correlatedElementContainer);
                    callBack.callBack(input.getIdentity(), response);
                    super.clean(ruleSelector, cloneofOriginalContainer, response);
                    cursor.rebuildDerivedContainer(correlatedElementContainer.lastKey());
                } else {
                    if(cursor.isNextPointAvailable()) {
                        cursor.moveStartingPoint();
                    } else {
                        break;
                    }
                }

                // The time limit is checked only when timeout checking is enabled, and then only
                // on every iterationLimit-th pass; with iterationLimit 100 the checks happen at
                // iterations 100, 200 and so on. An exceeded limit leaves the loop through
                // RuleLimitReachedException, which skips the marker update below.
                if(executorTimeoutFlag && (iterations % iterationLimit == 0) && checkAnalyzerTimeLimit()) {
                    throw new RuleLimitReachedException();
                }
            }
            // Reached only when the loop breaks; every caught exception path bypasses this marker
            // update and the summary log.
            SkipDataAnalyzer.updateDataMarker(cHeadData);
            LOGGER.log(Level.FINER, "Rule analyzer total iteration : {0} , success : {1} ", new Object[]{iterations, successIteration});
        }catch(BaseStatusCode statuscode) {
            // Only status code 12289 is logged; any other BaseStatusCode ends processing without a
            // log entry.
            if (statuscode.getOrgStatusCode() == 12289L) {
                LOGGER.log(Level.FINER, "Rule analyzer chain broken - invalid rule request");
            }
        } catch(RuleLimitReachedException exp) {
            LOGGER.log( Level.INFO,"The limit had been reached for the corresponding rule id: " + getIdentity());
        }catch(Exception exp) {
            exp.printStackTrace();
        }
    }
}
