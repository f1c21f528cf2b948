/*
 * Connects the custom log parser framework to this server's correlation, audit, search and
 * log-collector code through the CLPAdapter callbacks. Rule changes are checked against
 * correlation field data and recorded as technician audit entries. Field additions and deletions
 * are mirrored into the NoSQL index field table and its cache, and format updates refresh the
 * field repository and push the format to collectors on a background thread. Two methods serve the
 * parser editor: one assembles field names and an optional resolved sample log for a format, the
 * other runs a search to fetch sample messages for pattern checks.
 */
package com.calvodex.ela.server.customparser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.LuceneUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.fieldgen.LogFormatHandlerImpl;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.parser.DbUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.logcollection.logcollector.config.remote.RLCollectorUtil;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.reports.query.ReportsQueryExecutor;
import com.calvodex.ela.server.search.implementations.SearchPreprocessImpl;
import com.calvodex.ela.server.search.util.SearchQueryBuilder;
import com.calvodex.ela.server.search.util.SearchUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.customparser.adapter.CLPAdapter;
import com.calvodex.itsf.common.settings.customparser.util.ClpDbUtil;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.json.JSONArray;
import org.json.JSONObject;

public class ELAClpAdapter implements CLPAdapter {
    private static final Logger LOGGER = Logger.getLogger(ELAClpAdapter.class.getName());

    /**
     * The lookup runs only when the request lists attributes to delete, so a missing or empty
     * deleteAttributes array passes without checks; status 5202 is thrown when the lookup for
     * those attributes returns null.
     */
    public void canUpdateRule(JSONObject requestJSON) throws Exception {
        JSONArray deleteAttributesArray = requestJSON.optJSONArray("deleteAttributes");
        if (!JSONUtil.isEmpty(deleteAttributesArray)) {
            List<String> deleteAttributes = JSONUtil.toList(deleteAttributesArray);
            DataObject corrFieldDataObject = getCorrFieldDataObject(deleteAttributes);
            if (corrFieldDataObject == null) {
                throw BaseStatusCode.getBaseStatusCode(5202);
            }
        }
    }

