/*
 * Reads report metadata from the persistence layer through DBHandler: reports, their groups,
 * categories, modules, types, views, properties and promotions. Most lookups build a Criteria on
 * one key column, fetch a DataObject, and return a column of its first row, or null when nothing
 * matched. Several methods reuse getReportsTableSelectQuery, which inner-joins each report to its
 * type, its group and, through the group, its category. The field-exclusion lists, visible modules
 * and request rewriting first ask the ReportsAdapter from ReportsFactory; only when none can be
 * had do they fall back to FwReportsProperties or the tables. No state is kept beyond the logger
 * and the table-name constants.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the reports (FwReports), their groups (FwReportsGroups), categories (FwReportsCategories),
 * modules (FwReportsModules), types (FwReportsTypes), properties (FwReportsProperties) and
 * promotions (FwPromotions); the product's ReportsAdapter decides what it chooses to.
 */
public class ReportsUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportsUtil.class.getName());

    private static final String REPORTS = "FwReports";
    private static final String GROUPS = "FwReportsGroups";
    private static final String CATEGORIES = "FwReportsCategories";

    /**
     * Any exception from the factory is logged at FINE and turned into null, so a failing factory
     * is handled the same as a missing adapter and callers use their fallback.
     */
    private static ReportsAdapter getAdapter() {
        try {
            return ReportsFactory.getInstance().getReportsAdapter();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No reports adapter", e);
            return null;
        }
    }

    /**
     * Selects every column of the four joined tables.
     */
    public static SelectQuery getReportsTableSelectQuery() {
        return getReportsTableSelectQuery(Boolean.TRUE);
    }

    /**
     * The reports joined to their types, groups and categories; with all their columns selected
     * when asked, else with none (the caller selects).
     */
    public static SelectQuery getReportsTableSelectQuery(Boolean selectAllColumns) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(REPORTS));
        // All three joins are inner joins, so a report whose type, group or category row is
        // missing drops out of every query built here, including getReportRow, getCategoryId and
        // the global search list.
        query.addJoin(new Join(REPORTS, "FwReportsTypes", new String[] {"REPORT_TYPE_ID"}, new String[] {"REPORT_TYPE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(REPORTS, GROUPS, new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, Join.INNER_JOIN));
        // The category is joined to the group rather than to the report, so a report's category is
        // the one its group points to.
        query.addJoin(new Join(GROUPS, CATEGORIES, new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
        // Boolean.TRUE.equals treats null like FALSE: no columns are selected and the caller must
        // add its own.
        if (Boolean.TRUE.equals(selectAllColumns)) {
            query.addSelectColumn(Column.getColumn(REPORTS, "*"));
            query.addSelectColumn(Column.getColumn("FwReportsTypes", "*"));
            query.addSelectColumn(Column.getColumn(GROUPS, "*"));
            query.addSelectColumn(Column.getColumn(CATEGORIES, "*"));
        }
        return query;
    }

    /**
     * Selects the columns of the report fields (FwReportsVsADSFields).
     */
    public static void selectReportsVsFieldsColumns(SelectQuery query) {
        // Only adds the select column, so the query must already join FwReportsVsADSFields.
        query.addSelectColumn(Column.getColumn("FwReportsVsADSFields", "*"));
    }

    private static Row getReportRow(Long reportId) throws Exception {
        // Returns null when no report matched, which getReportName passes on as a null name.
        DataObject dataObject = DBHandler.getPersistenceObject().get(getReportsTableSelectQueryFor(new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportId, 0)));
        return dataObject.containsTable(REPORTS) ? dataObject.getFirstRow(REPORTS) : null;
    }

    private static SelectQuery getReportsTableSelectQueryFor(Criteria criteria) {
        SelectQuery query = getReportsTableSelectQuery(Boolean.TRUE);
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The REPORT_ID of the report of the unique key (or, failing that, of the name); null when
     * there is none.
     */
    public static Long getReportID(String uniqueKeyOrName) throws Exception {
        // One query fetches the matches by unique key and by name together.
        Criteria criteria = new Criteria(Column.getColumn(REPORTS, "UNIQUE_KEY"), uniqueKeyOrName, 0);
        DataObject dataObject = DBHandler.getPersistenceObject().get(REPORTS, criteria.or(new Criteria(Column.getColumn(REPORTS, "REPORT_NAME"), uniqueKeyOrName, 0)));
        if (dataObject.isEmpty()) {
            return null;
        }
        // When both kinds match, the row whose UNIQUE_KEY equals the argument wins; that row is
        // picked from the fetched rows without a second query. For example, "audit" naming report
        // 5 and being the key of report 9 gives 9. With no key match, the first row of the name
        // matches is used.
        Row byKey = dataObject.getRow(REPORTS, criteria);
        return (Long) (byKey != null ? byKey : dataObject.getFirstRow(REPORTS)).get("REPORT_ID");
    }

    public static String getReportName(Long reportId) throws Exception {
        Row row = getReportRow(reportId);
        return row == null ? null : (String) row.get("REPORT_NAME");
    }

    public static Long getCategoryId(Long reportId) throws DataAccessException {
        // Uses the joined query, so CATEGORY_ID comes from the report's group row. The result is
        // null when the report, or any row it joins to, is missing.
        DataObject dataObject = DBHandler.getPersistenceObject().get(getReportsTableSelectQueryFor(new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportId, 0)));
        return dataObject.containsTable(GROUPS) ? (Long) dataObject.getFirstRow(GROUPS).get("CATEGORY_ID") : null;
    }

    public static String getCategoryName(Long categoryId) throws DataAccessException {
        DataObject dataObject = DBHandler.getPersistenceObject().get(CATEGORIES, new Criteria(Column.getColumn(CATEGORIES, "CATEGORY_ID"), categoryId, 0));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(CATEGORIES).get("CATEGORY_NAME");
    }

    public static String getCategoryNameFromReportId(Long reportId) throws Exception {
        // Takes two queries; a null category id stops before the second one.
        Long categoryId = getCategoryId(reportId);
        return categoryId == null ? null : getCategoryName(categoryId);
    }

    public static String getReportGroupName(Long groupId) throws DataAccessException {
        DataObject dataObject = DBHandler.getPersistenceObject().get(GROUPS, new Criteria(Column.getColumn(GROUPS, "GROUP_ID"), groupId, 0));
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(GROUPS).get("GROUP_NAME");
    }

    public static Long getModuleIDforCatgoryID(Long categoryId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(CATEGORIES, new Criteria(Column.getColumn(CATEGORIES, "CATEGORY_ID"), categoryId, 0));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(CATEGORIES).get("MODULE_ID");
    }

    /**
     * The category custom reports go to: the one named by the CUSTOM_REPORTS_CATEGORY property.
     */
    public static Long getDefaultCustomReportCategoryId() throws DataAccessException {
        // The category name falls back to "Custom Reports" when the property is absent or cannot
        // be read.
        String categoryName = String.valueOf(getPropertyValue("CUSTOM_REPORTS_CATEGORY", "Custom Reports"));
        DataObject dataObject = DBHandler.getPersistenceObject().get(CATEGORIES, new Criteria(Column.getColumn(CATEGORIES, "CATEGORY_NAME"), categoryName, 0, false));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(CATEGORIES).get("CATEGORY_ID");
    }

    /**
     * The VALUE of the key in FwReportsProperties, else the default.
     */
    public static Object getPropertyValue(String key, String defaultValue) {
        // Any failure, including a database error, is logged at FINE and gives the default. A row
        // whose VALUE is null also gives the default.
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("FwReportsProperties", new Criteria(Column.getColumn("FwReportsProperties", "KEY"), key, 0));
            Object value = dataObject.isEmpty() ? null : dataObject.getFirstRow("FwReportsProperties").get("VALUE");
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Reports property " + key + " could not be read", e);
            return defaultValue;
        }
    }

    private static List<String> getPropertyList(String key) {
        List<String> values = new ArrayList<String>();
        // Splits the value on commas, trims each part and drops blank ones, so " a, ,b " gives [a,
        // b]. A missing property reads as "" and gives an empty list.
        for (String value : String.valueOf(getPropertyValue(key, "")).split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Fields the report criteria do not offer: the adapter's, else CRITERIA_EXCLUDE_FIELDS.
     */
    public static List<String> getCriteriaExcludeFields() throws Exception {
        ReportsAdapter adapter = getAdapter();
        // Once an adapter exists, its list is returned as it stands and the property is not read.
        return adapter != null ? adapter.getCriteriaExcludeFields() : getPropertyList("CRITERIA_EXCLUDE_FIELDS");
    }

    /**
     * Fields summary views do not group by: the adapter's, else SUMMARY_EXCLUDE_FIELDS.
     */
    public static List<String> getSummaryExcludeFields() throws Exception {
        ReportsAdapter adapter = getAdapter();
        return adapter != null ? adapter.getSummaryExcludeFields() : getPropertyList("SUMMARY_EXCLUDE_FIELDS");
    }

    public static List<Long> getVisibleModules(Long userId) throws Exception {
        ReportsAdapter adapter = getAdapter();
        if (adapter != null) {
            return adapter.getVisibleModules(userId);
        }
        List<Long> modules = new ArrayList<Long>();
        // Without an adapter, every module row whose IS_VISIBLE is not false counts as visible for
        // any user; userId is not used.
        Iterator<?> rows = DBHandler.getPersistenceObject().get("FwReportsModules", new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), false, 1)).getRows("FwReportsModules");
        while (rows.hasNext()) {
            modules.add((Long) ((Row) rows.next()).get("MODULE_ID"));
        }
        return modules;
    }

    /**
     * The request as the product changes it (through its ReportsAdapter).
     */
    public static JSONObject modifyReportsRequest(JSONObject request, ClientRequestHandler requestHandler) throws Exception {
        ReportsAdapter adapter = getAdapter();
        // The request is returned unchanged both when there is no adapter and when the adapter
        // returns null.
        JSONObject modified = adapter == null ? null : adapter.modifyReportsRequest(request, requestHandler);
        return modified != null ? modified : request;
    }

    /**
     * The report fields that are not hidden.
     */
    public static Criteria getCriteriaForExcludingHiddenFieldsInReportsVsFields() {
        return new Criteria(Column.getColumn("FwReportsVsADSFields", "IS_HIDDEN"), true, 1);
    }

    /**
     * The row's DISPLAY_NAME when it has one, else the column's value as an i18n key.
     */
    public static String getDisplayName(Row row, String columnName, ADSResourceBundle bundle) {
        // DISPLAY_NAME is read only when the row's table has that column, so rows of tables
        // without it still work. An empty display name falls through to the key as well.
        Object displayName = row.getColumns().contains("DISPLAY_NAME") ? row.get("DISPLAY_NAME") : null;
        if (displayName != null && !displayName.toString().isEmpty()) {
            return displayName.toString();
        }
        Object key = row.get(columnName);
        // A null key gives null; without a bundle the raw key is returned untranslated.
        return key == null ? null : bundle == null ? key.toString() : bundle.getString(key.toString());
    }

    /**
     * The FIELD_ID of the ADSFields field of the name.
     */
    public static Long getFieldId(String fieldName) throws DataAccessException {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSFields", new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, 0));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("ADSFields").get("FIELD_ID");
    }

    /**
     * The categories with their modules.
     */
    public static DataObject getReportCategoryDO() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(CATEGORIES));
        // A left join, so categories with no matching module row are still returned.
        query.addJoin(new Join(CATEGORIES, "FwReportsModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(CATEGORIES, "*"));
        query.addSelectColumn(Column.getColumn("FwReportsModules", "*"));
        return DBHandler.getPersistenceObject().get(query);
    }

    /**
     * A column (REPORT_TYPE, HANDLER_CLASS, HAS_VIEWS...) of the report's type; null for an
     * unknown report.
     */
    public static Object getReportTypeDetails(Long reportId, String columnName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(REPORTS));
        query.addJoin(new Join(REPORTS, "FwReportsTypes", new String[] {"REPORT_TYPE_ID"}, new String[] {"REPORT_TYPE_ID"}, Join.INNER_JOIN));
        // Only REPORT_ID is selected from the reports; the wanted value comes from the type row.
        query.addSelectColumn(Column.getColumn(REPORTS, "REPORT_ID"));
        query.addSelectColumn(Column.getColumn("FwReportsTypes", "*"));
        query.setCriteria(new Criteria(Column.getColumn(REPORTS, "REPORT_ID"), reportId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        // Null when the report is unknown or has no type row.
        return dataObject.containsTable("FwReportsTypes") ? dataObject.getFirstRow("FwReportsTypes").get(columnName) : null;
    }

    public static Long getReportTypeId(String reportType) throws Exception {
        // Null when no type has that REPORT_TYPE.
        DataObject dataObject = DBHandler.getPersistenceObject().get("FwReportsTypes", new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, 0, false));
        return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("FwReportsTypes").get("REPORT_TYPE_ID");
    }

    public static boolean isViewEnabled(Long viewId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewId, 0));
        // An unknown view gives false. A null IS_VISIBLE counts as enabled; only an explicit FALSE
        // disables the view.
        return !dataObject.isEmpty() && !Boolean.FALSE.equals(dataObject.getFirstRow("FwReportsViews").get("IS_VISIBLE"));
    }

    /**
     * The promotion's row of FwPromotions as JSON; empty when there is none.
     */
    public static JSONObject getPromotionDetails(long promotionId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("FwPromotions", new Criteria(Column.getColumn("FwPromotions", "PROMOTION_ID"), promotionId, 0));
        JSONObject details = new JSONObject();
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("FwPromotions");
            // Copies each column of the first row. org.json's put drops a key whose value is null,
            // so null columns are left out of the JSON.
            for (Object column : row.getColumns()) {
                details.put((String) column, row.get((String) column));
            }
        }
        return details;
    }

    /**
     * The visible reports the user has not disabled, as [{ID, NAME, TYPE: REPORTS}] in the user's
     * language.
     */
    public static JSONArray getReportsDataForGlobalSearch(Long userId) throws Exception {
        ADSResourceBundle bundle = I18N.getInstance().getBundle(userId);
        // Takes reports whose IS_VISIBLE is not false, through the joined query, so reports
        // missing a type, group or category are left out.
        SelectQuery query = getReportsTableSelectQueryFor(new Criteria(Column.getColumn(REPORTS, "IS_VISIBLE"), false, 1));
        DataObject reports = DBHandler.getPersistenceObject().get(query);
        List<Object> disabled = new ArrayList<Object>();
        // The per-user list is read only when a user id is given; with null, no report is filtered
        // out.
        if (userId != null) {
            // Collects the reports the user has explicitly set IS_ENABLED false on; reports with
            // no user row stay in the list.
            Criteria userCriteria = new Criteria(Column.getColumn("FwReportsVsUsers", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"), false, 0));
            Iterator<?> userRows = DBHandler.getPersistenceObject().get("FwReportsVsUsers", userCriteria).getRows("FwReportsVsUsers");
            while (userRows.hasNext()) {
                disabled.add(((Row) userRows.next()).get("REPORT_ID"));
            }
        }
        JSONArray entries = new JSONArray();
        Iterator<?> rows = reports.getRows(REPORTS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The check uses equals, so REPORT_ID values from the two tables must be of the same
            // type to match.
            if (!disabled.contains(row.get("REPORT_ID"))) {
                // NAME is the report's DISPLAY_NAME, or else REPORT_NAME translated through the
                // user's bundle.
                entries.put(new JSONObject().put("ID", row.get("REPORT_ID")).put("NAME", getDisplayName(row, "REPORT_NAME", bundle)).put("TYPE", "REPORTS"));
            }
        }
        return entries;
    }
}
