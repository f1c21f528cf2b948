/*
 * Works out the live status of Windows session activity histories kept as ActivityHistory
 * documents in the Elasticsearch correlation indices, and widens session field criteria to cover a
 * linked logon. getCurrentActivityStatus and getDynamicStatusInfo load the stored histories, and
 * only those still INITIATED go through fetchCurrentActivityStatus. That method first adopts a
 * linked secondary session's higher status, then, if the session is still initiated, replays lock,
 * unlock and reconnect events newer than the last scan to choose LOCKED or INITIATED. Both steps
 * write their result back to the session document, so a later call reuses it and scans only newer
 * events. Each search made through the client first unarchives the "corr_" indices for the time
 * pack's range.
 */
package com.calvodex.ela.server.correlation.session.dataloader;

import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.search.ActivityNoSqlSearch;
import com.calvodex.ela.server.correlation.session.search.NoSqlSearchRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityDataTransformUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data loader implementation for Windows Session
 */
public class WindowsSessionDataLoader extends DataLoaderImpl {
    private static final Logger LOGGER = Logger.getLogger(WindowsSessionDataLoader.class.getName());

    /**
     * One shared instance is created when the class loads and handed out by get(); the class keeps
     * no per-request fields, so every call works only from its arguments and the index.
     */
    private static final WindowsSessionDataLoader INSTANCE = new WindowsSessionDataLoader();

    public static WindowsSessionDataLoader get() {
        return INSTANCE;
    }