    @Override
    public void onRuleUpdate(ClpUtils.ActionType actionType, List<String> rules) {
        ELATechnicianAuditEntry.AuditActions auditType;
        // Each of the four listed action types maps to its own audit action, and any other type is
        // recorded as UPDATE. The message key is built from the action name, so DELETED gives
        // "AUDIT_DELETE_CUSTOM_PARSER", and the rule names are joined with commas as the audit
        // detail.
        switch (actionType){
            case ADDED:
                auditType=ELATechnicianAuditEntry.AuditActions.ADD;
                break;
            case DELETED:
                auditType=ELATechnicianAuditEntry.AuditActions.DELETE;
                break;
            case ENABLED:
                auditType=ELATechnicianAuditEntry.AuditActions.ENABLE;
                break;
            case DISABLED:
                auditType=ELATechnicianAuditEntry.AuditActions.DISABLE;
                break;
            default:
                auditType=ELATechnicianAuditEntry.AuditActions.UPDATE;
                break;
        }

        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CUSTOM_PARSER, auditType,
                "AUDIT_"+auditType.name()+"_CUSTOM_PARSER",String.join(",",rules),"ads.technician_audit.success.message").commitEntry();
    }

    @Override
    public void onFieldAdd(Collection<Field> newFields) {
        // Null or empty collections are ignored, so nothing is passed to the correlation code for
        // them.
        if (newFields != null && !newFields.isEmpty()) {
            CorrelationUtil.addCustomPatternToNoSqlFields(newFields);
        }
    }

    @Override
    public void onFieldDelete(Collection<Field> fields) throws Exception {
        if(fields != null && !fields.isEmpty()) {
            // Collected into a set, so a field name listed twice is looked up and matched once.
            Set<String> fieldNames = fields.stream().map(Field::getName).collect(Collectors.toSet());
            DataObject dataObject = getCorrFieldDataObject(fieldNames);
            if (dataObject != null) {
                // The cache is cleared from the fetched data before the rows matched on
                // FIELD_INDEX_NAME are deleted and the change is written back through the
                // persistence layer; when the lookup returns null nothing is touched.
                CorrelationUtil.removeTableViewCache(dataObject);
                dataObject.deleteRows("NoSqlIndexFields", new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"), fieldNames.toArray(), 8));
                PersistenceDBUtil.getPersistence().update(dataObject);
            }
        }
    }

    @Override
    public void onFormatUpdate(String formatName) {
        // The repository is notified first in the calling thread; the collector sync then runs
        // asynchronously.
        FieldRepository.get_instance().customFieldsUpdated(formatName);
        syncLogFormatsWithCollector(formatName, LCModifiedOperation.UPDATE);
    }

    /**
     * Starts a new thread on each call and returns at once, so the caller cannot tell when or
     * whether the sync finished. Inside the thread the format XML is formed and agent log formats
     * are created before the collector is synced, and only exceptions from the sync step are
     * caught and logged at INFO level.
     */
    public static void syncLogFormatsWithCollector(String formatName, LCModifiedOperation operation) {
        new Thread(() -> {
            CommonUtil.formXmlForLogFormats(new String[]{formatName});
            RLCollectorUtil.createAgentLogFormats();
            try {
                ClpUtils.syncLogCollector(formatName, operation);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while log-format sync", e);
            }
        }).start();
    }

    /**
     * Shared by canUpdateRule and onFieldDelete, which treat a null result differently: the first
     * throws, the second skips the update.
     */
    private DataObject getCorrFieldDataObject(Collection<String> fields) throws Exception {
        return CorrelationUtil.getNoSqlDataUsingCustomField(fields.toArray());
    }

    @Override
    public JSONObject getClientInitialData(TimeZone timeZone, JSONObject details) throws Exception {
        JSONObject responseJson = new JSONObject();

        Map<String, String> customADSFieldsNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
        // Names removed from the event-info field set built further down.
        String[] exclFields = {"MESSAGE", "Search Type", "HOSTID", "RAWLOG", "FORMATID", "DATE"};

        String formatName = details.getString("formatName");
        // A missing formatId defaults to -1, which triggers a lookup by name; only a non-negative
        // id from either source replaces formatName with the parser format name and sets the
        // display name, otherwise both keep the given name.
        long formatId = details.optLong("formatId", -1);
        if (formatId == -1) {
            formatId = LogFormatHandlerImpl.getInstance().getFormatIdForName(formatName);
        }
        String formatDisplayName = formatName;
        if (formatId > -1) {
            formatName = ClpUtils.getParserLogFormatName(DbUtil.get_instance().getFormatName(formatId));
            formatDisplayName = LogFormatHandlerImpl.getInstance().getFormatNameForId(formatId);
        }

        // With no locale entries for the format, the response carries only isFormatSupported=false
        // and none of the field data.
        if (ClpDbUtil.getLocaleMapForFormat(formatName).isEmpty()) {
            responseJson.put("isFormatSupported", false);
            return responseJson;
        }
        List<String> fieldsList = ClpDbUtil.getADSFieldsName(formatName, null);
        // MESSAGE is appended when absent because the sample-log branch reads the log text from
        // the MESSAGE value.
        if (!fieldsList.contains("MESSAGE")) {
            fieldsList.add("MESSAGE");
        }

        // Custom field names are shown by display name; names without an entry in the map are kept
        // as they are.
        List<String> existingFields = fieldsList.stream().map(field -> customADSFieldsNameMap.getOrDefault(field, field)).collect(Collectors.toList());
        responseJson.put("existingFields", new JSONArray(existingFields));
        responseJson.put("formatName", formatName);
        responseJson.put("formatDispName", formatDisplayName);

        if (details.has("LOG_ID")) {
            String logId = details.getString("LOG_ID");
            // LOG_ID must hold two parts separated by a literal '|' (the regex escapes it), so
            // "a|b" gives "a" and "b"; a value without '|' fails with an
            // ArrayIndexOutOfBoundsException.
            String[] indexLogId = logId.split("\\|");

            SearchResponse response = ReportsQueryExecutor.resolveLogs(indexLogId[0], indexLogId[1]);
            Map<String, List<String>> typeToFields = new HashMap<>();
            // The normalizer is told which fields to extract for this format's type, keyed by the
            // lower-cased format id, or by the name when it does not resolve to an id.
            typeToFields.put(getType(formatName).toLowerCase(), fieldsList);
            SearchQueryParams sqp = new SearchQueryParams();
            sqp.setCustomTypeVsFieldsMap(typeToFields);
            JSONObject searchResponse;

            try {
                // Checked exceptions from normalization are rethrown unchecked so they still reach
                // the caller.
                searchResponse = SearchUtil.normalizeResponse(sqp, response, timeZone, true, null);
            } catch (Exception exp) {
                throw new RuntimeException(exp);
            }
            // Only the first normalized row is used; the response must contain at least one row
            // with a MESSAGE value, or org.json throws a JSONException.
            JSONObject fieldValues = searchResponse.getJSONArray("ROWS").getJSONObject(0);
            responseJson.put("fieldValueObj", fieldValues);
            responseJson.put("log", fieldValues.getString("MESSAGE"));

            // Built from the full field list as display names, then stripped of the fixed
            // exclusions and the server's excluded fields, so it is a subset of existingFields
            // whose order is not kept.
            Set<String> eventInfoFields = fieldsList.stream().map(field -> customADSFieldsNameMap.getOrDefault(field, field)).collect(Collectors.toSet());

            Arrays.asList(exclFields).forEach(eventInfoFields::remove);
            eventInfoFields.removeAll(LuceneUtil.getELAExcludeFields());
            responseJson.put("eventInfoFields", new JSONArray(eventInfoFields));
        }

        return responseJson;
    }

    private static String getType(String formatName){
        String type;
        // Yields the format id as text when the name resolves, otherwise the name unchanged.
        long formatId = LogFormatHandlerImpl.getInstance().getFormatIdForName(formatName);
        if(formatId!=-1){
            type = String.valueOf(formatId);
        }
        else{
            type = formatName;
        }
        return type;
    }


    @Override
    public JSONArray getLogsToValidatePattern(JSONObject requestJSON, ClientRequestHandler clientRequestHandler) throws Exception {
        JSONArray messages = new JSONArray();
        String formatName = requestJSON.getString("formatName");
        JSONObject date = requestJSON.getJSONObject("DATE");
        // The query asks for the first 50 results (FROM 1, RANGE 1-50) in the requested DATE
        // window, over all devices and only the log type mapped from this format.
        JSONObject query = new JSONObject();
        query.put("QUERY","");
        query.put("FROM", 1);
        query.put("LIMIT", 50);
        query.put("RANGE", "1-50");
        query.put("DATE", date);
        query.put("DateTimeFilter", 0);

        JSONObject devices = new JSONObject();
        devices.put("selectedDevices", new JSONArray());
        devices.put("selectedGroups", new JSONArray());
        devices.put("AllDevices", true);
        query.put("DEVICES", devices);

        query.put("ALL_LOGTYPES", false);

        query.put("LOGTYPE", new JSONArray(Arrays.asList(ClpUtils.getAdsLogTypeName(formatName))));

        SearchRequest searchRequest = new SearchRequest(query, clientRequestHandler.getRequest(), 1);
        // Preprocessing fills the request's additional parameter with SearchQueryParams, which the
        // cast below relies on and which supplies the time range, paging and session used to
        // execute the query.
        new SearchPreprocessImpl().preProcessRequest(searchRequest);
        SearchQueryParams searchQueryParams = (SearchQueryParams) searchRequest.getAdditionalParam();
        String formedQuery = SearchQueryBuilder.getFormedQuery(searchQueryParams.getCriteria(), searchQueryParams);
        LOGGER.info("FORMED_QUERY:::: "+formedQuery);
        SearchResponse searchResponse = ReportsQueryExecutor.executeQuery(formedQuery, Long.valueOf(searchQueryParams.getStartTime()), Long.valueOf(searchQueryParams.getEndTime()), searchQueryParams.getStartLimit(), searchQueryParams.getLimit(), searchQueryParams.getSessionID(), searchQueryParams.getIsCancellable(), null);
        SearchHits hits = searchResponse.getHits();
        for(SearchHit searchHit : hits){
            Map<String, Object> searchSource = searchHit.getSource();
            // MSGFIELD is preferred and RAWLOG is the fallback; hits with neither are skipped, so
            // the result can be shorter than the hit count.
            String message = (String)searchSource.get("MSGFIELD");
            if(message==null){
                message = (String)searchSource.get("RAWLOG");
            }
            if(message!=null) {
                messages.put(message);
            }
        }
        return messages;
    }

    @Override
    public Collection<String> getRestrictedFieldNames() {
        return LuceneUtil.getELAExcludeFields();
    }

    @Override
    public Collection<String> getCLPExcludedLogTypes() {
        // A fixed list of three archive log types.
        return Arrays.asList("win_archive","sys_archive","eventlog_archive");
    }

    @Override
    public String toAdsFieldCaseConvention(String fieldName) {
        // Field names are passed through unchanged in both directions.
        return fieldName;
    }

    @Override
    public String toParserFieldCaseConvention(String fieldName) {
        return fieldName;
    }
}
