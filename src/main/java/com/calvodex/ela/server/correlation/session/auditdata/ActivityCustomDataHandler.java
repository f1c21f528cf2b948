/*
 * Builds the activity (session) history views: it buckets session start times into trend counts,
 * fills history table rows with values from initiator log documents and with live status and
 * duration, and reads or updates which log fields appear as extra table columns. The public
 * customizeDefaultTable loads the provider's column configuration from getConfiguredColumns, fills
 * each row through the private overload and getInitiatorLogs, then passes the same rows to
 * resolveSessionStatuses, so the rows are edited in place across all three steps. The
 * getAllColumns and addRemColumn methods serve the column picker for the provider's initiator and
 * terminator rules, and addRemColumn also drops cached table layouts.
 */
package com.calvodex.ela.server.correlation.session.auditdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.common.export.generators.MultiColumnJRXMLGenerator;
import com.calvodex.ela.server.correlation.auditdata.CorrCustomDataHandler;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigMapping;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.dataloader.DataLoader;
import com.calvodex.ela.server.correlation.session.dataloader.DataLoaderController;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityDataTransformUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCustomDataHandler {
    private static final Logger LOGGER = Logger.getLogger(ActivityCustomDataHandler.class.getName());

    /**
     * Adds one hit per document to the bucket that its HISTORY_START_TIME normalizes to for the
     * interval, on top of any counts already in timeMap, and returns how many documents were read.
     * The start time goes through String.valueOf before parsing, so a missing value becomes the
     * text null and makes Long.valueOf throw NumberFormatException.
     */
    public static long fillActivityTrendData(List<Map<String, Object>> responseList, long interval, Map<Long, Long> timeMap) {
        long totalLength = 0;
        for(Map<String, Object> response : responseList) {
            totalLength += 1;
            long insertTime = Long.valueOf(String.valueOf(response.get("HISTORY_START_TIME")));
            insertTime = CorrCustomDataHandler.getNormalizedTime(insertTime, interval);
            Long count = timeMap.get(insertTime);
            count = (count != null)? count+1:1;
            timeMap.put(insertTime, count);
        }
        return totalLength;
    }

    /**
     * Any failure in loading the column configuration, filling rows or resolving statuses is
     * reported as status code 7427. This includes a BaseStatusCode thrown by getConfiguredColumns.
     */
    public static JSONArray customizeDefaultTable(Long providerID, JSONArray resultJsonArray, Integer limit, TimePack pack, boolean isExport, String dateFormat) throws BaseStatusCode {
        try {
            JSONArray result = customizeDefaultTable(getConfiguredColumns(providerID), providerID, resultJsonArray, pack);
            return resolveSessionStatuses(result, providerID, isExport, pack, dateFormat);
        } catch(Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Adds the provider's profile ID to each row. When the row lists initiators, it also adds one
     * string cell per configured column, keyed by that column's generated display name. A column
     * whose action has no fetched log, or whose log lacks the field, gets "-". A failure on one
     * cell is logged at FINE and skipped. Any other failure, such as a row without
     * ActivityHistory_INITIATORS_INFO or one that is not a list, ends the loop for all later rows,
     * and the rows are still returned.
     */
    private static JSONArray customizeDefaultTable(Map<Long, List<Map<String, Object>>> configuredColumns, Long providerID, JSONArray resultJsonArray, TimePack pack) {
        try {
            if (resultJsonArray != null) {
                for (int index = 0; index < resultJsonArray.length(); index++) {
                    JSONObject object = resultJsonArray.getJSONObject(index);
                    Object initO = object.get("ActivityHistory_INITIATORS_INFO");
                    // Initiator info may arrive as a JSONArray or already as a list; converting
                    // here lets the cast below handle both.
                    if (initO instanceof JSONArray) {
                        initO = JSONUtil.convertJSONArrayToList((JSONArray) initO);
                    }
                    ArrayList initiators = (ArrayList) initO;
                    object.put("ActivityHistory_PROFILE_ID", ActivityConfigMapping.get().getProfileID(providerID));
                    if (initiators != null) {
                        // Logs are keyed by ACTION_CONFIG_ID, the same key as configuredColumns,
                        // so each action's columns read from that action's own log document.
                        Map<Long, Map<String, Object>> logList = getInitiatorLogs(initiators, pack);
                        configuredColumns.forEach((configID, list) -> {
                            if (logList != null) {
                                Map<String, Object> log = logList.get(configID);
                                for (Map<String, Object> map : list) {
                                    try {
                                        String displayName = (String) map.get("DISPLAY_NAME");
                                        String indexName = (String) map.get("INDEX_NAME");
                                        StringBuilder builder = new StringBuilder();
                                        Object obj = null;
                                        if (log != null) {
                                            obj = log.get(indexName);
                                            builder.append(obj);
                                        }
                                        // obj is checked as well because appending null to the
                                        // builder yields the text null, which would otherwise pass
                                        // the length test.
                                        object.put(displayName, (builder.length()>0 && obj != null)? builder.toString() : "-");
                                    } catch (JSONException exp1) {
                                        LOGGER.log(Level.FINE, "Error occurred during loading data {0}", exp1);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Error occurred during loading data {0}", exp);
        }
        return resultJsonArray;
    }

    /**
     * Restores archived indices with the logs_ prefix for the pack's range, converted from
     * milliseconds to seconds, before reading each initiator's document by its INDEX and DOC_ID.
     * When two initiators share an ACTION_CONFIG_ID, the later one overwrites the earlier in the
     * map.
     */
    private static Map<Long, Map<String, Object>> getInitiatorLogs(List<Map<String, Object>> initiators, TimePack pack) {
        ArchiveManager.unArchiveIndices(Node.getClient(), pack.getStartTimeInLong() / 1000, pack.getEndTimeInLong() / 1000, true, "logs_");
        Map<Long, Map<String, Object>> initiatorLogs = new HashMap<>();
        for (Map<String, Object> initiator : initiators) {
            Map<String, Object> response = CorrNosqlIndexHandler.getIndexedDocInfo(String.valueOf(initiator.get("INDEX")), String.valueOf(initiator.get("DOC_ID")), pack);
            initiatorLogs.put(Long.parseLong(initiator.get("ACTION_CONFIG_ID").toString()), response);
        }
        return initiatorLogs;
    }

    /**
     * Sets ActivityHistory_STATUS and ActivityHistory_DURATION on each row from the loader's
     * current state, looked up in one batch call by HISTORY_ID. Rows the loader does not know stay
     * INITIATED and keep whatever duration they already had. Start and end times in rows are
     * display strings, so they are parsed back with df or the default display format in the pack's
     * time zone. A parse failure propagates to the public caller.
     */
    private static JSONArray resolveSessionStatuses(JSONArray resultJsonArray, Long providerID, boolean isExport, TimePack timePack, String df) throws Exception {
        CorrelationStatus currentRuleStatus = ActivityUtil.getProviderStatus(providerID);
        DataLoader loader = DataLoaderController.getLoader(providerID);
        List<String> histList = new ArrayList<>();
        for(int index = 0; index < resultJsonArray.length(); index++) {
            JSONObject object = resultJsonArray.getJSONObject(index);
            histList.add(object.optString("ActivityHistory_HISTORY_ID", null));
        }
        Map<String, JSONObject> response = loader.getCurrentActivityStatus(histList, timePack);
        SimpleDateFormat dateFormat = null;
        // df must match the format the row's time strings were written in, or the parse calls
        // below fail.
        if(df == null) {
            dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        } else {
            dateFormat = new SimpleDateFormat(df);
        }
        dateFormat.setTimeZone(timePack.getTimeZone());
        for(int index = 0; index < resultJsonArray.length(); index++) {
            JSONObject object = resultJsonArray.getJSONObject(index);
            ActivityStatus status = ActivityStatus.INITIATED;
            if(response.containsKey(object.optString("ActivityHistory_HISTORY_ID", null))) {
                JSONObject statusData = response.get(object.optString("ActivityHistory_HISTORY_ID", null));
                status = ActivityStatus.getStatus(statusData.getLong("STATUS"));
                Long startTime = dateFormat.parse(object.optString("ActivityHistory_HISTORY_START_TIME", null)).getTime();
                // An END_TIME from the loader takes precedence over any end time already in the
                // row and is written back as a display string.
                if(statusData.has("END_TIME")) {
                    Long endTime = statusData.getLong("END_TIME");
                    object.put("ActivityHistory_HISTORY_END_TIME", DateFormatUtil.getDisplayDateString(new Date(endTime), timePack.getTimeZone()));
                    object.put("ActivityHistory_DURATION", ActivityUtil.getDefaultDuration(startTime, endTime));
                } else {
                    // && binds before ||, so the duration shows "-" in two cases: when the rule is
                    // disabled and the row has no end time, or when the session was interrupted,
                    // whatever the rule status.
                    if(currentRuleStatus == CorrelationStatus.DISABLE && object.isNull("ActivityHistory_HISTORY_END_TIME") || status == ActivityStatus.INTERRUPTED) {
                        object.put("ActivityHistory_DURATION", new JSONObject().put("DURATION", "-"));
                    } else if(object.has("ActivityHistory_HISTORY_END_TIME")) {
                        Long endTime = dateFormat.parse(object.optString("ActivityHistory_HISTORY_END_TIME", null)).getTime();
                        object.put("ActivityHistory_DURATION", ActivityUtil.getDefaultDuration(startTime, endTime));
                    } else {
                        // Reached only for a session that is neither interrupted nor on a disabled
                        // rule and has no end time anywhere; getDefaultDuration then gets a null
                        // end.
                        object.put("ActivityHistory_DURATION", ActivityUtil.getDefaultDuration(startTime, null));
                    }
                }
            }
            // Export flattens both objects to plain strings. Status becomes its STATUS_MESSAGE,
            // and duration becomes a formatted string when DURATION is numeric or the raw value
            // such as "-" otherwise. getJSONObject needs a duration object on every row, either
            // set above or already present; otherwise it throws and the public caller reports
            // 7427.
            if(isExport) {
                object.put("ActivityHistory_STATUS", ActivityDataTransformUtil.prepareStatusObject(status).optString("STATUS_MESSAGE", null));
                JSONObject durationInfo = object.getJSONObject("ActivityHistory_DURATION");
                String durationData = durationInfo.optString("DURATION", null);
                if(NumberUtils.isNumber(durationData)) {
                    object.put("ActivityHistory_DURATION", ActivityUtil.getDefaultDurationString(Long.parseLong(durationData)));
                } else {
                    object.put("ActivityHistory_DURATION", durationData);
                }
            } else {
                object.put("ActivityHistory_STATUS", ActivityDataTransformUtil.prepareStatusObject(status));
            }
        }
        return resultJsonArray;
    }

    /**
     * Loads the provider's table view configuration, joined through the configured action and its
     * condition field to the indexed log field and sorted by DISPLAY_ORDER, and groups it by
     * ACTION_CONFIG_ID. Each entry holds DISPLAY_NAME, INDEX_NAME (the field name looked up in the
     * log document) and DISPLAY_TYPE. A query failure becomes status code 7427.
     */
    public static Map<Long, List<Map<String, Object>>> getConfiguredColumns(Long providerID) throws BaseStatusCode {
        try {
            SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("ActivityTableViewConfig"));
            configuredFields.addJoin(new Join(Table.getTable("ActivityTableViewConfig"), Table.getTable("CorrConfiguredActions"), new String[]{"ACTION_CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
            configuredFields.addJoin(new Join(Table.getTable("CorrConfiguredActions"), Table.getTable("CorrActionCondnFields"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            configuredFields.addJoin(new Join(Table.getTable("CorrActionCondnFields"), Table.getTable("NoSqlIndexFields"), new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID"), providerID, 0);
            configuredFields.setCriteria(criteria);
            configuredFields.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
            configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
            configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "TABLE_VIEW_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "DISPLAY_NAME"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "DISPLAY_TYPE"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "FIELD_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "ACTION_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "RULE_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID"));
            configuredFields.addSortColumn(new SortColumn(Column.getColumn("ActivityTableViewConfig", "DISPLAY_ORDER"), true));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(configuredFields);
            Iterator<?> iterator = dobj.getRows("ActivityTableViewConfig");
            Map<Long, List<Map<String, Object>>> configuredCols = new HashMap<>();
            while (iterator.hasNext()) {
                try {
                    Row row = (Row) iterator.next();
                    // A list is created the first time an action appears, so all columns of one
                    // action end up in one list in the order the rows are read.
                    if (!configuredCols.containsKey((Long) row.get("ACTION_CONFIG_ID"))) {
                        configuredCols.put((Long) row.get("ACTION_CONFIG_ID"), new ArrayList<Map<String, Object>>());
                    }
                    List<Map<String, Object>> columnList = configuredCols.get(row.get("ACTION_CONFIG_ID"));
                    Map<String, Object> obj = new HashMap<>();
                    // The matching condition row and index-field row are looked up in the same
                    // joined DataObject. If none matches, the null row makes the next get throw,
                    // and that configuration row is skipped after its stack trace is printed.
                    Criteria crit = new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), row.get("FIELD_CONFIG_ID"), 0);
                    Row actionCondnRow = dobj.getRow("CorrActionCondnFields", crit);
                    crit = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), actionCondnRow.get("CONDN_FIELD_ID"), 0);
                    Row indexRow = dobj.getRow("NoSqlIndexFields", crit);
                    // For RULE_ID 5, ACTION_CONFIG_ID 12 and FIELD_CONFIG_ID 40 this gives
                    // Rule_5_Action_12_Field_40_, the key that customizeDefaultTable writes into
                    // each row.
                    String displayName = String.format("Rule_%s_Action_%s_Field_%s_", row.get("RULE_ID"), row.get("ACTION_CONFIG_ID"), row.get("FIELD_CONFIG_ID"));
                    obj.put("DISPLAY_NAME", displayName);
                    obj.put("INDEX_NAME", indexRow.get("FIELD_INDEX_NAME"));
                    obj.put("DISPLAY_TYPE", row.get("DISPLAY_TYPE"));
                    columnList.add(obj);
                } catch (Exception exp) {
                	exp.printStackTrace();
                }
            }
            return configuredCols;
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Merges counts that are already summed per timestamp into interval buckets and returns the
     * sum of all counts, not the number of entries. For example, entries with counts 3 and 2 whose
     * times normalize to the same bucket add 5 to that bucket and 5 to the total.
     */
    public static long fillTrendData(Map<Long, Long> data, long interval, Map<Long, Long> timeMap) {
        long totalLength = 0;
        for (Map.Entry<Long, Long> entry : data.entrySet()) {
            long insertTime = entry.getKey();
            long count = entry.getValue();
            insertTime = CorrCustomDataHandler.getNormalizedTime(insertTime, interval);
            if(timeMap.containsKey(insertTime)) {
                long val = timeMap.get(insertTime);
                timeMap.put(insertTime , val + count);
            } else {
                timeMap.put(insertTime, count);
            }
            totalLength += count;
        }
        return totalLength;
    }

    /**
     * Returns INITIATOR and TERMINATOR objects, each holding the rule ID and its selectable column
     * list. The rule IDs are declared Long so the calls resolve to the Long overload. With a
     * primitive long they would resolve to this provider method and recurse.
     */
    public static JSONObject getAllColumns(long providerID, Locale locale) throws JSONException, DataAccessException {
        JSONObject response = new JSONObject();
        ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(providerID);
        Long initRuleID = providerInfo.getInitiator().getRuleID();
        Long termRuleID = providerInfo.getTerminator().getRuleID();
        JSONArray initActionData = getAllColumns(initRuleID, locale);
        JSONArray termActionData = getAllColumns(termRuleID, locale);
        JSONObject initContainer = new JSONObject();
        initContainer.put("RULE_ID", initRuleID);
        initContainer.put("ACTION_LIST", initActionData);
        JSONObject termContainer = new JSONObject();
        termContainer.put("RULE_ID", termRuleID);
        termContainer.put("ACTION_LIST", termActionData);
        response.put("INITIATOR", initContainer);
        response.put("TERMINATOR", termContainer);
        return response;
    }

    /**
     * Reads the rule's table view data and has the shared correlation helper turn it into the
     * column selection list for ActivityTableViewConfig.
     */
    public static JSONArray getAllColumns(Long ruleID, Locale locale) throws JSONException, DataAccessException {
        DataObject dobj = CorrelationUtil.getTableViewData(ruleID, true);
        return CorrCustomDataHandler.loadColSelectionData(dobj, "ActivityTableViewConfig", locale);
    }

    /**
     * Applies column additions or removals for whichever of INITIATOR and TERMINATOR the request
     * contains, saving each section in its own update. It then drops the cached table structure
     * and JRXML for UNIQUE_ID. A failed update throws before any cache is cleared, while a failure
     * to clear the table cache is only logged. Returns true whenever it completes.
     */
    public static boolean addRemColumn(JSONObject request, Locale locale) throws JSONException, DataAccessException, BaseStatusCode {
        Long providerID = request.getLong("PROVIDER_ID");
        ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(providerID);
        Long initRuleID = providerInfo.getInitiator().getRuleID();
        Long termRuleID = providerInfo.getTerminator().getRuleID();

        if(request.has("INITIATOR")) {
            JSONObject initConfigCols = request.getJSONObject("INITIATOR");
            DataObject dataObject = CorrelationUtil.addOrRemoveColumn(initRuleID, initConfigCols, true, providerID, locale);
            PersistenceDBUtil.getPersistence().update(dataObject);
        }
        if(request.has("TERMINATOR")) {
            JSONObject termConfigCols = request.getJSONObject("TERMINATOR");
            DataObject dataObject = CorrelationUtil.addOrRemoveColumn(termRuleID, termConfigCols, true, providerID, locale);
            PersistenceDBUtil.getPersistence().update(dataObject);
        }

        try {
            ClientTableStructureHandler.removeTableStructureFromCache(request.optString("UNIQUE_ID", null));
        } catch(BaseStatusCode baseStatusCode) {
            LOGGER.log(Level.INFO, "Could not remove table structure from cache");
        }

        MultiColumnJRXMLGenerator.removeJRXMLCache(request.optString("UNIQUE_ID", null));

        return true;
    }
}
