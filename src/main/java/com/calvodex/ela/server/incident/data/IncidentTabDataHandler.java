/*
 * Stores and reads the tabs of an incident (evidence, notes and activity) as JSON documents in
 * Elasticsearch indices whose names start with "incident_", with the index for each record chosen
 * from a time value. On the write path, saveCommonTabData stamps the incident id, time, tab name
 * and user onto a JSON object, the caller adds tab-specific fields, and indexData writes the
 * record to the index derived from that time. On the read path, prepareAndGet builds an
 * incident/tab/time query and getESSearchResult unarchives and picks the indices for the range and
 * applies paging and sorting. Each hit is then turned into display form by formatActivityData or
 * resolveIncidentData. getEsData fetches single documents, waiting one bulk flush interval and
 * retrying once when a document is not yet visible; deletion and the evidence cap query the same
 * index family.
 */
package com.calvodex.ela.server.incident.data;

import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.nf.incident.workflow.ELAIncidentWFHandler;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.incident.constant.ELAIncidentConstants;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.dae.deletion.DeleteFromES;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.FastDateFormat;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentTabDataHandler {

    private static final Logger LOGGER = Logger.getLogger(IncidentTabDataHandler.class.getName());

    /**
     * Stores the given log data as LOG evidence obtained from ALERT; the caller's logData object
     * itself receives the common and evidence fields and is then indexed, so the caller sees those
     * additions after the call.
     */
    public static void saveEvidenceDirectly(Long userId, Long incidentId, Long indexTime, Locale locale, JSONObject logData) throws JSONException, BaseStatusCode {
        JSONObject incidentData = saveCommonTabData("EVIDENCE", incidentId, userId, indexTime, logData);
        incidentData.put("TYPE_OF_EVIDENCE", ELAIncidentConstants.EvidenceType.LOG.name());
        incidentData.put("LOG_OBTAINED_FROM", "ALERT");
        indexData(incidentData.toString(), indexTime);
    }

    /**
     * Returns every record written. When requestFileData is given, exactly one FILE evidence
     * record is stored; otherwise one LOG evidence record is stored per ID_LIST entry, plus copies
     * of any threshold records those logs reference.
     */
    public static JSONArray saveEvidence(Long userId, Long incidentId, Long indexTime, TimeZone timeZone, Locale locale, JSONObject evidenceRequest, Object requestFileData, boolean isTriggeredFromRule) throws JSONException, BaseStatusCode {

        JSONArray idArr = evidenceRequest.optJSONArray("ID_LIST");

        // The number of requested IDs is added to the stored evidence count before anything is
        // written, so a batch that would cross the cap is rejected whole; saves triggered from a
        // rule skip this check entirely.
        if (!isTriggeredFromRule && hasEvidenceLimitReached(incidentId, idArr.length())) {
            throw BaseStatusCode.getBaseStatusCode(7431, ProductBundle.getInstance().getString("ads.incident.add.limit_reached"));
        }
        JSONArray responseArr = new JSONArray();

        // Only a FILE record with an empty FILE_LOCATION is indexed here; the file content itself
        // is not written by this method.
        if (requestFileData != null) {

            JSONObject incidentData = saveCommonTabData("EVIDENCE", incidentId, userId, indexTime, null);
            incidentData.put("TYPE_OF_EVIDENCE", ELAIncidentConstants.EvidenceType.FILE.name());
            incidentData.put("FILE_LOCATION", "");
            responseArr.put(incidentData);
            indexData(incidentData.toString(), indexTime);
        } else {

            // These three request values apply to every ID in the list. optLong yields 0 when
            // LOG_TIME is absent, and getEsData then expects each ID in the "indexName###docId"
            // form instead of deriving the index from the time.
            String logObtainedFrom = evidenceRequest.optString("LOG_OBTAINED_FROM", "ALERT");
            Long logTime = evidenceRequest.optLong("LOG_TIME");
            Boolean isEsId = evidenceRequest.optBoolean("isEsId");
            for (int i = 0; i < idArr.length(); i++) {

                JSONObject evidenceObj = idArr.getJSONObject(i);
                JSONObject incidentData = saveCommonTabData("EVIDENCE", incidentId, userId, indexTime, null);
                incidentData.put("TYPE_OF_EVIDENCE", ELAIncidentConstants.EvidenceType.LOG.name());
                incidentData.put("LOG_OBTAINED_FROM", logObtainedFrom);

                // Entries marked WORKBENCH already carry their log fields, so they are copied as
                // they are; all other entries are treated as references and fetched from
                // Elasticsearch by their ID.
                if (!"WORKBENCH".equals(evidenceObj.optString("LOG_OBTAINED_FROM", null))) {

                    String indexId = evidenceObj.optString("ID", null);
                    Map<String, Object> logData = getEsData(indexId, logTime, isEsId);

                    if (logData.containsKey("configuredThreshold") && logData.containsKey("thresholdData")) {
                        // Copy the referenced threshold records into the incident index
                        JSONObject thresholdDataObj = new JSONObject(logData.get("thresholdData").toString());
                        // thresholdData holds an "id" array of threshold records; each is copied
                        // into the incident index for indexTime and its id replaced by the copy's
                        // "indexName###uuid", so the stored evidence points at copies that live
                        // alongside it.
                        JSONArray thrIds = thresholdDataObj.optJSONArray("id");
                        JSONArray newThrIds = new JSONArray();
                        String indexName = LogIndexer.getIndexName(DAEUtils.IndexType.INCIDENTINDEX, "incident_", indexTime);
                        for (int j = 0; j < thrIds.length(); j++) {
                            String thrId = thrIds.optString(j);
                            // Threshold ids are looked up as UUIDs (isEsId true) in the index
                            // derived from logTime, not in the one the evidence log came from.
                            JSONObject thresholdData = new JSONObject(getEsData(thrId, logTime, true));
                            // The copied threshold record is added to the response before the
                            // evidence record that references it, so callers receive both kinds of
                            // record in one array.
                            responseArr.put(thresholdData);

                            // A fresh UUID is written into ESID so that the reference built below
                            // can find this exact copy; with two ids "a" and "b" the array becomes
                            // two entries of the form indexName###uuid.
                            String uuid = UUID.randomUUID().toString();
                            thresholdData.put("ESID", uuid);
                            LogIndexer.indexRecord(indexName, thresholdData.toString());
                            newThrIds.put(indexName + "###" + uuid);
                        }
                        thresholdDataObj.put("id", newThrIds);
                        logData.put("thresholdData", thresholdDataObj.toString());
                    }

                    // Fields from the fetched log are put after the common fields, so any
                    // same-named key in the source, such as LOG_OBTAINED_FROM, replaces the value
                    // set above.
                    for (String key : logData.keySet()) {
                        incidentData.put(key, logData.get(key));
                    }
                } else {
                    for (String key : evidenceObj.keySet()) {
                        incidentData.put(key, evidenceObj.get(key));
                    }
                }
                responseArr.put(incidentData);
                indexData(incidentData.toString(), indexTime);
            }
        }
        return responseArr;
    }

    /**
     * Reads evidence that has not been saved to an incident yet: logTime 0 forces each ID to be
     * split as "indexName###docId", and isEsId false makes getEsData use a direct get by document
     * id.
     */
    public static JSONArray getUnsavedEvidenceData(JSONObject request) throws JSONException {

        JSONArray resultArr = new JSONArray();

        JSONArray idArr = request.getJSONArray("EVIDENCE_ID");
        for (int i = 0; i < idArr.length(); i++) {

            JSONObject idObj = idArr.getJSONObject(i);
            String id = idObj.optString("ID", null);
            Map<String, Object> resultMap = getEsData(id, 0L, false);
            resultMap.put("INCIDENT_UUID", id);
            resultMap.put("ID", id);
            // True only when the source document has a configuredThreshold field; the same flag is
            // computed for saved records in prepareAndGet.
            resultMap.put("IS_THRESHOLD_INCIDENT", resultMap.containsKey("configuredThreshold"));
            resultMap.put("LOG_OBTAINED_FROM", idObj.optString("LOG_OBTAINED_FROM"));
            resultMap.put("TYPE_OF_EVIDENCE", idObj.optString("TYPE_OF_EVIDENCE"));

            // When the source has no MESSAGE, the first field of DEFAULT_MESSAGE_FIELDS that is
            // present, in array order, supplies it; if none is present, MESSAGE stays absent and
            // the empty initial string is never stored.
            if (!resultMap.containsKey("MESSAGE")) {
                String message = "";
                for (int j = 0; j < ElasticUtils.DEFAULT_MESSAGE_FIELDS.length; j++) {
                    String msgFld = ElasticUtils.DEFAULT_MESSAGE_FIELDS[j];
                    if (resultMap.containsKey(msgFld)) {
                        message = resultMap.get(msgFld).toString();
                        resultMap.put("MESSAGE", message);
                        break;
                    }
                }
            }

            resultArr.put(new JSONObject(resultMap));
        }

        return resultArr;
    }

    /**
     * Returns the raw record as indexed, with INCIDENT_TIME still in epoch milliseconds and
     * INCIDENT_ADDED_BY still a user id.
     */
    public static JSONObject saveNotes(Long userId, Long incidentId, Long indexTime, String note) throws JSONException {
        JSONObject incidentData = saveCommonTabData("NOTES", incidentId, userId, indexTime, null);
        incidentData.put("TEXT", note);
        indexData(incidentData.toString(), indexTime);
        return incidentData;
    }

    /**
     * Each NOTES_LIST entry becomes its own record sharing the same indexTime, and the response
     * holds the display form built with the locale's bundle and the display date format, unlike
     * the single-note overload.
     */
    public static JSONArray saveNotes(Long userId, Long incidentId, Long indexTime, TimeZone timeZone, Locale locale, JSONObject notesRequest, Object requestObject) throws JSONException {
        JSONArray responseArr = new JSONArray();
        ResourceBundle rb = ProductBundle.getInstance().getBundle(locale);
        JSONArray notesArr = notesRequest.optJSONArray("NOTES_LIST");
        for (int i = 0; i < notesArr.length(); i++) {
            JSONObject notesData = notesArr.getJSONObject(i);//eachnote data
            String note = notesData.optString("TEXT");//getnote
            JSONObject incidentData = saveNotes(userId, incidentId, indexTime, note);
            JSONObject resolvedData = resolveIncidentData(incidentData, timeZone, DateFormatUtil.getDisplayDateformat(), rb);
            responseArr.put(resolvedData);
        }
        return responseArr;
    }

    public static JSONObject saveActivity(Long userId, Long incidentId, String activityName, Long incidentCreationTime, String oldValue, String newValue) throws JSONException {
        // The record time is taken as now, which places it in the current incident index and
        // inside the creation-to-now range that prepareAndGet searches.
        Long indexTime = System.currentTimeMillis();
        JSONObject incidentData = saveCommonTabData("ACTIVITY", incidentId, userId, indexTime, null);
        incidentData.put("ACTIVITY_OLD_VALUE", oldValue);
        incidentData.put("ACTIVITY_NEW_VALUE", newValue);
        incidentData.put("ACTIVITY_NAME", activityName);
        indexData(incidentData.toString(), indexTime);
        return incidentData;
    }

    /**
     * Mutates and returns the passed object, or a new one when it is null. prepareAndGet relies on
     * these fields: INCIDENT_ID as a term, ADSF_INCIDENT_TAB as a match and INCIDENT_TIME as a
     * range. The user name is stored so display code can fall back to it when a later lookup by id
     * returns null.
     */
    public static JSONObject saveCommonTabData(String tabDataProviderOperation, Long incidentId, Long userId, Long indexTime, JSONObject incidentData) throws JSONException {
        if (incidentData == null) {
            incidentData = new JSONObject();
        }
        incidentData.put("INCIDENT_ID", incidentId);
        incidentData.put("INCIDENT_TIME", indexTime);
        incidentData.put("ADSF_INCIDENT_TAB", tabDataProviderOperation);
        incidentData.put("INCIDENT_ADDED_BY", userId);
        incidentData.put("INCIDENT_ADDED_BY_USER_NAME", TechnicianUtil.getUserName(userId));
        return incidentData;
    }

    public static JSONArray prepareAndGet(JSONObject request, Long incidentId, Long incidentCreationTime, String tabDataProviderOperation, Long userId, Locale locale, TimeZone timeZone, String dateFormat) throws JSONException {
        ResourceBundle rb = ProductBundle.getInstance().getBundle(locale);
        JSONArray responseArr = new JSONArray();
        // startFrom is 1-based (default 1) and becomes the search offset startFrom - 1; limit
        // defaults to 100 and the default sort is newest INCIDENT_TIME first.
        Integer startFrom = request.optInt("startFrom", 1);
        Integer limit = request.optInt("limit", 100);
        String sortField = request.optString("sortField", "INCIDENT_TIME");
        String sortOrder = request.optString("sortOrder", SortOrder.DESC.name());
        QueryBuilder criteria = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("INCIDENT_ID", incidentId))
                .must(QueryBuilders.matchQuery("ADSF_INCIDENT_TAB", tabDataProviderOperation))
                .must(QueryBuilders.rangeQuery("INCIDENT_TIME").from(incidentCreationTime).to(System.currentTimeMillis()));
        // Index selection uses the same creation-to-now span as the range filter, with the start
        // widened to the start of its month inside getESSearchResult.
        SearchResponse searchResponse = getESSearchResult(criteria, null, incidentCreationTime, System.currentTimeMillis(), startFrom, limit, sortField, sortOrder);
        if (searchResponse != null) {
            SearchHits searchIterator = searchResponse.getHits();
            JSONObject dateAndTimeFormat = DateFormatUtil.getDateAndTimeFormats();
            String displayTimeFormat = dateAndTimeFormat.optString("time", null);
            String displayDateFormat = dateAndTimeFormat.optString("date", null);
            String displayDateOverallFormat = DateFormatUtil.getDisplayDateformat();
            for (SearchHit hit : searchIterator) {
                Map<String, Object> dataMap = hit.getSource();
                // The "index###id" form matches what getEsData splits when logTime is 0, so an ID
                // returned here can be passed back for a direct lookup.
                String docId = hit.getIndex() + "###" + hit.getId();
                dataMap.put("INCIDENT_UUID", docId);
                dataMap.put("ID", docId);
                dataMap.put("IS_THRESHOLD_INCIDENT", dataMap.containsKey("configuredThreshold"));

                // ACTIVITY records are rendered as title and text with the display formats; every
                // other tab goes through resolveIncidentData with the caller's dateFormat.
                if (tabDataProviderOperation.equals("ACTIVITY")) {
                    responseArr.put(formatActivityData(dataMap, displayTimeFormat, displayDateFormat, displayDateOverallFormat, timeZone, rb));
                } else {
                    responseArr.put(resolveIncidentData(new JSONObject(dataMap), timeZone, dateFormat, rb));
                }

            }
        }
        return responseArr;
    }

    /**
     * Looks up the header and message keys for the activity name, resolves them in the bundle and
     * fills the placeholders. The result holds only TITLE, TEXT and the three time fields; the
     * other source fields are dropped.
     */
    private static JSONObject formatActivityData(Map<String, Object> dataMap, String displayTimeFormat, String displayDateFormat, String displayDateOverallFormat, TimeZone timeZone, ResourceBundle resourceBundle) throws JSONException {
        JSONObject resultObj = new JSONObject();
        String activityName = (String) dataMap.get("ACTIVITY_NAME");
        JSONObject activityKeyObject = IncidentActivityRepository.getInstance().getMessageKeyFromActivityName(activityName);
        String activityTitle = activityKeyObject.optString("HEADER_KEY", null);
        String oldValue = (String) dataMap.get("ACTIVITY_OLD_VALUE");
        String newValue = (String) dataMap.get("ACTIVITY_NEW_VALUE");
        String messageKey = resourceBundle.getString(activityKeyObject.optString("MESSAGE_KEY", null));
        String message = messageKey;

        // If the template contains <old_date>, the old value is parsed as epoch milliseconds and
        // formatted in the given zone; otherwise it replaces <old_value>, so old value "5" in
        // "changed from <old_value>" gives "changed from 5". New values follow the same rule
        // below.
        if (oldValue != null) {
            if (message.contains("<old_date>")) {
                Long oldDate = Long.parseLong(oldValue);
                FastDateFormat format = FastDateFormat.getInstance(displayDateOverallFormat, timeZone);
                oldValue = format.format(oldDate);
                message = message.replace("<old_date>", oldValue);
            } else {
                message = message.replace("<old_value>", oldValue);
            }
        }

        if (newValue != null) {
            if (message.contains("<new_date>")) {
                Long newDate = Long.parseLong(newValue);
                FastDateFormat format = FastDateFormat.getInstance(displayDateOverallFormat, timeZone);
                newValue = format.format(newDate);
                message = message.replace("<new_date>", newValue);
            } else {
                message = message.replace("<new_value>", newValue);
            }
        }

        // The incident-name and user-name checks test the unfilled template, not the partly filled
        // message. A failed lookup is logged and its placeholder left in the text.
        if (messageKey.contains("<incident_name>")) {
            try {
                Long incidentId = Long.parseLong(dataMap.get("INCIDENT_ID").toString());
                String incidentName = IncidentDBUtil.getIncidentName(incidentId);
                if (incidentName != null) {
                    message = message.replace("<incident_name>", incidentName);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while getting incident name from id for activity : ", ex);
            }
        }

        if (messageKey.contains("<user_name>")) {
            try {
                long userId = Long.parseLong(dataMap.get("INCIDENT_ADDED_BY").toString());
                String userName = TechnicianUtil.getUserName(userId);
                // Falls back to the name stored when the record was written, so activities stay
                // readable after the user can no longer be looked up.
                if (userName == null) {
                    userName = dataMap.get("INCIDENT_ADDED_BY_USER_NAME").toString();
                }
                message = message.replace("<user_name>", userName);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while getting user name from id for activity : ", ex);
            }
        }

        resultObj.put("TITLE", resourceBundle.getString(activityTitle));
        resultObj.put("TEXT", message);
        // One stored time yields three strings: time only, date only and the full display format,
        // each in the caller's time zone.
        Long timeInMillis = Long.parseLong(dataMap.get("INCIDENT_TIME").toString());
        FastDateFormat activityTimeFormat = FastDateFormat.getInstance(displayTimeFormat, timeZone);
        FastDateFormat activityDateFormat = FastDateFormat.getInstance(displayDateFormat, timeZone);
        FastDateFormat dateTimeFormat = FastDateFormat.getInstance(DateFormatUtil.getDisplayDateformat(), timeZone);
        resultObj.put("ACTIVITY_TIME", activityTimeFormat.format(timeInMillis));
        resultObj.put("ACTIVITY_DATE", activityDateFormat.format(timeInMillis));
        resultObj.put("INCIDENT_TIME", dateTimeFormat.format(timeInMillis));
        return resultObj;
    }

    /**
     * With logTime 0 the id is "indexName###docId"; for example "incident_a###42" means index
     * incident_a and document 42. Otherwise the index is derived from logTime and the id is the
     * document id. isEsId chooses a UUID lookup over a direct get of type "logs".
     */
    public static Map<String, Object> getEsData(String indexId, Long logTime, boolean isEsId) {
        String indexName = "";
        String docId = indexId;
        if (logTime == 0) {//unsaved incidents
            String[] inc = indexId.split("###");
            indexName = inc[0];
            docId = inc[1];
        } else {
            indexName = LogIndexer.getIndexName(DAEUtils.IndexType.INCIDENTINDEX, "incident_", logTime);
        }
        Map<String, Object> logData = null;
        if (isEsId) {
            SearchHit searchHit = LogSearchAPI.getDocByUUID(docId, new String[]{indexName});
            if (searchHit != null) {
                logData = searchHit.getSource();
            }
        } else {
            logData = (((GetResponse) Node.getClient().prepareGet(indexName, "logs", docId).execute().actionGet()).getSource());
        }
        // A document indexed moments earlier may still sit in the bulk buffer, so the thread
        // sleeps for flush_interval plus 5 seconds (35 seconds with the default 30) and tries once
        // more. The result can still be null, and an interruption only logs and goes on to the
        // retry.
        if (logData == null) {
            LOGGER.log(Level.INFO, "data returned is null. waiting for indexing completion");
            long stime = System.currentTimeMillis();
            Map<String, Integer> settings = ElasticUtils.getBulkProcessorSettings();
            int sleepTime = settings.getOrDefault("flush_interval", 30);
            sleepTime = sleepTime + 5;
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(sleepTime));
            } catch (InterruptedException e) {
                LOGGER.log(Level.INFO, "Error occurred while waiting");
                e.printStackTrace();
            }
            LOGGER.log(Level.INFO, "searching again:::");

            if (isEsId) {
                SearchHit searchHit = LogSearchAPI.getDocByUUID(docId, new String[]{indexName});
                if (searchHit != null) {
                    logData = searchHit.getSource();
                }
            } else {
                logData = (((GetResponse) Node.getClient().prepareGet(indexName, "logs", docId).execute().actionGet()).getSource());
            }
            LOGGER.log(Level.INFO, "at cost of ::: " + (System.currentTimeMillis() - stime));
        }
        return logData;
    }

    public static SearchResponse getESSearchResult(QueryBuilder query, String[] selectFields, Long startTime, Long endTime, Integer start, Integer pageLength, String sortField, String sortOrder) {
        Client client = Node.getClient();

        // The start is moved back to the first day of its month at midnight in the default time
        // zone, so indices for that whole month are included; a start in mid-month becomes the 1st
        // at 00:00:00.000.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startTime);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 00);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The archive manager takes seconds, hence the division by 1000; archived indices in the
        // widened range are restored before the index list is read.
        ArchiveManager.unArchiveIndices(Node.getClient(), c.getTimeInMillis() / 1000, endTime / 1000, true, "incident_");

        HashSet<String> allIndices = ElasticUtils.getIndicesSet(client, "incident_");
        HashSet<String> indicesInRange = LogSearchUtils.getIndicesInRange(allIndices, c.getTimeInMillis(), endTime);
        // When no index matches the range, all incident indices are searched; when none exist at
        // all, the search is sent without an index list.
        if (indicesInRange.size() < 1) {
            indicesInRange = allIndices;
        }
        String[] indices = indicesInRange.toArray(new String[indicesInRange.size()]);
        SearchRequestBuilder builder;
        if (indices.length > 0) {
            builder = client.prepareSearch(indices).setQuery(query);
        } else {
            builder = client.prepareSearch().setQuery(query);
        }

        if (selectFields != null && selectFields.length > 0) {
            builder.setFetchSource(selectFields, null);
        }
        if (start != null) {
            // start is 1-based, so start 1 becomes offset 0 and start 101 offset 100.
            builder.setFrom(start - 1);
        }
        if (pageLength != null && pageLength > 0) {
            builder.setSize(pageLength);
        }

        if (sortField != null) {
            // SortOrder.valueOf needs the exact enum name, ASC or DESC; any other spelling throws
            // IllegalArgumentException before the search runs.
            SortBuilder sortBuilder = SortBuilders.fieldSort(sortField).order(SortOrder.valueOf(sortOrder));
            builder.addSort(sortBuilder);
        }
        SearchResponse response = builder.execute().actionGet();
        return response;
    }

    /**
     * Copies every key into a new object while converting four of them: INCIDENT_TIME to formatted
     * text, INCIDENT_ADDED_BY to a user name plus an icon class, MESSAGE to a raw and a formatted
     * pair, and EXECUTION_ID to a workflow status object.
     */
    public static JSONObject resolveIncidentData(JSONObject dataMap, TimeZone timeZone, String dateFormat, ResourceBundle resourceBundle) throws JSONException {
        JSONObject resultObj = new JSONObject();
        Iterator it = dataMap.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            switch (key) {
                case "INCIDENT_TIME":
                    Long time = Long.parseLong(dataMap.get("INCIDENT_TIME").toString());
                    FastDateFormat format = FastDateFormat.getInstance(dateFormat, timeZone);
                    resultObj.put(key, format.format(time));
                    break;
                case "INCIDENT_ADDED_BY":
                    long userId = Long.parseLong(dataMap.get("INCIDENT_ADDED_BY").toString());
                    String userName = TechnicianUtil.getUserName(userId);
                    if (userName == null) {
                        userName = dataMap.get("INCIDENT_ADDED_BY_USER_NAME").toString();
                    }
                    resultObj.put(key, userName);
                    resultObj.put("IMG_CLASS", "fw-icon fw-icn-login-user");
                    break;
                case "MESSAGE":
                    String message = dataMap.optString("MESSAGE");
                    resultObj.put(key, message);
                    // With NF_ID present the whole record is passed to the alert formatter; on
                    // DataAccessException FORMATTED_MESSAGE is left unset while MESSAGE keeps the
                    // raw text.
                    if (dataMap.has("NF_ID")) {
                        Long nfId = dataMap.optLong("NF_ID");
                        try {
                            String formattedAlertMessage = AlertEditAndUpdateHandler.getFormattedAlertMessage(nfId, JSONUtil.jsonToMap(dataMap));
                            resultObj.put("FORMATTED_MESSAGE", formattedAlertMessage);
                        } catch (DataAccessException e) {
                            LOGGER.log(Level.INFO, "Error occurred while formatting message", e);
                        }
                    } else {
                        resultObj.put("FORMATTED_MESSAGE", message);
                    }
                    break;
                case "EXECUTION_ID":
                    JSONObject executionStatus = null;
                    try {
                        Object executionId = dataMap.optString("EXECUTION_ID");
                        executionStatus = new ELAIncidentWFHandler().getWorkFlowStatus(executionId, resourceBundle.getLocale());
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Error occurred while formatting Execution ID", e);
                    }
                    // A failed status lookup leaves executionStatus null, and org.json's put with
                    // a null value removes the key instead of storing it.
                    resultObj.put(key, executionStatus);
                    break;

                default:
                    resultObj.put(key, dataMap.get(key));
                    break;
            }
        }
        // Records that lack an execution id still get whatever status the workflow handler returns
        // for a null id, so display code can read the field the same way for both kinds of record.
        if (!dataMap.has("EXECUTION_ID")) {
            JSONObject executionStatus = null;
            try {
                executionStatus = new ELAIncidentWFHandler().getWorkFlowStatus((Object) null, resourceBundle.getLocale());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error occurred while formatting Execution ID", e);
            }
            resultObj.put("EXECUTION_ID", executionStatus);
        }
        // Same fallback order over DEFAULT_MESSAGE_FIELDS as in getUnsavedEvidenceData; here
        // FORMATTED_MESSAGE is set to the same raw text, since no alert formatting applies.
        if (!dataMap.has("MESSAGE")) {
            String message = "";
            for (int i = 0; i < ElasticUtils.DEFAULT_MESSAGE_FIELDS.length; i++) {
                String msgFld = ElasticUtils.DEFAULT_MESSAGE_FIELDS[i];
                if (dataMap.has(msgFld)) {
                    message = dataMap.optString(msgFld);
                    resultObj.put("MESSAGE", message);
                    resultObj.put("FORMATTED_MESSAGE", message);
                    break;
                }
            }
        }
        return resultObj;
    }

    /**
     * The index is derived from indexTime, so a record's INCIDENT_TIME and its index agree as long
     * as callers pass the same time to both, which lets time-range searches find it.
     */
    public static void indexData(String indexData, Long indexTime) {
        String indexName = LogIndexer.getIndexName(DAEUtils.IndexType.INCIDENTINDEX, "incident_", indexTime);
        LogIndexer.indexRecord(indexName, indexData);
    }

    /**
     * Does nothing when the creation time is null; otherwise deletes the incidents' records
     * without an upper time bound.
     */
    public static void deleteIncidents(Long[] incidentIds, Long incidentCreationTime) throws BaseStatusCode {
        if (incidentCreationTime != null) {
            deleteIncidents(incidentIds, incidentCreationTime, -1L);
        }
    }

    public static void deleteIncidents(Long[] incidentIds, Long incidentCreationTime, Long toTime) throws BaseStatusCode {
        BoolQueryBuilder boolQuery = new BoolQueryBuilder();
        boolQuery.must(QueryBuilders.termsQuery("INCIDENT_ID", incidentIds));
        // toTime -1 means no INCIDENT_TIME filter is added, but index selection still spans
        // creation time to now; any other toTime adds the range filter and limits the indices to
        // the same span.
        if (toTime == -1L) {//all time
            toTime = System.currentTimeMillis();
        } else {
            boolQuery.must(QueryBuilders.rangeQuery("INCIDENT_TIME").from(incidentCreationTime).to(toTime));
        }
        HashSet<String> incidentIndices = ElasticUtils.getIndicesSet(Node.getClient(), "incident_");
        if (!incidentIndices.isEmpty()) {
            HashSet<String> indicesInRange = LogSearchUtils.getIndicesInRange(incidentIndices, incidentCreationTime, toTime);
            // With no incident index, or none in the range, the method returns without deleting
            // and without signalling this to the caller.
            if (indicesInRange.isEmpty()) {
                return;
            }
            // The delete query is narrowed by an _index terms filter to the indices in range, in
            // addition to the incident ids.
            QueryBuilder resultQuery = boolQuery.must(QueryBuilders.termsQuery("_index", indicesInRange.toArray(new String[indicesInRange.size()])));
            try {
                LOGGER.log(Level.INFO, "Incident delete query : {0}", new Object[]{resultQuery.toString()});
                new DeleteFromES().deleteByQuery(resultQuery);
            } catch (ActionRequestValidationException ave) {
                long stime = System.currentTimeMillis();
                Map<String, Integer> settings = ElasticUtils.getBulkProcessorSettings();
                int sleepTime = settings.getOrDefault("flush_interval", 30);
                sleepTime = sleepTime + 5;
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(sleepTime));
                } catch (InterruptedException e) {
                    LOGGER.log(Level.INFO, "Error occurred while waiting");
                    e.printStackTrace();
                }
                LOGGER.log(Level.INFO, "searching again:::");
                try {
                    new DeleteFromES().deleteByQuery(resultQuery);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LOGGER.log(Level.INFO, "at cost of ::: " + (System.currentTimeMillis() - stime));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while deleting incidents : ", e);
                throw BaseStatusCode.getBaseStatusCode(7433);
            }

        }
    }

    /**
     * Counts the stored EVIDENCE records of the incident across all incident indices with no time
     * filter; size 0 asks only for the total. With 98 stored and 3 to add, 101 exceeds 100 and it
     * returns true, while 97 plus 3 returns false. With no indices the count is 0, so only the
     * number to add is compared.
     */
    public static boolean hasEvidenceLimitReached(Long incidentId, int incidentsToAdd) {
        long count = 0;
        QueryBuilder criteria = QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("INCIDENT_ID", incidentId))
                .must(QueryBuilders.matchQuery("ADSF_INCIDENT_TAB", "EVIDENCE"));
        HashSet<String> incidentIndices = ElasticUtils.getIndicesSet(Node.getClient(), "incident_");
        if (incidentIndices.size() > 0) {
            count = Node.getClient().prepareSearch(incidentIndices.toArray(new String[incidentIndices.size()])).setQuery(criteria).setSize(0).execute().actionGet().getHits().getTotalHits();
        }
        return count + incidentsToAdd > 100L;
    }
}
