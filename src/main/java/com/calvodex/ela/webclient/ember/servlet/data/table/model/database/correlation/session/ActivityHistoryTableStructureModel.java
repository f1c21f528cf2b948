/*
 * Builds the column layout of an activity history table for one activity provider, whose
 * PROVIDER_ID is read from the table identifier's custom structure request. getColumnDefinition
 * trims and adjusts the default columns from the parent provider. customizeColumnDefinition adds
 * one pseudo column per visible ActivityTableViewConfig row, offset from
 * getCustomColumnInsertionIndex. getAllColumns lists each configured column's localized name and
 * id. Lookup failures in the two column-definition methods are reported as status code 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.correlation.session;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableColumnStructure;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.correlation.session.constants.ActivityFieldConstants;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.itsf.common.device.constants.DeviceSummaryConstants;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryTableStructureModel extends ClientTableStructureProviderImpl {
    private static final Logger LOGGER = Logger.getLogger(ActivityHistoryTableStructureModel.class.getName());

    /**
     * Returns the parent's default columns, without any HISTORY column when the provider type is
     * 4. When the table's unique id maps to an omit field, START_TIME and END_TIME are also made
     * unsortable.
     */
    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
        JSONArray defaultColumns = super.getColumnDefinition(tableIdentifier, dobj);
        // A null result means no field is omitted for this table, so the sortability step below is
        // skipped.
        ActivityFieldConstants omitField= ActivityUtil.getOmitField(tableIdentifier.getUniqueId());
        Long providerID = tableIdentifier.getCustomStructureRequest().getLong("PROVIDER_ID");
        JSONArray columns = new JSONArray();
        int providerType = -1;
        // Any failure in the type lookup or the filtering loop is rethrown as status code 7427,
        // and the column array is not returned.
        try {
            providerType = ActivityUtil.getProviderType(providerID);
            // Provider type 4 has no HISTORY column
            if (providerType == 4) {
                for (int i = 0; i < defaultColumns.length(); i++) {
                    JSONObject entry = (JSONObject) defaultColumns.get(i);
                    // The name match ignores case, so "history" or "History" is dropped too;
                    // entries without COLUMNNAME are always kept.
                    if (!(entry.has("COLUMNNAME") && entry.optString("COLUMNNAME", null).equalsIgnoreCase("HISTORY"))) {
                        columns.put(entry);
                    }

                }
            } else {
                // Here the result is the very same array as defaultColumns, not a copy.
                columns = defaultColumns;
            }
        } catch (Exception ex) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        if (omitField != null) {
            // This walks defaultColumns, not columns. The change still reaches the result because
            // the filtered array holds references to the same JSONObject entries. For example, a
            // START_TIME entry kept by the type-4 filter also gets ISSORTABLE 0.
            for (int i = 0; i < defaultColumns.length(); i++) {
                JSONObject entry = (JSONObject) defaultColumns.get(i);
                if (entry.has("COLUMNNAME") && (entry.optString("COLUMNNAME",null).equals("START_TIME")
                        || entry.optString("COLUMNNAME",null).equals("END_TIME"))) {
                    entry.put("ISSORTABLE", 0);
                }
            }
        }
        return columns;
    }

    /**
     * Lists every ActivityTableViewConfig row of the provider whose DISPLAY_TYPE is 0 or 1, in
     * DISPLAY_ORDER order. Each row becomes an object with a DISPLAY_NAME and with FIELD_ID set to
     * the row's TABLE_VIEW_ID.
     */
    protected  JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException,JSONException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityTableViewConfig"));
        Criteria criteria = new Criteria(Column.getColumn(
                "ActivityTableViewConfig", "DISPLAY_TYPE"),
                new Integer[]{0, 1}, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID")
                , tableIdentifier.getCustomStructureRequest().getLong("PROVIDER_ID"), 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ActivityTableViewConfig", "DISPLAY_ORDER"), true));
        selectQuery.addSelectColumn(Column.getColumn("ActivityTableViewConfig","*"));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        // The rows are filtered again with the same criteria used by the query, so only rows
        // matching both conditions are emitted.
        Iterator rowIterator = dataObject.getRows("ActivityTableViewConfig",criteria);
        JSONArray columnDisplayName = new JSONArray();
        while (rowIterator.hasNext()){
            Row row = (Row)rowIterator.next();
            String colName = (String)row.get("DISPLAY_NAME");
            Long colId = (Long) row.get("TABLE_VIEW_ID");
            JSONObject colOBj = new JSONObject();
            try {
                // DISPLAY_NAME is stored as a resource key and is translated with the table
                // identifier's locale.
                colOBj.put("DISPLAY_NAME", I18N.getInstance().getBundle(tableIdentifier.getLocale()).getString(colName));
            } catch (Exception ex) {
                // A missing key is only logged, and the raw key is used as the display name, so
                // one bad key does not stop the list.
                LOGGER.log(Level.INFO, "i18N key-value not found for {0}", colName);
                colOBj.put("DISPLAY_NAME", colName);
            }
            colOBj.put("FIELD_ID", colId);
            columnDisplayName.put(colOBj);
        }
        return columnDisplayName;
    }

    /**
     * Builds one pseudo column for each visible view-config row of the provider, ordered by
     * RULE_ID and then DISPLAY_ORDER. Each configuration row is joined to its provider and to its
     * index field, matched by display name. Returns an empty array when the query yields no
     * ActivityTableViewConfig rows; any other failure becomes status code 7427.
     */
    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject  dataObject) throws BaseStatusCode {
        try {
            Long providerID = tableIdentifier.getCustomStructureRequest().getLong("PROVIDER_ID");
            SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("ActivityTableViewConfig"));
            configuredFields.addJoin(new Join("ActivityTableViewConfig", "ActivityRuleProviders", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, 1));
            configuredFields.addJoin(new Join("ActivityTableViewConfig", "NoSqlIndexFields", new String[]{"DISPLAY_NAME"}, new String[]{"FIELD_DISPLAY_NAME"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID"), providerID, 0);
            configuredFields.setCriteria(criteria);
            configuredFields.addSelectColumn(Column.getColumn("ActivityRuleProviders", "IS_SYSTEMGENERATED"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityRuleProviders", "PROVIDER_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "TABLE_VIEW_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "DISPLAY_NAME"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "ACTION_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "RULE_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "FIELD_CONFIG_ID"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "IS_RESOLVED"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "VISIBILITY"));
            configuredFields.addSelectColumn(Column.getColumn("ActivityTableViewConfig", "PROVIDER_ID"));
            configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_DISPLAY_NAME"));
            configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"));
            configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
            configuredFields.addSortColumn(new SortColumn(Column.getColumn("ActivityTableViewConfig", "RULE_ID"), true));
            configuredFields.addSortColumn(new SortColumn(Column.getColumn("ActivityTableViewConfig", "DISPLAY_ORDER"), true));
            JSONArray arr = new JSONArray();
            DataObject dobj = DBHandler.getPersistenceObject().get(configuredFields);
            if (!dobj.containsTable("ActivityTableViewConfig")) {
                return arr;
            }
            Iterator<?> iterator = dobj.getRows("ActivityTableViewConfig");
            ActivityFieldConstants omitField= ActivityUtil.getOmitField(tableIdentifier.getUniqueId());
            // The system-generated flag is read from the first provider row and applies to every
            // column built below, since all rows share one PROVIDER_ID.
            boolean isProviderSysGenerated = (Boolean) dobj.getFirstValue("ActivityRuleProviders", "IS_SYSTEMGENERATED");
            Long index = 0L;
            while (iterator.hasNext()) {
                ClientTableColumnStructure properties = new ClientTableColumnStructure();
                Row row = (Row) iterator.next();
                Boolean colStatus = (Boolean)row.get("VISIBILITY");
                // Hidden rows produce no column, but they still advance the index counter further
                // down.
                if (colStatus) {
                    // For example, RULE_ID 5, ACTION_CONFIG_ID 7 and FIELD_CONFIG_ID 9 give the
                    // column Field_9_ in the table Rule_5_Action_7.
                    properties.setColumnName(String.format("Field_%s_", row.get("FIELD_CONFIG_ID")));
                    properties.setColumnDisplayType("FIXED");
                    properties.setColumnTableName(String.format("Rule_%s_Action_%s",
                            row.get("RULE_ID"), row.get("ACTION_CONFIG_ID")));
                    Boolean isResolved = (Boolean) row.get("IS_RESOLVED");
                    String displayName = (String) row.get("DISPLAY_NAME");
                    properties.setIsHtml(0);
                    // This fetches the index-field row joined to this configuration row. When
                    // there is none, fieldName stays null and is passed to the dropdown check as
                    // null.
                    Row indexFieldRow = dobj.getRow("NoSqlIndexFields", row);
                    String fieldName = null;
                    if (indexFieldRow != null) {
                        fieldName = (String) indexFieldRow.get("FIELD_INDEX_NAME");
                    }
                    // Search support needs a system-generated provider and a field not omitted for
                    // this table. The dropdown branch also requires the index field to qualify.
                    // Dropdown columns get an HTML expression and isHtml 3, other eligible columns
                    // are plain searchable, and the rest are not searchable.
                    if (isProviderSysGenerated && !ActivityUtil.shouldOmitField(omitField, displayName) && AnalysisFieldDropdownUtil.isFieldDropdownNeeded(fieldName)) {
                        // This user column name joins the rule, action and field ids, for example
                        // Rule_5_Action_7_Field_9_, for the dropdown component.
                        String userColumn = "Rule_" + row.get("RULE_ID") + "_Action_" + row.get("ACTION_CONFIG_ID") +
                                "_Field_" + row.get("FIELD_CONFIG_ID") + "_";
                        JSONArray addDropdown = null;
                        // Only the column whose display key is this exact value gets the device
                        // summary dropdown entry; for all others addDropdown stays null.
                        if (displayName.equals("ela.correlation.fields.field.3")) {
                            addDropdown = new JSONArray();
                            addDropdown.put(DeviceSummaryConstants.getDeviceSummaryDropdownContent());
                        }
                        properties.setCustomExpression(AnalysisFieldDropdownUtil.getCustomExpression(AnalysisFieldDropdownUtil.getComponentData(fieldName, userColumn, true, false, ".ELACorrelationTab .classic-tab.text-tab",
                                null, "#correlationReportsPane", 52, null, null, null, addDropdown), true).toString());
                        properties.setIsHtml(3);
                    } else if (isProviderSysGenerated && !ActivityUtil.shouldOmitField(omitField, displayName)) {
                        properties.setCustomExpression("{\"SEARCH\":{\"IS_SEARCHABLE\":true}}");
                    } else {
                        properties.setCustomExpression("{\"SEARCH\":{\"IS_SEARCHABLE\":false}}");
                    }
                    // Resolved names are resource keys. They are translated with the current
                    // user's locale, not the table identifier's locale used in getAllColumns.
                    if (isResolved) {
                        Locale locale = I18NUtil.getLocale(I18NUtil.getLocaleId(UserHandler.getUserId()));
                        displayName = I18N.getInstance().getBundle(locale).getString(displayName);
                    }
                    properties.setDisplayName(displayName);
                    // The index counts every row, hidden ones included, so positions keep gaps.
                    // Visible, hidden, visible rows get indexes 0, 2 with the insertion offset of
                    // 0.
                    properties.setIndex(getCustomColumnInsertionIndex() + index);
                    properties.setIsIndicator(0);
                    properties.setConfigId((Long)row.get("TABLE_VIEW_ID"));
                    properties.setIsSortable(0);
                    properties.setIsPseudo(Boolean.TRUE);
                    properties.setIsExportable(Boolean.TRUE);
                    arr.put(properties.getJSONObject());
                }
                index++;
            }
            return arr;
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
    
    /**
     * Gives an offset of 0, so the custom columns' positions start at 0 and follow the row
     * counter.
     */
    @Override
    protected Float getCustomColumnInsertionIndex() {
        return 0f;
    }
}
