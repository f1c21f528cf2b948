package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.itsf.common.correlation.core.callback.CorrelationCallBack;
import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;
import com.calvodex.itsf.common.correlation.core.data.ResponseContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleActionAnalyzer extends DSelectorBAnalyzer {

	private static final Logger LOGGER = Logger.getLogger(SingleActionAnalyzer.class.getName());

	public SingleActionAnalyzer(AnalyzerInput analyzerInput,
			CorrelationCallBack callback, long timeOut) throws Exception {
		super(analyzerInput, callback, timeOut);
	}

	@Override
	protected void process(final RuleSelector selector, Map<Long, SortedContainer> data) {
		AnalyzerInput analyzerInput = super.getAnalyzerInput();
		CorrelationCallBack callback = super.getCallBack();
		try {
			CrossActionChain chainHead = analyzerInput.getCrossActionChain().getHead();
			int iterations = 0;
			int successIteration = 0;
			Long actionID = chainHead.getConfigActionID();
			SortedContainer cHeadData = data.get(actionID);
			// A null start point lets the cursor begin from the head action's data.
			AnalyzerCursor cursor = new AnalyzerCursorImpl(null, cHeadData.getDirectMap(), chainHead);
			// One container serves every match. Each callback gets a new map, but that map holds
			// this same container, which is reset on the next pass.
			ResponseContainer container = new ResponseContainer(data.get(actionID));
			while (true) {
				iterations++;
                LOGGER.log(Level.FINER, "ProcessThis : {0}", data);
				if (cursor != null && cursor.isValidCursor()) {
					container.reset();
					if (AnalyzerDataFiller.fillDataFromDataPool(cursor, chainHead, container, true)) {
						successIteration++;
						Map<Long, ResponseContainer> response = new HashMap<Long, ResponseContainer>();
                        response.put(actionID, container);
						callback.callBack(analyzerInput.getIdentity(), response);
						super.clean(selector, data, response);
                        // The next search continues after the last matched key.
                        cursor.rebuildDerivedContainer(container.lastKey());
					} else if (cursor.isNextPointAvailable()) {
						cursor.moveStartingPoint();
					} else {
						break;
					}
					// Reached only after a fill attempt, and the clock is read only every
					// iterationLimit iterations.
					if(executorTimeoutFlag && (iterations % iterationLimit == 0) && checkAnalyzerTimeLimit()){
						throw new RuleLimitReachedException();
					}
				} else {
                    break;
				}
			}
            // Skipped when any exception is thrown above, so the marker then keeps its previous
            // commit point.
            SkipDataAnalyzer.updateDataMarker(cHeadData);
            LOGGER.log(Level.FINER, "Rule analyzer total iteration : {0} , success : {1} ", new Object[]{iterations, successIteration});
		} catch (RuleChainBrokenException exp) {
			LOGGER.log(Level.FINER, "Rule analyzer chain broken - invalid rule request");
		}catch(RuleLimitReachedException exp){
			LOGGER.log(Level.INFO,"The limit has been reached for the corresponding rule id: "+getIdentity());
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Correlation Analyzer Failed to Process - ", exp);
		}
	}
}
