/*
 * Records the end of a session activity when a terminator or breaker rule fires, through one
 * shared callback instance. The correlation callback finds the provider for the rule and goes
 * through registerSuccess, which pairs the earliest end-rule match with the initiator matches. For
 * each initiator it looks up the cached history row and checks that its ActivityHistory document
 * is searchable. Initiators with no row or no indexed document, and every breaker end, are passed
 * to ActivityDelayedSuccessHandler. The rest go to registerData, which gathers the primary and
 * non-primary end documents and updates the history document and then the NoSql records.
 */
package com.calvodex.ela.server.correlation.session.listener;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigMapping;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.data.cache.ActivityHistoryDataHandler;
import com.calvodex.ela.server.correlation.session.data.cache.OffHeapDataHandler;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.search.wrapper.IndexUpdateRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySuccessListener implements CorrelationCallBack {

    private static final Logger LOGGER = Logger.getLogger(ActivitySuccessListener.class.getName());
    private static final ActivitySuccessListener INSTANCE = new ActivitySuccessListener();

    private ActivitySuccessListener() {
    }

    public static ActivitySuccessListener get() {
        return INSTANCE;
    }

    @Override
    public void callBack(Long id, Map<Long, ResponseContainer> response) {
        // Rules reaching this entry point are always treated as terminator rules; breaker ends
        // must come through the three-argument overload with INIT_BREAKER_RULE.
        Long providerID = ActivityConfigMapping.get().getProviderFromRule(id);
        callBack(response, ActivityUtil.getProviderInfo(providerID), ActivityRuleType.INIT_TERMINATOR_RULE);
    }

    public void callBack(Map<Long, ResponseContainer> response, ActivityProviderInfo providerInfo, ActivityRuleType type) {
        // Every exception from processing is logged at WARNING and swallowed, so the correlation
        // engine that invoked the callback never sees a failure.
        try {
            registerSuccess(response, providerInfo, type);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during activity success processing {0}", exp);
        }
    }

    private void registerSuccess(Map<Long, ResponseContainer> response, ActivityProviderInfo providerInfo, ActivityRuleType type) throws Exception {
        LOGGER.log(Level.FINE, "Session activity ended. End type {0} for provider {1}", new Object[]{type, providerInfo.getID()});
        Long endActionID = (type == ActivityRuleType.INIT_BREAKER_RULE) ? providerInfo.getBreaker().getRuleID() : providerInfo.getTerminator().getRuleID();
        ResponseContainer endResponse = response.get(endActionID);
        ResponseContainer initiatorResponse = response.get(providerInfo.getInitiator().getRuleID());
        // Only the first selected end entry is used. Its key is the end time, which becomes both
        // the activity end time and the log time passed to registerData.
        Map.Entry<Long, Integer> endEntry = endResponse.getSelectedData().firstEntry();

        // The end document is the first doc ID stored under that end time in the end response's
        // direct map.
        String endDocID = (String) endResponse.getOriginalContainer().getDirectMap().get(endEntry.getKey()).get(0);
        // The initiator container's data-marker lock is held for the whole walk. It is released in
        // finally even when a search or registerData throws, and those exceptions then reach
        // callBack.
        Lock lock = initiatorResponse.getOriginalContainer().getDataMarker().getLock();
        lock.lock();
        try {
            for (Map.Entry<Long, Integer> initiatorEntry : initiatorResponse.getSelectedData().entrySet()) {
                Long time = initiatorEntry.getKey();
                // The selected value is how many initiator documents at this time are to be
                // handled. For example, a value of 2 with three docs stored at that time handles
                // only the first two, unless the end is a breaker.
                Integer countNeeded = initiatorEntry.getValue();
                Integer count = 0;
                for (String initiatorDocID : initiatorResponse.getOriginalContainer().get(time)) {
                    Map historyRow = ActivityHistoryDataHandler.getInstance().getAndRemoveActivityHistoryData(providerInfo.getID(), initiatorDocID);
                    if (historyRow == null || type == ActivityRuleType.INIT_BREAKER_RULE) {//No history document yet, or activity broken
                        ActivityDelayedSuccessHandler.insert(providerInfo.getID(), endEntry.getKey(), time, initiatorDocID, endDocID, type);
                        LOGGER.log(Level.FINE, "Passing success handling to delayed handler since activity history not yet updated");
                    } else {//Got history document
                        Client client = Node.getClient();
                        // Only correlation indices in the range between the end time and this
                        // initiator time are searched for the ActivityHistory document with this
                        // row's HISTORY_ID.
                        String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client, endEntry.getKey(), time);
                        SearchResponse resp = client.prepareSearch(indices).setQuery(new BoolQueryBuilder().must(QueryBuilders.matchQuery("HISTORY_ID", historyRow.get("HISTORY_ID"))).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))).execute().get();
                        // A cached row whose document is not yet searchable is deferred the same
                        // way as a missing row, so registerData runs only once the history
                        // document can be found.
                        if (resp.getHits().getTotalHits() == 0) {
                            ActivityDelayedSuccessHandler.insert(providerInfo.getID(), endEntry.getKey(), time, initiatorDocID, endDocID, type);
                            LOGGER.log(Level.FINE, "Passing success handling to delayed handler since activity history not yet updated");
                        } else {
                            registerData(providerInfo, historyRow, endEntry.getKey(), endEntry.getKey(), endDocID, type, null);
                        }
                    }
                    count++;
                    // Breaker ends ignore the count and process every initiator doc at this time.
                    // For other types the loop stops once countNeeded docs have been handled, and
                    // deferred docs count too.
                    if (count >= countNeeded && type != ActivityRuleType.INIT_BREAKER_RULE) {
                        break;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Picks the end status and rule from type, collects the end documents, writes them into the
     * history document and then into the NoSql index. status is read only for non-terminator
     * types, where null falls back to BROKEN. historyRow is changed in place.
     */
    public void registerData(ActivityProviderInfo providerInfo, Map historyRow, Long activityEndTime, Long endLogTime, String endDocID, ActivityRuleType type, ActivityStatus status) throws Exception {
        Long endType, endPrimaryActionID, terminatorID;

        if (type == ActivityRuleType.INIT_TERMINATOR_RULE) {
            endType = ActivityStatus.TERMINATED.getValue();
            endPrimaryActionID = providerInfo.getTerminator().getPrimaryActionID();
            terminatorID = providerInfo.getTerminator().getID();
        } else {
            endType = status != null ? status.getValue() : ActivityStatus.BROKEN.getValue();
            endPrimaryActionID = providerInfo.getBreaker().getPrimaryActionID();
            terminatorID = providerInfo.getBreaker().getID();
        }
        String historyID = (String) historyRow.get("HISTORY_ID");

        //getting terminator's non-primary data from offheap
        Map<Long, Map<Long, List<String>>> nonPrimaryDocs;
        if (type == ActivityRuleType.INIT_BREAKER_RULE) {
            // Non-primary end documents come from off-heap storage keyed by the breaker or
            // terminator ID and the end doc ID, mapped as action ID to log time to doc IDs; a null
            // result adds no extra entries.
            nonPrimaryDocs = OffHeapDataHandler.get().fetchAndRemoveBreakerDepData(providerInfo.getBreaker().getID(), endDocID);
        } else {
            nonPrimaryDocs = OffHeapDataHandler.get().fetchAndRemoveTerminatorDepData(providerInfo.getTerminator().getID(), endDocID);
        }
        // The primary document's index comes from endLogTime, while each non-primary doc below
        // uses its own log time, so entries can point at different indices.
        String index = LogIndexer.getIndexName(endLogTime);
        JSONArray terminators = new JSONArray();
        // The primary entry is always first in both the JSON array and the update list.
        // JSONArray.put wraps the Map in a JSONObject, which insertActivityTerminators relies on
        // when it casts each element.
        terminators.put(getActivityEndDataMap(endDocID, endPrimaryActionID, index, Boolean.TRUE, endType));
        List<IndexUpdateRequest> updateRequests = new ArrayList<>();
        updateRequests.add(new IndexUpdateRequest(historyID, providerInfo.getID(), endPrimaryActionID, index, endDocID));

        //adding all the non primary terminator data to history
        if (nonPrimaryDocs != null) {
            nonPrimaryDocs.forEach((actionID, timeMap) -> {
                timeMap.forEach((timeVal, docList) -> {
                    docList.forEach((docID) -> {
                        try {
                            String indexName = LogIndexer.getIndexName(timeVal);
                            terminators.put(getActivityEndDataMap(docID, actionID, indexName, Boolean.FALSE, endType));
                            updateRequests.add(new IndexUpdateRequest(historyID, providerInfo.getID(), actionID, indexName, docID));
                        } catch (Exception exp) {
                            LOGGER.log(Level.WARNING, "Cant insert terminator non-primary data {0}", exp);
                        }
                    });
                });
            });
        }

        // Both values must be set before insertActivityTerminators, which reads STATUS and
        // HISTORY_END_TIME from this map rather than from its arguments.
        historyRow.put("HISTORY_END_TIME", activityEndTime);
        historyRow.put("STATUS", endType);

        //updating terminator info into the ActivityHistory document
        insertActivityTerminators(historyRow, terminatorID, terminators);

        //updating terminator info into the NoSql Index
        ActivityUtil.updateNoSqlRecords(updateRequests);
    }

    /**
     * Builds one TERMINATORS_INFO entry. In registerData every entry shares the same end status
     * and carries DOC_TYPE ActivityEndDocID.
     */
    private Map getActivityEndDataMap(String docID, Long actionID, String indexName, Boolean isPrimary, Long endType) throws DataAccessException {
        Map activityTerminatorInfo = new HashMap();
        activityTerminatorInfo.put("INDEX", indexName);
        activityTerminatorInfo.put("DOC_ID", docID);
        activityTerminatorInfo.put("ACTION_CONFIG_ID", actionID);
        activityTerminatorInfo.put("IS_PRIMARY", isPrimary);
        activityTerminatorInfo.put("END_TYPE", endType);
        activityTerminatorInfo.put("DOC_TYPE", "ActivityEndDocID");
        return activityTerminatorInfo;
    }

    /**
     * Finds the ActivityHistory document by HISTORY_ID across all indices, because prepareSearch
     * is given no index names, and partially updates the first hit. If nothing is found nothing is
     * written, and any exception is printed and swallowed, so callers cannot tell whether the
     * update happened.
     */
    public void insertActivityTerminators(Map successHistoryMap, Long terminatorID, JSONArray terminators) {
        try {
            String indexName = null;
            String docID = null;
            SearchResponse response = Node.getClient().prepareSearch().setQuery(new BoolQueryBuilder().must(QueryBuilders.matchQuery("HISTORY_ID", successHistoryMap.get("HISTORY_ID"))).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))).execute().get();
            if (response.getHits().totalHits > 0) {
                indexName = response.getHits().getAt(0).getIndex();
                docID = response.getHits().getAt(0).getId();
                XContentBuilder contentBuilder = null;
                contentBuilder = XContentFactory.jsonBuilder().startObject();
                contentBuilder.field("STATUS", successHistoryMap.get("STATUS"));
                contentBuilder.field("HISTORY_END_TIME", successHistoryMap.get("HISTORY_END_TIME"));
                contentBuilder.field("TERMINATOR_ID", terminatorID);
                // In a partial update an array field replaces the stored value, so
                // TERMINATORS_INFO ends up holding exactly these entries.
                contentBuilder.startArray("TERMINATORS_INFO");
                for (int i = 0; i < terminators.length(); i++) {
                    contentBuilder.startObject();
                    Map<String, Object> initiator = JSONUtil.jsonToMap((JSONObject) terminators.get(i));
                    for (String fields : initiator.keySet()) {
                        contentBuilder.field(fields, initiator.get(fields));
                    }
                    contentBuilder.endObject();
                }
                contentBuilder.endArray().endObject();

                LogIndexer.updateIndexedRecord(new UpdateRequest(indexName, "logs", docID).doc(contentBuilder));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