    /**
     * Fetch the current status of given activity
     *
     * @param histIDArray
     * @param timePack
     * @return
     */
    @Override
    public Map<String, JSONObject> getCurrentActivityStatus(List<String> histIDArray, TimePack timePack) throws BaseStatusCode {
        // Keyed by history ID; an ID with no matching ActivityHistory document gets no entry,
        // because entries are built only from returned hits.
        Map<String, JSONObject> response = new HashMap<>();

        try {
            // A single search fetches all requested histories at once, with the page size set to
            // the number of IDs.
            List<Map<String, Object>> activityHistoryLogs = getActivityHistoryLogs(histIDArray.toArray(new String[histIDArray.size()]), timePack);
            Iterator historyIterator = activityHistoryLogs.iterator();

            while (historyIterator.hasNext()) {
                Map<String, Object> activityHistory = (Map<String, Object>) historyIterator.next();
                String historyID = String.valueOf(activityHistory.get("HISTORY_ID"));
                // STATUS is turned into a String and parsed as a Long, so the stored number is
                // accepted whether it comes back as an Integer or a Long.
                ActivityStatus status = ActivityStatus.getStatus(Long.valueOf(String.valueOf(activityHistory.get("STATUS"))));
                JSONObject entry = new JSONObject();
                entry.put("STATUS", status.getValue());
                entry.put("HISTORY_ID", historyID);

                // Closed sessions keep the status already stored; only initiated ones are resolved
                // again against linked sessions and lock events.
                if(status == ActivityStatus.INITIATED) {
                    Map.Entry<ActivityStatus, Long> statusResponse = fetchCurrentActivityStatus(activityHistory, historyID, timePack);
                    // The key is null when the session's initiating log cannot be fetched, and the
                    // stored status is then kept.
                    if(statusResponse.getKey() != null) {
                        entry.put("STATUS", statusResponse.getKey().getValue());

                        // An end time is supplied only when a linked session closed this one; lock
                        // handling never supplies one.
                        if (statusResponse.getValue() != null) {
                            entry.put("END_TIME", statusResponse.getValue());
                        }
                    }
                }

                response.put(historyID, entry);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during activity status fetch {0}", exp);
            throw BaseStatusCode.getBaseStatusCode(16385);
        }

        return response;
    }

    /**
     * Returns current session status info
     *
     * @param historyID
     * @param timePack
     * @return
     * @throws BaseStatusCode
     */
    @Override
    public JSONObject getDynamicStatusInfo(String historyID, TimePack timePack) throws BaseStatusCode {
        JSONObject result = new JSONObject();

        try {
            // If no document matches, get(0) throws, and the catch below turns that into the same
            // status code.
            Map<String, Object> activityHistory = getActivityHistoryLogs(new String[]{historyID}, timePack).get(0);
            Long endTime = null;
            ActivityStatus status = ActivityStatus.getStatus(Long.valueOf(String.valueOf(activityHistory.get("STATUS"))));

            if (status == ActivityStatus.INITIATED) {
                Map.Entry<ActivityStatus, Long> statusResponse = fetchCurrentActivityStatus(activityHistory, historyID, timePack);
                // This can be LOCKED, INITIATED, a linked session's closed status, or null when
                // the initiating log is unavailable.
                status = statusResponse.getKey();

                if (statusResponse.getValue() != null) {
                    endTime = statusResponse.getValue();
                }
            } else {
                // For a session that is already closed, the end time comes from the stored
                // document.
                endTime = (Long) activityHistory.get("HISTORY_END_TIME");
            }

            result.put("STATUS", ActivityDataTransformUtil.prepareStatusObject(status));

            if (endTime != null) {
                // END_TIME and DURATION are added only when an end time is known, so open or
                // locked sessions show neither; the duration runs from HISTORY_START_TIME to that
                // end.
                result.put("END_TIME", DateFormatUtil.getDisplayDateString(new Date(endTime), timePack.getTimeZone()));
                result.put("DURATION", ActivityUtil.getDefaultDurationString((Long) activityHistory.get("HISTORY_START_TIME"), endTime));
            }

            return result;
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during activity status fetch {0}", exp);
            throw BaseStatusCode.getBaseStatusCode(16385);
        }
    }

    /**
     * Prepares the search critera based on provider or session
     *
     * @param providerID
     * @param histID
     * @param timePack
     * @return
     */
    @Override
    protected QueryBuilder getRuleSearchCriteria(Long providerID, String histID, TimePack timePack) {
        // Finds an ActivityHistory whose PRIMARY_HISTORY_ID is this session. If one exists, it
        // builds an either-or query on the provider's index field for this ID and its
        // SECONDARY_HISTORY_ID, so rules cover logs of both linked sessions. With no hit, or on
        // any error (logged at FINE), the superclass criteria are used instead.
        try {
            Client client = Node.getClient();
            // The time pack holds milliseconds and unarchiving takes seconds, so both ends are
            // divided by 1000; for example 1,700,000,000,000 ms becomes 1,700,000,000 s.
            ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong()/1000, timePack.getEndTimeInLong()/1000, true, "corr_");
            SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack)).
                    setFetchSource(new String[]{"PRIMARY_HISTORY_ID", "SECONDARY_HISTORY_ID"}, null).
                    setQuery(new BoolQueryBuilder().must(QueryBuilders.
                            matchQuery("PRIMARY_HISTORY_ID", histID)).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))).
                    execute().get();

            if (response.getHits().totalHits > 0) {
                String fieldName = ActivityUtil.getProviderIndexFieldName(providerID);
                BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery(fieldName, histID));
                // Only the first hit is used; if it has no SECONDARY_HISTORY_ID, toString throws
                // and control falls through to the superclass criteria.
                queryBuilder.should(QueryBuilders.matchQuery(fieldName, response.getHits().getAt(0).getSource().get("SECONDARY_HISTORY_ID").toString()));
                return queryBuilder;
            }

        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Error occurred during preparing rule criteria {0}", exp.getMessage());
        }

        return super.getRuleSearchCriteria(providerID, histID, timePack);
    }

    /**
     * Prepares the criteria for system, windows shared fields
     *
     * @param histID
     * @param log
     * @return
     */
    @Override
    protected Map<Object, Object> prepareFieldCriteria(Object[] criteriaFields, String histID, Map<String, Object> log, TimePack timePack) throws InterruptedException, ExecutionException {
        // Each shared field's value is copied from the log. LOGONID, matched without regard to
        // case, gets the linked logon added whenever getLinkedLogonID finds one, so the criteria
        // match events from either logon.
        Map<Object, Object> criteriaMap = new HashMap<>();

        for (Object sharedField : criteriaFields) {
            String field = sharedField.toString();

            if (field.equalsIgnoreCase("LOGONID")) {
                String linkedLogon = null;
                linkedLogon = getLinkedLogonID(histID, timePack);

                if (linkedLogon != null) {
                    // For example, with a log LOGONID of "A1" and a linked logon "B2", the
                    // criterion becomes the list [A1, B2].
                    criteriaMap.put(field, Arrays.asList(log.get(field), linkedLogon));
                } else {
                    criteriaMap.put(field, log.get(field));
                }
            } else {
                criteriaMap.put(field, log.get(field));
            }
        }

        return criteriaMap;
    }

    /**
     * Fetches the system, windows specific display fields
     *
     * @param locale
     * @param histID
     * @param log
     * @param indexdObj
     * @return
     * @throws DataAccessException
     * @throws JSONException
     */
    @Override
    protected JSONArray getSessionSpecificFieldInfo(Locale locale, String histID, Map log, DataObject indexdObj, TimePack timePack) throws DataAccessException, JSONException, InterruptedException, ExecutionException {
        // Builds one single-key JSON object per shared field, keyed by the display name looked up
        // for the locale. Here the LOGONID key is matched case-sensitively, and a linked logon is
        // shown joined to the session's own.
        JSONArray extraFields = new JSONArray();

        for (Map.Entry<String, String> field : getSharedFieldMap(indexdObj).entrySet()) {
            JSONObject entry = new JSONObject();
            String displayName = ProductBundle.getInstance().getString(locale, field.getValue());

            if (field.getKey().equals("LOGONID")) {
                String extraID = getLinkedLogonID(histID, timePack);

                if (extraID != null) {
                    // For example, a LOGONID of "A1" with a linked logon "B2" is shown as "A1,
                    // B2".
                    entry.put(displayName, String.format("%s, %s", log.get(field.getKey()), extraID));
                } else {
                    entry.put(displayName, log.get(field.getKey()));
                }
            } else {
                entry.put(displayName, log.get(field.getKey()));
            }

            extraFields.put(entry);
        }

        return extraFields;
    }

    /**
     * Fetches current session status
     *
     * @param historyID
     * @return
     */
    private Map.Entry<ActivityStatus, Long> fetchCurrentActivityStatus(Map<String, Object> activityHistory, String historyID, TimePack timePack) throws Exception {
        // Returns the status paired with an end time. Terminated, broken and improperly broken
        // sessions give their stored end time. An initiated session is first checked against its
        // linked session and, if still initiated, against lock events. Any other status comes back
        // unchanged with a null end time.
        Long endTime = null;
        ActivityStatus status = ActivityStatus.getStatus(Long.valueOf(String.valueOf(activityHistory.get("STATUS"))));

        if(status == ActivityStatus.TERMINATED || status == ActivityStatus.BROKEN || status == ActivityStatus.IMPROPER_BREAK) {
            endTime = (Long) activityHistory.get("HISTORY_END_TIME");
        } else if(status == ActivityStatus.INITIATED) {
            if (activityHistory.get("PRIMARY_HISTORY_ID") != null) {
                JSONObject resolved = resolveLinkedStatus(status, historyID, activityHistory, timePack);

                // When the linked session is not further along, status stays INITIATED and drops
                // through to the lock check below.
                if(resolved.getBoolean("IS_RESOLVED")) {
                    status = ActivityStatus.getStatus(resolved.getLong("STATUS"));
                    endTime = resolved.getLong("END_TIME");
                }
            }

            // resolve sessions locks
            if (status == ActivityStatus.INITIATED) {
                // The result may be LOCKED, INITIATED, or null when the session's initiating log
                // cannot be fetched.
                status = handleWorkstationLock(historyID, activityHistory, timePack);
            }
        }

        return new AbstractMap.SimpleEntry<>(status, endTime);
    }

    /**
     * Fetches the session linked logon id
     *
     * @param primaryHistID
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     */
    protected String getLinkedLogonID(String primaryHistID, TimePack timePack) throws InterruptedException, ExecutionException {
        // Looks for an ActivityHistory document whose PRIMARY_HISTORY_ID equals the given ID. It
        // returns that document's SECONDARY_LOGON_ID from the first hit, or null when no document
        // links to this session.
        Client client = Node.getClient();
        ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong()/1000, timePack.getEndTimeInLong()/1000, true, "corr_");
        SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack)).
                setFetchSource(new String[]{"HISTORY_ID", "SECONDARY_LOGON_ID"}, null).
                setQuery(new BoolQueryBuilder().must(QueryBuilders.
                        matchQuery("PRIMARY_HISTORY_ID", primaryHistID)).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))).
                execute().get();

        if (response.getHits().totalHits > 0) {
            return (String) response.getHits().getAt(0).getSource().get("SECONDARY_LOGON_ID");
        }

        return null;
    }

    /**
     * Fetches the activity status by resolving workstation lock/unlock events on windows
     *
     * @param activityHistory
     * @return
     */
    private ActivityStatus handleWorkstationLock(String historyID, Map<String, Object> activityHistory, TimePack timePack) {
        // Starts as INITIATED. If an exception is caught later, whatever value this holds at that
        // point is returned, which may already be the status restored from STATUS_INFO.
        ActivityStatus currentStatus = ActivityStatus.INITIATED;

        try {
            ArrayList initiators = (ArrayList) activityHistory.get("INITIATORS_INFO");
            // The initiating log supplies both the scan's starting TIME and the LOGONID to match.
            Map<String, Object> initLog = fetchResolvedLog(initiators, timePack);

            if (initLog == null) {
                LOGGER.log(Level.FINE, "Given doc is not available in es. Source fetching failed.");
                // Returns null rather than a status; the callers in this class then keep the
                // stored status or pass the null on.
                return null;
            }

            Long fromTime = Long.parseLong(initLog.get("TIME").toString());
            Map<String, Object> statusInfo = (Map<String, Object>) activityHistory.get("STATUS_INFO");

            // A previous scan left its result in STATUS_INFO, so scanning resumes from the saved
            // status and LAST_SCAN_TIME instead of replaying from the initiating log.
            if (statusInfo != null) {
                currentStatus = ActivityStatus.getStatus(Long.valueOf(String.valueOf(statusInfo.get("STATUS"))));
                fromTime = (Long) statusInfo.get("LAST_SCAN_TIME");
            }

            // The lower bound is exclusive, so the event whose time was saved as LAST_SCAN_TIME is
            // not counted twice; the upper bound is the time pack's end.
            RangeQueryBuilder timeRange = QueryBuilders.rangeQuery("TIME").gt(fromTime).to(timePack.getEndTimeInLong());
            // An event counts if it carries the session's own logon ID or the linked secondary
            // logon ID.
            BoolQueryBuilder logonIDCriteria = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("LOGONID", initLog.get("LOGONID")));
            String linkedLogonID = (String) activityHistory.get("SECONDARY_LOGON_ID");

            if (linkedLogonID != null) {
                logonIDCriteria.should(QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("LOGONID", linkedLogonID)));
            }

            // A match needs all three parts: inside the time range, one of the logon IDs, and one
            // of the lock, unlock or reconnect event IDs.
            BoolQueryBuilder collectiveCriteria = QueryBuilders.boolQuery().must(timeRange);
            collectiveCriteria.must(logonIDCriteria);

            BoolQueryBuilder eventCriteria = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("EVENTID", WORKSTATION_LOCK_EVENT_ID)).
                    should(QueryBuilders.matchQuery("EVENTID", WORKSTATION_UNLOCK_EVENT_ID)).
                    should(QueryBuilders.matchQuery("EVENTID", SESSION_RECONNECTED_EVENT_ID));

            collectiveCriteria.must(eventCriteria);

            // Sorted by ascending TIME and capped at 1000 hits, so updateStatus replays events in
            // order. If more events exist, the last returned hit becomes the new scan point, and
            // the next call continues after it.
            NoSqlSearchRequest searchRequest = new NoSqlSearchRequest(fromTime, timePack.getEndTimeInLong()).
                    addSort(SortBuilders.fieldSort("TIME").order(SortOrder.ASC)).
                    setQuery(collectiveCriteria).setSize(1000);
            SearchResponse response = ActivityNoSqlSearch.doSearch(searchRequest);

            if(response != null && response.getHits().getTotalHits() > 0) {
                ActivityStatus newStatus = updateStatus(currentStatus, response);

                if(newStatus != currentStatus) {
                    LOGGER.log(Level.FINE, "Activity status updated for session {0} to {1}", new Object[]{historyID, newStatus});
                }

                currentStatus = newStatus;
                // Saves the new status and the time of the last replayed event, so the next call
                // scans only newer events.
                updateLatestResult(currentStatus, historyID, getLastEventTime(response.getHits()), activityHistory, timePack);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during activity lock status resolving {0}", exp);
        }

        return currentStatus;
    }

    /**
     * Returns the TIME of the last returned hit, which is the latest one because the search sorts
     * by ascending time; it is called only after hits were found.
     */
    private Long getLastEventTime(SearchHits hits) {
        // the last of the returned hits, which may be fewer than the total hits
        SearchHit searchHit = hits.getAt(hits.getHits().length-1);
        return Long.parseLong(searchHit.getSource().get("TIME").toString());
    }

    /**
     * Returns activity history log collection
     *
     * @param histIDs
     * @param timePack
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private List<Map<String, Object>> getActivityHistoryLogs(String[] histIDs, TimePack timePack) throws InterruptedException, ExecutionException {
        // Loads the ActivityHistory documents for the given IDs with a terms filter; the page size
        // equals the number of IDs, so one page can hold all of them.
        Client client = Node.getClient();
        ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong()/1000, timePack.getEndTimeInLong()/1000, true, "corr_");
        SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack)).
                setQuery(new BoolQueryBuilder().filter(QueryBuilders.termsQuery("HISTORY_ID", histIDs)).
                        must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))).setSize(histIDs.length).execute().get();
        return CorrelationUtil.getListFromSearchResponse(response);
    }

    /**
     * Resolve activity status when both primary and secondary are available
     *
     * @param status
     * @param historyID
     * @param activityHistory
     * @param timePack
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws BaseStatusCode
     */
    private JSONObject resolveLinkedStatus(ActivityStatus status, String historyID, Map<String, Object> activityHistory, TimePack timePack) throws InterruptedException, ExecutionException, BaseStatusCode, JSONException, IOException {
        // Loads the secondary session's history and compares its status value with the current
        // one. If the secondary's value is greater, the secondary has moved on, so its status and
        // end time are written into this session's document and returned with IS_RESOLVED true.
        // Otherwise IS_RESOLVED is false.
        JSONObject resolved = new JSONObject();

        if(activityHistory.get("PRIMARY_HISTORY_ID") != null) {
            String secondaryHistoryID = String.valueOf(activityHistory.get("SECONDARY_HISTORY_ID"));

            Client client = Node.getClient();
            ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong()/1000, timePack.getEndTimeInLong()/1000, true, "corr_");
            SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack)).
                    setFetchSource(new String[]{"HISTORY_ID", "STATUS", "HISTORY_START_TIME", "HISTORY_END_TIME"}, null).
                    setQuery(new BoolQueryBuilder().must(QueryBuilders.
                            termsQuery("HISTORY_ID", new String[]{secondaryHistoryID})).
                            must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")))
                    .execute().get();

            // Only the first matching secondary document is used; if none exists, get(0) throws
            // and the exception reaches the caller.
            Map<String, Object> linkedActHistory = CorrelationUtil.getListFromSearchResponse(response).
                    get(0);
            ActivityStatus secStatus = ActivityStatus.getStatus(Long.valueOf(String.valueOf(linkedActHistory.get("STATUS"))));

            // This relies on status values growing as a session moves on from INITIATED, so a
            // greater number on the secondary means it has ended.
            if(secStatus.getValue() > status.getValue()) {
                Long endTime = (Long) linkedActHistory.get("HISTORY_END_TIME");
                updateLinkedSessionEnd(historyID, endTime, secStatus.getValue(), timePack);
                resolved.put("IS_RESOLVED", true);
                resolved.put("STATUS", secStatus.getValue());
                resolved.put("END_TIME", endTime);
                return resolved;
            }
        }

        resolved.put("IS_RESOLVED", false);
        return resolved;
    }

    /**
     * Handles condition where only one of the two linked sessions is closed
     *
     * @param historyID
     * @param endTime
     * @param status
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws IOException
     */
    private void updateLinkedSessionEnd(String historyID, Long endTime, Long status, TimePack timePack) throws InterruptedException, ExecutionException, IOException {
        // Finds this session's own ActivityHistory document and overwrites its STATUS and
        // HISTORY_END_TIME in place by index name and document ID. Later reads then see it closed
        // without resolving the link again.
        Client client = Node.getClient();
        ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong()/1000, timePack.getEndTimeInLong()/1000, true, "corr_");
        SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack)).
                setFetchSource(new String[]{"STATUS", "HISTORY_END_TIME"}, null).
                setQuery(new BoolQueryBuilder().must(QueryBuilders.
                        matchQuery("HISTORY_ID", historyID)).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))).
                execute().get();

        SearchHit linkedSession = response.getHits().getAt(0);
        String indexName = linkedSession.getIndex();
        String docID = linkedSession.getId();
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("STATUS", status);
        updateMap.put("HISTORY_END_TIME", endTime);

        ActivityUtil.updateIndexedLog(updateMap, docID, indexName);
        LOGGER.log(Level.INFO, "Updated linked windows session log to closed where only one is closed");
    }

    /**
     * Fetches the updated status of the session based on workstation lock/unlock related events
     *
     * @param currentStatus
     * @param response
     * @return
     */
    private ActivityStatus updateStatus(ActivityStatus currentStatus, SearchResponse response) {
        // Replays events oldest first: a lock sets LOCKED, an unlock or reconnect sets INITIATED,
        // and anything else leaves the status alone. The result is therefore decided by the latest
        // relevant event; for example lock, unlock, lock ends as LOCKED.
        SearchHits searchHits = response.getHits();

        for(int i=0; i<searchHits.getHits().length; i++) {
            Map<String, Object> log = searchHits.getAt(i).getSource();
            // The cast assumes EVENTID comes back from the source as an Integer.
            int eventID = (int) log.get("EVENTID");

            if(eventID == WORKSTATION_LOCK_EVENT_ID) {
                currentStatus = ActivityStatus.LOCKED;
            } else if (eventID == WORKSTATION_UNLOCK_EVENT_ID || eventID == SESSION_RECONNECTED_EVENT_ID) {
                currentStatus = ActivityStatus.INITIATED;
            }
        }

        return currentStatus;
    }

    /**
     * Stores the resolved status and last scanned time in the session's status info
     */
    private void updateLatestResult(ActivityStatus activityStatus, String historyID, Long lastScannedTime, Map<String, Object> activityHistory, TimePack timePack) throws Exception {
        // Finds this session's document and writes back only its STATUS_INFO, holding the resolved
        // status and the time of the last scanned event.
        Client client = Node.getClient();
        ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong()/1000, timePack.getEndTimeInLong()/1000, true, "corr_");
        SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, timePack)).
                setFetchSource(new String[]{"HISTORY_ID", "STATUS", "HISTORY_START_TIME", "HISTORY_END_TIME"}, null).
                setQuery(new BoolQueryBuilder().must(QueryBuilders.
                        matchQuery("HISTORY_ID", historyID)).must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))).
                execute().get();
        SearchHit activityHistoryHit = response.getHits().getAt(0);
        String indexName = activityHistoryHit.getIndex();
        String docID = activityHistoryHit.getId();
        // An existing STATUS_INFO map is changed in place, so the caller's activityHistory map
        // shows the new values as well.
        Map<String, Object> statusInfo = (Map<String, Object>) activityHistory.get("STATUS_INFO");
        Map<String, Object> status = new HashMap<>();

        if(statusInfo == null) {
            statusInfo = new HashMap<>();
        }

        statusInfo.put("STATUS", activityStatus.getValue());
        statusInfo.put("LAST_SCAN_TIME", lastScannedTime);
        status.put("STATUS_INFO", statusInfo);

        ActivityUtil.updateIndexedLog(status, docID, indexName);
        LOGGER.log(Level.FINE, "Updated status of session {0} to {1}", new Object[]{historyID, activityStatus});
    }
}
