/*
 * Builds and summarises the report for one folder. The query reads the folder summary table and
 * can be narrowed by node index and drive letter. constructCriteriaFromJSON prepares the query
 * map. constructCriteriaForTable switches the size column between logical and on-disk size by
 * configuration and records its choice in sizeStr. getPlainData then reads the first result row
 * and returns formatted totals, averages and a junk summary. It needs sizeStr, so the column
 * rewrite must have run on the same instance first.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.objects.dashboard.FileAnalysisDashboardUtil;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSpecificView  extends AnalysisReportView {
	
	protected static Logger logger = Logger.getLogger("FileAnalysisLogger");
	/**
	 * Holds FOLDER_SIZE or FOLDER_SIZE_ON_DISK as chosen in constructCriteriaForTable.
	 * getPlainData uses it as the key for the total size, and it is null until that method has
	 * run.
	 */
	private String sizeStr;
	
	public FolderSpecificView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}
	
	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
		// The table list comes from the DspFANFolderSummaryReport data table definition for this
		// server, not from a literal table name.
		customQueryHashMap.put("TABLE_LIST",DataTableUtil.getDataTableList(null,null, serverID, "DspFANFolderSummaryReport"));
		
		HashMap<String, Object> customCriteriaHashmap = new HashMap<String, Object>();
		// Each entry is an LHS, Operator and RHS map built by the helpers below. A filter is added
		// only when its key is present in the input.
		ArrayList<HashMap<String, String>> criteriaList = new ArrayList<HashMap<String, String>>();
		
		if(inputParamsJSON.has("NODE_INDEX")) {
			HashMap<String, String>  nodeIndexCustomCriteria = getNodeIndexCustomCriteria(inputParamsJSON);
			criteriaList.add(nodeIndexCustomCriteria);
		}
		
		if(inputParamsJSON.has("DRIVE_LETTER")) {
			HashMap<String, String>  driveLetterCustomCriteria = getDriveLetterCustomCriteria(inputParamsJSON);
			criteriaList.add(driveLetterCustomCriteria);
		}
		
		// ${CUSTOM_CRITERIA} is written only when at least one filter was built, so a request with
		// neither NODE_INDEX nor DRIVE_LETTER leaves that key as the base class left it.
		if(criteriaList.size() > 0) {
			customCriteriaHashmap.put("CUSTOM_CRITERIA_LIST", criteriaList);
			customQueryHashMap.put("${CUSTOM_CRITERIA}", customCriteriaHashmap);
		}
		
		// The cast assumes the base class stored the rules as a JSONArray under
		// ${tableFilterCriteria}. The rules filled with input values replace it.
		customQueryHashMap.put("${tableFilterCriteria}", setInputParamsInRules((JSONArray) customQueryHashMap.get("${tableFilterCriteria}"), inputParamsJSON));
		
		return customQueryHashMap;
	}
	
	@Override
	protected HashMap<String, Object> constructCriteriaForTable(HashMap<String, Object> customCriteria) throws Exception
	{
		customCriteria = super.constructCriteriaForTable(customCriteria);
		String columnStr = (String) customCriteria.get("${COLUMNS}");
		
		// Pick the folder size column that matches the configured size mode
		if("FILE_SIZE".equals((String)FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.SIZE_ON_DISK_CONFIG.reportNameId)))
		{
			sizeStr = "FOLDER_SIZE";
		}
		else
		{
			sizeStr = "FOLDER_SIZE_ON_DISK";
		}
		
		// String.replace changes every occurrence. If the config value is not FILE_SIZE,
		// "FOLDER_NAME,FOLDER_SIZE" becomes "FOLDER_NAME,FOLDER_SIZE_ON_DISK". If it is FILE_SIZE,
		// the text is unchanged.
		columnStr = columnStr.replace("FOLDER_SIZE", sizeStr);
		customCriteria.put("${COLUMNS}", columnStr);
		return customCriteria;
	}
	
	
	/**
	 * Builds an equality filter whose right side is a quoted string literal with single quotes
	 * doubled, so C becomes 'C' and a'b becomes 'a''b'.
	 */
	private HashMap<String, String> getDriveLetterCustomCriteria(JSONObject inputParamsJSON) throws JSONException {
		
		HashMap<String, String> criteria = new HashMap<String, String>();
		criteria.put("LHS", "DRIVE_LETTER");
		criteria.put("Operator", "=");
		criteria.put("RHS", '\''+inputParamsJSON.getString("DRIVE_LETTER").replace("'", "''")+'\'');
		
		return criteria;
	}

	/**
	 * getLong converts the value to a number, so a non-numeric NODE_INDEX throws JSONException.
	 * The number is written unquoted.
	 */
	private HashMap<String, String> getNodeIndexCustomCriteria(JSONObject inputParamsJSON) throws JSONException {
		
		HashMap<String, String> criteria = new HashMap<String, String>();
		criteria.put("LHS", "NODE_INDEX");
		criteria.put("Operator", "=");
		criteria.put("RHS", String.valueOf(inputParamsJSON.getLong("NODE_INDEX")));
		
		return criteria;
	}

	@Override
	protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
		
		// Only the first row of reportList is read. It must hold INNER_FILE_COUNT,
		// INNER_FOLDER_COUNT and the column named by sizeStr, each parsed from its string form.
		// With no rows, all values stay zero.
		JSONObject data=getTableData(jsonData,true);
		ArrayList<Object> reportList = ServerUtil.getInstance().jsonArrayToArrayList(data.getJSONArray("reportList"));
		Long fileCount = 0L;
		Long folderCount = 0L;
		Long totalSize = 0L;
		logger.info("response: "+data.toString());
		if(reportList.size()>0){
			HashMap<String, Object> reportMap = (HashMap<String, Object>) ServerUtil.jsonToMap((JSONObject)reportList.get(0));
			fileCount = Long.parseLong(reportMap.get("INNER_FILE_COUNT").toString());
			totalSize = Long.parseLong(reportMap.get(sizeStr).toString());
			folderCount = Long.parseLong(reportMap.get("INNER_FOLDER_COUNT").toString());
		}
		
		JSONObject returnJSON = new JSONObject();
		returnJSON.put("TotalAnalyzed", FileAnalysisDashboardUtil.format(totalSize, "SIZE"));
		returnJSON.put("fileCountRaw", fileCount);
		returnJSON.put("folderCountRaw", folderCount);
		returnJSON.put("FileCount", FileAnalysisDashboardUtil.format(fileCount, "COUNT"));
		returnJSON.put("FolderCount", FileAnalysisDashboardUtil.format(folderCount, "COUNT"));
		
		// Averages use integer division and truncate, so 1000 bytes over 3 files gives 333. A zero
		// count reports a formatted zero instead of dividing.
		if(fileCount == 0){
			returnJSON.put("averageFileSize", FileAnalysisDashboardUtil.format(0L, "SIZE"));
		}else{
			returnJSON.put("averageFileSize", FileAnalysisDashboardUtil.format(totalSize/fileCount, "SIZE"));
		}
		
		if(folderCount == 0){
			returnJSON.put("averageFolderSize", FileAnalysisDashboardUtil.format(0L, "SIZE"));
		}else{
			returnJSON.put("averageFolderSize", FileAnalysisDashboardUtil.format(totalSize/folderCount, "SIZE"));
		}
		
		returnJSON.put("JunkSummary",calculateJunkSummary(reportList));
		
		return returnJSON;
	}

	/**
	 * Reparses the first row into shrunk counts, whole-number percentages of INNER_FILE_COUNT and
	 * mini graph texts. One junk file out of 3 gives 33. With no rows every value stays zero. With
	 * a zero file count the counts are still reported, but the percentages stay 0 and the texts
	 * stay "0%".
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> calculateJunkSummary(ArrayList<Object> reportList) throws Exception {
		HashMap<String, Object> junkSummary = new HashMap<String, Object>();
		Long fileCount = 0L;
		Long junkCount = 0L;
		Long staleCount = 0L;
		Long duplicateCount = 0L;
		Long nonBusinessCount = 0L;
		Long junkPercent = 0L;
		Long stalePercent = 0L;
		Long duplicatePercent = 0L;
		Long nonBusinessPercent = 0L;
		
		String junkPercentMiniGraphText = "0%";
		String stalePercentMiniGraphText = "0%";
		String duplicatePercentMiniGraphText = "0%";
		String nonBusinessPercentMiniGraphText = "0%";
		
		if(reportList.size()>0){
			HashMap<String, Object> reportMap = (HashMap<String, Object>) ServerUtil.jsonToMap((JSONObject)reportList.get(0));
			fileCount = Long.parseLong(reportMap.get("INNER_FILE_COUNT").toString());
			junkCount = Long.parseLong(reportMap.get("JUNK_COUNT").toString());
			staleCount = Long.parseLong(reportMap.get("STALE_COUNT").toString());
			duplicateCount = Long.parseLong(reportMap.get("DUPLICATE_COUNT").toString());
			nonBusinessCount = Long.parseLong(reportMap.get("NON_BUSINESS_COUNT").toString());
			
			if(fileCount != 0){
				junkPercent = (junkCount*100)/fileCount;
				junkPercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(junkCount, junkPercent);
				stalePercent = (staleCount*100)/fileCount;
				stalePercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(staleCount, stalePercent);
				duplicatePercent = (duplicateCount*100)/fileCount;
				duplicatePercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(duplicateCount, duplicatePercent);
				nonBusinessPercent = (nonBusinessCount*100)/fileCount;
				nonBusinessPercentMiniGraphText = FileAnalysisViewUtil.getJunkMiniGraphText(nonBusinessCount, nonBusinessPercent);
			}
		}
		junkSummary.put("JUNK_COUNT", FileAnalysisDashboardUtil.format(junkCount, "COUNT_SHRUNK"));
		junkSummary.put("STALE_COUNT", FileAnalysisDashboardUtil.format(staleCount, "COUNT_SHRUNK"));
		junkSummary.put("DUPLICATE_COUNT", FileAnalysisDashboardUtil.format(duplicateCount, "COUNT_SHRUNK"));
		junkSummary.put("NON_BUSINESS_COUNT", FileAnalysisDashboardUtil.format(nonBusinessCount, "COUNT_SHRUNK"));
		junkSummary.put("JUNK_PERCENT", junkPercent);
		junkSummary.put("STALE_PERCENT", stalePercent);
		junkSummary.put("DUPLICATE_PERCENT", duplicatePercent);
		junkSummary.put("NON_BUSINESS_PERCENT", nonBusinessPercent);
		
		junkSummary.put("JUNK_PERCENT_MINI_GRAPH_TEXT", junkPercentMiniGraphText);
		junkSummary.put("STALE_PERCENT_MINI_GRAPH_TEXT", stalePercentMiniGraphText);
		junkSummary.put("DUPLICATE_PERCENT_MINI_GRAPH_TEXT", duplicatePercentMiniGraphText);
		junkSummary.put("NON_BUSINESS_PERCENT_MINI_GRAPH_TEXT", nonBusinessPercentMiniGraphText);
		
		return junkSummary;
	}
	
}
