/*
 * Each of the three process methods takes the same path: it reads the response of the primary
 * action, derives the primary document entry from it, stores the data of the match's other actions
 * under that entry's value, and then queues an ActivityDocData tagged with the rule type of the
 * match. A match without a primary document is logged at FINER and dropped, with nothing stored or
 * queued. One shared instance is reached through getInstance.
 */
package com.calvodex.ela.server.correlation.session.listener.helper;

import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.data.ActivityDocData;
import com.calvodex.ela.server.correlation.session.data.cache.ActivityPrimaryDocHandler;
import com.calvodex.ela.server.correlation.session.info.ActivityBreakerInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityInitiatorInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityTerminatorInfo;

import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener of the generic activity providers. A match of an initiator, terminator or breaker rule
 * parks the logs of its other actions off heap under the primary log, and queues the primary log
 * until it is indexed; ActivityPrimaryDocHandler then resolves it through processResolvedLog.
 */
public class DefaultListenerHelper extends ListenerHelperImpl {

	private static final Logger LOGGER = Logger.getLogger(DefaultListenerHelper.class.getName());

	/**
	 * Eagerly built singleton handed out by getInstance; the protected constructor still lets
	 * subclasses reuse the listener logic.
	 */
	private static final DefaultListenerHelper INSTANCE = new DefaultListenerHelper();

	protected DefaultListenerHelper() {
	}

	public static DefaultListenerHelper getInstance() {
		return INSTANCE;
	}

	@Override
	public void processActivityInitiator(Long profileID, Long providerID, ActivityInitiatorInfo initInfo, Long primaryActionID, Map<Long, ResponseContainer> response) {
		// The primary action's response picks the primary log; the entry's key goes into the
		// queued ActivityDocData, and its value is used both to store the dependent data and in
		// that queued record.
		Entry<Long, String> primaryDoc = getPrimaryDocID(response.get(primaryActionID));
		if(primaryDoc == null) {
			LOGGER.log(Level.FINER, "No primary log in the initiator match of provider {0}", providerID);
			return;
		}
		// Dependent data is stored before the primary log is queued, so when the handler resolves
		// the queued entry the other actions' logs are already in place.
		storeInitiatorDependentData(initInfo.getID(), primaryActionID, primaryDoc.getValue(), response);
		// The rule ID comes from the initiator info, while the dependent data above is stored
		// under the info's own ID.
		ActivityPrimaryDocHandler.insert(new ActivityDocData(profileID, providerID, initInfo.getRuleID(), primaryDoc.getKey(), ActivityRuleType.INITIATOR_RULE, primaryDoc.getValue()));
	}

	@Override
	public void processActivityTerminator(Long profileID, Long providerID, ActivityTerminatorInfo termInfo, Long primaryActionID, Map<Long, ResponseContainer> response) {
		Entry<Long, String> primaryDoc = getPrimaryDocID(response.get(primaryActionID));
		if(primaryDoc == null) {
			LOGGER.log(Level.FINER, "No primary log in the terminator match of provider {0}", providerID);
			return;
		}
		// Same order as the initiator path: store the dependent logs under the terminator ID
		// first, then queue the primary log as a TERMINATOR_RULE entry.
		storeTerminatorDependentData(termInfo.getID(), primaryActionID, primaryDoc.getValue(), response);
		ActivityPrimaryDocHandler.insert(new ActivityDocData(profileID, providerID, termInfo.getRuleID(), primaryDoc.getKey(), ActivityRuleType.TERMINATOR_RULE, primaryDoc.getValue()));
	}

	@Override
	public void processActivityBreaker(Long profileID, Long providerID, ActivityBreakerInfo breakerInfo, Long primaryActionID, Map<Long, ResponseContainer> response) {
		Entry<Long, String> primaryDoc = getPrimaryDocID(response.get(primaryActionID));
		if(primaryDoc == null) {
			LOGGER.log(Level.FINER, "No primary log in the breaker match of provider {0}", providerID);
			return;
		}
		// Same order again, keyed by the breaker ID and queued as a BREAKER_RULE entry.
		storeBreakerDependentData(breakerInfo.getID(), primaryActionID, primaryDoc.getValue(), response);
		ActivityPrimaryDocHandler.insert(new ActivityDocData(profileID, providerID, breakerInfo.getRuleID(), primaryDoc.getKey(), ActivityRuleType.BREAKER_RULE, primaryDoc.getValue()));
	}
}
