/*
 * Shared correlation logic for session activities. The protected store*DependentData helpers park
 * normalized responses off heap, keyed by rule ID and primary document. processResolvedLog later
 * consumes a resolved log according to its rule type. Initiator and terminator logs put their
 * linked fields into the rule's FieldDataContainer and queue the provider's executor. An initiator
 * can also get an ActivityHistory record indexed through LogIndexer, and its parked dependent
 * documents become index update requests tagged with that history ID. Breaker logs are wrapped in
 * a BreakerAnalyzer and queued, and disableExecution diverts all queued work into pendingRequests
 * until enableExecution resubmits it.
 */
package com.calvodex.ela.server.correlation.session.listener.helper;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.UniqueIdGenerator;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.session.analyzer.BreakerAnalyzer;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.data.ActivityDataHelper;
import com.calvodex.ela.server.correlation.session.data.ActivityDocData;
import com.calvodex.ela.server.correlation.session.data.cache.ActRuntimeCache;
import com.calvodex.ela.server.correlation.session.data.cache.ActivityHistoryDataHandler;
import com.calvodex.ela.server.correlation.session.data.cache.OffHeapDataHandler;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.listener.ActivitySuccessListener;
import com.calvodex.ela.server.correlation.session.processor.ActivityRequestExecutor;
import com.calvodex.ela.server.correlation.session.search.wrapper.IndexUpdateRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.LogIndexer;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONArray;

/**
 * Abstract because the three processActivity* callbacks of ListenerHelper are not implemented
 * here, so a concrete subclass must supply them.
 */
public abstract class ListenerHelperImpl implements ListenerHelper {

	private static final Logger LOGGER = Logger.getLogger(ListenerHelperImpl.class.getName());

	/**
	 * Starts true, so executors go straight to ActivityRequestExecutor; while it is false,
	 * addToQueue buffers them in pendingRequests instead.
	 */
	private final AtomicBoolean addInQueue = new AtomicBoolean(true);
	/**
	 * Executors collected while execution is disabled, replayed in insertion order by
	 * enableExecution.
	 */
	private final List<CorrelationExecutor> pendingRequests = new ArrayList<>();
	/**
	 * Log fields copied into the activity history record for system-generated providers; protected
	 * so subclasses such as WinListenerHelper reuse the same list.
	 */
	protected final List<String> fieldsFromLog = new ArrayList<>(Arrays.asList("USERNAME", "HOSTNAME", "DOMAIN"));

	/**
	 * Finds the latest selected primary-action document. The last entry of getSelectedData maps a
	 * time to a count, and the document at position count-1 in the original container's list for
	 * that time is returned; for example, (1700, 3) returns the third document stored at 1700. A
	 * null response, or any exception such as from an empty selection or a list shorter than the
	 * count, yields null.
	 */
	protected Entry<Long, String> getPrimaryDocID(ResponseContainer primaryActionResponse) {
		if(primaryActionResponse != null) {
			try {
				SortedContainer orgContainer = primaryActionResponse.getOriginalContainer();
				Entry<Long, Integer> lastIndex = primaryActionResponse.getSelectedData().lastEntry();
				Long time = lastIndex.getKey();
				Integer limit = lastIndex.getValue();
				List<String> original = orgContainer.get(time);

				return new SimpleEntry<>(time, original.get(limit-1));
			}
			catch(Exception exp) {
				return null;
			}
		}

		return null;
	}
	
	/**
	 * Normalizes the other actions' responses relative to the primary action and parks them off
	 * heap under the terminator ID and primary document. Nothing is stored when normalization
	 * leaves nothing. processResolvedLog deletes this data if the terminator log later fails its
	 * field check.
	 */
	protected void storeTerminatorDependentData(Long terminatorID, Long primaryActionID, String primaryDoc, Map<Long, ResponseContainer> response) {
		Map<Long, Map<Long, List<String>>> data = ActivityDataHelper.normalizeResponse(primaryActionID, response);
		
		if(!data.isEmpty()) {
			OffHeapDataHandler.get().storeTerminatorDependentData(terminatorID, primaryDoc, data);
		}
	}
	
