package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.export.schedule.ClientTableExportScheduleHandler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.export.utils.TableScheduleUtil;
import com.calvodex.ela.server.common.schedule.criteria.ScheduleCriteria;
import com.calvodex.ela.server.correlation.notification.CorrelationNotificationHandler;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

public class CorrelationUtil {

    private static final Logger LOGGER = Logger.getLogger(CorrelationUtil.class.getName());

    public static String getActionDescription(Long actionConfigId) {
        String desc = "";
        try {
            List<String> tableList = Arrays.asList("CorrConfiguredActions", "CorrActionInfo");
            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, 0);
            DataObject actionDo = PersistenceDBUtil.getPersistence().get(tableList, criteria);
            if (actionDo != null) {
                // Yields an empty string when no configured action matches or the lookup fails. A
                // stored description is treated as a bundle key.
                Row action = actionDo.getFirstRow("CorrActionInfo");
                if (action.get("DESCRIPTION") != null) {
                    desc = ProductBundle.getInstance().getString(action.get("DESCRIPTION").toString());
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        return desc;
    }

    public static String getActionName(Long actionConfigId) {
        String actionName = "";
        try {
            List<String> tableList = Arrays.asList("CorrConfiguredActions", "CorrActionInfo");
            Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigId, 0);
            DataObject actionDo = PersistenceDBUtil.getPersistence().get(tableList, criteria);
            if (actionDo != null) {
                Row action = actionDo.getFirstRow("CorrActionInfo");
                String actionNameObj = action.get("DISPLAY_NAME").toString();
                if (actionNameObj != null) {
                    // System-generated actions store a bundle key as their name. Custom actions
                    // store the display text itself.
                    Boolean isSystemGenerated = (Boolean) action.get("IS_SYSTEMGENERATED");
                    if (isSystemGenerated) {
                        actionName = ProductBundle.getInstance().getString(actionNameObj);
                    }
                    else {
                        actionName = actionNameObj;
                    }
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        return actionName;
    }

    public static int getRuleType(Long ruleID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "TYPE"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), (Object) ruleID, 0));
        // Throws instead of defaulting when the lookup fails, so callers must handle a missing
        // rule.
        return (Integer) PersistenceDBUtil.getPersistence().get(selectQuery).getFirstValue("CorrRuleInfo", "TYPE");
    }

    public static JSONObject getScheduleInfo(Long userID, Long exportID, Locale locale, TimeZone tz) throws BaseStatusCode {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject scheduleData = new JSONObject();
        try {
            ClientTableExportScheduleHandler.getScheduleInfo(userID, exportID, responseBuilder);
            scheduleData = responseBuilder.getResponseJson().getJSONObject("SCHEDULE_DETAILS");
            //resolve schedule time
            if (scheduleData.has("SCHEDULE_AT")) {
                // SCHEDULE_AT arrives in the display format and is re-rendered for the caller's
                // time zone tz.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
                Date date = dateFormat.parse(scheduleData.get("SCHEDULE_AT").toString());
                scheduleData.put("SCHEDULE_AT", DateFormatUtil.getDisplayDateString(date, tz));
            }
            //resolve schedule criteria
            JSONArray fields = getScheduleCriteriaFieldData(getRuleIDFromExportID(exportID), locale);
            // When the rule has no criteria fields, neither FIELDS nor CRITERIA is added, and any
            // saved criteria are not shown.
            if (fields.length() > 0) {
                scheduleData.put("FIELDS", (Object) fields);

                JSONObject criteriaGroups = TableScheduleUtil.loadScheduleCriteria(exportID);
                if (criteriaGroups.has("GROUPS")) {
                    scheduleData.put("CRITERIA", (Object) criteriaGroups);
                }
            }
            return scheduleData;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            // Every failure, including a date parse error, is reported to the caller as this one
            // status code.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Argument order is the reverse of the rule-ID overload. This variant takes a provider ID and
     * resolves its rule first.
     */
    public static JSONArray getScheduleCriteriaFieldData(Locale locale, Long providerID) {
        return getScheduleCriteriaFieldData(ActivityUtil.getRuleIDForProvider(providerID), locale);
    }

    public static Long getRuleIDFromExportID(Long exportID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrScheduledReports"));
            selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "EXPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrScheduledReports", "RULE_ID"));
            Criteria criteria = new Criteria(Column.getColumn("CorrScheduledReports", "EXPORT_ID"), (Object) exportID, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            // No matching export row yields null rather than an exception. A database error also
            // yields null.
            if (!dataObject.containsTable("CorrScheduledReports")) {
                return null;
            }
            return (Long) dataObject.getFirstValue("CorrScheduledReports", "RULE_ID");
        }
        catch (DataAccessException exp) {
            LOGGER.log(Level.INFO, "Error occurred during resolving activity id from export id {0}", exp.getMessage());
            return null;
        }
    }

    public static JSONArray getScheduleCriteriaFieldData(Long ruleID, Locale locale) {
        JSONArray fields = new JSONArray();
        try {
            JSONArray fieldOps = new JSONArray();
            // One JSONArray of operations is built once and shared by every field entry. Each
            // supported operation is listed with TYPE 1.
            for (Integer supportedOp : ScheduleCriteria.SUPPORTED_OPERATIONS) {
                JSONObject temp = new JSONObject();
                temp.put("OPERATION", (Object) supportedOp);
                temp.put("TYPE", 1);
                fieldOps.put((Object) temp);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            selectQuery.addJoin(new Join("CorrRuleInfo", "CorrScheduleCriteriaFields", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join("CorrScheduleCriteriaFields", "NoSqlIndexFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CorrScheduleCriteriaFields", "*"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), (Object) ruleID, 0));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("NoSqlIndexFields");
            while (iterator.hasNext()) {
                JSONObject entry = new JSONObject();
                Row row = (Row) iterator.next();
                entry.put("ID", row.get("FIELD_ID"));
                entry.put("NAME", (Object) ProductBundle.getInstance().getString(locale, (String) row.get("FIELD_DISPLAY_NAME")));
                // Schedule criteria fields never allow unique or shared conditions.
                entry.put("IS_UNIQUE_ALLOWED", false);
                entry.put("IS_SHARE_ALLOWED", false);
                entry.put("FIELD_CONDITION", (Object) fieldOps);
                fields.put((Object) entry);
            }
        }
        catch (Exception exp) {
            // Errors are swallowed, so callers get an empty or partial array instead of an
            // exception.
            exp.printStackTrace();
        }
        return fields;
    }

    public static JSONArray getTopAudits() {
        JSONArray corrDetails = new JSONArray();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        ProductBundle rb = ProductBundle.getInstance();
        try {
            List<Map<String, Object>> responseList;
            SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            // Rules are loaded once here and matched per hit in memory, not queried once per
            // search result.
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);

            QueryBuilder queryBuilder = new BoolQueryBuilder().must(QueryBuilders.matchQuery("DOC_TYPE", "CorrRuleSuccessHistory"));
            Client client = Node.getClient();
            HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
            String[] indices = corrIndicesSet.toArray(new String[corrIndicesSet.size()]);

            // Only the 10 most recent success histories are returned, newest HISTORY_END_TIME
            // first. unmappedType("long") lets the sort run on corr_ indices that have no mapping
            // for that field instead of failing the search.
            SearchResponse response = (SearchResponse) client.prepareSearch(indices).setQuery(queryBuilder).addSort((SortBuilder) ((FieldSortBuilder) SortBuilders.fieldSort("HISTORY_END_TIME").order(SortOrder.DESC)).unmappedType("long")).setSize(10).execute().actionGet();
            responseList = getListFromSearchResponse(response);

            for (Map<String, Object> data : responseList) {
                JSONObject detailObj = new JSONObject();
                detailObj.put("HISTORY_ID", data.get("HISTORY_ID"));
                detailObj.put("RULE_ID", data.get("RULE_ID"));
                detailObj.put("HISTORY_START_TIME", dateFormat.format(data.get("HISTORY_START_TIME")));
                detailObj.put("HISTORY_END_TIME", dateFormat.format(data.get("HISTORY_END_TIME")));

                Row ruleRow = dobj.getRow("CorrRuleInfo", new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), (Object) data.get("RULE_ID"), 0));
                if ((Boolean) ruleRow.get("IS_SYSTEMGENERATED")) {
                    // System-generated rule names are bundle keys and are resolved in Locale.US,
                    // whatever the caller's locale. Custom rule names are shown as stored.
                    detailObj.put("RULE_NAME", rb.getString(Locale.US, (String) ruleRow.get("RULE_DISPLAY_NAME")));
                }
                else {
                    detailObj.put("RULE_NAME", ruleRow.get("RULE_DISPLAY_NAME"));
                }

                JSONArray rules = new JSONArray(String.valueOf(data.get("CORRELATION_SUCCESS_RULES")));
                // Only the first success rule's values are reported. Important fields that are
                // absent from it are left out rather than sent as empty.
                JSONObject rule = rules.getJSONObject(0);
                if (rule != null) {
                    JSONArray fields = new JSONArray();
                    for (String impField : CorrelationNotificationHandler.IMPORTANT_FIELDS) {
                        Object value = rule.opt(impField);
                        if (value != null) {
                            JSONObject field = new JSONObject();
                            field.put("key", rb.getString(Locale.US, impField));
                            field.put("value", value);
                            fields.put((Object) field);
                        }
                    }
                    detailObj.put("FIELDS", (Object) fields);
                }
                corrDetails.put((Object) detailObj);
            }
        }
        catch (Exception ex) {
            // On any failure the entries built so far are returned, so the array may be partial or
            // empty.
            ex.printStackTrace();
        }
        return corrDetails;
    }

    public static DataObject getAllCustomActions() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CorrActionInfo"));
        selectQuery.addSelectColumn(Column.getColumn("CorrActionInfo", "*"));
        // Custom actions are exactly those with IS_SYSTEMGENERATED false.
        selectQuery.setCriteria(new Criteria(new Column("CorrActionInfo", "IS_SYSTEMGENERATED"), (Object) false, 0));

        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
        return dobj;
    }

    public static JSONObject getCustomActionInfo(Long actionID) {
        JSONObject result = new JSONObject();
        try {
            DataObject actionDobj = getCustomActionData(actionID, false);
            result.put("ACTION_NAME", (Object) actionDobj.getFirstRow("CorrActionInfo").get("DISPLAY_NAME"));
            result.put("ACTION_DESCRIPTION", (Object) actionDobj.getFirstRow("CorrActionInfo").get("DESCRIPTION"));
            // The criteria is stored as JSON text in the first expression row's VALUE. If that row
            // or the parse fails, the result keeps whatever keys were already set.
            result.put("ACTION_CRITERIA", (Object) new JSONObject((String) actionDobj.getFirstRow("LAExpression").get("VALUE")));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static DataObject getCustomActionData(Long actionID, boolean isActivityNeeded) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrActionInfo"));
        selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionProfileMapping"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrConfiguredActions"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionToFieldsMap"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("CorrActionProfileMapping"), new Table("NotificationType"), new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
        // The criteria is looked up by notification ID: NOTIFID on one side matches CRIT_ID on the
        // other.
        selectQuery.addJoin(new Join(new Table("NotificationType"), new Table("LACriteria"), new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("LACriteria"), new Table("LACriteria2Expressions"), new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, 1));
        selectQuery.addJoin(new Join(new Table("LACriteria2Expressions"), new Table("LAExpression"), new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, 1));
        if (isActivityNeeded) {
            selectQuery.addJoin(new Join(new Table("CorrConfiguredActions"), new Table("CorrRuleInfo"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityInitiatorInfo"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("ActivityTerminatorInfo"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            // ActivityRuleProviders is joined twice under separate aliases, so initiator and
            // terminator provider rows stay distinguishable in the result.
            selectQuery.addJoin(new Join(new Table("ActivityInitiatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_INITIATOR_PROVIDER"), new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
            selectQuery.addJoin(new Join(new Table("ActivityTerminatorInfo"), new Table("ActivityRuleProviders", "ACTIVITY_TERMINATOR_PROVIDER"), new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
        }
        // A null table with "*" selects every column of every joined table, including the activity
        // tables when they are joined.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(new Criteria(new Column("CorrActionInfo", "ACTION_ID"), (Object) actionID, 0));

        return PersistenceDBUtil.getPersistence().get(selectQuery);
    }

    public static void enableDisableReport(DataObject dobj, Long ruleID, Long userID, Boolean status, Criteria criteria) throws DataAccessException {
        // Only the in-memory DataObject changes; the caller persists it. A true status removes the
        // user's exclusion row, and a false status adds one. Repeated calls with the same status
        // leave a single row or none.
        Row reportRow = dobj.getRow("User_RuleExclude", criteria);
        if (status) {
            if (reportRow != null) {
                dobj.deleteRow(reportRow);
            }
        }
        else if (reportRow == null) {
            Row ruleToReportConfig = new Row("User_RuleExclude");
            ruleToReportConfig.set("RULE_ID", (Object) ruleID);
            ruleToReportConfig.set("USER_ID", (Object) userID);
            dobj.addRow(ruleToReportConfig);
        }
    }

    public static void addUserAndRulesForOmitted(DataObject dobj, Long userID, Object ruleID) {
        Iterator userIter;
        try {
            // Users are selected by operator 1 against both the given user and the default admin,
            // combined with and. Each matched user gets an exclusion row for ruleID.
            Criteria omittedUserCriteria = new Criteria(new Column("AaaUser", "USER_ID"), (Object) userID, 1);
            omittedUserCriteria = omittedUserCriteria.and(new Criteria(new Column("AaaUser", "USER_ID"), Long.valueOf(TechnicianUtil.getDefaultAdminUserID()), 1));
            DataObject userDobj = PersistenceDBUtil.getPersistence().get("AaaUser", omittedUserCriteria);

            // Rows are only added to dobj. Saving them is left to the caller, and a lookup error
            // leaves dobj unchanged.
            for (userIter = userDobj.getRows("AaaUser"); userIter.hasNext();) {
                Row row = (Row) userIter.next();
                Row userRow = new Row("User_RuleExclude");
                userRow.set("RULE_ID", ruleID);
                userRow.set("USER_ID", (Object) row.get("USER_ID"));
                dobj.addRow(userRow);
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    public static void checkFields() {
        try {
            DataObject fieldDobj = PersistenceDBUtil.getPersistence().get("NoSqlIndexFields", (Criteria) null);
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrActionInfo"));
            selectQuery.addJoin(new Join(new Table("CorrActionInfo"), new Table("CorrActionCondnFields"), new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(new Column("CorrActionInfo", "IS_SYSTEMGENERATED"), (Object) false, 0));
            DataObject actionCondnDobj = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (actionCondnDobj.size("CorrActionInfo") > 0) {
                Row actionFirstRow = actionCondnDobj.getFirstRow("CorrActionInfo");
                // The known field set is read from the first custom action only. The same missing
                // rows computed from it are then added to every custom action. IDs are compared as
                // strings, so 12L becomes "12". If the first action has no condition rows, the
                // array is empty.
                String[] existingFields = getFieldsList(actionCondnDobj.getRows("CorrActionCondnFields", actionFirstRow));
                // Operator 9 against the existing IDs selects the index fields to be added as
                // condition fields. The rows this criteria matches are what gets inserted.
                Criteria criteria = new Criteria(new Column("NoSqlIndexFields", "FIELD_ID"), (Object) existingFields, 9);
                Iterator missingFields = fieldDobj.getRows("NoSqlIndexFields", criteria);
                // Nothing is written unless at least one field matches. The single update at the
                // end persists every added row in one call.
                if (missingFields.hasNext()) {
                    Iterator actionItr = actionCondnDobj.getRows("CorrActionInfo");
                    while (actionItr.hasNext()) {
                        Row actionRow = (Row) actionItr.next();
                        // The iterator is fetched again for each action because the previous pass
                        // has used it up; reusing it would give only the first custom action any
                        // new rows.
                        missingFields = fieldDobj.getRows("NoSqlIndexFields", criteria);
                        while (missingFields.hasNext()) {
                            Row fieldRow = (Row) missingFields.next();
                            Row condnFieldsRow = new Row("CorrActionCondnFields");
                            condnFieldsRow.set("ACTION_ID", actionRow.get("ACTION_ID"));
                            condnFieldsRow.set("CONDN_FIELD_ID", (Object) fieldRow.get("FIELD_ID"));
                            // New condition fields start with input type 0. The three "allowed"
                            // flags are set to true only when the index field allows custom
                            // comparison.
                            condnFieldsRow.set("FIELD_INPUTTYPE", (Object) 0);
                            if ((Boolean) fieldRow.get("CUSTOM_COMPARISON_ALLOWED")) {
                                condnFieldsRow.set("TABLECOLUMN_ALLOWED", (Object) true);
                                condnFieldsRow.set("SHAREDACTION_ALLOWED", (Object) true);
                                condnFieldsRow.set("UNIQUEACTION_ALLOWED", (Object) true);
                            }
                            if (fieldRow.get("DATA_HANDLER_METHOD") != null) {
                                condnFieldsRow.set("DATA_HANDLER_METHOD", fieldRow.get("DATA_HANDLER_METHOD"));
                            }
                            if (fieldRow.get("IS_NUMERIC") != null) {
                                condnFieldsRow.set("IS_NUMERIC", fieldRow.get("IS_NUMERIC"));
                            }
                            condnFieldsRow.set("DISPLAY_NAME", fieldRow.get("FIELD_DISPLAY_NAME"));
                            actionCondnDobj.addRow(condnFieldsRow);
                        }
                    }
                    PersistenceDBUtil.getPersistence().update(actionCondnDobj);
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicate IDs collapse in the set, so the returned order is unspecified.
     */
    private static String[] getFieldsList(Iterator fieldRows) {
        Set<String> result = new HashSet<String>();
        while (fieldRows.hasNext()) {
            Row row = (Row)fieldRows.next();
            result.add(((Long)row.get("CONDN_FIELD_ID")).toString());
        }
        return result.toArray(new String[result.size()]);
    }

}
