/*
 * Specializes the report view for risk analysis reports: it turns request JSON into a criteria map
 * chosen by report type, then passes that map to the inherited report, graph and export code.
 * constructCriteriaFromJSON is the shared entry point, and getTableData, getIncidentDetails and
 * the ordinary path of getGraphData call it, then the base table or graph criteria step, then the
 * base data fetch, in that order. Several graph helpers rework base view results by trimming
 * series to five entries, adding percentage shares or replacing ids with localized names. The
 * ownership score trend graph skips the criteria path and counts RAOwnershipAccountDetails rows
 * directly.
 */
package com.calvodex.dsp.riskanalysis.objects.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.ntfs.FileSystemAPI;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.objects.reports.view.ReportView;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.RALuceneUtil;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.OwnershipDetailsExport;
import com.calvodex.dsp.riskanalysis.datasearch.RADataSearchLuceneUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONArray;
import org.json.JSONObject;

public class RAReportView extends ReportView {

	/**
	 * Shared by all instances; used here only to log failures while resolving policy names in
	 * getReportGraph.
	 */
	protected static Logger logger = Logger.getLogger(RAReportView.class.getName());

	/**
	 * All view setup is done by the base constructor from the given data map.
	 */
	public RAReportView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}

	/**
	 * Builds table data through the criteria pipeline and adds an oldReportExists flag, so the
	 * client can tell when a confidence filter may hide incidents stored without confidence
	 * details.
	 */
	protected JSONObject getTableData(JSONObject jsonData, Boolean isRaw) throws Exception {
		// flag whether incidents without confidence details exist when the confidence filter is used
		boolean oldReportExists = false;
		// The confidence check runs only when the request carries table filters and one of them
		// targets the ConfidenceLevel variable.
		if(jsonData.has("TABLE_FILTER_DATA")){
			JSONArray tableFilterData = jsonData.getJSONArray("TABLE_FILTER_DATA");
			boolean confFilterUsed = false;
			// Stops at the first filter whose variable is ConfidenceLevel; the filters after it
			// are not inspected.
			for(int i=0;i<tableFilterData.length();i++) {
				JSONObject filterObj = tableFilterData.getJSONObject(i);
				JSONObject variableObj = filterObj.getJSONObject("variableID");
				String variableName = variableObj.getString("VARIABLE_NAME");
				if(variableName.equals("ConfidenceLevel")){
					confFilterUsed = true;
					break;
				}
			}
			if(confFilterUsed) {
				// Lucene query matching incidents that have no CONFIDENCE_DETAILS_JSON field at
				// all.
				String searchQuery = "(-CONFIDENCE_DETAILS_JSON:*)";
				String columnNameList = "INCIDENT_ID";
				// Requests one row from page 1, because only the TotalCount value of the result is
				// read.
				HashMap<String, Object> incidents = RALuceneUtil.getIncidentData(searchQuery, columnNameList, "", "", 1, 1);
				// TotalCount is cast to int first, so the search utility must return it as an
				// Integer.
				Long incidentCount = Long.valueOf(((int) incidents.get("TotalCount")));
				if (incidentCount > 0 ){
					oldReportExists = true;
				}
			}
		}

		JSONObject responseData = new JSONObject();

		// The order matters: the RA-specific criteria map has to exist before
		// constructCriteriaForTable adds table criteria to it, and getReportData then reads the
		// finished map.
		HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);

		constructCriteriaForTable(customCriteria);
		// Raw mode returns the report map converted straight to JSON; otherwise the base class
		// shapes it into table details for the client.
		if (isRaw)
		{
			responseData = ServerUtil.getInstance().HashMapToJSONObject(getReportData(customCriteria));
		} else {
			responseData = constructEmberTableDetails(jsonData, getReportData(customCriteria));
		}
		// The flag is added in both modes and defaults to false when no confidence filter was
		// used.
		responseData.put("oldReportExists", oldReportExists);
		return responseData;
	}

	/*
	 * Handles Ownership score trend data separately
	 */

	public JSONObject getGraphData(JSONObject jsonData, Boolean isRaw) throws Exception {
		JSONObject responseData = new JSONObject();

		// The graph object is created for the current graph and user before either branch runs,
		// although only the ordinary branch reads it.
		GraphObject graphObject = new GraphObject(getGraphID(), getUserID());
		HashMap<String, Object> customCriteria = null;
		// Only the score trend report type takes this branch; every other request goes through the
		// criteria pipeline in the else part.
		if(jsonData.has("RA_REPORT_TYPE") && ((String) jsonData.get("RA_REPORT_TYPE")).equals("OwnershipAnalysisScoreTrendData")){
			SelectQuery sq;
			ArrayList dataList = new ArrayList();
			List columnList = new ArrayList();
			JSONArray resultArray = new JSONArray();
			JSONObject tempData = new JSONObject();
			// One query object is reused for all thirty counts, and its criteria are replaced
			// before each count.
			sq = new SelectQueryImpl(Table.getTable("RAOwnershipAccountDetails"));
			Criteria queryCriteria;
			// counts per score range for account sources 0, 1 and 2
			for(int i = 1; i <= 10; i++) {
				JSONArray arr = new JSONArray();
				JSONObject data = new JSONObject();
				queryCriteria = new Criteria(new Column("RAOwnershipAccountDetails", "RISK_SCORE"), (i - 1) * 10, 5);
				queryCriteria = queryCriteria.and(new Criteria(new Column("RAOwnershipAccountDetails", "RISK_SCORE"), (i * 10), 6));
				// The first count of a bucket is for ACCOUNT_SOURCE 0; the next two blocks repeat
				// the same bounds for sources 1 and 2.
				queryCriteria = queryCriteria.and(new Criteria(new Column("RAOwnershipAccountDetails", "ACCOUNT_SOURCE"), 0, 0));
				sq.setCriteria(queryCriteria);
				sq.addSelectColumn(Column.getColumn(null, "*").count());
				arr.put(QueryUtil.getCount(sq));

				queryCriteria = new Criteria(new Column("RAOwnershipAccountDetails", "RISK_SCORE"), (i - 1) * 10, 5);
				queryCriteria = queryCriteria.and(new Criteria(new Column("RAOwnershipAccountDetails", "RISK_SCORE"), (i * 10), 6));
				queryCriteria = queryCriteria.and(new Criteria(new Column("RAOwnershipAccountDetails", "ACCOUNT_SOURCE"), 1, 0));
				sq.setCriteria(queryCriteria);
				sq.addSelectColumn(Column.getColumn(null, "*").count());
				arr.put(QueryUtil.getCount(sq));

				queryCriteria = new Criteria(new Column("RAOwnershipAccountDetails", "RISK_SCORE"), (i - 1) * 10, 5);
				queryCriteria = queryCriteria.and(new Criteria(new Column("RAOwnershipAccountDetails", "RISK_SCORE"), (i * 10), 6));
				queryCriteria = queryCriteria.and(new Criteria(new Column("RAOwnershipAccountDetails", "ACCOUNT_SOURCE"), 2, 0));
				sq.setCriteria(queryCriteria);
				sq.addSelectColumn(Column.getColumn(null, "*").count());
				arr.put(QueryUtil.getCount(sq));
				columnList.add("count");
				// Each bucket entry holds its label and a three-element COUNT array ordered by
				// account source 0, 1, 2.
				data.put("SCORE_CATEGORY", ((i * 10) - 9) + "-" + (i * 10));
				data.put("COUNT", arr);
				resultArray.put(data);
			}
			// The trend result has only a graphData key and skips the Ember graph shaping used in
			// the other branch.
			tempData.put("graphData", resultArray);
			responseData = tempData;
		}else {
			customCriteria = constructCriteriaFromJSON(jsonData);
			constructCriteriaForGraph(customCriteria);
			// setGraphCriteria returns the map that is used from here on, so its result replaces
			// the local reference.
			customCriteria = graphObject.setGraphCriteria(customCriteria);
			if (isRaw) {
				// Both modes fetch through the overridden getReportGraph below, so Top Policy name
				// resolution applies to raw and shaped output alike.
				responseData = ServerUtil.getInstance().mapToJSONObject(getReportGraph(customCriteria, graphObject));
			} else {
				responseData = constructEmberGraphDetails(jsonData, getReportGraph(customCriteria, graphObject), graphObject);
			}
		}
		return responseData;
	}


	/*
	 * Resolves policy names for the Top Policy view
	 */
	protected HashMap<Object, Object> getReportGraph(HashMap<String, Object> customCriteria, GraphObject graphObject) throws Exception {
		HashMap<Object, Object> returnHashMap = new HashMap<>();

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// Base graph data comes first; for the Top Policy view this method then rewrites its
		// entries in place.
		returnHashMap = (HashMap<Object, Object>) super.getReportGraph(customCriteria, graphObject);
		if (getViewName().equalsIgnoreCase("Top Policy")) {
			// For this view the POLICY_NAME field of each entry holds a numeric policy id, not a
			// display name.
			ArrayList<HashMap<String, Object>> policyList = (ArrayList<HashMap<String, Object>>) returnHashMap.get("graphData");
			policyList.forEach(hash -> {
				try {
					// The id is parsed from the string form of the value, so Integer, Long and
					// numeric strings are all accepted.
					Long policyId = new Long(String.valueOf(hash.get("POLICY_NAME")));
					// The name stored in RAPolicies is used as a resource bundle key, so the chart
					// shows the localized text.
					hash.put("POLICY_NAME",rb.getString(getPolicyName(policyId)));
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Error while resolving policy name "+e);
				}
			});
			// Writes the same list object back; the entries were already changed in place.
			returnHashMap.put("graphData", policyList);
		}
		return returnHashMap;
	}
	/**
	 * Looks up a policy row by id with an equality criterion and returns its POLICY_NAME, or null
	 * when no row matches.
	 */
	public static String getPolicyName(long policyId) throws Exception {
		String policyName = null;
		DataObject dataObj = CommonUtil.getPersistence().get("RAPolicies", new Criteria(Column.getColumn("RAPolicies", "POLICY_ID"), policyId, 0));
		Row mainRow = null;
		if (!dataObj.isEmpty()) {
			// POLICY_ID is matched by equality, and the first RAPolicies row in the result
			// supplies the name.
			mainRow = dataObj.getFirstRow("RAPolicies");
			policyName = (String) mainRow.get("POLICY_NAME");
		}
		return policyName;
	}
	/*
	 * *
	 * RA specific code need to handle only if it is for RA view
	 * client code
	 * **
	 * */
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
		// The base map comes first; this method then adds TABLE_LIST and ${CUSTOM_CRITERIA}
		// entries to it.
		HashMap<String, Object> customQueryHashMap = new HashMap<>();
		customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
		// Each custom criterion is a map with LHS column, Operator and RHS value; an optional
		// OR_CRIT key marks it to be joined with OR.
		ArrayList<HashMap<String, Object>> criteriaList = new ArrayList<>();
		ArrayList<String> tableNames = new ArrayList<String>();
		// RA_REPORT_TYPE takes precedence; VIEW_NAME is checked only when it is absent, and
		// RAIncidents is the default table.
		if (inputParamsJSON.has("RA_REPORT_TYPE")) {
			String reportType = (String) inputParamsJSON.get("RA_REPORT_TYPE");
			if (reportType.equalsIgnoreCase("IncidentDetails")) {
				tableNames.add("RAViolationRecords");
				// One limit map is shared by both ${LIMIT} and ${INNERLIMIT}, here a page of 20000
				// rows starting at row 1.
				HashMap limitMap  = new HashMap<>();
				limitMap.put("pageSize","20000");
				limitMap.put("rowNumber","1");
				customQueryHashMap.put("${LIMIT}",limitMap);
				customQueryHashMap.put("${INNERLIMIT}",limitMap);
				HashMap<String, Object> confidenceCriteria = new HashMap<>();
				confidenceCriteria = new HashMap<>();
				confidenceCriteria.put("LHS", "CONFIDENCE_LEVEL");
				confidenceCriteria.put("Operator", "NOT_EQUAL");
				confidenceCriteria.put("RHS", (0));
				// Leaves out violation records whose CONFIDENCE_LEVEL is 0.
				criteriaList.add(confidenceCriteria);
				customQueryHashMap.put("INCIDENT_ID", inputParamsJSON.get("INCIDENT_ID"));
			}

			else if(reportType.equalsIgnoreCase("IncidentDetailsWithConfidence")){
				tableNames.add("RAViolationRecords");
				HashMap limitMap  = new HashMap<>();
				limitMap.put("pageSize","20000");
				limitMap.put("rowNumber","1");
				customQueryHashMap.put("${LIMIT}",limitMap);
				customQueryHashMap.put("${INNERLIMIT}",limitMap);

				customQueryHashMap.put("INCIDENT_ID", inputParamsJSON.get("INCIDENT_ID"));

				HashMap<String, Object> confidenceCriteria;
				// getInt throws when CONFIDENCE_LEVEL is missing or not numeric, so this report
				// type requires it.
				int confidenceLevel = inputParamsJSON.getInt("CONFIDENCE_LEVEL");
				confidenceCriteria = new HashMap<>();
				int BaseConfidence = 0;
				int TopConfidence = 100;
				// Levels 1, 2 and 3 pick the high, medium and low bands from RAConstants. Level 4
				// only leaves out confidence 0. Any other value keeps the 0..100 defaults, so
				// level 7 gives CONFIDENCE_LEVEL <= 100 and >= 0.
				if (confidenceLevel != 4) {
					if(confidenceLevel == 1) {
						TopConfidence = RAConstants.ConfidenceLevel.HIGH_END;
						BaseConfidence = RAConstants.ConfidenceLevel.HIGH_START;
					}else if	(confidenceLevel == 2) {
						TopConfidence = RAConstants.ConfidenceLevel.MEDIUM_END;
						BaseConfidence = RAConstants.ConfidenceLevel.MEDIUM_START;
					} else if (confidenceLevel == 3) {
						TopConfidence = RAConstants.ConfidenceLevel.LOW_END;
						BaseConfidence = RAConstants.ConfidenceLevel.LOW_START;
					}
					// Two criteria bound the band inclusively at both ends and are joined without
					// OR_CRIT.
					confidenceCriteria.put("LHS", "CONFIDENCE_LEVEL");
					confidenceCriteria.put("Operator", "<=");
					confidenceCriteria.put("RHS", (TopConfidence));
					criteriaList.add(confidenceCriteria);
					confidenceCriteria = new HashMap<>();
					confidenceCriteria.put("LHS", "CONFIDENCE_LEVEL");
					confidenceCriteria.put("Operator", ">=");
					confidenceCriteria.put("RHS", (BaseConfidence));
					criteriaList.add(confidenceCriteria);
				} else {
					confidenceCriteria = new HashMap<>();
					confidenceCriteria.put("LHS", "CONFIDENCE_LEVEL");
					confidenceCriteria.put("Operator", "NOT_EQUAL");
					confidenceCriteria.put("RHS", (BaseConfidence));
					criteriaList.add(confidenceCriteria);
				}

			}

			else if (reportType.equalsIgnoreCase("IncidentDetailsRuleText")) {
				// Paging comes from the client's rangeValue and startValue, for example rangeValue
				// 40 and startValue 41 ask for the second page of 40.
				JSONObject pageData = inputParamsJSON.getJSONObject("INCIDENT_PAGE_CRITERIA");
				HashMap<String, Object> RuleCriteria = new HashMap<>();
				HashMap limitMap  = new HashMap<>();
				if(pageData != null) {
					limitMap.put("pageSize", pageData.get("rangeValue").toString());
					limitMap.put("rowNumber", pageData.get("startValue").toString());
				}else{
					// The default page of 40 rows matches the 40-row threshold getIncidentDetails
					// uses for showLoadMore.
					limitMap.put("pageSize", "40");
					limitMap.put("rowNumber","1");
				}
				customQueryHashMap.put("${LIMIT}",limitMap);
				customQueryHashMap.put("${INNERLIMIT}",limitMap);
				tableNames.add("RAViolationRecords");
				customQueryHashMap.put("INCIDENT_ID", inputParamsJSON.get("INCIDENT_ID"));
				RuleCriteria.put("LHS", "RULE_ID");
				RuleCriteria.put("Operator", "EQUAL");
				// Limits the records to one rule; RULE_ID is passed as received.
				RuleCriteria.put("RHS", inputParamsJSON.get("RULE_ID"));
				criteriaList.add(RuleCriteria);
				// Same confidence band selection as in IncidentDetailsWithConfidence, applied on
				// top of the rule filter.
				int confidenceLevel = inputParamsJSON.getInt("CONFIDENCE_LEVEL");
				HashMap<String, Object> confidenceCriteria;
				confidenceCriteria = new HashMap<>();
				int BaseConfidence = 0;
				int TopConfidence = 100;
				if (confidenceLevel != 4) {
					if(confidenceLevel == 1) {
						TopConfidence = RAConstants.ConfidenceLevel.HIGH_END;
						BaseConfidence = RAConstants.ConfidenceLevel.HIGH_START;
					}else if	(confidenceLevel == 2) {
						TopConfidence = RAConstants.ConfidenceLevel.MEDIUM_END;
						BaseConfidence = RAConstants.ConfidenceLevel.MEDIUM_START;
					} else if (confidenceLevel == 3) {
						TopConfidence = RAConstants.ConfidenceLevel.LOW_END;
						BaseConfidence = RAConstants.ConfidenceLevel.LOW_START;
					}
					confidenceCriteria.put("LHS", "CONFIDENCE_LEVEL");
					confidenceCriteria.put("Operator", "<=");
					confidenceCriteria.put("RHS", (TopConfidence));
					criteriaList.add(confidenceCriteria);
					confidenceCriteria = new HashMap<>();
					confidenceCriteria.put("LHS", "CONFIDENCE_LEVEL");
					confidenceCriteria.put("Operator", ">=");
					confidenceCriteria.put("RHS", (BaseConfidence));
					criteriaList.add(confidenceCriteria);
				} else {
					confidenceCriteria = new HashMap<>();
					confidenceCriteria.put("LHS", "CONFIDENCE_LEVEL");
					confidenceCriteria.put("Operator", "NOT_EQUAL");
					confidenceCriteria.put("RHS", (BaseConfidence));
					criteriaList.add(confidenceCriteria);
				}



			}

			else if (reportType.equalsIgnoreCase("ShareFile")) {
				// The server filter is added only for a present, non-null SERVER_NAME; without it
				// every share file incident in RAIncidents is returned.
				if (inputParamsJSON.has("SERVER_NAME") && !inputParamsJSON.isNull("SERVER_NAME")) {
					String serverName = (String) inputParamsJSON.get("SERVER_NAME");
					HashMap<String, Object> serverCriteria = new HashMap<>();
					serverCriteria.put("LHS", "SERVER_NAME");
					serverCriteria.put("Operator", "EQUAL");
					serverCriteria.put("RHS", serverName);
					criteriaList.add(serverCriteria);
					HashMap<String, Object> serverFqdnCriteria = new HashMap<>();
					// Records may hold either the short server name or its FQDN, so the second
					// criterion matches the FQDN and is joined to the first with OR.
					String serverFqdn = FileSystemAPI.getInstance().getServerFQDN(serverName);
					serverFqdnCriteria.put("LHS", "SERVER_NAME");
					serverFqdnCriteria.put("Operator", "EQUAL");
					serverFqdnCriteria.put("RHS", serverFqdn);
					serverFqdnCriteria.put("OR_CRIT", "OR");
					criteriaList.add(serverFqdnCriteria);
				}
				tableNames.add("RAIncidents");
			}

			else if (reportType.equalsIgnoreCase("OwnershipUserIncidentRecords")) {
				String ownerName = (String) inputParamsJSON.get("OWNER_NAME");
				HashMap<String, Object> ownerCriteria = new HashMap<>();
				ownerCriteria.put("LHS", "FILE_OWNER");
				ownerCriteria.put("Operator", "EQUAL");
				// QueryParser.escape escapes Lucene special characters but not spaces, so spaces
				// are escaped separately: "a b" becomes "a\ b", keeping the owner name as one
				// term.
				ownerCriteria.put("RHS", QueryParser.escape(ownerName).replace(" ","\\ "));
				criteriaList.add(ownerCriteria);
				tableNames.add("RAIncidents");
			}
			else if (reportType.equalsIgnoreCase("OwnershipAnalysisDashboardData")) {
				tableNames.add("RAOwnershipAccountDetails");
			}
			else if (reportType.equalsIgnoreCase("OwnershipAnalysisEVData")) {
				tableNames.add("RAIncidents");
				HashMap<String, Object> customCriteriaMap;
				customCriteriaMap = new HashMap<>();
				customCriteriaMap.put("LHS", "TIME_GENERATED");
				customCriteriaMap.put("Operator", ">");
				// A strict greater-than Long.MIN_VALUE bound matches any time value, so the query
				// still carries a TIME_GENERATED criterion.
				customCriteriaMap.put("RHS", Long.MIN_VALUE);
				criteriaList.add(customCriteriaMap);
			}
			else if (reportType.equalsIgnoreCase("OwnershipAnalysisSearchData")) {
				tableNames.add("RAIncidents");
				HashMap<String, Object> customCriteriaMap;
				customCriteriaMap = new HashMap<>();
				customCriteriaMap.put("LHS", "TIME_GENERATED");
				customCriteriaMap.put("Operator", ">");
				customCriteriaMap.put("RHS", Long.MIN_VALUE);
				criteriaList.add(customCriteriaMap);
				customCriteriaMap = new HashMap<>();
				String file_owner = (String) inputParamsJSON.get("FILE_OWNER");
				file_owner = file_owner.replace("\\","\\\\");
				customCriteriaMap.put("LHS", "FILE_OWNER");
				customCriteriaMap.put("Operator", "EQUAL");
				customCriteriaMap.put("RHS", file_owner);
				criteriaList.add(customCriteriaMap);
			}
			else if (reportType.equalsIgnoreCase("OwnershipAnalysisScoreTrendData")) {
				tableNames.add("RAOwnershipAccountDetails");
			}
			else if(reportType.equalsIgnoreCase("Alert")){
				boolean isIncident=true;
				HashMap<String, Object> alertCriteria = new HashMap<>();
				alertCriteria.put("LHS", "RAISED_INCIDENT");
				alertCriteria.put("Operator", "EQUAL");
				alertCriteria.put("RHS", isIncident);
				// Alert reports read RAAlertHistory instead of the incident tables.
				tableNames.add("RAAlertHistory");
			}
		} else if (inputParamsJSON.has("VIEW_NAME")) {
			String viewName = inputParamsJSON.get("VIEW_NAME").toString();
			// Any view name containing "Rule" reads violation records; every other named view
			// reads incidents.
			if (viewName.contains("Rule")) {
				tableNames.add("RAViolationRecords");
			}else{
				tableNames.add("RAIncidents");
			}
		} else {
			tableNames.add("RAIncidents");
		}
		customQueryHashMap.put("TABLE_LIST", tableNames);
		// When the base map holds a time period, its FROM and TO become strict bounds, so records
		// generated exactly at either bound are left out.
		HashMap timePeriodMap = (HashMap)customQueryHashMap.get("${TIME_GENERATED}");
		if(timePeriodMap != null)
		{
			HashMap<String, Object> customCriteriaMap1;
			customCriteriaMap1 = new HashMap<>();
			customCriteriaMap1.put("LHS", "TIME_GENERATED");
			customCriteriaMap1.put("Operator", ">");
			customCriteriaMap1.put("RHS", (Long)timePeriodMap.get("FROM"));
			HashMap<String, Object> customCriteriaMap2;
			customCriteriaMap2 = new HashMap<>();
			customCriteriaMap2.put("LHS", "TIME_GENERATED");
			customCriteriaMap2.put("Operator", "<");
			customCriteriaMap2.put("RHS", (Long)timePeriodMap.get("TO"));
			criteriaList.add(customCriteriaMap1);
			criteriaList.add(customCriteriaMap2);
		}
		// Always stored, even as an empty list, for report types that add no custom criteria.
		customQueryHashMap.put("${CUSTOM_CRITERIA}", criteriaList);
		return customQueryHashMap;
	}

	public HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
		// Base export parameters come first; RA_REPORT_TYPE presence then decides IS_ALERT, which
		// getExportParams reads.
		exportParamsMap = (HashMap<String, Object>) super.setExportParamsMap(exportParamsMap, jsonData, userID);
		if (jsonData.has("RA_REPORT_TYPE")) {
			exportParamsMap.put("RA_REPORT_TYPE", jsonData.get("RA_REPORT_TYPE"));
			// IS_ALERT is true for every RA report type, not only Alert; getExportParams also
			// checks the type.
			exportParamsMap.put("IS_ALERT", true);
		}
		else {
			exportParamsMap.put("IS_ALERT", false);
		}
		return exportParamsMap;
	}

	public ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String fileFormat = (String) exportParamsMap.get("FILE_FORMAT");
		// An xls request changes only the extension used in the alert file name below; the base
		// export parameters are built from the unchanged map.
		if (fileFormat.toLowerCase().equalsIgnoreCase("xls")) {
			//converting xls to xlsx
			fileFormat = "xlsx";
		}
		ExportParams exportParams = (ExportParams) super.getExportParams(exportParamsMap, userID);
		boolean isAlert = false;
		if(exportParamsMap.containsKey("IS_ALERT")) {
			isAlert = (Boolean) exportParamsMap.get("IS_ALERT");
		}
		// Alert exports get the localized alert records title as report name, annotation and file
		// name, e.g. the title plus ".xlsx".
		if (isAlert && exportParamsMap.get("RA_REPORT_TYPE").equals("Alert")) {
			exportParams.setExportReportName(rb.getString("fap.risk_analysis.reports.left_tree.alert_records"));
			exportParams.setExportAnnotation(rb.getString("fap.risk_analysis.reports.left_tree.alert_records"));
			exportParams.setExportFileName(formatString(rb.getString("fap.risk_analysis.reports.left_tree.alert_records") + "." + fileFormat.toLowerCase()));
			exportParams.setExport_formatted_file_name(formatString(rb.getString("fap.risk_analysis.reports.left_tree.alert_records")));
		}
		return exportParams;
	}

	/**
	 * Fetches the base graph view, keeps the first five series and writes each one's share of the
	 * total across all series as a whole-number percentage.
	 */
	public JSONObject getRuleGraphData(JSONObject jsonData) throws Exception {
		JSONObject viewResult = super.getViewData(jsonData, ReportViewConstants.ReturnType.GRAPH_VIEW);
		JSONObject dataArray = (JSONObject) viewResult.get("Data");
		if (dataArray.has("series")) {
			JSONArray dataSeries = (JSONArray) dataArray.get("series");
			JSONArray modifiedDataSeries = new JSONArray();

			Long sum = 0l;
			for (int i = 0; i < dataSeries.length(); i++) {
				JSONObject eachData = (JSONObject) ((JSONArray) ((JSONObject) dataSeries.get(i)).get("data")).get(0);
				// This value is always overwritten by the second loop for the series that are
				// kept.
				eachData.put("average", "43%");
				Object tempValue = eachData.get("y");
				// Values are cast to Long, so every y must be a Long here; getTopServerTableData
				// also accepts Integer.
				sum = sum + (Long) tempValue;
				// The sum covers every series, including those dropped after the first five.
				if (i < 5) {
					modifiedDataSeries.put(dataSeries.get(i));
				}
			}
			dataArray.put("series", modifiedDataSeries);
			dataSeries = (JSONArray) dataArray.get("series");
			for (int i = 0; i < dataSeries.length(); i++) {
				JSONObject eachData = (JSONObject) ((JSONArray) ((JSONObject) dataSeries.get(i)).get("data")).get(0);
				Long y = 1l;
				Object tempValue = eachData.get("y");
				y = (Long) tempValue;
				// Integer division truncates: y = 30 out of a sum of 120 gives "25", and y = 7 out
				// of 40 gives "17".
				eachData.put("average", String.valueOf((((y * 100) / sum))));
			}
		}
		return viewResult;
	}

	//to prepare source name based on datasource id
	public JSONObject getDataSourceGraphData(JSONObject jsonData) throws Exception {

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject viewResult = super.getViewData(jsonData, ReportViewConstants.ReturnType.GRAPH_VIEW);
		JSONObject dataArray = (JSONObject) viewResult.get("Data");
		if (dataArray.has("series")) {
			JSONArray dataSeries = (JSONArray) dataArray.get("series");
			for (int i = 0; i < dataSeries.length(); i++) {
				JSONObject eachData = (JSONObject) ((JSONArray) ((JSONObject) dataSeries.get(i)).get("data")).get(0);
				String dataSrcName = null;
				// Ids 1, 2 and 5 map to file server, OneDrive and SQL Server names; any other id
				// leaves the name null, and org.json's put with a null value removes the key.
				if ((Integer) eachData.get("xColumnId") == 1) {
					dataSrcName = rb.getString("dsp.risk_analysis.dashboard.source.file_server");
				}
				if ((Integer) eachData.get("xColumnId") == 2) {
					dataSrcName = rb.getString("dsp.risk_analysis.dashboard.source.onedrive");
				}
				if ((Integer) eachData.get("xColumnId") == 5) {
					dataSrcName = rb.getString("dsp.risk_analysis.dashboard.source.sql_server");
				}
				eachData.put("xColumnId", dataSrcName);
			}
		}
		return viewResult;
	}

	/*
	* Function to get top server data
	 * */
	public JSONObject getTopServerTableData(JSONObject jsonData) throws Exception {
		JSONObject viewResult = super.getViewData(jsonData, ReportViewConstants.ReturnType.GRAPH_VIEW);
		JSONObject dataArray = (JSONObject) viewResult.get("Data");
		if (dataArray.has("series")) {
			JSONArray dataSeries = (JSONArray) dataArray.get("series");
			JSONArray modifiedDataSeries = new JSONArray();
			Integer sum = 0;
			for (int i = 0; i < dataSeries.length(); i++) {
				JSONObject eachData = (JSONObject) ((JSONArray) ((JSONObject) dataSeries.get(i)).get("data")).get(0);
				Object tempValue = eachData.get("y");
				if (tempValue instanceof Integer) {
					sum = sum + (int) tempValue;
				} else if (tempValue instanceof Long) {
					// Long values are narrowed with intValue, so the sum is kept as an int.
					sum = sum + ((Long) tempValue).intValue();
				}
				if (i < 5) {
					modifiedDataSeries.put(dataSeries.get(i));
				}
			}
			dataArray.put("series", modifiedDataSeries);
			dataSeries = (JSONArray) dataArray.get("series");
			for (int i = 0; i < dataSeries.length(); i++) {
				JSONObject eachData = (JSONObject) ((JSONArray) ((JSONObject) dataSeries.get(i)).get("data")).get(0);
				// A y that is neither Integer nor Long keeps the starting value 1 in the
				// percentage but added nothing to the sum.
				Integer y = 1;
				Object tempValue = eachData.get("y");
				if (tempValue instanceof Integer) {
					y = (int) tempValue;
				} else if (tempValue instanceof Long) {
					y = ((Long) tempValue).intValue();
				}

				eachData.put("average", String.valueOf((((y * 100) / sum))));
			}
		}
		return viewResult;
	}

	/**
	 * Groups the violation records of one incident by rule name for the incident details page and
	 * adds that incident's repository record; returns null when any step throws.
	 */
	public HashMap getIncidentDetails(JSONObject jsonData) {

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		JSONObject returnJSONObject = new JSONObject();
		HashMap<String, Object> incidentData = null;
		try {
			HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
			constructCriteriaForTable(customCriteria);
			// This flag is set after the table criteria step, so getReportData sees it along with
			// the incident criteria.
			customCriteria.put("FetchIncidentDetails", true);
			incidentData = getReportData(customCriteria);
			ArrayList<HashMap> reportList = (ArrayList<HashMap>) incidentData.get("reportList");
			Integer count = (Integer) incidentData.get("TotalCount");
			JSONArray dataArray = new JSONArray();
			HashMap<Object, Object> returnListMap = new HashMap<>();
			ArrayList<Map> ruleList = new ArrayList<>();
			ArrayList<Map> violationList = new ArrayList<Map>();
			HashMap<String, JSONObject> eachRuleMap = new HashMap<>();
			// When TotalCount is 0 the rule list stays empty, but the incident repository record
			// is still looked up below.
			if (count > 0) {
				for (HashMap eachRecord : reportList) {
					String ruleName = (String) eachRecord.get("RULE_NAME");
					// The first record of a rule creates its entry with VIOLATION_COUNT; later
					// records of the same rule reuse it.
					JSONObject ruleDetails = eachRuleMap.get(ruleName);
					if (ruleDetails == null) {
						ruleDetails = new JSONObject();
						ruleDetails.put("count", eachRecord.get("VIOLATION_COUNT"));
						ruleDetails.put("RULE_ID", eachRecord.get("RULE_ID"));
						ruleDetails.put("ruleDetailsList", new JSONArray());
						eachRuleMap.put(ruleName, ruleDetails);
					}
					if(eachRecord.containsKey("VIOLATION_TEXT")){
						JSONArray ruleDetailsList = (JSONArray) ruleDetails.get("ruleDetailsList");
						// Once a record carries violation text, the rule count becomes the query's
						// TotalCount instead of VIOLATION_COUNT.
						ruleDetails.put("count", count);
						String violationText = (String) eachRecord.get("VIOLATION_TEXT");
						String displayText = (String) eachRecord.get("DISPLAY_TEXT");
						String displayTextBack = (String) eachRecord.get("DISPLAY_TEXT_BACK");
						JSONObject violationMap = new JSONObject();
						if(violationText != null) {
							if (displayTextBack == null && displayText != null) { // split the display text around the violation text
								// Splits at the first match only. Display text "ab SECRET cd" with
								// violation "SECRET" gives leading "ab " and trailing " cd".
								int violationStartIndex = displayText.indexOf(violationText);
								if (violationStartIndex != -1) {
									displayTextBack = displayText.substring(violationStartIndex + violationText.length());
									displayText = displayText.substring(0, violationStartIndex);
								}
							}
							// Missing parts become empty strings, so the ellipses are still added
							// around the violation text.
							if (displayText == null) {
								displayText = "";
							}
							if (displayTextBack == null) {
								displayTextBack = "";
							}
							violationMap.put("LEADING_TEXT", "..." + displayText);
							violationMap.put("VIOLATION_TEXT", violationText);
							violationMap.put("TRAILING_TEXT", displayTextBack + "...");
							ruleDetailsList.put(violationMap);
						}
					}
				}
			}


			HashMap<Object,Object> returnData = new HashMap<>();
			int i = 0;

			// Entries come out in HashMap iteration order, so INDEX follows that order and not
			// rule name or insertion order.
			for (Map.Entry mapElement : eachRuleMap.entrySet()) {
				JSONObject eachRule = (JSONObject) mapElement.getValue();
				JSONArray ruleDetails = (JSONArray) eachRule.get("ruleDetailsList");
				int total = (int) eachRule.getInt("count");
				Map<String, Object> modifiedEachRuleMap = new HashMap<>();
				modifiedEachRuleMap.put("RULE_NAME", mapElement.getKey());
				modifiedEachRuleMap.put("RULE_DETAILS", ruleDetails);
				modifiedEachRuleMap.put("COUNT", total);
				modifiedEachRuleMap.put("RULE_ID", eachRule.get("RULE_ID"));
				modifiedEachRuleMap.put("INDEX", i++);
				// Offers more details once a rule has 40 or more, matching the default page size
				// of the rule text report.
				modifiedEachRuleMap.put("showLoadMore", ruleDetails.length() >= 40);
				modifiedEachRuleMap.put("expandCollapseTooltip", "Click here to expand");
				modifiedEachRuleMap.put("showRuleDetails", false);
				ruleList.add(modifiedEachRuleMap);
			}
			String incidentId = jsonData.get("INCIDENT_ID").toString();
			returnListMap.put("INCIDENT_DETAILS", ruleList);
			// Risk score details come from the incident repository by INCIDENT_ID; SOURCE_ID is
			// copied from that same record.
			HashMap<String, String> incidentRecord = RADataSearchLuceneUtil.getIncidentRepoRecord(incidentId);
			returnListMap.put("RISK_SCORE_DETAILS", incidentRecord);
			returnListMap.put("SOURCE_ID",(incidentRecord.get("SOURCE_ID")));
			return returnListMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}


	/**
	 * Public override that only delegates to the base implementation.
	 */
	public HashMap<String, Object> getReportData(HashMap<String, Object> customCriteria) throws Exception {
		return super.getReportData(customCriteria);
	}

	public Long getTableID() {
		return super.getTableID();
	}

	/**
	 * Public override that only delegates to the base class for shaping table output.
	 */
	public JSONObject constructEmberTableDetails(JSONObject jsonData, HashMap<String, Object> reportInfo) throws Exception {
		return super.constructEmberTableDetails(jsonData, reportInfo);
	}

	/**
	 * Final, so subclasses cannot change it; ownership export builds the attachment from the
	 * request and this view.
	 */
	public final JSONObject setAttachment(JSONObject jsonData) throws Exception {
		return new OwnershipDetailsExport().exportTableData(jsonData, this);
	}
}