	/**
	 * Initiator counterpart; insertActivityInitiatorData reads this data and processResolvedLog
	 * removes it when the initiator log resolves.
	 */
	protected void storeInitiatorDependentData(Long initiatorID, Long primaryActionID, String primaryDoc, Map<Long, ResponseContainer> response) {
		Map<Long, Map<Long, List<String>>> data = ActivityDataHelper.normalizeResponse(primaryActionID, response);
		
		if(!data.isEmpty()) {
			OffHeapDataHandler.get().storeInitiatorDependentData(initiatorID, primaryDoc, data);
		}
	}
	
	/**
	 * Breaker counterpart; processResolvedLog deletes these entries when the breaker log lacks its
	 * rule fields.
	 */
	protected void storeBreakerDependentData(Long breakerID, Long primaryActionID, String primaryDoc, Map<Long, ResponseContainer> response) {
		Map<Long, Map<Long, List<String>>> data = ActivityDataHelper.normalizeResponse(primaryActionID, response);
		
		if(!data.isEmpty()) {
			OffHeapDataHandler.get().storeBreakerDependentData(breakerID, primaryDoc, data);
		}
	}
	
	@Override
	public boolean processResolvedLog(ActivityDocData docEntry, Map<String, Object> data, boolean isInitHandled) {
		LOGGER.log(Level.FINE, "Resolving indexed log for activity");

		try {
			// Check for type of indexed log and process it either as initiator or terminator

			Long providerID = docEntry.getProviderID();
			ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(providerID);

			ActivityRuleType ruleType = docEntry.getRuleType();
			String primaryDocID = docEntry.getDocID();
			// Collected across the branch and sent in one updateNoSqlRecords call at the end, so
			// the dependent docs and the primary initiator doc are updated together.
			List<IndexUpdateRequest> indexUpdateRequestList = new ArrayList<>();
			//Add something like task to do with the docs and process it in async task to reduce the time.
			
			if(ruleType == ActivityRuleType.INITIATOR_RULE || ruleType == ActivityRuleType.TERMINATOR_RULE) {
				//Fetch the data container for the initiator and add fields
				FieldDataContainer container = providerInfo.getContainer().getFieldDataContainer(docEntry.getRuleID());
				// Stays null for terminators, so they never produce the primary index update
				// further down.
				Map historyRow = null;

				Set<String> interestedFields;
				if(ruleType == ActivityRuleType.TERMINATOR_RULE) {
					interestedFields = providerInfo.getTermLinkedFields();

					// A terminator log rejected against its linked fields cannot be correlated, so
					// its parked dependent data is deleted and the log still counts as handled.
					if(!ActivityDataHelper.checkLogCompatibility(data, interestedFields)) {
						LOGGER.log(Level.FINER, "Skipping log because of insufficient field info.");
						OffHeapDataHandler.get().deleteTerminatorDependentData(providerInfo.getTerminator().getID(), primaryDocID);
						return true;
					}
				}
				else {
					interestedFields = providerInfo.getInitLinkedFields();

					if(!ActivityDataHelper.checkLogCompatibility(data, interestedFields)) {
						LOGGER.log(Level.FINER, "Activity initiator does not contain enough field information for activity processing.");
						OffHeapDataHandler.get().deleteInitiatorDependentData(providerInfo.getInitiator().getID(), primaryDocID);
						return true;
					}

					// Creates the history entry unless the caller already did;
					// WinListenerHelper.registerSession passes true because it has just stored
					// one.
					if(!isInitHandled) {
						//Add session entry for the session id from initiator doc entry immediately
						HashMap<String, Object> logData = new HashMap<>();
						// Only system-generated providers copy USERNAME, HOSTNAME and DOMAIN;
						// otherwise logData stays empty and the history gets none of these fields.
						if(ActivityUtil.isProviderSystemGenerated(docEntry.getProviderID())) {
							for (String field : fieldsFromLog) {
								logData.put(field, data.get(field));
							}
						}
						// A missing SESSION_ID leaves that key out of the history. A non-String
						// value throws ClassCastException, and the outer catch turns that into a
						// false return.
						insertActivityInitiatorData(docEntry, providerInfo, (String)data.getOrDefault("SESSION_ID", null), logData);
					}

					// Reads back the row stored by insertActivityInitiatorData or by an earlier
					// registration. That method swallows its own errors, so a failed insert shows
					// up here as a null row and a false return.
					historyRow = ActivityHistoryDataHandler.getInstance().getActivityHistoryData(providerInfo.getID(), docEntry.getDocID());

					if(historyRow == null) {
						LOGGER.log(Level.WARNING, "Could not obtain activity history data for doc {0}. Cant update index.", providerID);
						return false;
					}

					String historyID = (String) historyRow.get("HISTORY_ID");

					//Fetch other dependent log data pushed before initiator log received
					Map<Long, Map<Long, List<String>>> depData = OffHeapDataHandler.get().fetchAndRemoveInitiatorDepData(providerInfo.getInitiator().getID(), docEntry.getDocID());

					if(depData != null) {
						depData.forEach((actionID, timeDocs) -> {
							timeDocs.forEach((time, list) -> {
								list.forEach(doc -> {
									// Each parked doc becomes one request tying it to the history
									// ID, with the index name derived from that doc's time.
									IndexUpdateRequest request = new IndexUpdateRequest(historyID, providerID, actionID, LogIndexer.getIndexName(time), doc);
									if(providerInfo.getType() == 2) { //Add extra fields only for PMP. If any other sources involved, they need to be handled here.
										Long remoteActionConfigID = ActRuntimeCache.fetchValue(ActRuntimeCache.RuntimeConstants.PMP_MAIN_ACTION_CONFIG_ID);
										// compareTo compares the Long values rather than the
										// references; with no cached ID, no ACT_FLAG is added.
										if(remoteActionConfigID != null && remoteActionConfigID.compareTo(actionID) == 0) {
											request.insertExtraFields("ACT_FLAG", "IN");
										}
									}
									indexUpdateRequestList.add(request);
								});
							});
						});
					}
				}
				
				//Add initiator throwaway fields to the container
				interestedFields.forEach((field) -> {
					// String.valueOf turns a missing field into the text "null", which is then
					// stored like any other value.
					String fieldValue = String.valueOf(data.get(field));
					// Values are stored lowercased with the log time and primary doc ID; for
					// example, a HOSTNAME of WS-01 is stored as ws-01.
					container.store(field, fieldValue.toLowerCase(), docEntry.getTime(), primaryDocID, data);
				});
				
				//Get the executor for the activity rule and submit to execution engine
				CorrelationExecutor executor = providerInfo.getExecutor();
				// Submitted only after the container holds this log's fields; while execution is
				// disabled the executor waits in pendingRequests.
				addToQueue(executor);

				// Only initiators can reach this with a history row. The request marks the primary
				// initiator doc with ACT_FLAG IN under the initiator's primary action ID.
				if(docEntry.isIndexUpdateNeeded() && historyRow != null) {
					String indexName = LogIndexer.getIndexName(docEntry.getTime());

					IndexUpdateRequest updateRequest = new IndexUpdateRequest((String) historyRow.get("HISTORY_ID"), providerID, providerInfo.getInitiator().getPrimaryActionID(), indexName, docEntry.getDocID());
					updateRequest.insertExtraFields("ACT_FLAG", "IN");

					indexUpdateRequestList.add(updateRequest);
					LOGGER.log(Level.FINER, "Updated initiator index.");
				}
			}
			else if(ruleType == ActivityRuleType.BREAKER_RULE) {
				// A breaker log that fails its rule-field check drops its parked breaker data and
				// counts as handled.
				if(!ActivityDataHelper.checkLogCompatibility(data, providerInfo.getBreaker().getBreakerRuleFields())) {
					OffHeapDataHandler.get().deleteBreakerDependentData(providerInfo.getBreaker().getID(), primaryDocID);
					return true;
				}

				FieldDataContainer breakerData = ActivityDataHelper.prepareBreakerContainer(providerInfo, docEntry.getTime(), data, primaryDocID);
				// A new analyzer is built for each breaker log from the provider's breaker input
				// and this log's container, and it reports to ActivitySuccessListener.
				BreakerAnalyzer breakerAnalyzer = new BreakerAnalyzer(ActivityDataHelper.prepareBreakerInput(providerInfo), ActivitySuccessListener.get(), breakerData, providerInfo);
				addToQueue(breakerAnalyzer);
			}
			else {
				LOGGER.log(Level.INFO, "Invalid activity cache entry found {0}", new Object[]{docEntry});
			}

			// Skipped when nothing was collected, as for breakers and terminators.
			if(indexUpdateRequestList.size() > 0) {
				ActivityUtil.updateNoSqlRecords(indexUpdateRequestList);
			}	
			return true;
		}
		catch(Exception exp) {
			// Any exception in the branches above ends here, including casts of SESSION_ID or
			// HISTORY_ID.
			LOGGER.log(Level.WARNING, "Error occurred during activity data processing {0}", new Object[]{exp});
			return false;
		}
	}
	
