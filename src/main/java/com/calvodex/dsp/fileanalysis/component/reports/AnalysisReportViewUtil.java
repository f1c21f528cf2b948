/*
 * Reads report metadata from persistence tables and reshapes it into JSON or maps for the analysis
 * report screens. A static cache, filled once at class load, maps each REPORT_ID whose
 * DspReportVariableSetMapping row has MODULE_ID 2 to the rule sets that RulesManager returns for
 * its VARIABLE_SET_KEY, and getFilterDetailsForReport reads that cache. The other methods each
 * build one SelectQuery, fetch a DataObject, and then match rows of the joined tables back
 * together by ID inside that DataObject. getCategoriesList nests reports under the categories of a
 * sub tab. getSubTabsDefaultReport yields a report ID, or -1 if there is none. getViewIdForReports
 * groups view IDs by return type, and getAllViewDetails flattens each view with its optional
 * related rows.
 */
package com.calvodex.dsp.fileanalysis.component.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalysisReportViewUtil
{

	/**
	 * Cache from REPORT_ID to the rule set HashMap for that report. It is shared by all callers
	 * and stays null only until the static block has run.
	 */
	private static HashMap reportVariableSetMap = null;
	static
	{
		// Filled at class load, so the first getFilterDetailsForReport call normally finds the map
		// ready.
		getReportVariableSetMap();
	}

	/**
	 * Fills the static cache rather than returning it. The field is replaced with an empty map
	 * before the query runs, so a failed query leaves an empty map, not null.
	 */
	private static void getReportVariableSetMap()
	{
		try
		{
			reportVariableSetMap = new HashMap();
			// Only mapping rows whose MODULE_ID equals 2 are loaded into the cache.
			Criteria criteria = new Criteria(Column.getColumn("DspReportVariableSetMapping", "MODULE_ID"), 2l, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("DspReportVariableSetMapping", criteria);
			if (!dObj.isEmpty())
			{
				Iterator rows = dObj.getRows("DspReportVariableSetMapping");
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					String key = row.getString("VARIABLE_SET_KEY");
					// Rule sets are looked up by key alone, with null for the other two arguments,
					// and the returned map is stored as is.
					HashMap filterObj = RulesManager.getInstance().getRuleSets(null, key, null);
					// If two rows share a REPORT_ID, the later row in the iteration replaces the
					// earlier entry.
					reportVariableSetMap.put(row.getLong("REPORT_ID"), filterObj);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and swallowed, so the cache keeps whatever entries were added
			// before the error.
			e.printStackTrace();
		}
	}

	/**
	 * Used to get categories and related report details
	 * @param - tabID
	 * @return - categoriesList
	 * @throws - Exception
	 */
	protected static JSONArray getCategoriesList(Long tabID, Long serverID, Long machineType) throws Exception
	{
		// Categories are emitted in query sort order, and each carries a REPORT_LIST built from
		// the mapping and report rows of the same DataObject.
		JSONArray categoryList = new JSONArray();
		//query to get category list
		Criteria criteria = new Criteria(Column.getColumn("DspAnalysisReportCategories", "SUB_TAB_ID"), tabID, QueryConstants.EQUAL);
		// The inner join drops categories that have no mapping rows. The SUB_TAB_ID filter is
		// attached to this join, not to the query.
		Join join = new Join("DspAnalysisReportCategories", "DspAnalysisReportCategoryMapping", new String[]
		{ "CATEGORY_ID" }, new String[]
		{ "CATEGORY_ID" }, Join.INNER_JOIN);
		join.setCriteria(criteria);
		//add join to get report details - name and display name
		Join reportJoin = new Join("DspAnalysisReportCategoryMapping", "DspReports", new String[]
		{ "REPORT_ID" }, new String[]
		{ "REPORT_ID" }, Join.INNER_JOIN);
		//select all columns
		Column column = Column.getColumn(null, "*");
		//sort on PRIORITY_ORDER of category and report, both category to report mapping and category
		SortColumn sortColumn1 = new SortColumn(Column.getColumn("DspAnalysisReportCategoryMapping", "PRIORITY_ORDER"), true);
		SortColumn sortColumn2 = new SortColumn(Column.getColumn("DspAnalysisReportCategoryMapping", "REPORT_ID"), true);
		SortColumn sortColumn3 = new SortColumn(Column.getColumn("DspAnalysisReportCategories", "PRIORITY_ORDER"), true);
		// Sorting is applied in list order, not declaration order: mapping PRIORITY_ORDER, then
		// category PRIORITY_ORDER, then REPORT_ID as a tie breaker.
		ArrayList sortList = new ArrayList();
		sortList.add(sortColumn1);
		sortList.add(sortColumn3);
		sortList.add(sortColumn2);
		//query creation
		SelectQuery sq = new SelectQueryImpl(new Table("DspAnalysisReportCategories"));
		sq.addJoin(join);
		sq.addJoin(reportJoin);
		sq.addSelectColumn(column);
		sq.addSortColumns(sortList);
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		if (!dObj.isEmpty())
		{
			// Category rows are read from their own table in the result. Their reports are then
			// matched back by CATEGORY_ID below.
			Iterator rows = dObj.getRows("DspAnalysisReportCategories");
			while (rows.hasNext())
			{
				JSONObject categoryMap = new JSONObject();
				Row row = (Row) rows.next();
				categoryMap.put("CATEGORY_ID", row.get("CATEGORY_ID"));
				categoryMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
				categoryMap.put("EXPAND_HEADER", row.get("EXPAND_HEADER"));
				categoryMap.put("HAS_ROUTE", row.get("HAS_ROUTE"));
				categoryMap.put("PRIORITY_ORDER", row.get("PRIORITY_ORDER"));
				categoryMap.put("SUB_LINK", row.get("SUB_LINK"));
				categoryMap.put("SUB_TAB_ID", row.get("SUB_TAB_ID"));
				// The criteria variable is reused as an in-memory filter over the fetched mapping
				// rows, not as a new query.
				criteria = new Criteria(Column.getColumn("DspAnalysisReportCategoryMapping", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL);
				Iterator referenceRowList = dObj.getRows("DspAnalysisReportCategoryMapping", criteria);
				JSONArray reportCategoryList = new JSONArray();
				while (referenceRowList.hasNext())
				{
					JSONObject reportCategoryMap = new JSONObject();
					Row referenceRow = (Row) referenceRowList.next();
					reportCategoryMap.put("REPORT_ID", referenceRow.get("REPORT_ID"));
					reportCategoryMap.put("IS_CUSTOM_VIEW", referenceRow.get("IS_CUSTOM_VIEW"));
					reportCategoryMap.put("REPORT_CATEGORY_ID", referenceRow.get("REPORT_CATEGORY_ID"));
					reportCategoryMap.put("MACHINE_TYPE", referenceRow.get("MACHINE_TYPE"));
					reportCategoryMap.put("PRIORITY_ORDER", referenceRow.get("PRIORITY_ORDER"));
					reportCategoryMap.put("SUB_LINK", referenceRow.get("SUB_LINK"));
					//query to get report display name from DspReports and set to the result
					criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), referenceRow.get("REPORT_ID"), QueryConstants.EQUAL);
					// A mapping whose DspReports row is not in the result is left out of
					// REPORT_LIST entirely, not added without a display name.
					Row reportRow = dObj.getRow("DspReports", criteria);
					if (reportRow != null)
					{
						reportCategoryMap.put("REPORT_DISPLAY_NAME", reportRow.get("REPORT_DISPLAY_NAME"));
						reportCategoryList.put(reportCategoryMap);
					}
				}
				// A category whose mappings all lack a report row still appears, with an empty
				// REPORT_LIST.
				categoryMap.put("REPORT_LIST", reportCategoryList);
				categoryList.put(categoryMap);
			}
		}
		return categoryList;
	}

	/**
	 * Used to get report id of default report to be loaded on tab selection
	 * @param tabID
	 * @return reportID
	 * @throws Exception
	 */
	protected static Long getSubTabsDefaultReport(Long tabID) throws Exception
	{
		// -1 is the value returned when the sub tab has no default report row.
		Long reportID = -1L;
		/*
		 * 属性：SUB_TAB_ID
		 */
		Criteria criteria = new Criteria(Column.getColumn("DspAnalysisSubTabsDefaultReport", "SUB_TAB_ID"), tabID, QueryConstants.EQUAL);
		Column column = Column.getColumn(null, "*");
		SelectQuery sq = new SelectQueryImpl(new Table("DspAnalysisSubTabsDefaultReport"));
		sq.addSelectColumn(column);
		sq.setCriteria(criteria);
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		if (!dObj.isEmpty())
		{
			// getRow returns a single row. If several rows match the tab, only that one is used.
			Row row = dObj.getRow("DspAnalysisSubTabsDefaultReport");
			if (row != null)
			{
				reportID = (Long) row.get("REPORT_ID");
			}
		}
		return reportID;
	}

	/**
	 * Used to get view ID for the given report to load by default
	 * @param reportID
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getViewIdForReports(Long reportID) throws Exception
	{
		// When the report has no views, this object is returned with no keys at all, not with
		// empty arrays.
		JSONObject reportViewDetails = new JSONObject();
		JSONArray viewIdsForGraph = new JSONArray();
		JSONArray viewIdsForTable = new JSONArray();
		JSONArray viewIdsForPlain = new JSONArray();
		JSONArray allViewIds = new JSONArray();
		Criteria criteria = new Criteria(Column.getColumn("DspReportViews", "REPORT_ID"), reportID, QueryConstants.EQUAL);
		Column column = Column.getColumn(null, "*");
		// Ascending PRIORITY means each array below lists its view IDs in priority order.
		SortColumn sortColumn = new SortColumn(Column.getColumn("DspReportViews", "PRIORITY"), true);
		SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
		sq.addSelectColumn(column);
		sq.addSortColumn(sortColumn);
		sq.setCriteria(criteria);
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		if (!dObj.isEmpty())
		{
			Iterator rows = dObj.getRows("DspReportViews");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				// Any RETURN_TYPE that is neither graph nor table goes to the plain list. For
				// example, views of type graph, table and another type put one ID in each list,
				// and all three in allViewIDs.
				if (row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.GRAPH_VIEW))
				{
					viewIdsForGraph.put(row.get("REPORT_VIEW_ID"));
				}
				else if (row.get("RETURN_TYPE").equals(ReportViewConstants.ReturnType.TABLE_VIEW))
				{
					viewIdsForTable.put(row.get("REPORT_VIEW_ID"));
				}
				else
				{
					viewIdsForPlain.put(row.get("REPORT_VIEW_ID"));
				}
				// Every view is also appended here, whatever its type, so allViewIDs holds all
				// view IDs in priority order.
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
	 * Used to get all view details
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getAllViewDetails() throws Exception
	{
		// Builds one flat JSON object per view row. The fields of its optional graph, table, rule
		// set, popup, category mapping and report rows are merged in when those rows exist.
		JSONArray allViewList = new JSONArray();
		//join to get report details
		Join join = new Join("DspReportViews", "DspReports", new String[]
		{ "REPORT_ID" }, new String[]
		{ "REPORT_ID" }, Join.INNER_JOIN);
		//join to get report and category mapping
		Join catgeoryJoin = new Join("DspReports", "DspAnalysisReportCategoryMapping", new String[]
		{ "REPORT_ID" }, new String[]
		{ "REPORT_ID" }, Join.INNER_JOIN);
		//join to get view details and corresponding graph details
		Join viewjoin = new Join("DspReportViews", "DspReportViewsGraph", new String[]
		{ "REPORT_VIEW_ID" }, new String[]
		{ "REPORT_VIEW_ID" }, 1);
		//join to get view details and corresponding table details
		Join tableJoin = new Join("DspReportViews", "DspReportViewsTable", new String[]
		{ "REPORT_VIEW_ID" }, new String[]
		{ "REPORT_VIEW_ID" }, 1);
		//join to get view details and corresponding rule set details
		Join ruleSetJoin = new Join("DspReportViews", "DspReportViewRuleSetMapping", new String[]
		{ "REPORT_VIEW_ID" }, new String[]
		{ "REPORT_VIEW_ID" }, 1);
		//join to get view details and corresponding popup view details
		Join popupViewjoin = new Join("DspReportViews", "DspReportViewsPopupView", new String[]
		{ "REPORT_VIEW_ID" }, new String[]
		{ "REPORT_VIEW_ID" }, 1);
		//select all columns
		Column column = Column.getColumn(null, "*");
		//query creation
		SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
		// The category join starts from DspReports, which is brought into the query by the join
		// added just before it.
		sq.addJoin(join);
		sq.addJoin(catgeoryJoin);
		sq.addJoin(viewjoin);
		sq.addJoin(tableJoin);
		sq.addJoin(ruleSetJoin);
		sq.addJoin(popupViewjoin);
		sq.addSelectColumn(column);
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		if (!dObj.isEmpty())
		{
			Iterator iter = dObj.getRows("DspReportViews");
			while (iter.hasNext())
			{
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
				//get graph details
				Criteria criteria = new Criteria(Column.getColumn("DspReportViewsGraph", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
				// Graph, table, rule set and popup rows may be absent for a view, so each lookup
				// is null-checked and simply skipped when missing.
				Row graphRow = dObj.getRow("DspReportViewsGraph", criteria);
				if (graphRow != null)
				{
					viewDetailMap.put("GRAPH_ID", graphRow.get("GRAPH_ID"));
					viewDetailMap.put("IS_DEFAULT_VIEW", graphRow.get("IS_DEFAULT_VIEW"));
				}
				//get table details
				criteria = new Criteria(Column.getColumn("DspReportViewsTable", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
				Row tableRow = dObj.getRow("DspReportViewsTable", criteria);
				if (tableRow != null)
				{
					viewDetailMap.put("TABLE_ID", tableRow.get("TABLE_ID"));
					// If a view has both a graph row and a table row, the table's IS_DEFAULT_VIEW
					// replaces the graph's value.
					viewDetailMap.put("IS_DEFAULT_VIEW", tableRow.get("IS_DEFAULT_VIEW"));
				}
				// get filter details
				criteria = new Criteria(Column.getColumn("DspReportViewRuleSetMapping", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
				Row ruleSetRow = dObj.getRow("DspReportViewRuleSetMapping", criteria);
				if (ruleSetRow != null)
				{
					viewDetailMap.put("RULE_SET_ID", ruleSetRow.get("RULE_SET_ID"));
				}
				criteria = new Criteria(Column.getColumn("DspReportViewsPopupView", "REPORT_VIEW_ID"), row.get("REPORT_VIEW_ID"), QueryConstants.EQUAL);
				Row popupViewRow = dObj.getRow("DspReportViewsPopupView", criteria);
				if (popupViewRow != null)
				{
					viewDetailMap.put("POPUP_VIEW_ID", popupViewRow.get("POPUP_VIEW_ID"));
				}
				//get report category details from DspAnalysisReportCategoryMapping
				criteria = new Criteria(Column.getColumn("DspAnalysisReportCategoryMapping", "REPORT_ID"), row.get("REPORT_ID"), QueryConstants.EQUAL);
				// Only one mapping row is taken. A report placed in several categories gets
				// SERVER_ID, MACHINE_TYPE and USER_ID from that single row.
				Row reportRow = dObj.getRow("DspAnalysisReportCategoryMapping", criteria);
				if (reportRow != null)
				{
					viewDetailMap.put("SERVER_ID", reportRow.get("SERVER_ID"));
					viewDetailMap.put("MACHINE_TYPE", reportRow.get("MACHINE_TYPE"));
					viewDetailMap.put("USER_ID", reportRow.get("USER_ID"));
				}
				//get report details from DspReports
				criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), row.get("REPORT_ID"), QueryConstants.EQUAL);
				// reportRow is reused here for the DspReports row.
				reportRow = dObj.getRow("DspReports", criteria);
				if (reportRow != null)
				{
					viewDetailMap.put("REPORT_DISPLAY_NAME", reportRow.get("REPORT_DISPLAY_NAME"));
					viewDetailMap.put("REPORT_NAME", reportRow.get("REPORT_NAME"));
					// When the report row exists, its DESCRIPTION replaces the view DESCRIPTION
					// set earlier under the same key.
					viewDetailMap.put("DESCRIPTION", reportRow.get("DESCRIPTION"));
				}
				allViewList.put(viewDetailMap);
			}
		}
		return allViewList;
	}

	/**
	 * Used to get rule set id and variable set key for the given report.
	 * @param reportID
	 * @return
	 */
	public static HashMap getFilterDetailsForReport(Long reportID)
	{
		// null is returned when the report has no entry in the cache.
		HashMap filterObj = null;
		// The load is retried only while the field is null, so a load that ran but found nothing
		// is not retried here.
		if (reportVariableSetMap == null)
		{
			getReportVariableSetMap();
		}
		// Keys were stored as Long REPORT_ID values, so the lookup matches by Long equality. A
		// null reportID finds nothing.
		if (reportVariableSetMap.containsKey(reportID))
		{
			// The cached map itself is returned, so any changes a caller makes to it are seen by
			// later callers.
			filterObj = (HashMap) reportVariableSetMap.get(reportID);
		}
		return filterObj;
	}
}
