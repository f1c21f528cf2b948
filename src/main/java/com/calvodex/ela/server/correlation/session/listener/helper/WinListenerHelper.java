/*
 * Windows-specific listener helper with one shared instance. processResolvedLog hands initiator
 * logs straight to WinActivityInitiatorReqHandler's queue and sends other rule types to the
 * inherited handling. registerSession does the initiator work for a doc: it builds and stores the
 * history record from the parked dependent docs, then reruns the inherited processResolvedLog with
 * isInitHandled true so no second history is created. Enabling and disabling execution only toggle
 * WinActivityInitiatorReqHandler; the inherited addInQueue flag is left unchanged.
 */
package com.calvodex.ela.server.correlation.session.listener.helper;

import com.adventnet.logsearch.index.api.UniqueIdGenerator;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.session.analyzer.WinActivityInitiatorReqHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityProfileContainer;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.data.ActivityDataHelper;
import com.calvodex.ela.server.correlation.session.data.ActivityDocData;
import com.calvodex.ela.server.correlation.session.data.cache.ActivityHistoryDataHandler;
import com.calvodex.ela.server.correlation.session.data.cache.OffHeapDataHandler;
import com.calvodex.ela.server.correlation.session.info.ActivityInitiatorInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class WinListenerHelper extends DefaultListenerHelper {

	private static final Logger LOGGER = Logger.getLogger(WinListenerHelper.class.getName());

	/**
	 * Created eagerly at class load and returned by getInstance.
	 */
	private static final WinListenerHelper INSTANCE = new WinListenerHelper();

	public static WinListenerHelper getInstance() {
		return INSTANCE;
	}

	@Override
	public void processActivityInitiator(Long profileID, Long providerID, ActivityInitiatorInfo initInfo, Long primaryActionID, Map<Long, ResponseContainer> response) {
		LOGGER.log(Level.FINE, "Windows session activity initiator log received for provider {0}", providerID);
		super.processActivityInitiator(profileID, providerID, initInfo, primaryActionID, response);
	}

	@Override
	public boolean processResolvedLog(ActivityDocData docEntry, Map<String, Object> data, boolean isInitHandled) {
		if(docEntry.getRuleType() == ActivityRuleType.INITIATOR_RULE) {
			//Immediately move the initiator entry to off heap queue.
			WinActivityInitiatorReqHandler.enqueueDoc(docEntry, data);
			return true;
		}

		// Initiator logs never reach this call, and in ListenerHelperImpl the false isInitHandled
		// flag is read only on the initiator branch.
		return super.processResolvedLog(docEntry, data, false);
	}
	
	@Override
	protected void storeInitiatorDependentData(Long initiatorID, Long primaryActionID, String primaryDoc, Map<Long, ResponseContainer> response) {
		Map<Long, Map<Long, List<String>>> data = ActivityDataHelper.normalizeResponse(primaryActionID, response);
		if(!data.isEmpty()) {
			OffHeapDataHandler.get().storeInitiatorDependentData(initiatorID, primaryDoc, data);
		}
	}
	
	/**
	 * Creates the session's activity history for an initiator doc and returns the stored record,
	 * or null on any exception.
	 */
	public Map registerSession(ActivityDocData docData, Map map, Boolean isPrimarySession) {
		try{
			ActivityProviderInfo providerInfo = ActivityProfileContainer.get().getProviderInfo(docData.getProfileID(), docData.getProviderID());
			String successHistoryID = UniqueIdGenerator.getInstance().getNextId();
			Long initID = providerInfo.getInitiator().getID();
			JSONArray initiators = new JSONArray();

			// Fetched with removal, unlike the inherited insertActivityInitiatorData, which only
			// reads this data.
			Map<Long, Map<Long, List<String>>> nonPrimaryDocs = OffHeapDataHandler.get().fetchAndRemoveInitiatorDepData(providerInfo.getInitiator().getID(), docData.getDocID());

			if(nonPrimaryDocs != null) {
				nonPrimaryDocs.forEach((actionID, timeMap) -> {
					timeMap.forEach((time, docList) -> {
						docList.forEach((docID) -> {
							try {
								initiators.put(getInitiatorData(actionID, time, docID, false));
							}
							catch(Exception exp) {
								LOGGER.log(Level.WARNING, "Cant insert initiator non-primary data {0}", exp);
							}
						});
					});
				});
			}

			initiators.put(getInitiatorData(providerInfo.getInitiator().getPrimaryActionID(), docData.getTime(), docData.getDocID(), true));

			HashMap<String, Object> logData = new HashMap<>();
			if(ActivityUtil.isProviderSystemGenerated(docData.getProviderID())) {
				for(String field : fieldsFromLog) {
					logData.put(field, map.get(field));
				}
			}
			// The session ID is passed as null, so the record gets no SESSION_ID; isPrimarySession
			// becomes IS_PRIMARY.
			Map activityHistory = insertActivityHistoryData(successHistoryID, docData.getProviderID(), docData.getTime(), isPrimarySession, initID, initiators, null, logData);
			// Must come before the inherited call, which reads this history row back to obtain
			// HISTORY_ID.
			ActivityHistoryDataHandler.getInstance().storeActivityHistoryData(docData.getProviderID(), docData.getDocID(), activityHistory);
			// A true isInitHandled keeps the inherited code from creating a second history; the
			// boolean it returns is ignored.
			super.processResolvedLog(docData, map, true);
			return activityHistory;
		}
		catch(Exception exp) {
			LOGGER.log(Level.INFO, "Exception occurred during win session initiator handling {0}", exp.getMessage());
			return null;
		}
	}
	
	@Override
	public void enableExecution() {
		LOGGER.info("Enabling execution");
		// Does not call the inherited version, so pendingRequests is not replayed here.
		WinActivityInitiatorReqHandler.enableExecution();
	}

	@Override
	public void disableExecution() {
		LOGGER.info("Disabling execution");
		WinActivityInitiatorReqHandler.disableExecution();
	}
}
