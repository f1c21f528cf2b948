/*
 * Lists owners by file count, highest TOTAL_COUNT first, and adds each owner's folder count from a
 * second report view. constructCriteriaFromJSON fixes the columns and ordering and remembers
 * LOCAL_PATH. getReportData runs the base query and passes its rows to getFolderCount, which
 * queries the second view for the same owners and path. This view's name picks the second view.
 */
package com.calvodex.dsp.fileanalysis.objects.reports.analysis;

import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OwnerFileCountDEView extends FileInfoReportView {
	/**
	 * Both view ids are looked up once, when the class loads, from the FAN_66 and FAN_67 entries,
	 * and all instances share them.
	 */
	private static Long ownerBasedView = null;
	private static Long openAccessView = null;
	/**
	 * Set only when the input has LOCAL_PATH, and read later by getFolderCount, so a request
	 * without that key keeps the earlier value or null.
	 */
	private String localPath = null;
	
	static
	{
		ownerBasedView = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_66");
		openAccessView = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_67");
	}
	public OwnerFileCountDEView(JSONObject dataMap) throws Exception {
		super(dataMap);
	}
	
	@Override
	public HashMap<String, Object> constructCriteriaFromJSON(JSONObject inputParamsJSON) throws Exception {

		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		customQueryHashMap = super.constructCriteriaFromJSON(inputParamsJSON);
		
		// getFolderCount reads exactly these two columns from each row.
		customQueryHashMap.put("${COLUMNS}", "FILE_OWNER,TOTAL_COUNT");
		
		if(inputParamsJSON.has("LOCAL_PATH")) {
			localPath = inputParamsJSON.get("LOCAL_PATH").toString();
		}
		
		HashMap<String, Object> orderByMap = new HashMap<String, Object>();
		orderByMap.put("sortColumn", "TOTAL_COUNT");
		orderByMap.put("sortOrder", "DESC");
		customQueryHashMap.put("${ORDER_BY}", orderByMap);
		customQueryHashMap.put("IS_DIRECTORY", false);
		return customQueryHashMap;
	}
	
	@Override
	protected HashMap<String, Object> getReportData(HashMap<String, Object> customCriteria) throws Exception
	{
		HashMap<String, Object> returnHashMap = super.getReportData(customCriteria);
		returnHashMap = getFolderCount(returnHashMap, this.getViewName());
		return returnHashMap;
	}
	
	/**
	 * Rebuilds the rows as maps with OWNER_NAME, FILECOUNT and, where the second view returned a
	 * row for that owner, FOLDERCOUNT. tempMap indexes the maps by owner name so folder rows can
	 * be matched by name. With a TotalCount of zero, no second query runs and reportList is empty.
	 */
	public HashMap<String, Object> getFolderCount(HashMap<String, Object> inputMap, String viewName) throws Exception {
		
		HashMap<String, Object> returnHashMap = new HashMap<String, Object>();
		List<String> ownerNameList = new ArrayList<String>();
		List<Object> processedList = new ArrayList<Object>();
		HashMap<String, Object> tempMap = new HashMap<String, Object>();
		List<String> sortList = new ArrayList<String>();
		Long totalCount=Long.parseLong(inputMap.get("TotalCount").toString());
		LOGGER.info("Count of file owners received for top 5: "+totalCount);
		if(totalCount>0)
		{
			List<Object> reportList =(List<Object>) inputMap.get("reportList");
			for(Object reportObject:reportList)
			{
				HashMap<String, Object> reportMap = (HashMap<String, Object>)reportObject;
				String ownerName = (String)reportMap.get("FILE_OWNER");
				Long ObjectCount = Long.parseLong(reportMap.get("TOTAL_COUNT").toString());
				HashMap<String, Object> ownerMap = new HashMap<String, Object>();
				ownerMap.put("FILECOUNT",ObjectCount);
				ownerMap.put("OWNER_NAME", ownerName);
				ownerNameList.add(ownerName);
				tempMap.put(ownerName, ownerMap);
				sortList.add(ownerName);
			}
			
			AnalysisReportView folderCountView = null;
			// The names are compared ignoring case.
			if(viewName.equalsIgnoreCase("OwnerFileCountDEView")){
				folderCountView = AnalysisReportViewManager.getInstance().getReportView(ownerBasedView, serverID);
			} else if(viewName.equalsIgnoreCase("OpenAccessCountDEView")) {
				folderCountView = AnalysisReportViewManager.getInstance().getReportView(openAccessView, serverID);
			}
			JSONObject jsonData = new JSONObject();
			jsonData.put("LOCAL_PATH", localPath);
			jsonData.put("ownerNameList", (Object) ownerNameList);
			jsonData = folderCountView.getViewData(jsonData);
			reportList = ServerUtil.JsonObjectArrayToList((JSONArray)jsonData.get("reportList"));
			for(Object reportObject:reportList)
			{
				HashMap<String, Object> reportMap = (HashMap<String, Object>)reportObject;
				// TotalCount from the folder row is stored as FOLDERCOUNT unparsed. Owners without
				// a folder row get no FOLDERCOUNT key.
				HashMap<String, Object> ownerMap = (HashMap<String, Object>) tempMap.get(reportMap.get("FILE_OWNER"));
				ownerMap.put("FOLDERCOUNT",reportMap.get("TOTAL_COUNT"));
				tempMap.put((String)reportMap.get("FILE_OWNER"), ownerMap);
			}
			
			// Keep the owners in their original file-count order
			for (String name : sortList) {
				processedList.add(tempMap.get(name));
			}
			
		}
		returnHashMap.put("TotalCount", totalCount);
		returnHashMap.put("reportList", processedList);
		return returnHashMap;
	}
}