	/**
	 * Creates the activity history for an initiator. Parked dependent docs become non-primary
	 * INITIATORS_INFO entries and the initiator doc becomes the primary one. The record is indexed
	 * and then stored in ActivityHistoryDataHandler under the provider and doc ID. The parked data
	 * is only read here, and all exceptions are logged and swallowed.
	 */
	private void insertActivityInitiatorData(ActivityDocData docData, ActivityProviderInfo providerInfo, String sessionID, HashMap<String, Object> logData) {
		try{
			String successHistoryID = UniqueIdGenerator.getInstance().getNextId();
			Long initID = providerInfo.getInitiator().getID();
			JSONArray initiators = new JSONArray();

			Map<Long, Map<Long, List<String>>> depData = OffHeapDataHandler.get().fetchInitiatorDepData(initID, docData.getDocID());

			if(depData != null) {
				depData.forEach((actionID, timeMap) -> {
					timeMap.forEach((timeVal, docList) -> {
						docList.forEach((docID) -> {
							try {
								// A failure on one doc is logged and skipped, so the remaining
								// docs are still listed.
								initiators.put(getInitiatorData(actionID, timeVal, docID, false));
							}
							catch(Exception exp) {
								LOGGER.log(Level.WARNING, "Cant insert terminator non-primary data {0}", exp);
							}
						});
					});
				});
			}
			
			if(successHistoryID != null) {
				initiators.put(getInitiatorData(providerInfo.getInitiator().getPrimaryActionID(), docData.getTime(), docData.getDocID(), true));

				// insertActivityHistoryData returns null if building or indexing the record
				// failed.
				Map activityHistory = insertActivityHistoryData(successHistoryID, docData.getProviderID(), docData.getTime(), Boolean.TRUE, initID, initiators, sessionID, logData);
				ActivityHistoryDataHandler.getInstance().storeActivityHistoryData(providerInfo.getID(), docData.getDocID(), activityHistory);
			}
			else {
				LOGGER.log(Level.FINER, "Initiator process skipped due to invalid primary docID or other docID List");
			}
		}
		catch(Exception exp) {
			LOGGER.log(Level.WARNING, "Cant save activity initiator entries - {0}", exp.getMessage());
		}
	}
	
