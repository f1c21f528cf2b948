/*
 * Answers compliance report requests by mapping each requested report name to an internal report
 * through a mapping table. It builds the parameters the audit or analysis view managers expect and
 * reshapes their results into counts, table rows or graph points. getReportData parses the
 * request, builds shared criteria, calls getReport for each report and merges the data and
 * on-demand status flags. Exports take two calls: one submits an ExportRunner per report to a
 * single-thread executor, keyed by export id; a later GET_STATUS poll, once every future is done,
 * zips the export folder, streams it and deletes it.
 */
package com.calvodex.fap.api.log360;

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
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.duplicatefilesconfig.DuplicateFilesConfigManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.framework.component.adobjects.DirectoryObjectAPI;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.ZipUtility;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ntfs.FileSystemAPI;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log360ComplianceReportsHandler {
	
	/**
	 * Names used by getReportId to find a report by its external name; the matching row supplies
	 * REPORT_ID, REPORT_TYPE and, for types containing AUDIT, VIEW_ID.
	 */
	private static final String LOG360_REPORT_MAPPING_TABLE = "Log360ComplianceReports";
	private static final String REPORT_NAME_COLUMN = "LOG360_COMPLIANCE_REPORT_NAME";
	private static final String REPORT_ID_COLUNN = "REPORT_ID";
	private static final String VIEW_ID_COLUNN = "VIEW_ID";
	private static final String REPORT_TYPE = "REPORT_TYPE";
	/**
	 * USER_ID is also the column picked out of user rows by frameJsonArrayData, and SHARE_ID the
	 * column picked out of share rows.
	 */
	private static final String USER_ID = "USER_ID";
	private static final String SHARE_ID = "SHARE_ID";
	/**
	 * Maps an export id to the futures of its submitted ExportRunner jobs. An export request
	 * creates or extends the entry, and the first GET_STATUS poll that finds all futures done
	 * removes it, so later polls for that id report FAILED.
	 */
	private static HashMap<Long,List<Future<?>>> exportStatusMap= new HashMap<Long,List<Future<?>>>();
	/**
	 * A single worker thread, so export jobs from every request run one at a time in the order
	 * they were submitted.
	 */
	private static ExecutorService exporterExecutorService = Executors.newFixedThreadPool(1);
	private static List<Future<?>> futures = new ArrayList<Future<?>>();
	/**
	 * Maps a report name to the generation id returned by the last on-demand run started with
	 * GENERATE_NOW true. Requests with GENERATE_NOW set to anything else read it before falling
	 * back to the last scheduled generation id.
	 */
	private static HashMap<String,Long> onDemandReportmap = new HashMap<String,Long>();

	private static Logger logger = Logger.getLogger(Log360ComplianceReportsHandler.class.getName());

	/**
	 * Fills report in place for one report. reportInputParams supplies SERVER_ID and optional
	 * REPORT_INPUT criteria; requestJSON supplies DATE and, outside summary mode, the report name.
	 * Summary mode writes COUNT as a page count plus status flags. Detail mode writes ROWS and
	 * COUNT for the fields in VIEW_FIELDS, or RESPONSE_DATA and COLUMN when GET_GRAPH_DATA is
	 * true. Lookup failures propagate to the caller.
	 */
	private static void getReport(JSONObject report, JSONObject requestJSON, JSONObject reportInputParams, boolean isSummaryReport, Long userId) throws Exception{
		JSONObject timePeriodObject = new JSONObject();
		JSONObject reportInputParameters = new JSONObject();
		Boolean isAuditReport = false;
		// Re-parsing the criteria from their string form gives a separate copy. Adding TIME_PERIOD
		// below therefore does not change the caller's reportInput, which is reused for every
		// report in a summary list.
		if(reportInputParams.has("REPORT_INPUT")){
			reportInputParameters.put("REPORT_INPUT", new JSONObject(reportInputParams.get("REPORT_INPUT").toString()));
		}
		reportInputParameters.put("SERVER_ID", reportInputParams.get("SERVER_ID"));
		// DATE is required here; getJSONObject throws when it is absent. Both bounds are divided
		// by 1000 for audit time ranges, so 1700000000000 becomes 1700000000.
		JSONObject dateJSON = requestJSON.getJSONObject("DATE");
	 	Long startDate = dateJSON.getLong("startDate");
		Long endDate = dateJSON.getLong("endDate");
		String reportName;
				// In summary mode the name comes from each REPORT_LIST entry; a single-report
				// request carries it at the top level.
				if(isSummaryReport){
					reportName = report.get("PRODUCT_REPORT_NAME").toString();
				}else{
					reportName = requestJSON.get("PRODUCT_REPORT_NAME").toString();
		}
		// The mapping gives REPORT_ID and REPORT_TYPE, plus VIEW_ID for audit mappings. For a name
		// with no mapping row the object is empty and getLong throws.
		JSONObject reportDetails = getReportId(reportName);
		Long reportId = reportDetails.getLong(REPORT_ID_COLUNN);
		reportInputParameters.put("REPORT_ID", reportId);
		reportInputParameters.put(USER_ID, userId);
		boolean  isGraphView = false;
		 // A VIEW_ID marks an audit report. The request's date range becomes a custom time period,
		 // the VIEW_ID is passed as actionIdList, and a one-element table filter for that id is
		 // added.
		 if(reportDetails.has(VIEW_ID_COLUNN)){// If its a Audit Report
				timePeriodObject.put("CUSTOM_TIME_PERIOD", Boolean.TRUE);
				timePeriodObject.put("DISPLAY_NAME", "Custom Range");
				timePeriodObject.put("TIME_FROM", (startDate/1000));
				timePeriodObject.put("TIME_TO", (endDate/1000));
				// Only TIME_FROM and TIME_TO vary; the other keys are fixed values describing a
				// custom range.
				timePeriodObject.put("LAST_N_TYPE", "Hours");
				timePeriodObject.put("LAST_N_TYPE_VALUE", "");
				timePeriodObject.put("INPUT_TYPE", "TIME_PERIOD");
				reportInputParameters.put("actionIdList", reportDetails.get(VIEW_ID_COLUNN).toString());
				// Existing criteria keep their keys and gain TIME_PERIOD; without criteria,
				// REPORT_INPUT holds the time period alone.
				if(reportInputParameters.has("REPORT_INPUT")){
					JSONObject reportinput = reportInputParameters.getJSONObject("REPORT_INPUT");
					reportinput.put("TIME_PERIOD", timePeriodObject);
				}else{
					reportInputParameters.put("REPORT_INPUT", new JSONObject().put("TIME_PERIOD", timePeriodObject));
				}
				Long actionId = reportDetails.getLong(VIEW_ID_COLUNN);
				// getTableFilterData returns an empty object for a null or zero id, and that empty
				// object is still wrapped in the array.
				JSONObject tableFilterData = getTableFilterData(actionId);
				reportInputParameters.put("TABLE_FILTER_DATA", new JSONArray().put(tableFilterData));
				isAuditReport = true;
		}else if(!reportInputParameters.has("REPORT_INPUT")){
			reportInputParameters.put("REPORT_INPUT", new JSONObject().put("DAYS", new JSONObject().put("VALUE", 365L)));
		}
		if(reportId == null){
			report.put("IS_REPORT_EXISTS", false);
			return;
		}else{
			report.put("IS_REPORT_EXISTS", true);
		}
		// Holds total_pages from a view result or the count from an on-demand run. It stays 0 when
		// no branch below matches or the view reports no data.
		Integer responseCount = 0;
		// REPORTID is written back into the shared request, so in summary mode it ends up holding
		// the last report's id.
		requestJSON.put("REPORTID", reportId);
 		// The summary branch checks three cases in order: an audit report on a server known to the
 		// audit manager, an ONDEMAND report on a server known to the analysis manager, then any
 		// other non-audit report on an analysis server. SERVER_ID may arrive as a string and is
 		// parsed each time.
 		if(isSummaryReport){
 			if(isAuditReport && FileServerManager.getInstance().getAuditComputerObject(Long.parseLong(reportInputParameters.get("SERVER_ID").toString())) != null){
	 	        	fillViewData(reportInputParameters,reportId,isGraphView,isAuditReport);
	 		    	JSONObject responseJSON = FileAuditReportViewManager.getInstance().getViewResult(reportInputParameters);
	 	        // A page count is taken only when navigationObject is present and tableNoData is
	 	        // explicitly false. optBoolean defaults to true, so a missing flag counts as no
	 	        // data.
	 	        if (responseJSON != null && responseJSON.length() > 0 && responseJSON.has("navigationObject") && !responseJSON.optBoolean("tableNoData", true)) {
	 			JSONObject navigationObject = responseJSON.getJSONObject("navigationObject");
	 	        	if(navigationObject!=null && navigationObject.has("total_pages")){
	 	        	responseCount = navigationObject.getInt("total_pages");
	 		    	}
	 	        }
		    }else if(reportDetails.get(REPORT_TYPE).equals("ONDEMAND") && FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(Long.parseLong(reportInputParameters.get("SERVER_ID").toString())) != null){
		    		report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
		    		Long collectorId = 0L; 
		    		// The collector comes from the first entry returned for the report; when there
		    		// is none, collectorId stays 0.
		    		ArrayList collectorIDArray = DuplicateFilesConfigManager.getInstance().collectorID(reportId); 
		    		if(collectorIDArray != null && collectorIDArray.size() > 0){
		    			HashMap scheduleDetails = (HashMap) collectorIDArray.get(0);
		    			if(scheduleDetails != null && scheduleDetails.size() > 0){
		    				collectorId = (Long) scheduleDetails.get("COLLECTOR_ID"); 
		    			}
		    		}
	    			Long reportGenerationID = null;
	    			// GENERATE_NOW is compared as a string, so boolean true and "true" both start
	    			// a new run. Any other value reuses the id remembered for this report name, or
	    			// else the last scheduled generation. An absent GENERATE_NOW uses the last
	    			// scheduled generation only.
	    			if(requestJSON.has("GENERATE_NOW")){
                        if(requestJSON.get("GENERATE_NOW").toString().equals("true")){
                            reportInputParameters.put("COLLECTOR_ID", collectorId);
                            reportInputParameters.put("serverIdList", reportInputParameters.get("SERVER_ID"));
                        	// The branch condition already found this server. For a disabled
                        	// server no run starts, reportGenerationID stays null and the method
                        	// returns below without writing a COUNT.
                        	FileAnalysisServerObject obj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(reportInputParameters.getLong("serverIdList"));
                            if(obj.isEnabled()){
								reportGenerationID = CollectorManager.getInstance().generateReport(reportInputParameters);
                                onDemandReportmap.put(reportName, reportGenerationID);
							}
                        }else{
                            reportGenerationID = onDemandReportmap.containsKey(reportName)? onDemandReportmap.get(reportName) : ScheduleStatusManager.getLastGenerationID(Long.valueOf(reportInputParameters.getLong("SERVER_ID")),getTablePrefixForScheduleFromCollectorId(collectorId));
                        }
                    }else{
		    			reportGenerationID = ScheduleStatusManager.getLastGenerationID(reportInputParameters.getLong("SERVER_ID"),getTablePrefixForScheduleFromCollectorId(collectorId));
                    }
					reportInputParameters.put("ReportGenerationID", reportGenerationID);
					// Without a generation id the report keeps IS_REPORT_EXISTS true and
					// IS_ON_DEMAND_REPORT_GENERATED false, and COUNT is not written.
					if(reportGenerationID == null){
						return;
					}
					// status is compared with Long values. 1 gives RUNNING with the current count;
					// 3 gives COMPLETED, generated and the count; any other value or a missing
					// status gives COMPLETED but not generated. An Integer status would not equal
					// 1L and falls to the last case.
					JSONObject jsonResult = CollectorManager.getInstance().getCount(reportGenerationID);
					if(jsonResult.has("status")) {
						if(jsonResult.get("status").equals(1L)) {
							report.put("REPORT_STATUS", "RUNNING");
                            report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
                            responseCount = jsonResult.getInt("count");
						}
						else if(jsonResult.get("status").equals(3L)) {
							report.put("REPORT_STATUS", "COMPLETED");
                            report.put("IS_ON_DEMAND_REPORT_GENERATED", true);
							responseCount = jsonResult.getInt("count");
					}else {
							report.put("REPORT_STATUS", "COMPLETED");
                            report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
						}
				}else {
					report.put("REPORT_STATUS", "COMPLETED");
                    report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
				}
		    		
		    }
	    		else if(!isAuditReport && FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(Long.parseLong(reportInputParameters.get("SERVER_ID").toString())) != null){
	    	        	fillViewData(reportInputParameters,reportId,isGraphView,isAuditReport);
	    	    	JSONObject responseJSON = AnalysisReportViewManager.getInstance().getViewResult(reportInputParameters);
	    	        if (responseJSON != null && responseJSON.length() > 0 && responseJSON.has("navigationObject") && !responseJSON.optBoolean("tableNoData", true)) {
	    			JSONObject navigationObject = responseJSON.getJSONObject("navigationObject");
	    	        	if(navigationObject!=null && navigationObject.has("total_pages")){
	    	        	responseCount = navigationObject.getInt("total_pages");
	    		    	}
	    	        }
	    		}
			// Written for every summary path that does not return early, with 0 when no server
			// matched.
			report.put("COUNT", responseCount);
		}else{
			JSONObject jsonResponseData = null ;
			// Detail table data is built only when VIEW_FIELDS is present; without it the report
			// holds only IS_REPORT_EXISTS.
			if(!requestJSON.optBoolean("GET_GRAPH_DATA")){
		            fillViewData(reportInputParameters,reportId,isGraphView,isAuditReport);
				if(requestJSON.has("VIEW_FIELDS")){
					JSONArray viewFieldsArray = requestJSON.optJSONArray("VIEW_FIELDS");
					// STARTFROM and LIMIT pass through as strings, empty when absent, with
					// totalCount fixed at 100 in PAGE_CRITERIA.
					String startindex = requestJSON.optString("STARTFROM");
					String range = requestJSON.optString("LIMIT");
					 int totalcount = 100; 
					JSONObject pageJson = new JSONObject();
					pageJson.put("startValue", startindex);
					pageJson.put("rangeValue", range);
					pageJson.put("totalCount", totalcount);
					reportInputParameters.put("PAGE_CRITERIA", pageJson);
					HashMap<Long, List<Long>> exportObjectJSON = new HashMap<Long, List<Long>>();
					// Unlike summary mode, the detail path does not check that the audit server is
					// known before querying.
					if(isAuditReport){
						jsonResponseData =(JSONObject) FileAuditReportViewManager.getInstance().getViewResult(reportInputParameters);
					}else{
			    	// On-demand detail resolves the generation id as in summary mode. It returns
			    	// as soon as a run is started, still running or not completed, so only a
			    	// completed run with status 3 reaches the view query.
			    	if(reportDetails.get(REPORT_TYPE).equals("ONDEMAND")){
			    		report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
			    			Long collectorId = 0L; 
			    			ArrayList collectorIDArray = DuplicateFilesConfigManager.getInstance().collectorID(reportId); 
			    			if(collectorIDArray != null && collectorIDArray.size() > 0){
			    				HashMap scheduleDetails = (HashMap) collectorIDArray.get(0);
			    				if(scheduleDetails != null && scheduleDetails.size() > 0){
			    					collectorId = (Long) scheduleDetails.get("COLLECTOR_ID"); 
			    				}
			    			}
		    				Long reportGenerationID = null;
		    				 if(requestJSON.has("GENERATE_NOW")){
		                         if(requestJSON.get("GENERATE_NOW").toString().equals("true")){
		                             reportInputParameters.put("COLLECTOR_ID", collectorId);
		                             reportInputParameters.put("serverIdList", reportInputParameters.get("SERVER_ID"));
		                         	FileAnalysisServerObject obj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(reportInputParameters.getLong("serverIdList"));
		                             if(obj.isEnabled()){
		 								reportGenerationID = CollectorManager.getInstance().generateReport(reportInputParameters);
		                                 onDemandReportmap.put(reportName, reportGenerationID);
		                                 // Starting a run answers RUNNING at once. A later request
		                                 // without GENERATE_NOW true then picks up the remembered
		                                 // id and reads the results.
		                                 report.put("REPORT_STATUS", "RUNNING");
		     		    				 report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
		                                 return;
		 							}else{ 
		     		    				report.put("REPORT_STATUS", "COMPLETED");
		     		    				report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
		                                 return;
		                             }
		                            }else{
		                         reportGenerationID = onDemandReportmap.containsKey(reportName)? onDemandReportmap.get(reportName) : ScheduleStatusManager.getLastGenerationID(Long.valueOf(reportInputParameters.getLong("SERVER_ID")),getTablePrefixForScheduleFromCollectorId(collectorId));
		                            }
	                     }else{
			    					reportGenerationID = ScheduleStatusManager.getLastGenerationID(reportInputParameters.getLong("SERVER_ID"),getTablePrefixForScheduleFromCollectorId(collectorId));
		    			}
			    		reportInputParameters.put("ReportGenerationID", reportGenerationID);
	    					if(reportGenerationID == null){
	    						return;
	    			}
		    			JSONObject jsonresult = CollectorManager.getInstance().getCount(reportGenerationID);
		    				// Status handling mirrors summary mode: a missing or unknown status
		    				// ends as COMPLETED but not generated, 1 ends as RUNNING, and only 3
		    				// continues.
		    				if(!jsonresult.has("status")) {
		    					report.put("REPORT_STATUS", "COMPLETED");
		    					report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
		    					return;
		    				}
		    			else if(jsonresult.get("status").equals(1L)) {
		    				report.put("REPORT_STATUS", "RUNNING");
		    				report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
		    				return;
				}	      else if(!jsonresult.get("status").equals(3L)){
		     				report.put("REPORT_STATUS", "COMPLETED");
		     				report.put("IS_ON_DEMAND_REPORT_GENERATED", false);
			     			return;
					}
	    			  report.put("REPORT_STATUS", "COMPLETED");
	     			  report.put("IS_ON_DEMAND_REPORT_GENERATED", true);
				}
			    	// Reached by non-ONDEMAND analysis reports and by completed on-demand runs,
			    	// whose ReportGenerationID is already in the parameters.
			    	jsonResponseData =(JSONObject) AnalysisReportViewManager.getInstance().getViewResult(reportInputParameters);
					}
					// navigationObject is required here; a result without it throws out of
					// getReport.
					responseCount = jsonResponseData.getJSONObject("navigationObject").getInt("total_pages");
					JSONArray tableDataList = jsonResponseData.has("tableDataList") ? jsonResponseData.getJSONArray("tableDataList") : null;
					JSONArray jsonArray = new JSONArray();
					// Each table row is an array of column objects; only columns named in
					// VIEW_FIELDS are kept, keyed with a ComplianceTableData_ prefix. For
					// VIEW_FIELDS ["OWNER"] and a column {table_column_name: OWNER, column_value:
					// x1}, the row becomes {"ComplianceTableData_OWNER": "x1"}, and other columns
					// are dropped.
					for(int i=0; tableDataList != null && i<tableDataList.length(); i++){
							JSONArray row = tableDataList.getJSONArray(i);
							JSONObject jsonObject = new JSONObject();
							for(int j=0; j<row.length(); j++){
								JSONObject column = row.getJSONObject(j);
									for(int k=0; k<viewFieldsArray.length(); k++){
											if(viewFieldsArray.get(k).toString().equals(column.get("table_column_name").toString())){
										String columnValue = "";
										// Columns flagged is_odjson hold a permission object that
										// is flattened into text joined with "</br>". For example,
										// accessType Allow and access Read give "Access Type
										// :Allow</br>Access :Read". Without accessType the value
										// stays empty, and a non-object value falls back to its
										// string form.
										if(column.has("is_odjson")&& column.getBoolean("is_odjson")){
											try {
												JSONObject columnJson = column.getJSONObject("column_value");
												if(columnJson.has("accessType")) {
													columnValue+= "Access Type :"+columnJson.get("accessType").toString();
													columnValue+= columnJson.has("isInherited")?" | Is inherited : "+columnJson.get("isInherited").toString():"";
													columnValue+= columnJson.has("access")?"</br>Access :"+columnJson.get("access").toString():"";
													columnValue+= columnJson.has("appliesTo")?"</br>Applies To"+columnJson.get("appliesTo").toString():"";
												}
											}catch (Exception e) {
												e.printStackTrace();
												columnValue=column.get("column_value").toString();
											}
										}else {
											columnValue=column.get("column_value").toString();
										}
										jsonObject.put("ComplianceTableData_"+column.get("table_column_name").toString(), columnValue);	
											// Stops at the first matching field, so each column is
											// written at most once.
											break;
										}
								   }
							 }
							jsonArray.put(jsonObject);
					    }
					report.put("ROWS", jsonArray);
					report.put("COUNT", responseCount);
		            // DATA_EXISTS is set only for a non-zero count; when it is left absent, the
		            // caller's aggregate default applies.
		            if(!report.has("DATA_EXISTS") && responseCount != 0){
		                report.put("DATA_EXISTS", true);
		             }
				}
			 }else{
		        // Graph data is produced only for audit reports on a known audit server; other
		        // graph requests leave the report with just IS_REPORT_EXISTS.
		        isGraphView = true;
		        	if(isAuditReport && FileServerManager.getInstance().getAuditComputerObject(Long.parseLong(reportInputParameters.get("SERVER_ID").toString())) != null){
				fillViewData(reportInputParameters,reportId,isGraphView,isAuditReport);
				jsonResponseData =(JSONObject) FileAuditReportViewManager.getInstance().getViewResult(reportInputParameters);
		        JSONArray responseJsonArray = new JSONArray();
				String xLabel = "Users";
				boolean isDataExists = false;
				if(jsonResponseData !=null && jsonResponseData.has("Data")){
					// XLABEL is required once Data is present; "Users" is only the fallback when
					// no graph data came back.
					xLabel = jsonResponseData.get("XLABEL").toString();
					JSONObject graphData = jsonResponseData.getJSONObject("Data");
					if(graphData.has("series")){
						JSONArray seriesArray = graphData.getJSONArray("series");
						if(seriesArray.length() > 0){
							isDataExists = true;
						}
						// Each series contributes its first data point: for a series whose data
						// starts with {xColumnId: 7, y: 12}, the entry is {FIELD: 7, COUNT: 12}.
						for(int i =0; i< seriesArray.length(); i++){
							JSONObject seriesObject = seriesArray.getJSONObject(i);
							JSONArray dataArray = seriesObject.getJSONArray("data");
							JSONObject dataObject = dataArray.getJSONObject(0);
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("FIELD", dataObject.get("xColumnId"));
							jsonObject.put("COUNT", dataObject.get("y"));
							responseJsonArray.put(jsonObject);
						}
					}
				}
				report.put("RESPONSE_DATA", responseJsonArray);
				report.put("COLUMN", xLabel);
				// True once the series array is non-empty, even if every point has a zero count.
				report.put("DATA_EXISTS", isDataExists);
                }        
		    }
		}
	}
	
	/**
	 * Reads the JSON in the request parameter and answers one of three ways. GET_CRITERIA returns
	 * the server list, GROUP_ID with REPORT_LIST runs summary mode for each listed report, and
	 * REPORT_ID runs one report in detail mode. loginId reaches every report as USER_ID. Errors
	 * are printed and whatever was built so far is still sent, so an unparsable request yields
	 * just DATA_EXISTS false.
	 */
	public static void getReportData(HttpServletRequest request, HttpServletResponse response,Long loginId) {
		JSONObject responseJSON = new JSONObject();
		JSONObject jsonString = new JSONObject();
		JSONObject reportInput = new JSONObject();
		boolean isDatapresent = false;
		// Aggregates across reports: data is present if any report has data, the status is RUNNING
		// if any run is running, and the result counts as generated only if every on-demand report
		// is generated.
		boolean isOndemandGenerated = true;
		boolean isondemandReport = false;
		String reportStatus = "COMPLETED";
		String requestParameter = request.getParameter("request");
		try {
		// Without a request parameter the reply holds only DATA_EXISTS false.
		if (requestParameter != null) {
			JSONObject requestJSON = new JSONObject(requestParameter);
			if(requestJSON.has("REPORT_CRITERIA")){
				JSONObject criteriaJSON = requestJSON.getJSONObject("REPORT_CRITERIA");
				 if (criteriaJSON.has("SELECTED_ELEMENTS")) {
					 String serverName = null;
					 if (criteriaJSON.has("SELECTED_ELEMENTS")) {
	                       // The first selected element is the server id. It is kept as a string
	                       // in both the request and the shared criteria, and getReport parses it
	                       // when it looks up servers.
	                       serverName = criteriaJSON.getJSONArray("SELECTED_ELEMENTS").get(0).toString();
	           				requestJSON.put("SERVER_ID", serverName);
	                    }
					// Extra criteria build a single REPORT_INPUT shared by all reports in the
					// request. Any failure while building it drops REPORT_INPUT entirely, leaving
					// only SERVER_ID.
					if(criteriaJSON.has("ADDITIONAL_CRITERIA") && criteriaJSON.getBoolean("ADDITIONAL_CRITERIA")){
			           	JSONObject reportInputcriteria = new JSONObject();
						try{
	                    if(criteriaJSON.has("DAYS")){
	                    	// DAYS is parsed to a long here; a non-numeric value throws and drops
	                    	// all extra criteria.
	                    	reportInputcriteria.put("DAYS", new JSONObject().put("VALUE", Long.parseLong(criteriaJSON.get("DAYS").toString())));
	                    										}
						if(criteriaJSON.has("PERMISSION")) {
							reportInputcriteria.put("PERMISSION", getPermissionDetails(criteriaJSON.get("PERMISSION").toString()));
							}
						if(criteriaJSON.has("SUBLEVEL")) {
							JSONObject sublevel = getSublevelJSON(criteriaJSON.get("SUBLEVEL").toString());
							reportInputcriteria.put("SUBLEVEL", sublevel);
						}
						if(criteriaJSON.has("MONITOR_TYPE")) {
							reportInputcriteria.put("MONITORTYPE", getMonitorID(criteriaJSON.get("MONITOR_TYPE").toString()));
						}
						// Without explicit USERS, every user of the server is fetched. If that
						// list has no ROWS, the string "[]" is stored instead of an array.
						if(criteriaJSON.has("USERS")){
							JSONArray userList = criteriaJSON.getJSONArray("USERS").getJSONObject(0).getJSONArray("SELECTED_ELEMENTS");
							JSONObject usersObject = new JSONObject();
							usersObject.put("userObject", userList);
						reportInputcriteria.put("USERS", usersObject);
						} else {
							JSONObject userList = fetchUsersList(requestJSON,false);
							JSONObject usersObject = new JSONObject();
							usersObject.put("userObject", userList.has("ROWS")? userList.getJSONArray("ROWS") : "[]");
							reportInputcriteria.put("USERS", usersObject);
						}
						// Shares are handled the same way, with the result stored under FOLDERS.
						if(criteriaJSON.has("MONITORS")){
							reportInputcriteria.put("FOLDERS", criteriaJSON.getJSONArray("MONITORS").getJSONObject(0).getJSONArray("SELECTED_ELEMENTS"));
					   	}else {
					   		JSONObject monitorList = fetchMonitorsList(requestJSON,false);
					   		reportInputcriteria.put("FOLDERS", monitorList.has("ROWS")? monitorList.getJSONArray("ROWS") : "[]");
							}
						reportInput.put("REPORT_INPUT", reportInputcriteria);
					  }catch(Exception e){
						e.printStackTrace();
						}
				   }
					reportInput.put("SERVER_ID", serverName);
	                Long fromIndex = 1L;
	                Long limit = 25L;
	                if(requestJSON.has("STARTFROM")){
	                	fromIndex = requestJSON.optLong("STARTFROM",1L);
	                }
	                jsonString.put("fromIndex", fromIndex);
	                if(requestJSON.has("LIMIT")){
	                	limit = requestJSON.optLong("LIMIT");
	                }
	                jsonString.put("range", limit);
				}
			}else if(requestJSON.has("GET_CRITERIA") && requestJSON.getBoolean("GET_CRITERIA")){
				JSONObject criteriaObj = getServerDetails();
				responseJSON.put("REPORT_CRITERIA", criteriaObj);
				JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
				return;
			}
			// GROUP_ID takes precedence over REPORT_ID; a GROUP_ID without REPORT_LIST sends back
			// only the default flags.
			if(requestJSON.has("GROUP_ID")){
				if(requestJSON.has("REPORT_LIST")){
					JSONArray details = new JSONArray();
					JSONArray reportList = requestJSON.getJSONArray("REPORT_LIST");
					boolean isSummaryReport =true;
					 isDatapresent = false;
					 reportStatus = "COMPLETED";
				     for(int i=0; i< reportList.length(); i++){
						JSONObject report =(JSONObject) reportList.get(i);
								getReport(report, requestJSON, reportInput, isSummaryReport,loginId);
								// Summary-mode getReport does not set DATA_EXISTS itself, so any
								// report with COUNT above 0 marks the whole response as having
								// data; counts of 0, 0 and 3 give true.
								if(!report.has("DATA_EXISTS") && report.optInt("COUNT", 0) > 0){
								    isDatapresent = true;
								}
								if(report.has("REPORT_STATUS") && report.get("REPORT_STATUS").toString().equals("RUNNING")){
								    reportStatus = "RUNNING";
								}
		                        // Any report carrying the on-demand flag adds the status fields to
		                        // the response, and a single false turns the aggregate flag false.
		                        if(report.has("IS_ON_DEMAND_REPORT_GENERATED")) {
		                            isondemandReport = true;
		                            if(!report.getBoolean("IS_ON_DEMAND_REPORT_GENERATED")) isOndemandGenerated = false;
		                        }
		                        details.put(report);
		     				}
		     				responseJSON.put("RESPONSE_DATA", details);
					}
			}else if(requestJSON.has("REPORT_ID")){
				boolean isSummaryReport =false;
				// The response object itself is filled, so the report's keys such as ROWS and
				// COUNT land at the top level.
				getReport(responseJSON, requestJSON, reportInput,isSummaryReport,loginId);
				if(!responseJSON.has("DATA_EXISTS") && responseJSON.optInt("COUNT", 0) > 0){
				    isDatapresent = true;
				}
				if(responseJSON.has("REPORT_STATUS") && responseJSON.get("REPORT_STATUS").toString().equals("RUNNING")){
				    reportStatus = "RUNNING";
				}
                if(responseJSON.has("IS_ON_DEMAND_REPORT_GENERATED")) {
                    isondemandReport = true;
                    if(!responseJSON.getBoolean("IS_ON_DEMAND_REPORT_GENERATED")) isOndemandGenerated = false;
				}
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
        // A DATA_EXISTS written by getReport wins over the aggregate. The status pair is
        // overwritten with aggregates only when an on-demand report was involved.
        if(!responseJSON.has("DATA_EXISTS"))
            responseJSON.put("DATA_EXISTS", isDatapresent);
        if(isondemandReport){
            responseJSON.put("REPORT_STATUS", reportStatus);
            responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", isOndemandGenerated);
        } 
		}catch(JSONException e){
		e.printStackTrace();	
		}
		JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
	
    }
	
	/**
	 * Sets download headers for file: Content-Disposition with the URL-encoded name, the extension
	 * in FILE_TYPE, the absolute path in REPORT_FILEPATH, and the MIME type from the servlet
	 * context. For "42_REPORT_EXPORT.zip", FILE_TYPE is zip, and URLEncoder turns spaces into "+".
	 * Errors are printed and leave whatever headers were already set.
	 */
	private static void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response, String type){
		try {
			response.setHeader("Content-Disposition", type+";filename="
					+ URLEncoder.encode(file.getName(), "UTF-8"));
			response.setHeader("FILE_TYPE", FilenameUtils.getExtension(file.getName()));
			ServletContext context = request.getSession().getServletContext();
			String mimeType = context.getMimeType(file.getAbsolutePath());
			logger.info("MIME type from ServletContext : " + mimeType);
			
			response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
			if (mimeType == null) {
				// set to binary type if MIME mapping not found
				response.setContentType("application/octet-stream");
			} else {
				response.setContentType(mimeType);
			}
		} 
		catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * Copies the file to the servlet output in 4096-byte chunks. Both streams are closed in
	 * finally even when a read or write fails, which also closes the response output.
	 */
	private static void fillServletresponse(File file, HttpServletResponse response) throws IOException{
			OutputStream outStream = null;
			FileInputStream inStream = null;
			try {
				outStream = response.getOutputStream();
				inStream = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int bytesRead = -1;
				while ((bytesRead = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, bytesRead);
				}
			}
			finally{
				closeOutputsStream(inStream, outStream);
			}
	}
	
	/**
	 * Each close is tried separately, so a failure closing the output still lets the input close.
	 */
	private static void closeOutputsStream(InputStream input, OutputStream output){
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Zips the export folder for exportId, streams the zip and deletes the folder. For exportId 42
	 * the folder is 42_REPORT_EXPORT under the temp exports folder, and the expected zip is
	 * 42_REPORT_EXPORT.zip inside it. Any failure before the zip path is set means nothing is
	 * sent.
	 */
	private static void sendFileResponse(Long exportId, HttpServletResponse response, HttpServletRequest requestHandler) {
		String fileLocation = null;
		String directory = null;
		String tempDir = null;
		try{
			String fileName = exportId+"_REPORT_EXPORT";
			// Canonical paths resolve any "..", so the prefix check confirms the folder lies under
			// the temp exports root. Otherwise the exception is caught here and no file is sent.
			tempDir = new File(System.getProperty("server.dir")+File.separator+"temp"+File.separator+"Log360Exports").getCanonicalPath();
			directory = new File(tempDir+File.separator+fileName).getCanonicalPath();
			if(!directory.startsWith(tempDir)) {
			    throw new Exception("Invalid file path -"+directory);
			}
			ZipUtility.createZipFile(directory,fileName,false);
			// Built as the location the zip is expected at; the exists check below skips the
			// response when no file is there.
			fileLocation = directory+File.separator+fileName+".zip";
		}
		catch(Exception ze){
			logger.log(Level.INFO, "Exception while creating zip : "+ze.getMessage());
			ze.printStackTrace();
		}
		if(fileLocation != null){
			File file = new File(fileLocation);
			if(file.exists()){
				setResponseHeaders(file,requestHandler,response,"attachment");
				// The length header is set from the file size before streaming begins.
				response.setContentLength((int) file.length());
				try {
					fillServletresponse(file,response);
				} catch (IOException exp) {
					exp.printStackTrace();
				}
				finally{
					// The folder, including the zip inside it, is removed after streaming whether
					// or not the copy succeeded; the prefix check is repeated before deleting.
					try {
						if (directory.startsWith(tempDir)) {
							FileUtils.deleteDirectory(new File(directory));
						} else {
							throw new Exception(
								"Invalid file path -" + directory);
						}
					} catch (IOException e) {
						logger.info("Exception during deletion"+e);
					} catch (Exception e) {
						logger.info("Exception due to invalid path"+e);
					}
				}
			}
		}
	}
	
	/**
	 * Handles export calls, chosen by EXPORT_OPERATION with EXPORT_REPORT as the default.
	 * GET_STATUS answers through the EXPORT_STATUS header: COMPLETED with the zip as the body,
	 * NOT_COMPLETED while jobs run, and FAILED for an unknown id. Any other operation queues one
	 * job per REPORT_LIST entry under EXPORT_ID. A missing request parameter, or an EXPORT_ID of 0
	 * in GET_STATUS, sets no header.
	 */
	public static void exportFromReportsForLog360(HttpServletRequest request, HttpServletResponse response, Long loginId) {
		String requestParameter = request.getParameter("request");
		if(requestParameter!=null){
			try{
				JSONObject requestJSON = new JSONObject(requestParameter);
				String exportOperation = requestJSON.optString("EXPORT_OPERATION","EXPORT_REPORT");
				switch(exportOperation){
					case "GET_STATUS":
						if(requestJSON.has("EXPORT_ID")){
							Long exportId = requestJSON.optLong("EXPORT_ID",0);
							if(exportId != 0){
								if(exportStatusMap.containsKey(exportId)){
									List<Future<?>> futurelist = exportStatusMap.get(exportId);
									// A future is done after normal completion, failure or
									// cancellation, and an empty list counts as done.
									boolean allDone = true;
									for(Future<?> future : futurelist){
										allDone &= future.isDone();
									}
										if(allDone){
											response.setHeader("EXPORT_STATUS", "COMPLETED");
										futures.clear();
										// The entry is removed before streaming, so a repeated
										// poll for the same id reports FAILED.
										exportStatusMap.remove(exportId);
											sendFileResponse(exportId, response, request);
										}else{
											response.setHeader("EXPORT_STATUS","NOT_COMPLETED");
										}
									}else{
									response.setHeader("EXPORT_STATUS", "FAILED");
									}
								}
							}
							break;
					// EXPORT_REPORT and any unrecognised operation fall into this branch.
					case "EXPORT_REPORT":
					default :
						// DATE is optional at this level, but each report reads startDate and
						// endDate from it. Without DATE every report throws and is skipped by the
						// per-report catch.
						if(requestJSON != null && requestJSON.has("REPORT_LIST") && requestJSON.has("EXPORT_ID")){
							JSONObject dateJSON = new JSONObject();
							if(requestJSON.has("DATE")){
								dateJSON = requestJSON.optJSONObject("DATE");
							}
							JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
							if(reportArray != null){
								Long exportId = requestJSON.getLong("EXPORT_ID");
								// Reusing an export id appends jobs to its list, and their folders
								// land in the same export folder.
								if(!exportStatusMap.containsKey(exportId)){
									exportStatusMap.put(exportId,new ArrayList<Future<?>>());
								}
								for(int i = 0 ; i < reportArray.length() ; i++){
									// Each report has its own try, so one bad entry does not stop
									// the others.
									try {
											JSONObject reportJSON =reportArray.getJSONObject(i);
										JSONObject reportInputParameters = new JSONObject();
										Long serverId = null;
										JSONObject timePeriodObject = new JSONObject();
										if(reportJSON.has("REPORT_CRITERIA")){
											JSONObject criteriaJSON = reportJSON.getJSONObject("REPORT_CRITERIA");
										if(criteriaJSON.has("SELECTED_ELEMENTS")){
												JSONArray selectedorganisations = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
												// The first selected element is the server id.
												// Without criteria serverId stays null, put then
												// leaves SERVER_ID unset, and the non-audit branch's
												// getLong throws, skipping that report.
												serverId = selectedorganisations.getLong(0);
											}
											if(criteriaJSON.has("ADDITIONAL_CRITERIA") && criteriaJSON.getBoolean("ADDITIONAL_CRITERIA")){
											JSONObject reportInputcriteria = new JSONObject();
											if(criteriaJSON.has("DAYS")){
												// Unlike in getReportData, DAYS stays a string here.
												reportInputcriteria.put("DAYS", new JSONObject().put("VALUE", criteriaJSON.get("DAYS").toString())); 
											}
											reportInputParameters.put("REPORT_INPUT", reportInputcriteria);
										}
									}
										if(reportJSON != null) {
											String reportName = reportJSON.get("PRODUCT_REPORT_NAME").toString();
										reportInputParameters.put("SERVER_ID", serverId); 
										Long startDate = dateJSON.getLong("startDate");
										Long endDate = dateJSON.getLong("endDate");
										// Only a non-empty name and a positive export id produce a
										// job.
										if(reportName != null && reportName.length() > 0 && exportId > 0){
												JSONObject reportDetails = getReportId(reportName);
												reportInputParameters.put("FILE_FORMAT", requestJSON.optString("FORMAT", "PDF"));
												// Each report gets its own folder numbered from 1;
												// the second entry named Audit goes to
												// .../42_REPORT_EXPORT/2_Audit. The canonical check
												// requires the path to sit strictly inside the
												// export folder, so a name that climbs out with ".."
												// is rejected.
												String exportDir = System.getProperty("server.dir")+File.separator+"temp"+File.separator+"Log360Exports"+File.separator+exportId+"_REPORT_EXPORT";
												String exportpath = exportDir+File.separator+(i + 1)+"_"+reportName;
												String canonicalExportDir = new File(exportDir).getCanonicalPath();
												String canonicalExportPath = new File(exportpath).getCanonicalPath();
												if(!canonicalExportPath.startsWith(canonicalExportDir + File.separator)) {
													throw new Exception("Invalid file path -"+canonicalExportPath);
												}
												// The folder is created before the job runs and
												// passed as STORAGE_PATH.
												new File(exportpath).mkdirs();
												reportInputParameters.put("STORAGE_PATH", exportpath);
												// Read before the audit check because ExportRunner
												// needs it in both cases to look up view details.
												Long reportId = reportDetails.getLong(REPORT_ID_COLUNN);
												Boolean isAuditReport = false;
												if(reportDetails.has(VIEW_ID_COLUNN)){ // If its a Audit Report
													timePeriodObject.put("CUSTOM_TIME_PERIOD", Boolean.TRUE);
													timePeriodObject.put("DISPLAY_NAME", "Custom Range");
													timePeriodObject.put("TIME_FROM", (startDate/1000));
													timePeriodObject.put("TIME_TO", (endDate/1000));
													timePeriodObject.put("LAST_N_TYPE", "Hours");
													timePeriodObject.put("LAST_N_TYPE_VALUE", "");
													timePeriodObject.put("INPUT_TYPE", "TIME_PERIOD");
													if(reportInputParameters.has("REPORT_INPUT")){
	                                                    JSONObject reportinput = reportInputParameters.getJSONObject("REPORT_INPUT");
														reportinput.put("TIME_PERIOD", timePeriodObject);
													}else{
														reportInputParameters.put("REPORT_INPUT", new JSONObject().put("TIME_PERIOD", timePeriodObject));
													}
													Long actionId = reportDetails.getLong(VIEW_ID_COLUNN);
													JSONObject tableFilterData = getTableFilterData(actionId);
													reportInputParameters.put("TABLE_FILTER_DATA", new JSONArray().put(tableFilterData));
													isAuditReport = true;
												}else{
													// Non-audit reports carry REPORT_ID and the server
													// as serverIdList, plus a 365-day default when no
													// criteria were given.
													reportInputParameters.put("REPORT_ID", reportDetails.get(REPORT_ID_COLUNN));
													reportInputParameters.put("dataProcessLoading", "true");
													reportInputParameters.put("serverIdList", reportInputParameters.getLong("SERVER_ID")) ;
													if(!reportInputParameters.has("REPORT_INPUT")){
													    reportInputParameters.put("REPORT_INPUT", new JSONObject().put("DAYS", new JSONObject().put("VALUE", 365)));
												}
												reportInputParameters.put("url", "/api/json/serverReport/getReports");
											}
												String reportType = reportDetails.get(REPORT_TYPE).toString();
												// The future is recorded under the export id right
												// after submission, so a status poll sees the job
												// even before it starts.
												exportStatusMap.get(exportId).add(exporterExecutorService.submit( new ExportRunner(reportInputParameters, reportType, loginId, reportId, exportId, isAuditReport)));
											HashMap<String, String> reportexportData= new HashMap<String, String>();
											reportexportData.put("status", "process");
										}
									}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
		/**
		 * Lists servers for the criteria picker from two queries, one joined through
		 * DspServerConfig and one through DspFileAnalysisServerConfig. For each server row of the
		 * first query, its config row is taken from the first result or else the second, and
		 * servers with neither are left out. Errors are printed and the entries built so far are
		 * returned.
		 */
		private static JSONArray getFAPServerDetails(){
			JSONArray fileServerArray = new JSONArray();
			try{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspServers"));
				Join serverToServerConfigJoin = new Join("DspServers","DspServerConfig",new String[]{"SERVER_ID"},new String[]{"FILE_SERVER_ID"},1);
				selectQuery.addJoin(serverToServerConfigJoin);
				selectQuery.addJoin(new Join("DspServerConfig","DspSources",new String[]{"SOURCE_ID"},new String[]{"SOURCE_ID"},1));
				selectQuery.addJoin(new Join("DspSources","DspSourceTypes",new String[]{"SOURCE_TYPE_ID"},new String[]{"SOURCE_TYPE_ID"},1));
				selectQuery.addSelectColumn(Column.getColumn(null,"*"));
				DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
				SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("DspServers"));
				selectQuery1.addJoin(new Join("DspServers","DspFileAnalysisServerConfig",new String[]{"SERVER_ID"},new String[]{"FILE_SERVER_ID"},1));
				selectQuery1.addJoin(new Join("DspFileAnalysisServerConfig","DspSources",new String[]{"SOURCE_ID"},new String[]{"SOURCE_ID"},1));
				selectQuery1.addJoin(new Join("DspSources","DspSourceTypes",new String[]{"SOURCE_TYPE_ID"},new String[]{"SOURCE_TYPE_ID"},1));
				selectQuery1.addSelectColumn(Column.getColumn(null,"*"));
				DataObject fileAnalysisServerDO = CommonUtil.getPersistence().get(selectQuery1);
				Iterator<Row> dspServersIterator =dataObj.getRows("DspServers");
				while(dspServersIterator.hasNext()){
					Row dspServerRow = dspServersIterator.next();
					JSONObject serverElementJSON  = new JSONObject();
					Long serverId = (Long)dspServerRow.get("SERVER_ID");
					Row dspServerConfigOrFileAnalysisRow = dataObj.getRow("DspServerConfig", new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), serverId,0));
					if(dspServerConfigOrFileAnalysisRow == null){
						dspServerConfigOrFileAnalysisRow = fileAnalysisServerDO.getRow("DspFileAnalysisServerConfig", new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "FILE_SERVER_ID"), serverId,0));
					}
					if(dspServerConfigOrFileAnalysisRow!=null){
						Long sourceId = (Long)dspServerConfigOrFileAnalysisRow.get("SOURCE_ID");
						// The source row is looked up in whichever result holds it, matching where
						// the config row came from.
						Row dspSourceRow = dataObj.getRow("DspSources", new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceId,0));
						if(dspSourceRow==null){
                            dspSourceRow = fileAnalysisServerDO.getRow("DspSources", new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceId,0));
                    }
						if(dspServerRow!=null){
							Long sourceType = (Long)dspSourceRow.get("SOURCE_TYPE_ID");
							// Domain sources prefix the source name, so source CORP and server FS1
							// display as CORP\FS1; other source types show the server name alone.
							if(sourceType.equals(DspSourceConstants.SourceType.DOMAIN)){
								serverElementJSON.put("ELEMENT_DISPLAY_NAME",dspSourceRow.get("SOURCE_NAME")+"\\"+dspServerConfigOrFileAnalysisRow.get("SERVER_NAME"));
							}
							else{
								serverElementJSON.put("ELEMENT_DISPLAY_NAME",dspServerConfigOrFileAnalysisRow.get("SERVER_NAME"));
							}
							
						}
						// The server id fills both ELEMENT_ID and ELEMENT_BACKUP_ID.
						serverElementJSON.put("ELEMENT_ID",serverId);
						serverElementJSON.put("ELEMENT_BACKUP_ID",serverId);
						fileServerArray.put(serverElementJSON);
					}
					
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return fileServerArray;
		}

		/**
		 * Wraps the server list as a single group under GROUP_DATA with CRITERIA_NAME servers,
		 * which getReportData returns as REPORT_CRITERIA.
		 */
		private static JSONObject getServerDetails() {
			JSONObject serverDetails = null;
			try{
				serverDetails = new JSONObject();
				JSONObject groupObject = new JSONObject();
				groupObject.put("ELEMENTS", getFAPServerDetails());
				JSONArray groupArray = new JSONArray();
				groupArray.put(groupObject);
				serverDetails.put("GROUP_DATA", groupArray);
				serverDetails.put("CRITERIA_NAME", "servers");
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		return serverDetails;
	}
		
	    /**
	     * One queued export of one report. The parameters built by the export request are
	     * completed on the worker thread with USER_ID and view details, then handed to the
	     * matching manager's exportView.
	     */
	    private static class ExportRunner implements Runnable {
	    	JSONObject reportInputParameters ;
	    	Long loginId;
	    	Long reportId;
	    	Long exportId;
	    	boolean isAuditReport;
	    	 String reportType;
	    	
	    	/**
	    	 * The parameter object is held by reference, not copied, and run modifies it.
	    	 */
	    	private ExportRunner(JSONObject reportInputParams, String reportType, Long loginId, Long reportId, Long exportId, boolean isAuditReport) {
	    		reportInputParameters = reportInputParams;
	    		this.reportType = reportType;
	    		this.loginId = loginId;
	    		this.reportId = reportId;
	    		this.exportId = exportId;
	    		this.isAuditReport = isAuditReport;
	    	}

	        @Override
	        public void run() {
	        	try{
	        	reportInputParameters.put("USER_ID", loginId);
	        	// Exports use the table view, never the graph view.
	        	fillViewData(reportInputParameters,reportId,false,isAuditReport);
	        	if(isAuditReport){
	    			FileAuditReportViewManager.getInstance().exportView(null,null,reportInputParameters);
	    		}else{
	    			// On-demand exports read the last scheduled generation id and ignore the id
	    			// remembered for a GENERATE_NOW run; when there is none, ReportGenerationID
	    			// stays unset.
	    			if(reportType.equalsIgnoreCase("ONDEMAND")){
			    			Long collectorId = 0L; 
			    			ArrayList collectorIDArray = DuplicateFilesConfigManager.getInstance().collectorID(reportId); 
			    			if(collectorIDArray != null && collectorIDArray.size() > 0){
			    				HashMap scheduleDetails = (HashMap) collectorIDArray.get(0);
			    				if(scheduleDetails != null && scheduleDetails.size() > 0){
			    					collectorId = (Long) scheduleDetails.get("COLLECTOR_ID"); 
			    				}
			    			}
		    				Long reportGenerationID = ScheduleStatusManager.getLastGenerationID(reportInputParameters.getLong("SERVER_ID"),getTablePrefixForScheduleFromCollectorId(collectorId));
		    				if(reportGenerationID != null)
		    					reportInputParameters.put("ReportGenerationID", reportGenerationID);
			    	}
	    			AnalysisReportViewManager.getInstance().exportView(null,null,reportInputParameters);
	    		}
	        	}catch(Exception e){
	        		// Failures end here inside run, so the future completes normally and a status
	        		// poll reports COMPLETED.
	        		e.printStackTrace();
	             }
	        }

	    }
	    
	    /**
	     * Looks up a report by its external name through cached persistence and takes the first
	     * matching row. The result is empty when no row matches or the lookup fails, so callers
	     * reading REPORT_ID throw.
	     */
	    private static JSONObject getReportId(String productReportName){
	    	JSONObject reportDetails = new JSONObject();
	    	try {
	    		Criteria criteria = new Criteria(Column.getColumn(LOG360_REPORT_MAPPING_TABLE, REPORT_NAME_COLUMN), productReportName, 0);
				DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getCachedPersistence().get(LOG360_REPORT_MAPPING_TABLE, criteria);
				if(dataObject != null && dataObject.containsTable(LOG360_REPORT_MAPPING_TABLE)){
					Row reportRow = dataObject.getFirstRow(LOG360_REPORT_MAPPING_TABLE);
					String reportOrView = reportRow.get(REPORT_TYPE).toString();
					// Any REPORT_TYPE containing AUDIT also carries VIEW_ID, which getReport and
					// the export path treat as the audit marker.
					if(reportOrView.contains("AUDIT")){
						reportDetails.put(VIEW_ID_COLUNN, reportRow.get(VIEW_ID_COLUNN));
						reportDetails.put(REPORT_ID_COLUNN, reportRow.get(REPORT_ID_COLUNN));
						reportDetails.put(REPORT_TYPE, reportRow.get(REPORT_TYPE));
				}else{
						reportDetails.put(REPORT_ID_COLUNN, reportRow.get(REPORT_ID_COLUNN));
						reportDetails.put(REPORT_TYPE, reportRow.get(REPORT_TYPE));
				}
					}
			    }catch (Exception e) {
					e.printStackTrace();
				}
               return reportDetails;
	    }
	    
	    /**
	     * Builds a table filter on the "action_id" rule variable with the "fap.condition.in"
	     * condition and actionId as the only value. When the variable row is found but its
	     * condition is not, only variableID and inputType are set. With no rows, or a null or zero
	     * id, the object is empty.
	     */
	    private static JSONObject getTableFilterData(Long actionId) {
			JSONObject tableFilterData = new JSONObject();
			if (actionId == null || actionId == 0) {
				return tableFilterData;
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspRuleVariableDetails"));
			Join ruleVariableToConditionJoin = new Join("DspRuleVariableDetails", "DspRuleVariableConditionsMapping", new String[] { "VARIABLE_ID" }, new String[] { "VARIABLE_ID" }, 1);
			Join mappingToConditionJoin = new Join("DspRuleVariableConditionsMapping", "DspConditions", new String[] { "CONDITION_ID" }, new String[] { "CONDITION_ID" }, 1);
			selectQuery.addJoin(ruleVariableToConditionJoin);
			selectQuery.addJoin(mappingToConditionJoin);
			Criteria criteria = new Criteria(Column.getColumn("DspRuleVariableDetails", "VARIABLE_NAME"), "action_id", 0);
			criteria = criteria.and(Column.getColumn("DspConditions", "CONDITION_DISPLAY_NAME"), "fap.condition.in",0);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			try {
				DataObject dataObject = PersistenceUtil.getPersistence().get(selectQuery);
				if (dataObject.containsTable("DspRuleVariableDetails")) {
					// getRow without criteria takes the first variable row; the query criteria
					// already narrow it to the one variable name.
					Row ruleVariableDetailsRow = dataObject.getRow("DspRuleVariableDetails");
					JSONObject variableObject = new JSONObject();
					Long variableId = (Long) ruleVariableDetailsRow.get("VARIABLE_ID");
					variableObject.put("OBJECT_ID", variableId);
					variableObject.put("OBJECT_NAME",ruleVariableDetailsRow.get("VARIABLE_DISPLAY_NAME"));
					tableFilterData.put("variableID", variableObject);
					tableFilterData.put("inputType", ruleVariableDetailsRow.get("INPUT_TYPE"));
					Criteria variableIdCriteria = new Criteria(Column.getColumn("DspRuleVariableConditionsMapping", "VARIABLE_ID"), variableId, 0);
					Row variableVsConditionRow = dataObject.getRow("DspRuleVariableConditionsMapping", variableIdCriteria);
					if (variableVsConditionRow != null) {
						Long conditionId = (Long) variableVsConditionRow.get("CONDITION_ID");
						Criteria conditionCriteria = new Criteria(Column.getColumn("DspConditions", "CONDITION_ID"),
										conditionId, 0);
						Row conditionRow = dataObject.getRow("DspConditions", conditionCriteria);
						if (conditionRow != null) {
							JSONObject conditionObject = new JSONObject();
							conditionObject.put("OBJECT_ID", conditionRow.get("CONDITION_ID"));
							conditionObject.put("IS_INVERSE", conditionRow.get("IS_INVERSE"));
							conditionObject.put("OBJECT_NAME", conditionRow.get("CONDITION_DISPLAY_NAME"));
							conditionObject.put("VARIABLE_CONDITION_ID",
									variableVsConditionRow.get("VARIABLE_CONDITION_ID"));
							tableFilterData.put("conditionId", conditionObject);
							// The top-level IS_INVERSE is fixed to false, while the condition's
							// own flag stays inside conditionObject.
							tableFilterData.put("IS_INVERSE",false);
							JSONObject values = new JSONObject();
							values.put("actionsList", new JSONArray().put(actionId));
							tableFilterData.put("values", values);
						}
					}
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return tableFilterData;
		}
	    
	    /**
	     * Sets VIEW_ID and RETURN_TYPE from the first view listed for the report, graph or table.
	     * It is synchronized on the class, so calls from request threads and the export worker run
	     * one at a time. With no details the parameters are unchanged. If the needed view list is
	     * missing, getJSONArray throws before RETURN_TYPE is set and the error is printed.
	     */
	    private static synchronized void fillViewData(JSONObject reportInputParameters,Long reportId,boolean isGraphView,boolean isAuditReport){
			try{
				JSONObject viewIDsDetail = null;
				if(isAuditReport){
					viewIDsDetail = FileAuditReportViewManager.getInstance().getAuditReportDetails(reportId,null);
				}else{
					viewIDsDetail = AnalysisReportViewManager.getInstance().getAnalysisReportDetails(reportId,null);
				}
			if(viewIDsDetail!=null){
				JSONArray viewArray = null;
				if(isGraphView){
					viewArray = viewIDsDetail.getJSONArray("GRAPH_VIEW");
					reportInputParameters.put("RETURN_TYPE", ReportViewConstants.ReturnType.GRAPH_VIEW);
				}else{
					viewArray = viewIDsDetail.getJSONArray("TABLE_VIEW");	
					reportInputParameters.put("RETURN_TYPE", ReportViewConstants.ReturnType.TABLE_VIEW);
					}
			     // An empty view list leaves VIEW_ID unset but keeps RETURN_TYPE.
			     if(viewArray!=null && viewArray.length() > 0){
					Long viewId = viewArray.getJSONObject(0).getLong("OBJECT_ID");
					reportInputParameters.put("VIEW_ID", viewId);
				    }
				}
			}catch(Exception e){
				e.printStackTrace();
			 }
	    }

	    
	    /**
	     * Returns the collector's ALIAS_NAME, used as the table prefix when finding a generation
	     * id; it returns an empty string when no row matches or the query fails.
	     */
	    private static String getTablePrefixForScheduleFromCollectorId(Long collectorId){
	        String tablePrefix = "";
	        try {
	            Criteria criteria = new Criteria(Column.getColumn("DataCollectors", "COLLECTOR_ID"), collectorId, 0);
	            DataObject dataObject = PersistenceUtil.getPersistence().get("DataCollectors", criteria);
	            if(dataObject.containsTable("DataCollectors")){
	                Row dataCollectorRow = dataObject.getRow("DataCollectors");
	                tablePrefix = (String)dataCollectorRow.get("ALIAS_NAME");
	            }
	        } catch (DataAccessException e) {
	            e.printStackTrace();
	        }
	        return tablePrefix;
	    }
	    /**
	     * Looks up a folder sublevel by its display text and returns its id, name, alias and
	     * value; the result is empty when no row matches or the lookup fails.
	     */
	    public static JSONObject getSublevelJSON(String sublevel) {
		    JSONObject sublevelJSON = new JSONObject();
		    try {
		    	Criteria criteria = new Criteria(Column.getColumn("DSPFolderSublevel", "DISPLAY_TEXT"),sublevel, 0);
			    DataObject dataObj = CommonUtil.getPersistence().get("DSPFolderSublevel",criteria);
			if(!dataObj.isEmpty()){
			Row row = dataObj.getFirstRow("DSPFolderSublevel");
			sublevelJSON.put("FOLDER_SUBLEVEL_ID",row.get("FOLDER_SUBLEVEL_ID"));
			sublevelJSON.put("OBJECT_NAME",row.get("DISPLAY_TEXT"));
			sublevelJSON.put("ALIAS_NAME",row.get("ALIAS_NAME"));
			sublevelJSON.put("SUBLEVEL_VALUE",row.get("SUBLEVEL_VALUE"));
			}
		    }catch (Exception e) {
			    e.printStackTrace();
			}
		return sublevelJSON;
	}

	/**
	 * Maps the three monitor labels to 1, 2 and 3. Any other label also gives 3, the same as
	 * folders only, and a null label throws.
	 */
	public static Long getMonitorID(String monitor) {
		 switch (monitor) {
		 case "fap.config.files_and_folders":
		 		return 1L;
		 case "fap.config.files_only":
		 		return 2L;
		 case "fap.config.folders_only":
		 		return 3L;
		 default : return 3L;  
		 }
	}
      /**
       * Looks up an access right by display text, echoing the text as OBJECT_NAME; the result is
       * empty when no row matches or on error.
       */
      public static JSONObject getPermissionDetails(String permission)
	 {
	    	JSONObject permissionDetails = new JSONObject();
	    	try{
	    	Criteria criteria = new Criteria(Column.getColumn("DSPFileFolderAccessRights", "DISPLAY_TEXT"),permission,0);
	    	DataObject dataObj =CommonUtil.getPersistence().get("DSPFileFolderAccessRights", criteria);
	    	if(!dataObj.isEmpty()){
	    		Row row = dataObj.getFirstRow("DSPFileFolderAccessRights");
	    		permissionDetails.put("OBJECT_NAME",permission);
	    		permissionDetails.put("ALIAS_NAME",row.get("ALIAS_NAME"));
	    		permissionDetails.put("ACCESSRIGHTS_ID",row.get("ACCESSRIGHTS_ID"));
	    		   }
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	return permissionDetails;
	 }
    
   /**
    * Lists directory user objects for a server's source, optionally filtered by SEARCH_VALUE and
    * paged by STARTFROM and LIMIT. A criteria request returns full table rows; otherwise ROWS is a
    * flat array of USER_ID values. COUNT is the total number of matching objects, not the page
    * size.
    */
   public static JSONObject fetchUsersList(JSONObject requestJSON, Boolean isCriteriaRequest) {
		 JSONObject responseJSON = new JSONObject();
	    try {
		Long serverID = requestJSON.optLong("SERVER_ID", 0l);
		Object sourceID = 0L;
		String object_class = "user";
		String selectionType = "checkbox";
		int count = 0;
		// For a server unknown to the analysis manager, sourceID stays 0L and the query runs with
		// that.
		if(FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID)!=null){
		 FileAnalysisServerObject serverObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
		 sourceID = serverObj.getSourceID();
		 }
		 Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:7");
		 Long searchObjectsQuery = 0L;
		 // object_class picks the directory query type and the table configuration; with "user"
		 // these are query type 1 and its user table.
		 if(object_class.equalsIgnoreCase("user")){
		 searchObjectsQuery = 1L;
		 tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:7");
		 } else if(object_class.equalsIgnoreCase("group")){
		 searchObjectsQuery = 3L;
		 tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:8");
		 } else if(object_class.equalsIgnoreCase("organizationalunit")){
		 searchObjectsQuery = 4L;
		 tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:9");
		 } else if(object_class.equalsIgnoreCase("computer")) {
		 searchObjectsQuery = 2L;
		 tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:10");
		 } else if(object_class.equalsIgnoreCase("wellKnownSid")) {
		 searchObjectsQuery = 5L;
		 tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:88");
		 }
		 ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID, selectionType);
		 String searchValue = null;
		 if (requestJSON.has("SEARCH_VALUE")) {
			 // The search text is escaped for LIKE and matched anywhere in NAME or CANONICAL_NAME,
			 // so "ab" becomes "(NAME LIKE '%ab%' OR CANONICAL_NAME LIKE '%ab%')".
			 String searchValueFromRequest = EscapeUtil.escSplCharsAsSQLForLike(requestJSON.get("SEARCH_VALUE").toString());
			 searchValue = "(NAME LIKE '%"+searchValueFromRequest+"%' "+"OR CANONICAL_NAME LIKE '%"+searchValueFromRequest+"%')";
			 }
		 count = DirectoryObjectAPI.getInstance().getObjectsCount(sourceID, serverID, object_class,searchValue,searchObjectsQuery);
		 	// STARTFROM defaults to 1, or 0 when nothing matches, and LIMIT defaults to the full
		 	// count, so an unpaged request returns every match. Objects are fetched only when
		 	// count is above 0.
		 	String startValueFromRequest = requestJSON.optString("STARTFROM", count == 0? "0" : "1");
			 String startRangeValueFromRequest = requestJSON.optString("LIMIT", ""+count);
			 Integer startValue = Integer.parseInt(startValueFromRequest);
			 Integer startRangeValue = Integer.parseInt(startRangeValueFromRequest);
			 ArrayList<HashMap<String, Object>> serversList = new ArrayList<HashMap<String, Object>>();
			 if (count > 0) {
			 serversList = DirectoryObjectAPI.getInstance().getObjects(sourceID, serverID, object_class, searchValue, startValue, startRangeValue,searchObjectsQuery,(long) count);
			 }
			if (searchObjectsQuery==0L){
				responseJSON.put("ERROR_MSG", "No such Object Class was found");
			}
			ArrayList<ArrayList<HashMap<String, Object>>> servers = FrameworkTableUtil.getConfiguredDataList(tableConfigList, serversList, FrameworkTableUtil.getTableInfo(tableID).get("SELECTCOLUMN").toString());
			if(isCriteriaRequest){
				frameTableDataForResponse(servers, responseJSON);
			}else{
					frameJsonArrayData(servers, responseJSON, USER_ID);
				}
			 	 responseJSON.put("COUNT", count);
		   }catch(Exception jse){
			   jse.printStackTrace();
			   }
	    return responseJSON;
	}
       
       /**
        * Lists shares of a server for the criteria picker. Without refreshNative it reads
        * monitored shares filtered by CONFIG_TYPE and falls back to the server's live share list
        * when none come back. With refresh it reads the live list for DOMAIN_ID. The list is then
        * paged by STARTFROM and LIMIT, and COUNT is the full list size.
        */
       public static JSONObject fetchMonitorsList(JSONObject requestJSON,Boolean isCriteriaRequest) {
   	    JSONObject responseJSON = new JSONObject();
   	    try {
   		  	Long serverID = requestJSON.optLong("SERVER_ID", 0L);
		    String serverName;
		    HashMap<String, Object> serverInfo = new HashMap<String, Object>();
			if (serverID != 0L) {
				serverInfo = FileAnalysisServerManager.getInstance().getServerInfo(serverID);
			   }
			// For SERVER_ID 0 no server info is fetched and serverName is null.
			serverName = (String) serverInfo.get("SERVER_NAME");
			boolean sharesOnly = true;
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			boolean refresh = Boolean.FALSE;
			if (requestJSON.has("refreshNative")) {
			refresh = requestJSON.getBoolean("refreshNative");
		    }
			Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:5");
			ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
			Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
			JSONObject searchData = new JSONObject();
			Criteria searchCriteria = null;
			// Search applies only when not refreshing; SEARCH_VALUE is matched against SHARE_NAME.
			if (!refresh && requestJSON.has("SEARCH_VALUE")) {
			searchData.put("SHARE_NAME",requestJSON.get("SEARCH_VALUE").toString());
			searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "DspShareGeneralDetails");
			FrameworkTableUtil.getSearchMap(searchData,tableConfigList);
			}
			String sortColumn = tableRow.get("SORTCOLUMN").toString();
			String sortOrder = tableRow.get("SORTORDER").toString();
			// Sort column and order come from the table configuration; any order other than ASC
			// sorts descending.
			SortColumn tableConfigSort = new SortColumn(Column.getColumn("DspShareGeneralDetails", sortColumn),sortOrder.equalsIgnoreCase("ASC") ? Boolean.TRUE : Boolean.FALSE);
			// CONFIG_TYPE maps configured to 1, not_configured to 2, and all or anything else to
			// 3.
			int configType = 3;
			if (requestJSON.has("CONFIG_TYPE")) {
			String configString = requestJSON.get("CONFIG_TYPE").toString();
			if (configString.equalsIgnoreCase("not_configured")) {
				configType = 2;
		    } else if(configString.equalsIgnoreCase("configured")) {
				configType = 1;
		    } else if(configString.equalsIgnoreCase("all")) {
					configType = 3;
					}
		    }
			ArrayList<HashMap<String, Object>> nonConfiguredSharesList = new ArrayList<HashMap<String, Object>>();
				LinkedHashMap<String, Object> errorMap= new LinkedHashMap<String,Object>();
				if (serverID != null && !refresh) {
					nonConfiguredSharesList = FAPSharesHandler.getMonitorObjects(serverID, configType,searchCriteria, tableConfigSort,sharesOnly,true);
					// In the fallback, the first entry of the live list is not a share. When it is
					// the only entry and holds ERROR_MESSAGE, that message is recorded, and the
					// entry is removed in every case.
					if (nonConfiguredSharesList.size() < 1) {
					nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(serverInfo.get("DOMAIN_ID"),serverName, true, searchCriteria,tableConfigSort, sharesOnly);
					if (nonConfiguredSharesList.size() > 0) {
						errorMap = (LinkedHashMap<String, Object>) nonConfiguredSharesList.get(0);
						if (nonConfiguredSharesList.size() == 1) {
							HashMap<String,Object> error = (HashMap<String, Object>) nonConfiguredSharesList.get(0);
							// Here the message goes to returnListMap, while the refresh branch
							// below writes it to responseJSON.
							if(error.containsKey("ERROR_MESSAGE")){
								returnListMap.put("ERROR_MESSAGE",error.get("ERROR_MESSAGE"));
							   }
							}
						nonConfiguredSharesList.remove(0);
						}
				}
				} else {
					// A refresh without DOMAIN_ID leaves the list empty.
					if (requestJSON.has("DOMAIN_ID")) {
						Long domainId = requestJSON.getLong("DOMAIN_ID");
						nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(domainId, serverName, refresh, searchCriteria,tableConfigSort, sharesOnly);
						}
					if(nonConfiguredSharesList.size()>0) {
							errorMap = (LinkedHashMap<String, Object>) nonConfiguredSharesList.get(0);
							if(nonConfiguredSharesList.size()==1) {
								HashMap<String,Object> error = (HashMap<String, Object>) nonConfiguredSharesList.get(0);
								if(error.containsKey("ERROR_MESSAGE")){
									responseJSON.put("ERROR_MESSAGE",error.get("ERROR_MESSAGE"));
								     }
								}
							nonConfiguredSharesList.remove(0);
						}
				}
			returnListMap.put("SERVER_NAME", serverName);
			int count = nonConfiguredSharesList.size();
			// STARTFROM is 1-based, and endPageRange is clamped to count+1 so the subList end
			// never passes count. With 30 shares, STARTFROM 26 and LIMIT 25, endPageRange is 31
			// and subList(25, 30) returns the last 5. A STARTFROM of 0 skips slicing.
			String startValueFromRequest = requestJSON.optString("STARTFROM", count == 0? "0" : "1");
			String startRangeValueFromRequest = requestJSON.optString("LIMIT", "25");
			Integer startValue = Integer.parseInt(startValueFromRequest);
			Integer startRangeValue = Integer.parseInt(startRangeValueFromRequest);
			int endPageRange = (startRangeValue+startValue) > count ? (count+1) : (startRangeValue+startValue);
			ArrayList<HashMap<String, Object>> sharesListFinal = nonConfiguredSharesList;
			if(startValue > 0){
				// STARTFROM is 1-based
				sharesListFinal = new ArrayList<HashMap<String, Object>>(nonConfiguredSharesList.subList((startValue-1), endPageRange-1));
				}
			ArrayList<ArrayList<HashMap<String, Object>>> monitorsList = FrameworkTableUtil.getConfiguredDataList(tableConfigList,sharesListFinal, tableRow.get("SELECTCOLUMN").toString());
			if(isCriteriaRequest){
			    frameTableDataForResponse(monitorsList, responseJSON);
			 } else{
			 // Outside criteria requests, ROWS is a flat array of SHARE_ID values.
			 frameJsonArrayData(monitorsList, responseJSON, SHARE_ID);
		   }
		 	 responseJSON.put("COUNT", count);
		   }catch(Exception ex){
			   ex.printStackTrace();
			   }
	   return responseJSON;
       }
   
       /**
        * Turns each row's attributes into one object keyed ComplianceTableData_ plus the column
        * name; ROWS is set even when data is empty.
        */
       private static void frameTableDataForResponse(ArrayList<ArrayList<HashMap<String, Object>>> data,JSONObject responseJSON){
		  try{
			JSONArray formattedReportRowsArray = new JSONArray();
			if(data.size()>0){ 
				for(int i=0;i<data.size();i++){ 
					ArrayList<HashMap<String, Object>> serverObject = data.get(i);
					JSONObject formattedReportRow = new JSONObject();			    			
					if(serverObject.size()>0){
						for(int j=0;j<serverObject.size();j++){
							HashMap<String, Object> serverAttribute = serverObject.get(j);
							String columnName=(String)serverAttribute.get("table_column_name");
							formattedReportRow.put("ComplianceTableData_"+columnName, serverAttribute.get("column_value"));
						}
					}
					formattedReportRowsArray.put(formattedReportRow);
				}
			}
			responseJSON.put("ROWS", formattedReportRowsArray);
		 }catch(JSONException jse){
			jse.printStackTrace();
		}
       }
   
        /**
         * Collects the column_value of every attribute named column across all rows into a flat
         * array. ROWS is written only when data has rows, and the array is also returned.
         */
        private static JSONArray frameJsonArrayData(ArrayList<ArrayList<HashMap<String, Object>>> data, JSONObject responseJSON, String column){
		JSONArray jsonArray = new JSONArray();
		try{
			if(data.size()>0){ 
				for(ArrayList<HashMap<String, Object>> serverObject : data){ 
					if(serverObject.size()>0){
						for(HashMap<String, Object> serverAttribute : serverObject){
							if(serverAttribute.get("table_column_name").equals(column)){
								jsonArray.put(serverAttribute.get("column_value"));
								}
							}
					}
				}
				responseJSON.put("ROWS", jsonArray);
			}
			}catch(JSONException jse){
				jse.printStackTrace();
		 }
		return jsonArray;
	}
    
     
	}
