/*
 * Loads a report or a report view together with its related configuration rows, using one
 * persistence query each, and repackages the DataObject into maps keyed by fixed strings. The
 * report loader returns the report row, its view rows by REPORT_VIEW_ID, and its input rows paired
 * with their mapping rows in PRIORITY_ORDER. The view loader returns whichever of the rule-set,
 * table, graph and popup rows exist, plus its input rows paired with their mapping rows.
 */
package com.calvodex.dsp.casb.framework.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportAndViewUtil {
	
	/**
	 * The result keys are REPROT_ROW, REPROT_VIEW_ROWS and REPROT_INPUT_MAPPING, and callers must
	 * use that exact spelling.
	 */
	public static Map<String,Object> getallReportsRelatedRow(Long reportID) throws Exception{
		Map<String,Object> allReportsRelatedRow = new HashMap<>();
		Join viewJoin = new Join("DspReports", "DspReportViews", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2);
		Join inputMappingJoin = new Join("DspReports", "DspReportInputMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1);
		Join inputsJoin = new Join("DspReportInputMapping", "DspReportViewInputs", new String[]{"REPORT_INPUT_ID"}, new String[]{"REPORT_INPUT_ID"}, 1);
		// A null table with * selects the columns of every joined table, so the DataObject holds
		// rows from all four tables.
		Column column = Column.getColumn(null, "*");
		Criteria criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), reportID, 0);
		SelectQuery sq = new SelectQueryImpl(new Table("DspReports"));
		sq.addJoin(viewJoin);
		sq.addJoin(inputMappingJoin);
		sq.addJoin(inputsJoin);
		sq.setCriteria(criteria);
		sq.addSelectColumn(column);
		DataObject dObj = DBUtils.getPersistence().get(sq);
		allReportsRelatedRow.put("REPROT_ROW", dObj.getRow("DspReports"));
		// Indexed by REPORT_VIEW_ID so a view can be reached without scanning; a repeated id keeps
		// the last row.
		Map<Long,Row> reportViewRows = new HashMap<Long, Row>();
		for(Iterator<Row> ite = dObj.getRows("DspReportViews");ite.hasNext();){
			Row row = ite.next();
			Long id = (Long)row.get("REPORT_VIEW_ID");
			reportViewRows.put(id, row);
		}
		allReportsRelatedRow.put("REPROT_VIEW_ROWS", reportViewRows);
		// The LinkedHashMap keeps insertion order, which the sort below makes PRIORITY_ORDER; a
		// plain HashMap would lose that order.
		Map<Row,Row> reportInputMapping= new LinkedHashMap<Row,Row>();
		SortColumn sortCol = new SortColumn("DspReportInputMapping", "PRIORITY_ORDER", true);
		dObj.sortRows("DspReportInputMapping",new SortColumn[]{sortCol});
		for(Iterator<Row> ite = dObj.getRows("DspReportInputMapping");ite.hasNext();){
			Row reportInputMapRow = ite.next();
			// Each mapping row is paired with the input row that has the same REPORT_INPUT_ID.
			// That row is looked up in the already loaded DataObject, not in the database.
			criteria = new Criteria(Column.getColumn("DspReportViewInputs", "REPORT_INPUT_ID"), reportInputMapRow.get("REPORT_INPUT_ID"), 0);
			Row reportInputRow = dObj.getRow("DspReportViewInputs", criteria);
			reportInputMapping.put(reportInputRow, reportInputMapRow);
		}
		allReportsRelatedRow.put("REPROT_INPUT_MAPPING",reportInputMapping);
		return allReportsRelatedRow;
	}
	
	/**
	 * Optional rows are put only when present, so callers must test for RULESET_MAPPPING_ROW,
	 * GRAPH_VIEW_ROW, TABLE_VIEW_ROW and POPUP_VIEW_ROW before using them. VIEW_INPUT_MAPPING is
	 * always present, possibly empty.
	 */
	public static Map<String,Object> getallViewRelatedRow(Long viewID) throws Exception{
		Map<String,Object> allViewRelatedRow = new HashMap<>();
		Join ruleSetMapjoin = new Join("DspReportViews", "DspReportViewRuleSetMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, 1);
		Join reportInputjoin = new Join("DspReportViewInputMapping", "DspReportViewInputs", new String[]{"REPORT_INPUT_ID"}, new String[]{"REPORT_INPUT_ID"}, 1);
		Join reportInputMapjoin = new Join("DspReportViews", "DspReportViewInputMapping", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, 1);
		Join tableViewJoin = new Join("DspReportViews", "DspReportViewsTable", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, 1);
		Join graphViewJoin = new Join("DspReportViews", "DspReportViewsGraph", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, 1);
		Join popUpViewJoin = new Join("DspReportViews", "DspReportViewsPopupView", new String[]{"REPORT_VIEW_ID"}, new String[]{"REPORT_VIEW_ID"}, 1);
		Column column = Column.getColumn(null, "*");
		Criteria criteria = new Criteria(Column.getColumn("DspReportViews", "REPORT_VIEW_ID"), viewID, 0);
		SelectQuery sq = new SelectQueryImpl(new Table("DspReportViews"));
		sq.addJoin(ruleSetMapjoin);
		sq.addJoin(tableViewJoin);
		sq.addJoin(graphViewJoin);
		sq.addJoin(popUpViewJoin);
		sq.addJoin(reportInputMapjoin);
		// This join starts at DspReportViewInputMapping, so it is added after the join that brings
		// that table in.
		sq.addJoin(reportInputjoin);
		sq.setCriteria(criteria);
		sq.addSelectColumn(column);
		DataObject dObj = DBUtils.getPersistence().get(sq);
		Row ruleSetMappingRow = dObj.getRow("DspReportViewRuleSetMapping");
		if(ruleSetMappingRow!=null)
			allViewRelatedRow.put("RULESET_MAPPPING_ROW",ruleSetMappingRow);
		Row  graphViewRow = dObj.getRow("DspReportViewsGraph");
		if(graphViewRow!=null)
			allViewRelatedRow.put("GRAPH_VIEW_ROW",graphViewRow);
		Row tableViewRow = dObj.getRow("DspReportViewsTable");
		if(tableViewRow!=null)
			allViewRelatedRow.put("TABLE_VIEW_ROW",tableViewRow);
		Row popUpViewRow = dObj.getRow("DspReportViewsPopupView");
		if(popUpViewRow!=null)
			allViewRelatedRow.put("POPUP_VIEW_ROW",popUpViewRow);
		// Unlike the report loader, the input pairs here are not sorted, and a HashMap keeps no
		// order.
		Map<Row,Row> viewInputMapping= new HashMap<Row,Row>();
		for(Iterator<Row> ite = dObj.getRows("DspReportViewInputMapping");ite.hasNext();){
			Row reportInputMapRow = ite.next();
			criteria = new Criteria(Column.getColumn("DspReportViewInputs", "REPORT_INPUT_ID"), reportInputMapRow.get("REPORT_INPUT_ID"), 0);
			Row viewInputRow = dObj.getRow("DspReportViewInputs", criteria);
			viewInputMapping.put(viewInputRow, reportInputMapRow);
		}
		allViewRelatedRow.put("VIEW_INPUT_MAPPING", viewInputMapping);
		return allViewRelatedRow;
	}

}
