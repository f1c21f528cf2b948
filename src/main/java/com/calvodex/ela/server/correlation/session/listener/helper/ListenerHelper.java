/*
 * Declares the listener contract for session activity correlation. Three callbacks receive a
 * matched initiator, terminator or breaker rule for a profile and provider, together with the
 * per-action responses. processResolvedLog handles a log document once it has been resolved.
 * Implementations must also act as a CorrelationAction.
 */
package com.calvodex.ela.server.correlation.session.listener.helper;

import com.calvodex.ela.server.correlation.core.action.CorrelationAction;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.session.data.ActivityDocData;
import com.calvodex.ela.server.correlation.session.info.ActivityBreakerInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityInitiatorInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityTerminatorInfo;

import java.util.Map;

public interface ListenerHelper extends CorrelationAction {

	void processActivityInitiator(Long profileID, Long providerID, ActivityInitiatorInfo initInfo, Long primaryActionID, Map<Long, ResponseContainer> response);
	
	void processActivityTerminator(Long profileID, Long providerID, ActivityTerminatorInfo termInfo, Long primaryActionID, Map<Long, ResponseContainer> response);
	
	void processActivityBreaker(Long profileID, Long providerID, ActivityBreakerInfo breakerInfo, Long primaryActionID, Map<Long, ResponseContainer> response);
	
	/**
	 * Returns a handled flag. In ListenerHelperImpl, a false isInitHandled makes an initiator log
	 * create its activity history entry first.
	 */
	boolean processResolvedLog(ActivityDocData docEntry, Map<String, Object> data, boolean isInitHandled);
}
