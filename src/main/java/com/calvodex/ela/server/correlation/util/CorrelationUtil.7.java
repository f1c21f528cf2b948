package com.calvodex.ela.server.correlation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationUtil {

    /**
     * Removes only the first row of each present table, then writes the DataObject back. Null
     * input does nothing; a DataAccessException is printed and not rethrown.
     */
    public static void deleteRuleNotificationMapping(DataObject ruleNotificationDobj) {
        try {
            if (ruleNotificationDobj != null) {
                if (ruleNotificationDobj.containsTable("CorrRuleInfo")) {
                    Row ruleRow = ruleNotificationDobj.getFirstRow("CorrRuleInfo");
                    ruleNotificationDobj.deleteRow(ruleRow);
                }
                if (ruleNotificationDobj.containsTable("LAExpression")) {
                    Row expressionRow = ruleNotificationDobj.getFirstRow("LAExpression");
                    ruleNotificationDobj.deleteRow(expressionRow);
                }
                if (ruleNotificationDobj.containsTable("LACriteria")) {
                    Row criteriaRow = ruleNotificationDobj.getFirstRow("LACriteria");
                    ruleNotificationDobj.deleteRow(criteriaRow);
                }
                PersistenceDBUtil.getPersistence().update(ruleNotificationDobj);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left joins keep the rule row even without a notification. The notification ID is matched to
     * the criteria ID. Returns null on DataAccessException.
     */
    public static DataObject getRuleNotificationData(Long ruleID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("CorrRuleInfo"));
            selectQuery.addJoin(new Join(new Table("CorrRuleInfo"), new Table("CorrNotificationMapping"), new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("CorrNotificationMapping"), new Table("LACriteria"), new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("LACriteria"), new Table("LACriteria2Expressions"), new String[]{"CRIT_ID"}, new String[]{"CRIT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(new Table("LACriteria2Expressions"), new Table("LAExpression"), new String[]{"EXP_ID"}, new String[]{"EXP_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(new Column("CorrRuleInfo", "RULE_ID"), ruleID, QueryConstants.EQUAL));

            return PersistenceDBUtil.getPersistence().get(selectQuery);

        } catch (DataAccessException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Matches on DISPLAY_NAME and returns the given column of the first matching row as a Long.
     */
    public static Long getDefaultCategory(String tableName, String categoryName, String columnName) throws DataAccessException {
        Criteria categoryCriteria = new Criteria(new Column(tableName, "DISPLAY_NAME"), categoryName, QueryConstants.EQUAL);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(tableName, categoryCriteria);
        return (Long) dobj.getFirstRow(tableName).get(columnName);

    }

    /**
     * Loads every row of the five tables without criteria. A DataAccessException becomes status
     * 7431.
     */
    public static DataObject getCompleteFieldData() throws BaseStatusCode {
        List<String> tableList = Arrays.asList("NoSqlIndexFields", "NoSqlIndexCriteria", "NoSqlIndexCriteriaFields");
        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get(tableList, (Criteria) null);
            dobj.merge(PersistenceDBUtil.getPersistence().get("CorrActionInfo", (Criteria) null));
            dobj.merge(PersistenceDBUtil.getPersistence().get("CorrActionCondnFields", (Criteria) null));
            return dobj;
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    /**
     * tableName1 is the view table of this rule kind and tableName2 the other one. The swap lets
     * the same query serve both kinds.
     */
    public static DataObject getTableViewData(Long ruleID, boolean isActivityRule) throws DataAccessException {
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        if (isActivityRule) {
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
        query.addJoin(new Join("CorrConfiguredActions", tableName1, new String[]{"CONFIG_ID"}, new String[]{"ACTION_CONFIG_ID"}, Join.LEFT_JOIN));
        // Brings in rows of the other view table that share a FIELD_CONFIG_ID.
        query.addJoin(new Join(tableName1, tableName2, new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrConfiguredActions", "CorrActionGroups", new String[]{"CONFIG_ID"}, new String[]{"ACTION_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "TABLE_VIEW_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "FIELD_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_TYPE"));
        query.addSelectColumn(Column.getColumn(tableName1, "DISPLAY_ORDER"));
        query.addSelectColumn(Column.getColumn(tableName1, "IS_RESOLVED"));
        query.addSelectColumn(Column.getColumn(tableName1, "RULE_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "TABLE_VIEW_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "ACTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "FIELD_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_TYPE"));
        query.addSelectColumn(Column.getColumn(tableName2, "DISPLAY_ORDER"));
        query.addSelectColumn(Column.getColumn(tableName2, "IS_RESOLVED"));
        query.addSelectColumn(Column.getColumn(tableName2, "RULE_ID"));
        // PROVIDER_ID is selected only for the activity view table.
        if (isActivityRule) {
            query.addSelectColumn(Column.getColumn(tableName1, "PROVIDER_ID"));
        }
        // Aliased so it does not clash with CorrConfiguredActions.ACTION_ID in the same result.
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "ACTION_ID", "CORR_ACTION_ID"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("CorrActionInfo", "DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("CorrActionGroups", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"));
        query.addSortColumn(new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true));
        Criteria criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(query);

        SelectQuery customQuery = new SelectQueryImpl(Table.getTable("NoSqlIndexFields"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "CUSTOM_COMPARISON_ALLOWED"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "DATA_HANDLER_METHOD"));
        customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "IS_NUMERIC"));
        // Only index fields allowing custom comparison are loaded; addOrRemoveColumn falls back to
        // these when an ID is not a condition field.
        customQuery.setCriteria(new Criteria(Column.getColumn("NoSqlIndexFields", "CUSTOM_COMPARISON_ALLOWED"), true, QueryConstants.EQUAL));

        DataObject indexDobj = PersistenceDBUtil.getPersistence().get(customQuery);
        dobj.merge(indexDobj);

        Iterator configuredRows = dobj.getRows("CorrConfiguredActions");
        while (configuredRows.hasNext()) {
            Row configuredRow = (Row) configuredRows.next();
            Row actionInfoRow = dobj.getRow("CorrActionInfo", configuredRow);
            criteria = new Criteria(Column.getColumn("CorrActionGroups", "ACTION_CONFIG_ID"), configuredRow.get("CONFIG_ID"), QueryConstants.EQUAL);
            Row actionGroupRow = dobj.getRow("CorrActionGroups", criteria);
            // Condition fields are loaded only if some configured action is system-generated or
            // belongs to a group. The query covers every action of the rule, not just this one.
            if (((Boolean) actionInfoRow.get("IS_SYSTEMGENERATED")) || (actionGroupRow != null)) {
                customQuery = new SelectQueryImpl(Table.getTable("CorrConfiguredActions"));
                customQuery.addJoin(new Join("CorrConfiguredActions", "CorrActionCondnFields", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
                customQuery.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
                customQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrConfiguredActions", "ACTION_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
                // Aliased to keep it apart from CorrConfiguredActions.ACTION_ID.
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "ACTION_ID", "ACTION_CONDN_FIELDID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DISPLAY_NAME"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DESCRIPTION"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "TABLECOLUMN_ALLOWED"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "DATA_HANDLER_METHOD"));
                customQuery.addSelectColumn(Column.getColumn("CorrActionCondnFields", "IS_NUMERIC"));
                customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
                customQuery.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
                customQuery.addSortColumn(new SortColumn(Column.getColumn("CorrConfiguredActions", "CONFIG_ORDER"), true));
                criteria = new Criteria(Column.getColumn("CorrConfiguredActions", "RULE_ID"), ruleID, QueryConstants.EQUAL);
                customQuery.setCriteria(criteria);
                dobj.merge(PersistenceDBUtil.getPersistence().get(customQuery));
            }
        }

        return dobj;

    }

    /**
     * Changes only the returned DataObject; nothing is written to the database here, so the caller
     * must persist it.
     */
    public static DataObject addOrRemoveColumn(Long ruleID, JSONObject request, boolean isActivityRule, Long providerID, Locale locale) throws DataAccessException, JSONException, BaseStatusCode {
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        if (isActivityRule) {
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        DataObject dataObject = getTableViewData(ruleID, isActivityRule);

        JSONArray arr = request.getJSONArray("CONFIGURED_COLUMNS");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject action = arr.getJSONObject(i);
            Long actionConfigID = action.getLong("ACTION_CONFIG_ID");
            JSONArray fieldinfo = action.getJSONArray("FIELDS");
            List<Object> fields = new ArrayList<>();
            Criteria actionInfoCriteria = new Criteria(Column.getColumn("CorrConfiguredActions", "CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            Row actionInfoRow = dataObject.getRow("CorrActionInfo", actionInfoCriteria);
            Criteria actionCriteria = new Criteria(Column.getColumn("CorrActionCondnFields", "ACTION_ID"), actionInfoRow.get("ACTION_ID"), QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn(tableName1, "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            // Delete filter for this action config, built up while the fields are walked; it stays
            // apart from criteria, which gains a RULE_ID term for activity rules.
            Criteria subCrit = new Criteria(Column.getColumn(tableName1, "ACTION_CONFIG_ID"), actionConfigID, QueryConstants.EQUAL);
            if (isActivityRule) {
                criteria = criteria.and(new Criteria(Column.getColumn("ActivityTableViewConfig", "RULE_ID"), ruleID, QueryConstants.EQUAL));
            }
            for (int j = 0; j < fieldinfo.length(); j++) {
                JSONObject field = fieldinfo.getJSONObject(j);
                fields.add(field.getLong("FIELD_CONFIG_ID"));
                Long fieldConfigID = field.getLong("FIELD_CONFIG_ID");
                // Every column needs a non-blank display name, otherwise the whole request fails
                // with status 7427.
                if (field.get("DISPLAY_NAME") == null || field.optString("DISPLAY_NAME", null).trim().isEmpty()) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }
                Criteria criteria1 = criteria.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
                Row row = dataObject.getRow(tableName1, criteria1);
                // The incoming ID is first looked up as a condition field's FIELD_CONFIG_ID and
                // only if absent as a NoSql FIELD_ID. An ID present in both always resolves to the
                // condition field.
                Criteria fieldCritiera = new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL);
                Row fieldRow = dataObject.getRow("CorrActionCondnFields", fieldCritiera);
                boolean isNosqlField = false;
                Row condnFieldsRow = new Row("CorrActionCondnFields");
                if (fieldRow == null) {
                    fieldCritiera = new Criteria(Column.getColumn("NoSqlIndexFields", "FIELD_ID"), fieldConfigID, QueryConstants.EQUAL);
                    fieldRow = dataObject.getRow("NoSqlIndexFields", fieldCritiera);
                    isNosqlField = true;
                }
                String displayName = field.optString("DISPLAY_NAME", null);
                Boolean isResolutionRequired = Boolean.FALSE;
                // When the entered name equals the localized text of the field's bundle key, the
                // key is stored and IS_RESOLVED set. Any other text is stored as typed with
                // IS_RESOLVED false.
                if (!isNosqlField && fieldRow != null && fieldRow.get("DISPLAY_NAME") != null) {
                    String dispNameForField = (String) fieldRow.get("DISPLAY_NAME");
                    String resolvedDispName = ProductBundle.getInstance().getString(locale, dispNameForField);
                    if (resolvedDispName.equals(displayName.trim())) {
                        displayName = dispNameForField;
                        isResolutionRequired = Boolean.TRUE;
                    }
                } else {

                    condnFieldsRow.set("ACTION_ID", actionInfoRow.get("ACTION_ID"));
                    condnFieldsRow.set("CONDN_FIELD_ID", fieldRow.get("FIELD_ID"));
                    condnFieldsRow.set("FIELD_INPUTTYPE", 0);
                    if (fieldRow.get("CUSTOM_COMPARISON_ALLOWED") != null && (Boolean) fieldRow.get("CUSTOM_COMPARISON_ALLOWED")) {
                        condnFieldsRow.set("TABLECOLUMN_ALLOWED", true);
                        condnFieldsRow.set("SHAREDACTION_ALLOWED", true);
                        condnFieldsRow.set("UNIQUEACTION_ALLOWED", true);
                    }
                    if (fieldRow.get("DATA_HANDLER_METHOD") != null) {
                        condnFieldsRow.set("DATA_HANDLER_METHOD", fieldRow.get("DATA_HANDLER_METHOD"));
                    }
                    if (fieldRow.get("IS_NUMERIC") != null) {
                        condnFieldsRow.set("IS_NUMERIC", fieldRow.get("IS_NUMERIC"));
                    }
                    condnFieldsRow.set("DISPLAY_NAME", fieldRow.get("FIELD_DISPLAY_NAME"));
                    dataObject.addRow(condnFieldsRow);
                    // fieldConfigID is a Long, so this is remove(Object) and drops the value, not
                    // the element at that index.
                    fields.remove(fieldConfigID);
                    actionCriteria = actionCriteria.and(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), condnFieldsRow.get("FIELD_CONFIG_ID"), QueryConstants.NOT_EQUAL);
                }

                if (row == null) {
                    row = new Row(tableName1);
                    row.set("RULE_ID", ruleID);
                    row.set("ACTION_CONFIG_ID", actionConfigID);
                    row.set("DISPLAY_NAME", displayName);
                    row.set("DISPLAY_TYPE", field.getInt("DISPLAY_TYPE"));
                    row.set("DISPLAY_ORDER", field.getInt("DISPLAY_ORDER"));
                    row.set("IS_RESOLVED", isResolutionRequired);
                    if (isNosqlField) {
                        // A NoSql column refers to the new condition row, not to the index field's
                        // FIELD_ID.
                        row.set("FIELD_CONFIG_ID", condnFieldsRow.get("FIELD_CONFIG_ID"));
                    } else {
                        row.set("FIELD_CONFIG_ID", fieldConfigID);
                    }
                    if (isActivityRule) {
                        row.set("PROVIDER_ID", providerID);
                        // Columns added to an activity view carry the provider and start visible.
                        row.set("VISIBILITY", true);
                    }
                    dataObject.addRow(row);
                    // Keeps the row just added out of the deletion below. For a NoSql field its
                    // FIELD_CONFIG_ID comes from the new condition row and was taken out of
                    // fields, so NOT_IN alone would delete it right after adding it.
                    subCrit = subCrit.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), row.get("FIELD_CONFIG_ID"), QueryConstants.NOT_EQUAL));
                } else {
                    row.set("DISPLAY_NAME", displayName);
                    row.set("DISPLAY_TYPE", field.getInt("DISPLAY_TYPE"));
                    row.set("DISPLAY_ORDER", field.getInt("DISPLAY_ORDER"));
                    row.set("IS_RESOLVED", isResolutionRequired);
                    dataObject.updateRow(row);
                }
            }
            // Rows of this action config that the request no longer lists are deleted here.
            // Example: stored columns 11, 12 and 13 with a request of 11 and 13 deletes 12. Only
            // rows already loaded into the DataObject can match, and nothing is persisted yet.
            subCrit = subCrit.and(new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fields.toArray(), QueryConstants.NOT_IN));
            dataObject.deleteRows(tableName1, subCrit);
        }
        return dataObject;
    }

    public static void removeUnwantedActionsCondns(long ruleID, boolean isActivityRule) throws DataAccessException {
        String tableName1 = "CorrTableViewConfig";
        String tableName2 = "ActivityTableViewConfig";
        if (isActivityRule) {
            tableName1 = "ActivityTableViewConfig";
            tableName2 = "CorrTableViewConfig";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName1));
        query.addJoin(new Join(tableName1, "CorrActionCondnFields", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrActionCondnFields", tableName2, new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CorrActionCondnFields", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Only user-defined actions are considered, so conditions of system-generated actions are
        // never removed here. The filter on the left-joined CorrActionInfo also drops view rows
        // that have no condition field.
        Criteria criteria = new Criteria(Column.getColumn("CorrActionInfo", "IS_SYSTEMGENERATED"), false, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        List checkedList = new ArrayList();
        Iterator iter = dataObject.getRows(tableName1, new Criteria(Column.getColumn(tableName1, "RULE_ID"), ruleID, QueryConstants.EQUAL));
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long fieldConfigID = (Long) row.get("FIELD_CONFIG_ID");
            // A field still shown in the other view table keeps its condition.
            Row tablerow = dataObject.getRow(tableName2, new Criteria(Column.getColumn(tableName2, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
            if(tablerow != null){
                continue;
            }
            // Counts every loaded row of this table for the field, across all rules, and stops at
            // two. The condition is deleted only when this rule's row is its sole user.
            Iterator tableIter = dataObject.getRows(tableName1, new Criteria(Column.getColumn(tableName1, "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
            int count = 0;
            while (tableIter.hasNext()) {
                tableIter.next();
                count++;
                if (count > 1) {
                    break;
                }
            }
            if (count == 1) {
                dataObject.deleteRows("CorrActionCondnFields", new Criteria(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"), fieldConfigID, QueryConstants.EQUAL));
            }

        }
        // One update persists all the deletions made above.
        PersistenceDBUtil.getPersistence().update(dataObject);
    }
}
