/*
 * Reads file-audit report metadata from persistence and shapes it into JSON for the report view
 * layer, and copies a report with all its dependent rows as a new report. Each method builds one
 * query over fixed table names and runs it once through CommonUtil.getPersistence(). It then walks
 * the returned DataObject with Criteria lookups instead of issuing further queries. The category
 * listing and validateOwnerInfo apply the same owner-only share rule: an owner-only report is
 * hidden from anyone but its owner. The cloning method gives rows fresh UniqueValueHolder keys and
 * rewires their references, returning a WritableDataObject for the caller to persist; the only
 * shared state is the category ID constant.
 */
package com.calvodex.dsp.fileaudit.component.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditReportShareType;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.utils.FrameworkGraphUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAuditReportViewUtil {

    /**
     * Resolved once when the class loads, from the named table and key pattern; getCategoriesList
     * uses it only to exclude that category when custom reports are not wanted.
     */
    private static final Long CUSTOM_CATEGORY_ID = DBObjectUtil.getUVHValues("DspFileAuditReportCategories",
            "DspFileAuditReportCategories:CATEGORY_ID:FAU_9");

    /**
     * Returns the categories of a sub tab together with the reports belonging to each category.
     *
     * @param tabID
     * @param serverID
     * @param userID           the logged in user ID; owner-only reports of other users are skipped
     * @param needCustomReport whether the custom report category is included
     * @return
     * @throws Exception
     */
    protected static JSONArray getCategoriesList(Long tabID, Long serverID, Long userID, Boolean needCustomReport) throws Exception {
        // Stays empty when the query matches nothing, so callers receive an empty array rather
        // than null.
        JSONArray categoryList = new JSONArray();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        // needCustomReport is unboxed here, so passing a null Boolean throws NullPointerException.
        Criteria criteria = new Criteria(Column.getColumn("DspFileAuditReportCategories", "SUB_TAB_ID"), tabID, QueryConstants.EQUAL);
        if (!needCustomReport) {
            criteria = criteria.and(new Criteria(Column.getColumn("DspFileAuditReportCategories", "CATEGORY_ID"), CUSTOM_CATEGORY_ID, QueryConstants.NOT_EQUAL));
        }
        // The tab and custom-category filter is attached to this join rather than to the query.
        // Both joins are inner, so a category with no mapped report, or a mapping whose report has
        // no DspReports row, is not returned.
        Join join = new Join("DspFileAuditReportCategories", "DspFileAuditReportCategoryMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);

        join.setCriteria(criteria);

        Join reportJoin = new Join("DspFileAuditReportCategoryMapping", "DspReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);

        // All columns are selected so the category, mapping and report rows are all present in the
        // DataObject for the lookups below.
        Column column = Column.getColumn(null, "*");

        // Rows are requested by mapping priority, then category priority, then report ID; the list
        // is filled in the order 1, 3, 2 so that category priority breaks ties before report ID.
        SortColumn sortColumn1 = new SortColumn(Column.getColumn("DspFileAuditReportCategoryMapping", "PRIORITY_ORDER"), Boolean.TRUE);
        SortColumn sortColumn2 = new SortColumn(Column.getColumn("DspFileAuditReportCategoryMapping", "REPORT_ID"), Boolean.TRUE);
        SortColumn sortColumn3 = new SortColumn(Column.getColumn("DspFileAuditReportCategories", "PRIORITY_ORDER"), Boolean.TRUE);
        ArrayList<SortColumn> sortList = new ArrayList<>();
        sortList.add(sortColumn1);
        sortList.add(sortColumn3);
        sortList.add(sortColumn2);

        SelectQuery sq = new SelectQueryImpl(new Table("DspFileAuditReportCategories"));
        sq.addJoin(join);
        sq.addJoin(reportJoin);
        sq.addSelectColumn(column);
        sq.addSortColumns(sortList);

        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            // Each category's reports are read back from the same DataObject by CATEGORY_ID, so no
            // query is issued per category.
            Iterator rows = dObj.getRows("DspFileAuditReportCategories");
            while (rows.hasNext()) {
                JSONObject categoryMap = new JSONObject();
                Row row = (Row) rows.next();
                categoryMap.put("CATEGORY_ID", row.get("CATEGORY_ID"));
                categoryMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
                categoryMap.put("EXPAND_HEADER", row.get("EXPAND_HEADER"));
                categoryMap.put("HAS_ROUTE", row.get("HAS_ROUTE"));
                categoryMap.put("PRIORITY_ORDER", row.get("PRIORITY_ORDER"));
                categoryMap.put("SUB_LINK", row.get("SUB_LINK"));
                categoryMap.put("SUB_TAB_ID", row.get("SUB_TAB_ID"));

                // The variable that held the tab filter is reused; that filter was already
                // consumed by the join.
                criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL);

                Iterator referenceRowList = dObj.getRows("DspFileAuditReportCategoryMapping", criteria);

                JSONArray reportCategoryList = new JSONArray();
                while (referenceRowList.hasNext()) {
                    JSONObject reportCategoryMap = new JSONObject();
                    Row referenceRow = (Row) referenceRowList.next();
                    reportCategoryMap.put("REPORT_ID", referenceRow.get("REPORT_ID"));
                    reportCategoryMap.put("IS_CUSTOM_VIEW", referenceRow.get("IS_CUSTOM_VIEW"));
                    reportCategoryMap.put("REPORT_CATEGORY_ID", referenceRow.get("REPORT_CATEGORY_ID"));
                    reportCategoryMap.put("MACHINE_TYPE", referenceRow.get("MACHINE_TYPE"));
                    reportCategoryMap.put("PRIORITY_ORDER", referenceRow.get("PRIORITY_ORDER"));
                    reportCategoryMap.put("SUB_LINK", referenceRow.get("SUB_LINK"));
                    // A mapping with an owner is skipped only when a user is given, the owner
                    // differs and the share type is owner-only. For example, userID 5 against
                    // USER_ID 7 with owner-only is skipped, while USER_ID 5, a null USER_ID or a
                    // null userID keeps the report.
                    if (referenceRow.get("USER_ID") != null) {
                        if (userID != null) {
                            Long reportOwner = referenceRow.getLong("USER_ID");
                            if (!reportOwner.equals(userID) && referenceRow.get("SHARE_TYPE").equals(AuditReportShareType.OWNER_ONLY.getValue())) {
                                continue;
                            }
                        }
                    }
                    // The partly filled map is added only when the matching DspReports row exists;
                    // otherwise it is dropped.
                    criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), referenceRow.get("REPORT_ID"), QueryConstants.EQUAL);
                    Row reportRow = dObj.getRow("DspReports", criteria);
                    if (reportRow != null) {
                        // The stored display name is an i18n key: it is translated through the
                        // resource bundle for display and also kept raw under reportNameI18nKey.
                        reportCategoryMap.put("REPORT_DISPLAY_NAME", rb.getString((String) reportRow.get("REPORT_DISPLAY_NAME")));
                        reportCategoryMap.put("reportNameI18nKey", (String) reportRow.get("REPORT_DISPLAY_NAME"));
                        reportCategoryList.put(reportCategoryMap);
                    }
                }
                // A category whose reports were all filtered out still appears, with an empty
                // REPORT_LIST.
                categoryMap.put("REPORT_LIST", reportCategoryList);
                categoryList.put(categoryMap);
            }
        }
        return categoryList;
    }

    /**
     * Looks up the default report configured for a sub tab, returning -1 when none is set; if
     * several rows match, only one is read.
     */
    protected static Long getSubTabsDefaultReport(Long tabID) throws Exception {
        Long reportID = -1L;
        Criteria criteria = new Criteria(Column.getColumn("DspFileAuditSubTabsDefaultReport", "SUB_TAB_ID"), tabID, QueryConstants.EQUAL);
        Column column = Column.getColumn(null, "*");

        SelectQuery sq = new SelectQueryImpl(new Table("DspFileAuditSubTabsDefaultReport"));
        sq.addSelectColumn(column);
        sq.setCriteria(criteria);

        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspFileAuditSubTabsDefaultReport");
            if (row != null) {
                reportID = (Long) row.get("REPORT_ID");
            }
        }
        return reportID;
    }

    /**
     * Utility Method to get the report view IDs of the report, grouped by return type
     *
     * @param reportID
     * @return ReportView IDs of the Graph, Table and Plain views and all views belonging to the requested report ID
     * @throws Exception
     */
    public static JSONObject getViewIdForReports(Long reportID) throws Exception {
        // When the report has no views the result is an empty object without any of the four keys,
        // not one holding empty arrays, so callers must check for the keys.
        JSONObject reportViewDetails = new JSONObject();
        JSONArray viewIdsForGraph = new JSONArray();
        JSONArray viewIdsForTable = new JSONArray();
        JSONArray viewIdsForPlain = new JSONArray();
        JSONArray allViewIds = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("DspReportViews", "REPORT_ID"), reportID, QueryConstants.EQUAL);
        Column column = Column.getColumn(null, "*");
        // Ascending PRIORITY, so every array lists view IDs in priority order.
        SortColumn sortColumn = new SortColumn(Column.getColumn("DspReportViews", "PRIORITY"), Boolean.TRUE);

        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addSelectColumn(column);
        sq.addSortColumn(sortColumn);
        sq.setCriteria(criteria);

        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            Iterator rows = dObj.getRows("DspReportViews");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Any RETURN_TYPE other than graph or table falls into the plain list; every view
                // also goes into allViewIDs, so allViewIDs has as many entries as the three typed
                // lists together.
                if (row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
                    viewIdsForGraph.put(row.get("REPORT_VIEW_ID"));
                } else if (row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
                    viewIdsForTable.put(row.get("REPORT_VIEW_ID"));
                } else {
                    viewIdsForPlain.put(row.get("REPORT_VIEW_ID"));
                }
                allViewIds.put(row.get("REPORT_VIEW_ID"));
            }
            reportViewDetails.put("graphViewIDs", viewIdsForGraph);
            reportViewDetails.put("tableViewIDs", viewIdsForTable);
            reportViewDetails.put("plainViewIDs", viewIdsForPlain);
            reportViewDetails.put("allViewIDs", allViewIds);
        }
        return reportViewDetails;
    }

    /**
     * Lists every view of every report in one query. The inner joins drop views whose report has
     * no category mapping, while the left joins keep views that lack a graph, table, rule set,
     * popup or inputs.
     */
    public static JSONArray getAllViewDetails() throws Exception {
        JSONArray allViewList = new JSONArray();

        Join join = new Join("DspReportViews", "DspReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        Join catgeoryJoin = new Join("DspReports", "DspFileAuditReportCategoryMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        Join viewjoin = new Join("DspReportViews", "DspReportViewsGraph", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join tableJoin = new Join("DspReportViews", "DspReportViewsTable", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join ruleSetJoin = new Join("DspReportViews", "DspReportViewRuleSetMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join popupViewjoin = new Join("DspReportViews", "DspReportViewsPopupView", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join reportInputMapjoin = new Join("DspReportViews", "DspReportViewInputMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join reportInputjoin = new Join("DspReportViewInputMapping", "DspReportViewInputs", new String[]{"REPORT_INPUT_ID"}, new String[]{"REPORT_INPUT_ID"}, Join.LEFT_JOIN);
        Column column = Column.getColumn(null, "*");

        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addJoin(join);
        sq.addJoin(catgeoryJoin);
        sq.addJoin(viewjoin);
        sq.addJoin(tableJoin);
        sq.addJoin(ruleSetJoin);
        sq.addJoin(popupViewjoin);
        sq.addJoin(reportInputMapjoin);
        sq.addJoin(reportInputjoin);
        sq.addSelectColumn(column);

        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspReportViews");
            while (iter.hasNext()) {
                JSONObject viewDetailMap = new JSONObject();
                Row row = (Row) iter.next();
                viewDetailMap.put("REPORT_VIEW_ID", row.get("REPORT_VIEW_ID"));
                viewDetailMap.put("REPORT_VIEW_NAME", row.get("REPORT_VIEW_NAME"));
                viewDetailMap.put("REPORT_VIEW_DISPLAY_NAME", row.get("REPORT_VIEW_DISPLAY_NAME"));
                viewDetailMap.put("CLASS_NAME", row.get("CLASS_NAME"));
                viewDetailMap.put("CV_ID", row.get("CV_ID"));
                viewDetailMap.put("IS_CUSTOM_VIEW", row.get("IS_CUSTOM_VIEW"));
                viewDetailMap.put("DESCRIPTION", row.get("DESCRIPTION"));
                viewDetailMap.put("GROUP_BY", row.get("GROUP_BY"));
                viewDetailMap.put("PRIORITY", row.get("PRIORITY"));
                viewDetailMap.put("REPORT_ID", row.get("REPORT_ID"));
                viewDetailMap.put("RETURN_TYPE", row.get("RETURN_TYPE"));
                viewDetailMap.put("VIEW_SIZE", row.get("VIEW_SIZE"));

                // Graph and table rows both set IS_DEFAULT_VIEW; when a view has both, the table
                // value wins because it is written second.
                Criteria criteria = new Criteria(Column.getColumn("DspReportViewsGraph", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Row graphRow = dObj.getRow("DspReportViewsGraph", criteria);
                if (graphRow != null) {
                    viewDetailMap.put("GRAPH_ID", graphRow.get("GRAPH_ID"));
                    viewDetailMap.put("IS_DEFAULT_VIEW", graphRow.get("IS_DEFAULT_VIEW"));
                }
                criteria = new Criteria(Column.getColumn("DspReportViewsTable", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Row tableRow = dObj.getRow("DspReportViewsTable", criteria);
                if (tableRow != null) {
                    viewDetailMap.put("TABLE_ID", tableRow.get("TABLE_ID"));
                    viewDetailMap.put("IS_DEFAULT_VIEW", tableRow.get("IS_DEFAULT_VIEW"));
                }

                criteria = new Criteria(Column.getColumn("DspReportViewsPopupView", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Row popupViewRow = dObj.getRow("DspReportViewsPopupView", criteria);
                if (popupViewRow != null) {
                    viewDetailMap.put("POPUP_VIEW_ID", popupViewRow.get("POPUP_VIEW_ID"));
                }

                // Each input mapping is resolved to its input row and only INPUT_TYPE is kept; a
                // view without inputs gets an empty REPORT_INPUT_LIST.
                criteria = new Criteria(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Iterator reportInputIter = dObj.getRows("DspReportViewInputMapping", criteria);
                JSONArray reportInput = new JSONArray();
                while (reportInputIter.hasNext()) {
                    Row reportInputMapRow = (Row) reportInputIter.next();
                    criteria = new Criteria(Column.getColumn("DspReportViewInputs", "REPORT_INPUT_ID"), reportInputMapRow.get("REPORT_INPUT_ID"), QueryConstants.EQUAL);
                    Row reportInputRow = dObj.getRow("DspReportViewInputs", criteria);
                    if (reportInputRow != null) {
                        reportInput.put(reportInputRow.get("INPUT_TYPE"));
                    }
                }
                if (reportInput != null) {
                    viewDetailMap.put("REPORT_INPUT_LIST", reportInput);
                }

                // Only one rule set row is read per view.
                criteria = new Criteria(Column.getColumn("DspReportViewRuleSetMapping", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
                Row ruleSetRow = dObj.getRow("DspReportViewRuleSetMapping", criteria);
                if (ruleSetRow != null) {
                    viewDetailMap.put("RULE_SET_ID", ruleSetRow.get("RULE_SET_ID"));
                }

                // One category mapping per report is read; its owner and machine details are
                // copied onto every view of that report.
                criteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "REPORT_ID"), row.get("REPORT_ID"), QueryConstants.EQUAL);
                Row reportRow = dObj.getRow("DspFileAuditReportCategoryMapping", criteria);
                if (reportRow != null) {
                    viewDetailMap.put("SERVER_ID", reportRow.get("SERVER_ID"));
                    viewDetailMap.put("MACHINE_TYPE", reportRow.get("MACHINE_TYPE"));
                    viewDetailMap.put("USER_ID", reportRow.get("USER_ID"));
                }
                criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), row.get("REPORT_ID"), QueryConstants.EQUAL);
                reportRow = dObj.getRow("DspReports", criteria);
                if (reportRow != null) {
                    // The report's DESCRIPTION overwrites the view's DESCRIPTION set above
                    // whenever the report row exists.
                    viewDetailMap.put("REPORT_DISPLAY_NAME", reportRow.get("REPORT_DISPLAY_NAME"));
                    viewDetailMap.put("REPORT_NAME", reportRow.get("REPORT_NAME"));
                    viewDetailMap.put("DESCRIPTION", reportRow.get("DESCRIPTION"));
                    viewDetailMap.put("IS_CUSTOM_REPORT", reportRow.get("IS_CUSTOM_REPORT"));
                }
                allViewList.put(viewDetailMap);
            }
        }

        return allViewList;
    }

    /**
     * Utility method to get sub tab ID from priority ID
     *
     * @param priorityID
     * @param tabID
     * @return subTabID
     * @throws Exception
     */
    public static Long getTabIdFromPriorityId(Long priorityID, Long tabID) throws Exception {
        // -1 is returned when no sub tab has this priority within the given tab.
        Long subTabID = -1L;
        Criteria criteria = new Criteria(Column.getColumn("DspTotalSubTabs", "PRIORITY_ID"), priorityID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspTotalSubTabs", "TAB_ID"), tabID, QueryConstants.EQUAL);

        // Uses the table-and-criteria form of get; if several rows match, only one is read.
        DataObject dObj = CommonUtil.getPersistence().get("DspTotalSubTabs", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspTotalSubTabs");
            subTabID = (Long) row.get("SUB_TAB_ID");
        }
        return subTabID;
    }
    
    /*
     * To clone reports along with their views, graphs, tables and mappings
     */
    public static DataObject cloneDspReports(Long reportID) throws Exception {

        // The inner joins below mean a report with no views or no category mapping yields an empty
        // clone.
        DataObject cloneDObj = new WritableDataObject();
        Join join = new Join("DspReportViews", "DspReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        Join catgeoryJoin = new Join("DspReports", "DspFileAuditReportCategoryMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        Join viewjoin = new Join("DspReportViews", "DspReportViewsGraph", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join tableJoin = new Join("DspReportViews", "DspReportViewsTable", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join ruleSetJoin = new Join("DspReportViews", "DspReportViewRuleSetMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join popupViewjoin = new Join("DspReportViews", "DspReportViewsPopupView", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join reportInputMapjoin = new Join("DspReportViews", "DspReportViewInputMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Column column = Column.getColumn(null, "*");

        Criteria reportCriteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), reportID, QueryConstants.EQUAL);

        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addJoin(join);
        sq.addJoin(catgeoryJoin);
        sq.addJoin(viewjoin);
        sq.addJoin(tableJoin);
        sq.addJoin(ruleSetJoin);
        sq.addJoin(popupViewjoin);
        sq.addJoin(reportInputMapjoin);
        sq.addSelectColumn(column);
        sq.setCriteria(reportCriteria);

        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            // Old REPORT_VIEW_ID to the holder for its copy, kept so popup references can be
            // rewired after every view has been copied.
            HashMap<Long, UniqueValueHolder> oldAndNewReportViewMapping = new HashMap<>();

            // The fetched rows are changed in place and moved into the clone; a throwaway Row is
            // built only to obtain a fresh UniqueValueHolder for the new key.
            Row reportRow = dObj.getRow("DspReports");
            Long oldReportID = (Long) reportRow.get("REPORT_ID");
            Row newReportRow = new Row("DspReports");
            UniqueValueHolder unique_report_id = (UniqueValueHolder) newReportRow.get("REPORT_ID");
            // The same holder is set on every dependent row below, so they all refer to the new
            // report's key.
            reportRow.set("REPORT_ID", unique_report_id);
            cloneDObj.addRow(reportRow);
            Criteria categoryCriteria = new Criteria(Column.getColumn("DspFileAuditReportCategoryMapping", "REPORT_ID"), oldReportID, QueryConstants.EQUAL);
            Row reportCategoryRow = dObj.getRow("DspFileAuditReportCategoryMapping", categoryCriteria);
            // The mapping gets its own new key and the new report ID; its category, owner and
            // share columns are carried over unchanged.
            if (reportCategoryRow != null) {
                Row newReportCategoryRow = new Row("DspFileAuditReportCategoryMapping");
                UniqueValueHolder unique_category_id = (UniqueValueHolder) newReportCategoryRow.get("REPORT_CATEGORY_ID");
                reportCategoryRow.set("REPORT_ID", unique_report_id);
                reportCategoryRow.set("REPORT_CATEGORY_ID", unique_category_id);
                cloneDObj.addRow(reportCategoryRow);
            }
            Iterator iter = dObj.getRows("DspReportViews");
            while (iter.hasNext()) {
                Row reportviewRow = (Row) iter.next();
                Long oldReportViewID = (Long) reportviewRow.get("REPORT_VIEW_ID");
                Row newReportViewRow = new Row("DspReportViews");
                // Each view gets a new key, points at the new report and records its old ID in the
                // mapping.
                UniqueValueHolder unique_view_id = (UniqueValueHolder) newReportViewRow.get("REPORT_VIEW_ID");
                reportviewRow.set("REPORT_VIEW_ID", unique_view_id);
                reportviewRow.set("REPORT_ID", unique_report_id);
                cloneDObj.addRow(reportviewRow);
                oldAndNewReportViewMapping.put(oldReportViewID, unique_view_id);
                Criteria criteria = new Criteria(Column.getColumn("DspReportViewsGraph", "REPORT_VIEW_ID"), oldReportViewID, QueryConstants.EQUAL);
                Row graphRow = dObj.getRow("DspReportViewsGraph", criteria);
                // The graph is deep-copied by FrameworkGraphUtil, and the copy's GRAPH_OPT_ID
                // becomes the link's GRAPH_ID. The copied graph rows are appended before the link
                // row that references them is added.
                if (graphRow != null) {
                    Long oldGrpahId = (Long) graphRow.get("GRAPH_ID");
                    DataObject graphDObj = FrameworkGraphUtil.cloneGraph(oldGrpahId, null);
                    Row cloneRow = graphDObj.getRow("DspGraphOptions");
                    graphRow.set("GRAPH_ID", cloneRow.get("GRAPH_OPT_ID"));
                    graphRow.set("REPORT_VIEW_ID", unique_view_id);
                    cloneDObj.append(graphDObj);
                    cloneDObj.addRow(graphRow);
                }
                criteria = new Criteria(Column.getColumn("DspReportViewsTable", "REPORT_VIEW_ID"), oldReportViewID, QueryConstants.EQUAL);
                Row tableRow = dObj.getRow("DspReportViewsTable", criteria);
                // Same pattern as the graph: the table is copied by FrameworkTableUtil and the
                // link is pointed at the copy's EMBER_TABLE_ID.
                if (tableRow != null) {
                    Long oldTableID = (Long) tableRow.get("TABLE_ID");
                    DataObject tableDObj = FrameworkTableUtil.cloneEmberTable(oldTableID, null);
                    Row cloneRow = tableDObj.getRow("DspEmberTableDetails");
                    tableRow.set("TABLE_ID", cloneRow.get("EMBER_TABLE_ID"));
                    tableRow.set("REPORT_VIEW_ID", unique_view_id);
                    cloneDObj.append(tableDObj);
                    cloneDObj.addRow(tableRow);
                }

                criteria = new Criteria(Column.getColumn("DspReportViewsPopupView", "REPORT_VIEW_ID"), oldReportViewID, QueryConstants.EQUAL);
                Row popupViewRow = dObj.getRow("DspReportViewsPopupView", criteria);
                // Only the owning view is moved here; POPUP_VIEW_ID still names an original view
                // until the pass after the loop.
                if (popupViewRow != null) {
                    popupViewRow.set("REPORT_VIEW_ID", unique_view_id);
                    cloneDObj.addRow(popupViewRow);
                }

                // Input mappings are moved to the new view, but REPORT_INPUT_ID is kept, so the
                // inputs themselves are shared with the original report, not copied.
                criteria = new Criteria(Column.getColumn("DspReportViewInputMapping", "REPORT_VIEW_ID"), oldReportViewID, QueryConstants.EQUAL);
                Iterator reportInputIter = dObj.getRows("DspReportViewInputMapping", criteria);
                while (reportInputIter.hasNext()) {
                    Row reportInputMapRow = (Row) reportInputIter.next();
                    reportInputMapRow.set("REPORT_VIEW_ID", unique_view_id);
                    cloneDObj.addRow(reportInputMapRow);
                }

                // The rule set link is moved to the new view; the rule set itself is shared, not
                // copied.
                criteria = new Criteria(Column.getColumn("DspReportViewRuleSetMapping", "REPORT_VIEW_ID"), oldReportViewID, QueryConstants.EQUAL);
                Row ruleSetRow = dObj.getRow("DspReportViewRuleSetMapping", criteria);
                if (ruleSetRow != null) {
                    ruleSetRow.set("REPORT_VIEW_ID", unique_view_id);
                    cloneDObj.addRow(ruleSetRow);
                }

            }

            // Point cloned popup views at the cloned report views instead of the original ones
            Iterator popupViewIter = cloneDObj.getRows("DspReportViewsPopupView");
            // This pass must run after the loop because a popup may point at a view copied later.
            // For example, if view 11's popup is view 12, no mapping for 12 exists while 11 is
            // processed. IDs of views outside this report are left unchanged.
            while (popupViewIter.hasNext()) {
                Row popupRow = (Row) popupViewIter.next();
                Long popupViewId = (Long) popupRow.get("POPUP_VIEW_ID");
                if (oldAndNewReportViewMapping.containsKey(popupViewId)) {
                    popupRow.set("POPUP_VIEW_ID", oldAndNewReportViewMapping.get(popupViewId));
                }
                cloneDObj.updateRow(popupRow);
            }
        }
        return cloneDObj;
    }

    /**
     * Runs the same joins and filter as cloneDspReports and returns the raw DataObject, which is
     * empty when the report has no views or no category mapping. A change to one join set may need
     * mirroring in the other.
     */
    public static DataObject getReportsDataObject(Long reportID) throws Exception {
        Join join = new Join("DspReportViews", "DspReports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        Join catgeoryJoin = new Join("DspReports", "DspFileAuditReportCategoryMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
        Join viewjoin = new Join("DspReportViews", "DspReportViewsGraph", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join tableJoin = new Join("DspReportViews", "DspReportViewsTable", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join ruleSetJoin = new Join("DspReportViews", "DspReportViewRuleSetMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join popupViewjoin = new Join("DspReportViews", "DspReportViewsPopupView", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Join reportInputMapjoin = new Join("DspReportViews", "DspReportViewInputMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, Join.LEFT_JOIN);
        Column column = Column.getColumn(null, "*");

        Criteria reportCriteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), reportID, QueryConstants.EQUAL);

        SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
        sq.addJoin(join);
        sq.addJoin(catgeoryJoin);
        sq.addJoin(viewjoin);
        sq.addJoin(tableJoin);
        sq.addJoin(ruleSetJoin);
        sq.addJoin(popupViewjoin);
        sq.addJoin(reportInputMapjoin);
        sq.addSelectColumn(column);
        sq.setCriteria(reportCriteria);

        DataObject dObj = CommonUtil.getPersistence().get(sq);

        return dObj;
    }

    /**
     * Returns false only when the view's report is owner-only and its USER_ID differs from userId;
     * a view that is not found, or any other share type, yields true. With a null userId, an
     * owner-only report is always refused.
     */
    public static Boolean validateOwnerInfo(Long viewID, Long userId) throws DataAccessException {

        Join join = new Join("DspFileAuditReportCategoryMapping", "DspReportViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);

        SelectQuery sq = new SelectQueryImpl(new Table("DspFileAuditReportCategoryMapping"));
        sq.addJoin(join);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(new Criteria(Column.getColumn("DspReportViews", "REPORT_VIEW_ID"), viewID, QueryConstants.EQUAL));

        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            // Only the first category mapping row is checked if the report has several.
            Row row = dObj.getFirstRow("DspFileAuditReportCategoryMapping");
            if ((row.get("SHARE_TYPE").equals(AuditReportShareType.OWNER_ONLY.getValue()) && !row.getLong("USER_ID").equals(userId))) {
                return false;
            }
        }
        return true;
    }
}