	/**
	 * Builds one INITIATORS_INFO entry from the action, the doc ID, the log index derived from the
	 * doc time, and the primary flag.
	 */
	public Map getInitiatorData(Long actionConfigID, Long time, String docID, boolean isPrimary){
		Map activityInitiatorDocID = new java.util.HashMap();
		String logIndexName=LogIndexer.getIndexName(time);
		activityInitiatorDocID.put("ACTION_CONFIG_ID",actionConfigID);
		activityInitiatorDocID.put("DOC_ID",docID);
		activityInitiatorDocID.put("INDEX",logIndexName);
		activityInitiatorDocID.put("IS_PRIMARY", isPrimary);
		activityInitiatorDocID.put("DOC_TYPE","ActivityInitiatorDocID");
		return activityInitiatorDocID;
	}
	
	/**
	 * Builds an ActivityHistory document with status INITIATED and copies the non-null log fields
	 * into it; those fields can replace earlier keys of the same name. INITIATOR_ID is set last,
	 * so no log field overrides it. The document is indexed in the correlation index for
	 * startTime, using the history ID as document ID. INDEX_NAME and DOC_ID are added to the
	 * returned map only after indexing, so the indexed document lacks them; the method returns
	 * null on any failure.
	 */
	public Map insertActivityHistoryData(String successHistoryID, Long providerID, Long startTime, Boolean isPrimary, Long initiatorID, JSONArray initiators, String sessionID, HashMap<String, Object> logData) {
		try {
			
			Map<String, Object> activityHistory = new HashMap<>();
			activityHistory.put("HISTORY_ID", successHistoryID);
			activityHistory.put("PROVIDER_ID", providerID);
			activityHistory.put("HISTORY_START_TIME", startTime);
			activityHistory.put("STATUS", ActivityStatus.INITIATED.getValue());
			activityHistory.put("IS_PRIMARY", isPrimary);
			activityHistory.put("DOC_TYPE", "ActivityHistory");
			if(sessionID != null) {
				activityHistory.put("SESSION_ID", sessionID);
			}
			for(Entry<String, Object> entry : logData.entrySet()) {
				String field = entry.getKey();
				Object value = entry.getValue();
				if(value != null) {
					activityHistory.put(field, value);
				}
			}
			activityHistory.put("INITIATOR_ID", initiatorID);
			XContentBuilder contentBuilder = null;
			contentBuilder = XContentFactory.jsonBuilder().startObject();
			for(String field : activityHistory.keySet()){
				contentBuilder.field(field,activityHistory.get(field));
			}

			contentBuilder.startArray("INITIATORS_INFO");
			// Each JSON initiator is converted back to a map and written as a nested object inside
			// the INITIATORS_INFO array.
			for(int i=0; i<initiators.length(); i++){
				contentBuilder.startObject();
				Map<String, Object> initiator = JSONUtil.jsonToMap(initiators.getJSONObject(i));
				for(String field : initiator.keySet()){
					contentBuilder.field(field,initiator.get(field));
				}
				contentBuilder.endObject();
			}
			contentBuilder.endArray().endObject();

			String indexName = LogIndexingAPI.getInstance().getCorrIndexName(startTime);
			LogIndexer.indexRecord(indexName,contentBuilder,successHistoryID);
			activityHistory.put("INDEX_NAME", indexName);
			activityHistory.put("DOC_ID", successHistoryID);
			return activityHistory;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Routes an executor by the addInQueue flag; a submission error is logged at FINEST and that
	 * executor is not retried.
	 */
	private void addToQueue(CorrelationExecutor executor) {
		if(addInQueue.get()) {
			try{
				ActivityRequestExecutor.add(executor);
			}
			catch(Exception e){
				LOGGER.finest("Exception while adding executor into queue");
			}
		}
		else {
			pendingRequests.add(executor);
		}
	}

	@Override
	public void enableExecution() {
		LOGGER.info("Enabling execution");
		addInQueue.set(true);
		if(pendingRequests.size() > 0) {
			pendingRequests.forEach((executor) -> {
				forceEnqueue(executor);
			});
		}
	}

	@Override
	public void disableExecution() {
		LOGGER.info("Disabling execution");
		// From now on addToQueue buffers executors in pendingRequests instead of submitting them.
		addInQueue.set(false);
	}

	@Override
	public void forceEnqueue() {
		
	}

	/**
	 * Submits regardless of addInQueue; enableExecution uses it to replay buffered executors.
	 */
	private void forceEnqueue(CorrelationExecutor executor) {
		try{
			ActivityRequestExecutor.add(executor);
		}
		catch(Exception e){
			LOGGER.finest("Exception while adding executor into queue");
		}		
	}

	@Override
	public Map<String, List<Entry<Long, String>>> getSharedFieldRef(){
		return null;
	}

	@Override
	public UniqueFieldChain getUniqueField(){
		return null;
	}

	@Override
	public ActionDelimiter getActionDelimiter() {
		return null;
	}

	@Override
	public int getActionType(){
		return 0;
	}

	@Override
	public Long getNotificationID() {
		return null;
	}

	@Override
	public boolean process(Long time, Map<?, ?> log, String docID) {
		return false;
	}
}
