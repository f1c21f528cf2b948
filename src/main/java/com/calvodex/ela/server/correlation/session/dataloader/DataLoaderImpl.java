/*
 * Serves activity-history (session) lookups for the correlation module: it loads a history
 * document from the correlation indices in Elasticsearch, reads its primary initiator log and the
 * provider's linked-field configuration from the database, and turns these into a paged log
 * search, a search-page link or a session status summary. getActivityHistory, getSearchViewLink
 * and getActivityHistoryInfo all start from loadCompleteActivityData and
 * loadCompleteActivityDataObject, then feed prepareFieldCriteria, the severity builders and
 * prepareQuery. A second path, used by getUserSessionDetails and getUserSessionDeviceDetails,
 * searches all primary history entries of a provider in a date range, finds matching raw logs, and
 * for timings merges overlapping sessions into extra overlap entries. The protected methods are
 * hooks that subclasses may override to change criteria, query text or field handling.
 */
package com.calvodex.ela.server.correlation.session.dataloader;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.auditdata.CorrelationNosqlData;
import com.calvodex.ela.server.correlation.common.constants.SyslogSeverityConstants;
import com.calvodex.ela.server.correlation.common.constants.WindowsLogSeverityConstants;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.constants.ActivityFieldConstants;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.dataloader.wrapper.SessionInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.search.historysearch.ActivityHistorySearchHandler;
import com.calvodex.ela.server.correlation.session.search.historysearch.HistorySearchRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityDataTransformUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.ElasticUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base loader that subclasses specialise; it keeps no instance state, so every method works only
 * from its arguments and the indices or tables it queries.
 */
public abstract class DataLoaderImpl implements DataLoader {

    protected static final Integer WORKSTATION_LOCK_EVENT_ID = 4800;
    protected static final Integer WORKSTATION_UNLOCK_EVENT_ID = 4801;
    protected static final Integer SESSION_RECONNECTED_EVENT_ID = 4778;
    private static final Logger LOGGER = Logger.getLogger(DataLoaderImpl.class.getName());
    /**
     * Name of the terms aggregation that getSessionLogDataInTimeRange adds and
     * getUserSessionDeviceDetails reads back; both sides must use the same name.
     */
    public static final String PRIMARY ="PRIMARY";

    /**
     * Method to find activity history
     */
    @Override
    public JSONObject getActivityHistory(JSONObject jsonRequest, String serverName, Integer serverPort, TimePack timePack) throws BaseStatusCode, JSONException {
        // Request layout: REQUEST_FIELDS holds HISTORY_ID, CONF_FIELDS (field names to match on),
        // REQUEST_PARAMS (paging) and EXCL_SEVERITIES; these parse steps run before the try block,
        // so a missing key surfaces as a JSONException rather than a BaseStatusCode.
        JSONObject reqData = jsonRequest.getJSONObject("REQUEST_FIELDS");
        String historyID = reqData.optString("HISTORY_ID", null);
        Object[] criteriaFields = ActivityUtil.decomposeJSONArray(reqData.getJSONArray("CONF_FIELDS"));
        JSONObject requestParams = reqData.getJSONObject("REQUEST_PARAMS");
        // EXCL_SEVERITIES is re-parsed from its string form, so it may arrive either as a JSON
        // array or as a string holding one; an absent key makes get throw.
        JSONArray sevArray = new JSONArray(reqData.get("EXCL_SEVERITIES").toString());

        try {
            Long providerID = jsonRequest.getLong("PROVIDER_ID");
            ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(providerID);

            // Resolves the session window and its primary initiator log; the log's values become
            // the equality criteria for the search below.
            SessionInfo sessionData = loadActivityData(historyID, timePack);
            Map<Object, Object> criteriaMap = prepareFieldCriteria(criteriaFields, historyID, sessionData.getLog(), timePack);

            // COUNT defaults to 0 and IS_FORWARD_SEARCH to true when the client does not send
            // them.
            Integer resultCount = requestParams.optInt("COUNT", 0);
            boolean isForwardSearch = requestParams.optBoolean("IS_FORWARD_SEARCH", true);
            // For provider type 2 only, the end time is pushed to the last second of its minute,
            // so logs stamped later in that same minute still fall inside the range.
            Long endTime = providerInfo.getType().intValue() == 2 ?
                    DateFormatUtil.setTimeToLastSecOfMinute(sessionData.getEndTime()) :
                    sessionData.getEndTime();

            HistorySearchRequest searchRequest = new HistorySearchRequest(sessionData.getStartTime(), endTime, timePack.getTimeZone(),
                    resultCount, isForwardSearch, criteriaMap);
            // The last document ID and last log time carry the paging position; null and -1 are
            // the defaults when this is the first page.
            searchRequest.setLastLoadedDoc(requestParams.optString("LAST_DOC_ID", null));
            searchRequest.setLastResultTime(requestParams.optLong("LAST_LOG_TIME", -1L));
            // Limits hits to logs tagged with this history ID in the provider-specific index
            // field; subclasses can replace this through getRuleSearchCriteria.
            searchRequest.setRuleSpecificCriteria(getRuleSearchCriteria(providerID, historyID, timePack));
            // The severity clause is added only when at least one severity is excluded; an empty
            // array leaves severity unfiltered.
            if (sevArray != null && sevArray.length() > 0) {
                searchRequest.setCustomQuery(prepareSeverityQuery(ActivityUtil.convertJSONArrayToSeveritySet(sevArray)));
            }
            // Provider types 1 and 3 get their default filter query; any other type gets no filter
            // criteria.
            if(providerInfo.getType().intValue() == 1){
                searchRequest.setFilterCriteria(ActivityUtil.getDefaultWinSearchFilterQuery());
            } else if (providerInfo.getType().intValue() == 3){
                searchRequest.setFilterCriteria(ActivityUtil.getDefaultUnixSearchFilterQuery());
            }
            // Called after every setter above so the built request reflects all of them.
            searchRequest.build();

            JSONObject response = ActivityHistorySearchHandler.loadSearchResult(searchRequest);
            // A search-page link is attached only for non-scroll searches and only when a server
            // port was supplied.
            if (!searchRequest.isScrollSearch() && serverPort != null) {
                String query = prepareQuery(criteriaMap, ActivityUtil.convertJSONArrayToSeveritySet(sevArray));
                query = customizeQuery(query, historyID, timePack);
                String searchURL = prepareURL(serverName, serverPort, query,
                        sessionData.getStartTime(), endTime, timePack.getTimeZone());
                response.put("LINK", searchURL);
            }
            return response;

        } catch (Exception exp) {
            // Any failure inside the block, including a history ID with no document, is logged and
            // replaced by the generic status code; the cause is visible only at FINER.
            LOGGER.log(Level.WARNING, "Could not fetch activity history for history id = {0}", new Object[]{historyID});
            LOGGER.log(Level.FINER, "Exception = {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode();
        }
    }
    
    @Override
    public JSONObject getSearchViewLink(JSONObject jsonRequest, String serverName, Integer serverPort, TimePack timePack) throws BaseStatusCode, JSONException {
        // Builds only the search-page link for a history, using the same criteria and query text
        // as getActivityHistory but without running the search.
        JSONObject response = new JSONObject();
        JSONObject reqData = jsonRequest.getJSONObject("REQUEST_FIELDS");
        String historyID = reqData.optString("HISTORY_ID", null);
        Object[] criteriaFields = ActivityUtil.decomposeJSONArray(reqData.getJSONArray("CONF_FIELDS"));
        JSONArray sevArray = new JSONArray(reqData.get("EXCL_SEVERITIES").toString());

        try {
            SessionInfo sessionData = loadActivityData(historyID, timePack);
            Map<Object, Object> criteriaMap = prepareFieldCriteria(criteriaFields, historyID, sessionData.getLog(), timePack);
            String query = prepareQuery(criteriaMap, ActivityUtil.convertJSONArrayToSeveritySet(sevArray));
            query = customizeQuery(query, historyID, timePack);
            // Unlike getActivityHistory, the end time is used as loaded, with no rounding for any
            // provider type.
            String searchURL = prepareURL(serverName, serverPort, query,
                    sessionData.getStartTime(), sessionData.getEndTime(), timePack.getTimeZone());
            response.put("LINK", searchURL);
            return response;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Could not fetch activity history for history id = {0} Exception = {1}", new Object[]{historyID, exp.getMessage()});
            LOGGER.log(Level.FINER, "Exception = {0}", exp);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    /**
     * Method to view Activity History details of a particular log
     */
    @Override
    public JSONObject getActivityHistoryInfo(JSONObject jsonRequest, Locale locale, TimePack timePack) throws BaseStatusCode, JSONException {
        /* Parse incoming JSON */
        JSONObject reqData = jsonRequest.getJSONObject("REQUEST_FIELDS");
        // Builds the detail view of one history: SESSION_INFO with times, status, duration and
        // initiator field values, plus CONFIG_FIELDS with the provider's shared-field settings.
        String historyID = reqData.optString("HISTORY_ID", null);
        JSONObject response = new JSONObject();
        try {
            // Only the first matching history document is used; an empty result makes get(0)
            // throw, which the catch below turns into the generic status code.
            Map<String, Object> activityHistory = loadCompleteActivityData(historyID, timePack).get(0);
            /* Fetch provider info */
            Long providerID = Long.valueOf(activityHistory.get("PROVIDER_ID").toString());
            DataObject dataObject = loadCompleteActivityDataObject(providerID);
            ArrayList initiators = (ArrayList) activityHistory.get("INITIATORS_INFO");
            ActivityStatus status = ActivityStatus.getStatus(Long.valueOf(String.valueOf(activityHistory.get("STATUS"))));
            
            /* load session status info */
            Long fromTime = (Long) activityHistory.get("HISTORY_START_TIME");
            Long endTime = null;
            // HISTORY_END_TIME is absent for a session still running; endTime then stays null and
            // prepareStatusInfo shows "-" unless the live status supplies one.
            if(activityHistory.get("HISTORY_END_TIME") != null) {
                endTime = Long.parseLong(activityHistory.get("HISTORY_END_TIME").toString());
            }
            // May be null when no initiator is flagged primary; getSessionSpecificFieldInfo then
            // yields no extra fields.
            Map<String, Object> initLog = fetchResolvedLog(initiators, timePack);
            JSONObject sessionInfo = loadSessionStatusInfo(dataObject, locale, initLog, historyID, providerID, timePack, fromTime, endTime, status);
            response.put("SESSION_INFO", sessionInfo);

            /* load shared field info */
            response.put("CONFIG_FIELDS", getSharedFieldInfo(dataObject, locale));

            return response;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Could not fetch activity history for history id = {0} Exception = {1}", new Object[]{historyID, exp.getMessage()});
            LOGGER.log(Level.FINER, "Exception = {0}", exp);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    /**
     * Default rule criteria: a match on the provider's index field for the history ID, so the
     * search returns only logs that the correlation engine tagged with this history.
     */
    protected QueryBuilder getRuleSearchCriteria(Long providerID, String historyID, TimePack timePack) {
        return QueryBuilders.matchQuery(ActivityUtil.getProviderIndexFieldName(providerID), historyID);
    }

    /**
     * Loads the history document and its primary initiator log and returns the time window to
     * search, together with the provider's linked-field DataObject.
     */
    private SessionInfo loadActivityData(String historyID, TimePack timePack) throws Exception {
        DataObject dataObject = null;
        Map<String, Object> activityHistory = loadCompleteActivityData(historyID, timePack).get(0);
        Long providerID = Long.valueOf(activityHistory.get("PROVIDER_ID").toString());
        dataObject = loadCompleteActivityDataObject(providerID);
        ArrayList initiators = (ArrayList) activityHistory.get("INITIATORS_INFO");
        ActivityStatus status = ActivityStatus.getStatus(Long.valueOf(String.valueOf(activityHistory.get("STATUS"))));
        Long fromTime = (Long) activityHistory.get("HISTORY_START_TIME");
        Long toTime = null;
        Map<String, Object> initLog = fetchResolvedLog(initiators, timePack);
        // The stored end time is trusted only when the status is TERMINATED, BROKEN or
        // IMPROPER_BREAK; for any other status, even a recorded end time is ignored.
        if ((status == ActivityStatus.TERMINATED || status == ActivityStatus.BROKEN || status == ActivityStatus.IMPROPER_BREAK)
                && activityHistory.get("HISTORY_END_TIME") != null) {
            toTime = Long.parseLong(activityHistory.get("HISTORY_END_TIME").toString());
        }
        // Open or undecided sessions run to the end of the caller's time pack, so the search
        // covers everything logged up to now.
        if (toTime == null) {
            toTime = timePack.getEndTimeInLong();
        }
        return new SessionInfo(fromTime, toTime, initLog, dataObject);
    }

    /**
     * Doubles every backslash so the query text survives the search page's own escaping: a value
     * a\b becomes a\\b; the regex matches one backslash and the replacement writes two.
     */
    protected String customizeQuery(String query, String historyID, TimePack timePack) {
        return query.replaceAll("(\\\\)", "\\\\\\\\");
    }


    /**
     * Method to get log specific to a Event history
     */
    public JSONArray getLogData(Long time, String docID, Locale locale, TimePack timePack) throws BaseStatusCode {
        // Returns one raw log as an array of NAME/VALUE pairs; the index is chosen from the log
        // time, so the time must be the one the document was indexed under.
        JSONArray logData = new JSONArray();
        try {
            String indexName = LogIndexer.getIndexName(time);
            Map<String, Object> log = CorrNosqlIndexHandler.getDocInfo(indexName, docID, timePack);
            // A missing document raises 16391 here; the catch below rethrows the same code, so
            // callers see one code for missing and failed loads alike.
            if (log == null) {
                throw BaseStatusCode.getBaseStatusCode(16391);
            }
            CorrelationNosqlData.normalizeFieldNames(log, locale);
            for (String key : log.keySet()) {
                JSONObject entry = new JSONObject();
                entry.put("NAME", key);
                // Each value is turned into a string; a null value throws and ends in the same
                // 16391 status.
                entry.put("VALUE", log.get(key).toString());
                logData.put(entry);
            }
            return logData;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Could not load raw log for the log {0}", docID);
            LOGGER.log(Level.FINER, "Exception = {0}", exp);
            throw BaseStatusCode.getBaseStatusCode(16391);
        }
    }

    /**
     * Builds field-name to value pairs from the primary log, one per configured field; a field
     * absent from the log maps to null, and duplicate field names collapse to one entry.
     */
    protected Map<Object, Object> prepareFieldCriteria(Object[] criteriaFields,
                                                              String histID, Map<String, Object> log, TimePack timePack) throws ExecutionException, InterruptedException {
        Map<Object, Object> criteriaMap = new HashMap<>();
        for (Object sharedField : criteriaFields) {
            String field = sharedField.toString();
            criteriaMap.put(field, log.get(field));
        }
        return criteriaMap;
    }

    /**
     * Lists each linked field of the provider with its ID, index name, localized display name and
     * enabled STATUS, reading all three tables from the DataObject loaded by
     * loadCompleteActivityDataObject.
     */
    protected JSONArray getSharedFieldInfo(DataObject dataObject, Locale locale) throws Exception {
        JSONArray jsonArray = new JSONArray();
        Iterator iterator = dataObject.getRows("ActivityRuleLinkedFields");
        while (iterator.hasNext()) {
            JSONObject fieldData = new JSONObject();
            Row linkedFields = (Row) iterator.next();
            Criteria criteria = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"),
                    linkedFields.get("INIT_FIELD_ID"), 0);
            // Finds the index-field row whose FIELD_ID equals this link's INIT_FIELD_ID, matching
            // the join set up in loadCompleteActivityDataObject.
            Row indexField = dataObject.getRow("NoSqlIndexFields", criteria);
            fieldData.put("ID", linkedFields.get("LINKED_FIELD_ID"));
            fieldData.put("INDEX_NAME", indexField.get("FIELD_INDEX_NAME"));
            fieldData.put("DISPLAY_NAME", I18N.getInstance().getBundle(locale).getString(indexField.get("FIELD_DISPLAY_NAME").toString()));
            criteria = new Criteria(Column.getColumn("ActivitySharedFieldStatus", "LINKED_FIELD_ID"),
                    linkedFields.get("LINKED_FIELD_ID"), 0);
            Row row = dataObject.getRow("ActivitySharedFieldStatus", criteria);
            // A linked field with no row in ActivitySharedFieldStatus is reported as disabled.
            boolean status = false;
            if (row != null) {
                status = (boolean) row.get("STATUS");
            }
            fieldData.put("STATUS", status);
            jsonArray.put(fieldData);
        }
        return jsonArray;
    }

    /**
     * Searches the correlation indices in the time pack's range for the ActivityHistory document
     * with this history ID; callers take the first element, so the list must not be empty.
     */
    private List<Map<String, Object>> loadCompleteActivityData(String historyID, TimePack timePack) throws BaseStatusCode {
        try {
            Client client = ((Client) Node.getClient());
            // Time-pack values are milliseconds and are divided by 1000 because the archive
            // manager takes seconds; indices must be restored before the search can read them.
            ArchiveManager.unArchiveIndices(client, timePack.getStartTimeInLong()/1000L,
                    timePack.getEndTimeInLong()/1000L, true, "corr_");
            SearchResponse response = client.prepareSearch(
                    CorrelationUtil.getCorrIndicesInTimeRange(client, timePack))
                    .setQuery(new BoolQueryBuilder().must(QueryBuilders.matchQuery("HISTORY_ID", historyID))
                    .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")))
                    .execute().get();
            List<Map<String, Object>> successHistory = CorrelationUtil.getListFromSearchResponse(response);
            return successHistory;
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during activity history fetch {0}", exp.getMessage());
            LOGGER.log(Level.FINER, "Exception = {0}", exp);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    /**
     * Loads the provider's linked fields joined with their index-field definitions and
     * shared-field status, selecting every column of all three tables so later lookups need no
     * further queries.
     */
    private DataObject loadCompleteActivityDataObject(Long providerID) throws BaseStatusCode {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ActivityRuleLinkedFields"));
            selectQuery.addJoin(new Join("ActivityRuleLinkedFields", "NoSqlIndexFields", new String[]{"INIT_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            selectQuery.addJoin(new Join("ActivityRuleLinkedFields",
                    "ActivitySharedFieldStatus", new String[]{"LINKED_FIELD_ID"},
                    new String[]{"LINKED_FIELD_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("ActivityRuleLinkedFields", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ActivitySharedFieldStatus", "*"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ActivityRuleLinkedFields", "PROVIDER_ID"), providerID, 0);
            selectQuery.setCriteria(criteria);
            return PersistenceDBUtil.getPersistence().get(selectQuery);
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during activity history fetch {0}", exp.getMessage());
            LOGGER.log(Level.FINER, "Exception = {0}", exp);
            throw BaseStatusCode.getBaseStatusCode();
        }
    }

    /**
     * Returns the indexed document of the first initiator flagged primary; IS_PRIMARY is compared
     * as text case-insensitively, so both true and "TRUE" match, and no primary initiator gives
     * null.
     */
    protected Map<String, Object> fetchResolvedLog(List<Map<String, Object>> initiators, TimePack timePack) {
        for (Map<String, Object> initiator : initiators) {
            if (Boolean.valueOf(String.valueOf(initiator.get("IS_PRIMARY")))) {
                return CorrNosqlIndexHandler.getIndexedDocInfo(initiator.get("INDEX").toString(), initiator.get("DOC_ID").toString(), timePack);
            }
        }
        return null;
    }

    /**
     * Maps each index field name to its ACTUAL_DISPLAY_NAME; a repeated index name keeps the last
     * row, and since ConcurrentHashMap rejects nulls, every row needs both columns set.
     */
    protected Map<String, String> getSharedFieldMap(DataObject dataObject) throws DataAccessException {
        Iterator iterator = dataObject.getRows("NoSqlIndexFields");
        Map<String, String> fields = new ConcurrentHashMap<>();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String indexName = (String) row.get("FIELD_INDEX_NAME");
            String displayName = (String) row.get("ACTUAL_DISPLAY_NAME");
            fields.put(indexName, displayName);
        }
        return fields;
    }

    /**
     * Collects the initiator's field values first, then hands them to prepareStatusInfo together
     * with the time and status data.
     */
    private JSONObject loadSessionStatusInfo(DataObject dobj, Locale locale, Map<String, Object> log, String historyID, Long providerID, TimePack timePack, Long start, Long end, ActivityStatus status) throws Exception {
        JSONArray extraFields = getSessionSpecificFieldInfo(locale, historyID, log, dobj, timePack);
        return prepareStatusInfo(historyID, providerID, start, end, extraFields, status, timePack);
    }

    /**
     * Assembles SESSION_INFO; times are shown as value then key of the converted entry, joined by
     * one space.
     */
    private JSONObject prepareStatusInfo(String historyID, Long providerID, Long start, Long end, JSONArray extraFields, ActivityStatus status, TimePack timePack) throws Exception {
        String timeFormat = "%s %s";
        JSONObject sessionInfo = new JSONObject();
        sessionInfo.put("EXTRA_FIELDS", extraFields);
        sessionInfo.put("HISTORY_ID", historyID);
        Map.Entry<String, String> startTime = ActivityUtil.convertUnixTimeToDateTime(start, timePack.getTimeZone());
        sessionInfo.put("INIT_TIME", String.format(timeFormat, startTime.getValue(), startTime.getKey()));
        JSONObject statusData = null;
        // A stored INITIATED status may be stale, so the current status, and possibly an END_TIME,
        // are fetched from getCurrentActivityStatus before being shown.
        if (status == ActivityStatus.INITIATED) {
            statusData = (JSONObject) getCurrentActivityStatus(ImmutableList.of(historyID), timePack).get(historyID);
            status = ActivityStatus.getStatus(statusData.getLong("STATUS"));
        }
        sessionInfo.put("STATUS", ActivityDataTransformUtil.prepareStatusObject(status));
        // Elapsed time is shown only for sessions still INITIATED or LOCKED after the refresh, in
        // milliseconds from start until now; Calendar millis are epoch-based, so the time zone
        // does not change the difference.
        if (status == ActivityStatus.INITIATED || status == ActivityStatus.LOCKED) {
            Long elapsedTime = Calendar.getInstance(timePack.getTimeZone()).getTimeInMillis() - start;
            // A disabled provider, or a start time in the future giving a non-positive difference,
            // shows "-" instead of a number.
            if ((ActivityUtil.getProviderStatus(providerID) == CorrelationStatus.ENABLE) && elapsedTime > 0) {
                sessionInfo.put("ELAPSED_TIME", elapsedTime);
            } else {
                sessionInfo.put("ELAPSED_TIME", "-");
            }
        }
        // An END_TIME from the live status overrides the end time stored in the history document.
        if (statusData != null && statusData.has("END_TIME")) {
            end = statusData.getLong("END_TIME");
        }
        if (end != null) {
            Map.Entry<String, String> endTime = ActivityUtil.convertUnixTimeToDateTime(end, timePack.getTimeZone());
            sessionInfo.put("END_TIME", String.format(timeFormat, endTime.getValue(), endTime.getKey()));
            sessionInfo.put("DURATION", ActivityUtil.getDefaultDurationString(start, end));
        } else {
            sessionInfo.put("END_TIME", "-");
            sessionInfo.put("DURATION", "-");
        }
        return sessionInfo;
    }

    /**
     * Returns one single-key object per shared field found in the log, keyed by the localized
     * display name; order follows the map's iteration order, and fields missing from the log are
     * only logged at FINE.
     */
    protected JSONArray getSessionSpecificFieldInfo(Locale locale, String histID, Map log,
                                                    DataObject dobj, TimePack timePack) throws Exception {

        JSONArray extraFields = new JSONArray();
        for (Map.Entry<String, String> field : getSharedFieldMap(dobj).entrySet()) {
            JSONObject entry = new JSONObject();
            String displayName = I18N.getInstance().getBundle(locale).getString(field.getValue());
            if (log != null && log.containsKey(field.getKey())) {
                entry.put(displayName, log.get(field.getKey()));
                extraFields.put(entry);
            } else {
                LOGGER.log(Level.FINE, "Primary action contains insufficient field information.");
            }
        }
        return extraFields;
    }

    /**
     * With OTHERS among the exclusions, the query switches to listing wanted severities: for
     * defaults of four with OTHERS and one more excluded, only the remaining two are matched;
     * otherwise each excluded severity is ruled out directly. Windows and unix clauses are joined
     * as should clauses.
     */
    private BoolQueryBuilder prepareSeverityQuery(Set<WindowsLogSeverityConstants> excludedSeverities) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().queryName("Severities");
        if (excludedSeverities.contains(WindowsLogSeverityConstants.OTHERS)) {
            // Sets.difference gives a live view of the defaults not excluded; it is read once at
            // once, so later changes to either set do not matter.
            Set<WindowsLogSeverityConstants> interestedSevs = Sets.difference(ActivityUtil.getDefaultSeverities(), excludedSeverities);
            queryBuilder.should(loadWinSeverityQuery(interestedSevs, true));
            queryBuilder.should(loadUnixSeverityQuery(interestedSevs, true));
        } else {
            queryBuilder.should(loadWinSeverityQuery(excludedSeverities, false));
            queryBuilder.should(loadUnixSeverityQuery(excludedSeverities, false));
        }
        return queryBuilder;
    }

    /**
     * Restricts to windows hosts, then either requires at least one listed severity (include mode)
     * or forbids every listed one (exclude mode), comparing against each constant's getValue().
     */
    private BoolQueryBuilder loadWinSeverityQuery(Set<WindowsLogSeverityConstants> interestedSevs, boolean shouldInclude) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(QueryBuilders.termQuery("HOSTTYPE", "windows"));
        if (shouldInclude) {
            queryBuilder.minimumShouldMatch(1);
        }
        for (WindowsLogSeverityConstants needed : interestedSevs) {
            if (shouldInclude) {
                queryBuilder.should(QueryBuilders.termQuery("SEVERITY", needed.getValue()));
            } else {
                queryBuilder.mustNot(QueryBuilders.termQuery("SEVERITY", needed.getValue()));
            }
        }
        return queryBuilder;
    }

    /**
     * Same shape as the windows clause for unix hosts, but each windows severity is first expanded
     * into its set of syslog severities.
     */
    private BoolQueryBuilder loadUnixSeverityQuery(Set<WindowsLogSeverityConstants> interestedSevs, boolean shouldInclude) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(QueryBuilders.termQuery("HOSTTYPE", "unix"));
        queryBuilder.minimumNumberShouldMatch(1);
        for (WindowsLogSeverityConstants needed : interestedSevs) {
            // One windows severity may map to several syslog severities, and each of them becomes
            // its own term clause.
            Set<SyslogSeverityConstants> sysLogSev = ActivityUtil.getUnixSeverityFromWinSeverity(needed);
            if (shouldInclude) {
                sysLogSev.forEach(sev -> queryBuilder.should(QueryBuilders.termQuery("SEVERITY", sev.getValue())));
            } else {
                sysLogSev.forEach(sev -> queryBuilder.mustNot(QueryBuilders.termQuery("SEVERITY", sev.getValue())));
            }
        }
        return queryBuilder;
    }

    /**
     * Builds a relative search-page path with the query and the start and end milliseconds
     * URL-encoded as UTF-8.
     */
    private String prepareURL(String serverName, Integer serverPort, String query, Long start, Long end, TimeZone timeZone) {
        try {
            StringBuilder urlBuilder = new StringBuilder("/event/index2.do?url=emberapp#/search?");
            urlBuilder.append("fromTab=correlation");
            urlBuilder.append("&basicCriteria=");
            urlBuilder.append(URLEncoder.encode(query, "UTF-8"));
            urlBuilder.append("&startTime=");
            urlBuilder.append(URLEncoder.encode(start.toString(), "UTF-8"));
            urlBuilder.append("&endTime=");
            urlBuilder.append(URLEncoder.encode(end.toString(), "UTF-8"));
            return urlBuilder.toString();
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during search query url preparation");
            LOGGER.log(Level.FINER, "Exception = {0}", exp);
            // Returns null when encoding fails, so callers can store a null LINK.
            return null;
        }
    }

    /**
     * Builds the search-page query text: each field becomes (field = "value"); a list value
     * becomes an OR group, so {F: [a, b]} gives ( (F = "a") OR (F = "b") ); fields are joined with
     * AND in HashMap order.
     */
    protected String prepareQuery(Map<Object, Object> criteria, Set<WindowsLogSeverityConstants> excludedSeverities) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Object, Object> entry : criteria.entrySet()) {
            String fieldName = entry.getKey().toString();
            Object value = entry.getValue();
            String query = null;
            if (value instanceof List) {
                for (Object ent : (List<Object>) value) {
                    if (query == null) {
                        query =  String.format("(%s = \"%s\")", fieldName, ent);
                    } else {
                        query = query + String.format(" OR (%s = \"%s\")", fieldName, ent);
                    }
                }
                query = String.format("( %s )", query);
            } else {
                query = String.format("(%s = \"%s\")", fieldName, value);
            }
            if (builder.toString().isEmpty()) {
                builder.append(query);
            } else {
                builder.append(" AND ").append(query);
            }
        }

        // Severity text follows prepareSeverityQuery's rule: with OTHERS excluded, wanted
        // severities are ORed as SEVERITY = ...; otherwise excluded ones are ANDed as SEVERITY !=
        // ....
        StringBuilder severities = new StringBuilder();
        if (excludedSeverities.contains(WindowsLogSeverityConstants.OTHERS)) {
            Set<WindowsLogSeverityConstants> interestedSevs = Sets.difference(ActivityUtil.getDefaultSeverities(), excludedSeverities);
            for (WindowsLogSeverityConstants needed : interestedSevs) {
                // Here severities are written with the enum's toString, while the Elasticsearch
                // clauses use getValue().
                String query = String.format("(SEVERITY = \"%s\")", needed);
                if (severities.toString().isEmpty()) {
                    severities.append(query);
                } else {
                    severities.append(" OR ").append(query);
                }
            }
        } else {
            for (WindowsLogSeverityConstants notNeeded : excludedSeverities) {
                String query = String.format("(SEVERITY != \"%s\")", notNeeded);
                if (severities.toString().isEmpty()) {
                    severities.append(query);
                } else {
                    severities.append(" AND ").append(query);
                }
            }
        }

        // The whole severity group is added in parentheses only when it is not empty.
        if (!severities.toString().isEmpty()) {
            builder.append(" AND ( ").append(severities.toString()).append(" )");
        }
        return builder.toString();
    }


    /**
     * Returns the keys of the PRIMARY aggregation buckets, up to ten values of the requested
     * field; the request must carry AGGREGATION for that aggregation to exist.
     */
    public JSONArray getUserSessionDeviceDetails(JSONObject requestJson, Locale locale)
            throws JSONException, BaseStatusCode {
        JSONObject reqData = requestJson.getJSONObject("REQUEST_FIELDS");
        JSONArray result = new JSONArray();

        SearchResponse response = getSessionLogDataInTimeRange(reqData, getSessionSuccessEntriesInTimeRange(reqData));
        if(response != null){
            // A null response, meaning no log indices in range or a failed search, gives an empty
            // array.
            Terms uNames = response.getAggregations().get(PRIMARY);
            for (Terms.Bucket bucket : uNames.getBuckets()) {
                result.put(bucket.getKey());
            }
        }

        return result;
    }


    /**
     * Returns ACTIVITY_TIMINGS for the sessions in range, with overlap entries added, and sets
     * NO_DATA when the log search returned nothing.
     */
    public JSONObject getUserSessionDetails(JSONObject requestJson, Locale locale)
            throws JSONException, BaseStatusCode {
        JSONObject reqData = requestJson.getJSONObject("REQUEST_FIELDS");

        JSONObject result = new JSONObject();

        List<Map<String, Object>> activitySuccessEntriesInRange = getSessionSuccessEntriesInTimeRange(reqData);
        // Passes reqData on, which getSessionLogDataInTimeRange may change by moving START_DATE
        // earlier.
        SearchResponse sessionLogsInRange = getSessionLogDataInTimeRange(reqData, activitySuccessEntriesInRange);
        JSONArray sessionTimings = new JSONArray();
        if (sessionLogsInRange != null) {
            sessionTimings = getSessionTimingForHits(activitySuccessEntriesInRange, sessionLogsInRange, reqData.getLong("PROVIDER_ID"));
        } else {
            result.put("NO_DATA", true);
        }
        result.put("ACTIVITY_TIMINGS", sessionTimings);

        return result;
    }

    /**
     * Finds the provider's primary ActivityHistory entries in the date range across every
     * correlation index.
     */
    private List<Map<String, Object>> getSessionSuccessEntriesInTimeRange(JSONObject filterFields) throws JSONException {
        BoolQueryBuilder queryBuilder = new BoolQueryBuilder()
                .must(QueryBuilders.matchQuery("PROVIDER_ID", filterFields.get("PROVIDER_ID")))
                .must(QueryBuilders.matchQuery("IS_PRIMARY",true))
                .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"));

        QueryBuilder timeCriteria = ActivityUtil.getHistoryCriteriaInRange(filterFields.getLong("START_DATE"), filterFields.getLong("END_DATE"));

        queryBuilder.must(timeCriteria);

        Client client = Node.getClient();
        HashSet<String> correlationIndices = ElasticUtils.getIndicesSet(client, "corr_");
        // Restores every correlation index, not only those in range, before searching all of them.
        ArchiveManager.unArchiveIndices(correlationIndices.toArray(new String[correlationIndices.size()]));
        // At most 2000 history entries are returned, so more sessions than that in range are
        // dropped.
        SearchResponse response = client.prepareSearch(correlationIndices.toArray(new String[correlationIndices.size()])).setQuery(queryBuilder).setSize(2000).execute().actionGet();

        List<Map<String, Object>> responseList = new ArrayList<>();
        responseList.addAll(CorrelationUtil.getListFromSearchResponse(response));
        return responseList;
    }

    /**
     * Searches raw logs tagged with any of the given history IDs, optionally narrowed by USERNAME
     * and HOSTNAME, and returns null when no log index covers the range or the search fails.
     */
    private SearchResponse getSessionLogDataInTimeRange(JSONObject filterFields, List<Map<String, Object>> activitySuccessEntriesInRange)
            throws JSONException, BaseStatusCode {

        Iterator<Map<String, Object>> iterator = activitySuccessEntriesInRange.iterator();
        ArrayList<String> activityHistoryIds = new ArrayList<>();
        while (iterator.hasNext()) {
            Map<String, Object> activitySuccessRow = iterator.next();
            activityHistoryIds.add((String)activitySuccessRow.get("HISTORY_ID"));
            // Moves START_DATE back to the earliest session start, so logs of sessions that began
            // before the requested range are still found; this writes into the caller's JSON
            // object.
            if((Long)activitySuccessRow.get("HISTORY_START_TIME") < filterFields.getLong("START_DATE")) {
                filterFields.put("START_DATE", activitySuccessRow.get("HISTORY_START_TIME"));
            }
        }

        RangeQueryBuilder timeRange = QueryBuilders.rangeQuery("TIME").gte(filterFields.getLong("START_DATE")).to(filterFields.getLong("END_DATE"));
        // A terms filter on the provider's history field keeps only logs tied to the listed
        // sessions; an empty list matches no logs.
        BoolQueryBuilder filterQuerys = QueryBuilders.boolQuery().filter(QueryBuilders.termsQuery(ActivityUtil.getProviderIndexFieldName(filterFields.getLong("PROVIDER_ID")), activityHistoryIds));
        if (filterFields.has("USERNAME")) {
            filterQuerys.filter(QueryBuilders.termQuery("USERNAME", filterFields.optString("USERNAME", null)));
        }
        if (filterFields.has("HOSTNAME")) {
            filterQuerys.filter(QueryBuilders.termQuery("HOSTNAME", filterFields.optString("HOSTNAME", null)));
        }

        BoolQueryBuilder collectiveCriteria = QueryBuilders.boolQuery().filter(timeRange).filter(filterQuerys);
        // Index names are chosen with the range in seconds; with none found, no search is made and
        // null is returned.
        HashSet<String> indices = LogSearchUtils.getIndicesInRange(LogIndexer.getLogIndicesSet(), filterFields.getLong("START_DATE") / 1000L, filterFields.getLong("END_DATE") / 1000L);
        if (indices.size() == 0) {
            return null;
        }
        SearchRequestBuilder builder = Node.getClient().prepareSearch().setSize(2000).setIndices(indices.toArray(new String[indices.size()])).setQuery(collectiveCriteria);

        // Only the history field is fetched when a HOSTNAME filter is set; otherwise HOSTNAME is
        // fetched as well so sessions can be mapped to devices.
        if (filterFields.has("HOSTNAME")) {
            builder.setFetchSource(ActivityUtil.getProviderIndexFieldName(filterFields.getLong("PROVIDER_ID")), null);
        } else {
            builder.setFetchSource(new String[]{ActivityUtil.getProviderIndexFieldName(filterFields.getLong("PROVIDER_ID")), "HOSTNAME"}, null);
        }

        // Log indices are restored after the index list is computed but before the search runs.
        ArchiveManager.unArchiveIndices(Node.getClient(), filterFields.getLong("START_DATE")/1000L, filterFields.getLong("END_DATE")/1000L, true, "logs_");

        // The aggregation is added only when requested; FIELD is a code resolved through
        // ActivityFieldConstants into an index field name.
        if (filterFields.has("AGGREGATION")) {
            JSONObject aggregationData = filterFields.getJSONObject("AGGREGATION");
            int aggField =  aggregationData.getInt("FIELD");
            String aggFieldName = ActivityFieldConstants.getResolvedField(ActivityFieldConstants.get(aggField));

            TermsAggregationBuilder aggregation = AggregationBuilders.terms(PRIMARY).field(aggFieldName).size(10);
            builder.addAggregation(aggregation);
        }

        try {
            return builder.execute().get();
        } catch (InterruptedException | ExecutionException exp) {
            LOGGER.log(Level.WARNING, "Error occurred during elastic search {0}", exp);
            exp.printStackTrace();
            return null;
        }
    }

    /**
     * Joins the history entries with the found logs: only sessions with at least one matching log
     * are kept, each carrying its start, end and host name.
     */
    private JSONArray getSessionTimingForHits(List<Map<String, Object>> activitySuccessEntries, SearchResponse sessionLogsSearchResponse, Long providerID) throws JSONException {

        SearchHits searchHits = sessionLogsSearchResponse.getHits();
        Map<String, String> filteredHistoryIdToDeviceName = new HashMap<>();
        Iterator<SearchHit> searchHitIterator=searchHits.iterator();
        while (searchHitIterator.hasNext()){
            Map<String, Object> log= searchHitIterator.next().getSource();
            String historyID = (String)log.get(ActivityUtil.getProviderIndexFieldName(providerID));
            String deviceName = (String)log.get("HOSTNAME");
            // Several logs of one session collapse to one entry; the last hit read supplies its
            // host name.
            filteredHistoryIdToDeviceName.put(historyID, deviceName);
        }

        Iterator<Map<String, Object>> iterator = activitySuccessEntries.iterator();
        ArrayList<JSONObject> sessionTimings = new ArrayList<>();
        while (iterator.hasNext()) {
            Map<String, Object> activitySuccessRow = iterator.next();
            String rowHistoryID = (String)activitySuccessRow.get("HISTORY_ID");
            if (filteredHistoryIdToDeviceName.containsKey(rowHistoryID)) {
                sessionTimings.add(
                        new JSONObject()
                                .put("START_TIME", activitySuccessRow.get("HISTORY_START_TIME"))
                                .put("END_TIME", activitySuccessRow.get("HISTORY_END_TIME"))
                                .put("HOSTNAME", filteredHistoryIdToDeviceName.get(rowHistoryID))
                );
            }
        }
        if(sessionTimings.size() > 0) {
            processSessionOverlaps(sessionTimings);
        }

        JSONArray sessionTimingData = new JSONArray(sessionTimings);
        return sessionTimingData;
    }

    /**
     * Sorts sessions by start and appends overlap entries to the same list, so the output holds
     * the sorted sessions followed by overlap objects. Example: A [0,10], B [5,8], C [7,12] give
     * one overlap [5,10] listing A, B and C.
     */
    private static void processSessionOverlaps(ArrayList<JSONObject> sessionTimings) throws JSONException {
        /* sort sessions by start time */
        Collections.sort(sessionTimings, new Comparator<JSONObject>(){
            @Override
            public int compare(JSONObject firstObj, JSONObject secObj) {
                try {
                    long firstObjStart = firstObj.getLong("START_TIME");
                    long secObjStart = secObj.getLong("START_TIME");
                    return Long.compare(firstObjStart, secObjStart);
                } catch (JSONException ex) {
                    return 0;
                }
            }

        });

        // maxOverLapped holds the last index already placed in an overlap group, so later sessions
        // of that group are not grouped again.
        int maxOverLapped = 0;
        int n = 0;
        int overLapStartIndex = 0;
        // Sessions without END_TIME are treated as ending now, read once so every comparison uses
        // the same instant.
        long longCurrentTime = System.currentTimeMillis();
        long overlapStart = 0L;
        long overlapEnd = 0L;
        long greaterEnd = 0L;
        ArrayList<JSONObject> overlapSessionsList = new ArrayList<>();
        for (int i = 0; i < sessionTimings.size(); i++)   {
            // Starts scanning after the last grouped index: with maxOverLapped 2 and i 1, n is 2,
            // so index 3 is checked next; n never drops below 1.
            n = maxOverLapped - i + 1;
            if (n < 1) {
                n = 1;
            }

        /*Loop for equal start times and filtering already overlapped session*/
            while (i + n < sessionTimings.size() && sessionTimings.get(i + n).getLong("START_TIME") <= sessionTimings.get(i).optLong("END_TIME", longCurrentTime)) {
                // Session i+n starts before session i ends, so a group opens at i+n's start,
                // ending at the smaller of the two ends, with the larger kept as greaterEnd.
                overLapStartIndex = i + n;
                overlapStart = sessionTimings.get(i + n).getLong("START_TIME");
                overlapEnd = (sessionTimings.get(i).optLong("END_TIME", longCurrentTime) < sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime)) ? sessionTimings.get(i).optLong("END_TIME", longCurrentTime) : sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime);
                greaterEnd = (sessionTimings.get(i).optLong("END_TIME", longCurrentTime) > sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime)) ? sessionTimings.get(i).optLong("END_TIME", longCurrentTime) : sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime);
                n++;

                // Further sessions join while they start before overlapEnd; overlapEnd stays the
                // second-greatest end in the group, the last moment at which two sessions are
                // still active.
                while(i + n < sessionTimings.size() && sessionTimings.get(i + n).getLong("START_TIME") <= overlapEnd){
                    if(sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime) > greaterEnd){
                        // A new greatest end pushes the old greatest down to overlapEnd; an end
                        // between the two just raises overlapEnd.
                        overlapEnd = greaterEnd;
                        greaterEnd  = sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime);
                    }
                    else if(sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime) > overlapEnd){
                        overlapEnd  = sessionTimings.get(i + n).optLong("END_TIME", longCurrentTime);
                    }
                    n++;
                }
                // Group members i+n from overLapStartIndex to i+n-1, plus session i, become one or
                // two overlap objects.
                overlapSessionsList.addAll(formOverlapObject(sessionTimings, overLapStartIndex, i + n - 1, i, overlapStart, overlapEnd));
                // Remembers the group's last index so later iterations of i skip its members.
                maxOverLapped = i + n - 1;
            }
        }

        sessionTimings.addAll(overlapSessionsList);
    }

    /**
     * Builds the overlap entry for one group: session currentIndex plus sessions startIndex to
     * endIndex, with the given range, marked IS_OVERLAPPED. A running member splits the entry into
     * a closed part and a live part.
     */
    private static ArrayList<JSONObject> formOverlapObject(ArrayList<JSONObject> sessionTimings, int startIndex, int endIndex, int currentIndex, long startTime, long endTime) throws JSONException {

        ArrayList<JSONObject> overlapObjectList = new ArrayList<>();
        JSONObject overlapObject = new JSONObject();
        JSONObject splittedOverlapObject = null;

        overlapObject.put("START_TIME", startTime);
        overlapObject.put("END_TIME", endTime);
        overlapObject.put("IS_OVERLAPPED", true);

        JSONArray overlappedSessions = new JSONArray();
        overlappedSessions.put(sessionTimings.get(currentIndex));

        // When the first session itself has no END_TIME, the whole overlap is live and no split is
        // made.
        boolean isOverlapInLive = !sessionTimings.get(currentIndex).has("END_TIME");

        if(!isOverlapInLive) {
            for (int i = startIndex; i <= endIndex; i++) {
                if (sessionTimings.get(i).has("END_TIME")) {
                    overlappedSessions.put(sessionTimings.get(i));
                } else {
                    // At the first running member, the closed overlap is cut to end at its start,
                    // and a live overlap from that start to the group end is made. Example: A
                    // [0,10], B [5,8], running C starting at 7 give [5,7] with A and B, and live
                    // [7,10] with A, B and C.
                    Long splittedStartTime = sessionTimings.get(i).getLong("START_TIME");
                    overlapObject.put("END_TIME", splittedStartTime);

                    splittedOverlapObject = new JSONObject();
                    splittedOverlapObject.put("START_TIME", splittedStartTime);
                    splittedOverlapObject.put("END_TIME", endTime);
                    splittedOverlapObject.put("IS_OVERLAPPED", true);
                    splittedOverlapObject.put("IS_OVERLAP_IN_LIVE", true);

                    JSONArray splittedOverlappedSessions = new JSONArray();
                    for (int beforeSplitItemIndex = 0; beforeSplitItemIndex < overlappedSessions.length(); beforeSplitItemIndex++) {
                        // Only sessions gathered so far that are still active at the split point
                        // are carried into the live part.
                        if (((JSONObject) overlappedSessions.get(beforeSplitItemIndex)).getLong("END_TIME") >= splittedStartTime) {
                            splittedOverlappedSessions.put(overlappedSessions.get(beforeSplitItemIndex));
                        }
                    }
                    for (int splittedOverlapIndex = i; splittedOverlapIndex <= endIndex; splittedOverlapIndex++) {
                        splittedOverlappedSessions.put(sessionTimings.get(splittedOverlapIndex));
                    }
                    splittedOverlapObject.put("SESSION_DETAILS", splittedOverlappedSessions);
                    // Members after the running one go only to the live part, so the loop stops
                    // here.
                    break;
                }
            }
            overlapObject.put("SESSION_DETAILS", overlappedSessions);
        }

        else{
            // Live case: every member is listed and the entry is flagged IS_OVERLAP_IN_LIVE.
            for (int i = startIndex; i <= endIndex; i++) {
                overlappedSessions.put(sessionTimings.get(i));
            }
            overlapObject.put("IS_OVERLAP_IN_LIVE", true);
            overlapObject.put("SESSION_DETAILS", overlappedSessions);
        }

        overlapObjectList.add(overlapObject);

        // The list holds one entry, or two when a running member caused a split.
        if (splittedOverlapObject != null){
            overlapObjectList.add(splittedOverlapObject);
        }
        return  overlapObjectList;
    }

}
