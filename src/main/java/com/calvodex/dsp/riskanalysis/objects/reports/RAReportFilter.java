/*
 * Serves paged risk-analysis incident tables and their exports by first working out the full,
 * ordered list of incident IDs that pass both the incident filters and the violation filters, then
 * querying incident rows only for the IDs needed. fillIncidentIdArray pages through incidents in
 * blocks of 990 and keeps each ID that also has matching violation records. It stores the
 * surviving IDs in a shared FIFO cache keyed by the filter, search and sort strings. getTableData
 * and exportTableData look that key up first and, on a miss, fill the cache and look again. Every
 * read and write of the cache in these methods happens under stateLock.
 */
package com.calvodex.dsp.riskanalysis.objects.reports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.embertable.filters.TableFiltersManager;
import com.calvodex.dsp.framework.objects.datatable.export.DspCsvExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.objects.datatable.export.DspHtmlExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspPdfExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspXlsxExporter;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAReportFilter {
	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
	
	/**
	 * Once the queue holds this many entries, adding a new one evicts the oldest first.
	 */
	private static final Integer CACHE_SIZE = 5;	//maximum number of cached results kept
	/**
	 * Entries leave this queue only by eviction in fillIncidentIdArray, never by expiry.
	 */
	private static Queue<StateVariables> resultCache = new LinkedList<StateVariables>(); //used as a queue
	private static Object stateLock = new Object(); //used for cache
	
	/**
	 * Returns one page of the incident table. PAGE_CRITERIA startValue is 1-based, so startValue
	 * 26 with rangeValue 25 gives start 25 and end 50, meaning list indices 25 to 49. Without
	 * PAGE_CRITERIA the first 25 rows are returned. A missing TABLE_FILTER_DATA makes getJSONArray
	 * throw.
	 */
	public static JSONObject getTableData(JSONObject jsonData,RAReportView reportObj)throws Exception{
		JSONObject responseData =  null;
		Integer pageSize =25;
		Integer rowNum = 1;
		if(jsonData.has("PAGE_CRITERIA")){
			JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
			pageSize = Integer.parseInt(pageData.get("rangeValue").toString());
			rowNum = Integer.parseInt(pageData.get("startValue").toString());
		}
		int start = rowNum - 1;
		int end = start + pageSize;
		
		
		String tempFilterQuery = ""; //state variable
		
		String tempSearchQuery = "";
		
		String tempSortQuery = "";	//these 3 make up the state variables along with the result incident id array
		
		// The filter, search and sort strings form the cache key. They are built the same way in
		// exportTableData, so both share cache entries.
		JSONArray tableCriteria = jsonData.getJSONArray("TABLE_FILTER_DATA");
		tempFilterQuery = TableFiltersManager.getInstance().getFilterCriteriaFromList(tableCriteria, false);	//converting the filter into criteria
		
		if(jsonData.has("SEARCH_DATA"))
			tempSearchQuery = jsonData.getJSONObject("SEARCH_DATA").toString();	//taking values from our request for use later
		
		if(jsonData.has("SORT_DATA"))
			tempSortQuery = jsonData.getJSONObject("SORT_DATA").toString();
		
		// Null means a cache miss. A hit always returns a response, even when start lies past the
		// end of the list.
		responseData = getResponseData(jsonData,tempFilterQuery,tempSearchQuery,tempSortQuery,start,end,pageSize,reportObj);
		
		if(responseData==null){
			HashMap<String, Integer> temp = new LinkedHashMap<String, Integer>();	//creating hashmap for storing incident ID's
			// Builds the ID list and adds it to the cache, so the retry below can find it under
			// the same key.
			fillIncidentIdArray(jsonData,reportObj,temp,tempFilterQuery,tempSearchQuery,tempSortQuery);  //if our data changed then we can't get it using cache 
			//hence we need to change original array
			
			responseData = getResponseData(jsonData,tempFilterQuery,tempSearchQuery,tempSortQuery,start,end,pageSize,reportObj);
		}
		
		return responseData;
	}
	
	/**
	 * Returns null on a cache miss. On a hit it queries only this page's slice of the cached IDs
	 * and sets TotalCount to the size of the whole list, not of the page.
	 */
	public static JSONObject getResponseData(JSONObject jsonData,String tempFilterQuery,String tempSearchQuery,String tempSortQuery,int start,int end,int pageSize,RAReportView reportObj) throws Exception{
		ArrayList<String> resultIncidentIds = null;
		JSONObject responseData = null;
		
		HashMap<String, Object> reportInfo=null;
		
		synchronized (stateLock) 
		{
			resultIncidentIds = getIncidentIdListFromCache(tempFilterQuery,tempSearchQuery,tempSortQuery); //getting data from cache
		}
		
		if(resultIncidentIds!=null)	//if cache hit happens
		{
			responseData = new JSONObject();
			reportInfo=new HashMap<String, Object> ();
			int totalSize = resultIncidentIds.size();
			
			// A start past the list, or a negative one such as from startValue 0, gives a response
			// whose report info holds only TotalCount 0, and no query is run.
			if(start >= totalSize || start < 0)	//condition for pagination
			{
				reportInfo.put("TotalCount", 0);
			}
			else
			{
				String incidentIdQuery = getIncidentIdQuery(resultIncidentIds,start,end); //getting our incident id query
				
				String sortColumn="";
				String sortOrder="";
				// The page query gets its own sort, since the OR clause of IDs carries no ordering
				// of its own.
				if(jsonData.has("SORT_DATA"))
				{
				JSONObject sortData = jsonData.getJSONObject("SORT_DATA");
				HashMap<String, String> sortCriteria = FrameworkTableUtil.getOrderbyCriteriaMap(sortData);
			     sortColumn = sortCriteria.get("sortColumn");
			     sortOrder = sortCriteria.get("sortOrder");
				
				}
				// The ID clause already restricts rows to at most pageSize IDs, and pageSize is
				// also passed as the row limit.
				reportInfo = executeRAIncident(incidentIdQuery,reportObj,pageSize,sortColumn,sortOrder); //returns custom map
				
				reportInfo.put("TotalCount", totalSize);
				
			}
			
			responseData= reportObj.constructEmberTableDetails(jsonData,reportInfo);
		}

		return responseData;
	}
	
	/**
	 * Does the same cache lookup as getResponseData without building a page, and returns null on a
	 * miss. The list returned is the cached instance itself, so callers must not modify it.
	 */
	public static ArrayList<String> getIncidentIdListForExport(String tempFilterQuery,String tempSearchQuery,String tempSortQuery){
		ArrayList<String> resultIncidentIds=null;
		synchronized (stateLock) 
		{
			resultIncidentIds = getIncidentIdListFromCache(tempFilterQuery,tempSearchQuery,tempSortQuery);
		}
		return resultIncidentIds;
	}
	
	/**
	 * Fills defaults into the given map in place and returns the same map: INCIDENT_ID as the only
	 * column, the first 25 rows, and the newest TIME_GENERATED first. LIMIT and INNERLIMIT share
	 * one map object. columnReturnTypeMap is always overwritten, and fillIncidentIdArray relies on
	 * it when it casts IDs to String.
	 */
	public static HashMap<String, Object> constructCriteriaForRAIncidentTable(HashMap<String, Object> customCriteria)throws Exception{
		
		String columnNameList = "INCIDENT_ID";
		
		if(customCriteria.get("${COLUMNS}")==null)
			customCriteria.put("${COLUMNS}",columnNameList);
		
		if(customCriteria.get("${LIMIT}")==null)
		{
			HashMap<String, Object> limitMap =	new HashMap<String, Object>();
			limitMap.put("pageSize", "25");
			limitMap.put("rowNumber", "1");
			customCriteria.put("${LIMIT}",limitMap);
			customCriteria.put("${INNERLIMIT}",limitMap);
		}
		
		if(customCriteria.get("${ORDER_BY}")==null)
		{
			HashMap<String, Object> orderByMap = new HashMap<String, Object>();
			String sortColumn = "TIME_GENERATED";
			String sortOrder = "DESC";
			orderByMap.put("sortColumn",sortColumn);
			orderByMap.put("sortOrder",sortOrder);
			customCriteria.put("${ORDER_BY}", orderByMap);
		}
		
		customCriteria.put("columnReturnTypeMap", "{INCIDENT_ID=String}");
		
		return customCriteria;
		
	}
	
	/**
	 * Sets temp to 1 for each incident ID in incidentIdQuery that has at least one violation
	 * record matching filterCriteria. Grouping by INCIDENT_ID makes each incident appear once, and
	 * size (the number of IDs in the batch) bounds the rows fetched. IDs with no match keep the 0
	 * that fillIncidentIdArray gave them.
	 */
	public static void executeRAViolation(String incidentIdQuery,JSONArray filterCriteria,int size,HashMap<String, Integer> temp)throws Exception{
		DEParams deParams = new DEParams();
		
		deParams.viw.query.search_text = TableFiltersManager.getInstance().getFilterCriteriaFromList(filterCriteria, false);
		
		StringBuilder builder = new StringBuilder();
		// The violation filters and the ID list are joined with AND, so only this batch of
		// incidents is searched.
		builder.append(deParams.viw.query.search_text).append(" AND ( ").append(incidentIdQuery).append(" )");	
		deParams.viw.query.search_text =builder.toString();
		
		String searchQuery = deParams.viw.query.search_text;
		DRQuery drQuery = DRQuery.build(searchQuery, "GROUP (INCIDENT_ID)" , "RAViolationRecords");		//query build
		
		deParams.viw.query.obj=drQuery;
		deParams.viw.rtable.page_size=size;
		deParams.viw.rtable.row_from = 1;
		// The widest possible Long range, so range_from and range_to exclude nothing.
		deParams.viw.range_from = Long.MIN_VALUE;
		deParams.viw.range_to = Long.MAX_VALUE;
		
		ArrayList<HashMap<String, Object>> columnNamesMapList = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> columnMap = new HashMap<String, Object>();
		columnMap.put("COLUMNALIAS", "INCIDENT_ID");
		columnNamesMapList.add(columnMap);
		
		HashMap<String, Object> incidentData = DE.reportViewActions().getQueryResult(deParams, columnNamesMapList);
		
		Integer count = ((ArrayList<HashMap<String, Object>>)incidentData.get("reportList")).size();
		for(int i = 0; i < count; i++) {
			// IDs come back as Integer here but are stored as strings so they match the String
			// keys added from the incident report.
			Integer id = (Integer)	((ArrayList<HashMap<String, Object>>)incidentData.get("reportList")).get(i).get("INCIDENT_ID");
			temp.put(id.toString(), 1);
		}
	}
	
	/**
	 * Fetches incident rows from RAIncidents for the IDs in incidentIdQuery, using every
	 * configured column of the report table, while export uses only visible columns. Sorting is
	 * added only when both column and order are non-empty.
	 */
	private static HashMap<String, Object> executeRAIncident(String incidentIdQuery,RAReportView reportObj,int size,String sortColumn,String sortOrder) throws Exception {
		DEParams deParams = new DEParams();
		
		StringBuilder builder = new StringBuilder();
		// The ID clause is appended to the default search text of a fresh DEParams.
		builder.append(deParams.viw.query.search_text).append("( ").append(incidentIdQuery).append(" )");	
		deParams.viw.query.search_text = builder.toString();
		
		String searchQuery = deParams.viw.query.search_text;
		DRQuery drQuery = DRQuery.build(searchQuery, null , "RAIncidents");		//query build
		
		deParams.viw.query.obj=drQuery;
		deParams.viw.rtable.page_size=size;
		deParams.viw.rtable.row_from = 1;
		deParams.viw.range_from = Long.MIN_VALUE;
		deParams.viw.range_to = Long.MAX_VALUE;

		
		
		if(!sortColumn.equals("") && !sortOrder.equals(""))
		{
			deParams.viw.query.sort_col_list.add(sortColumn);		//for sorting
			deParams.viw.query.sort_col_order.add(sortOrder);
		}
		
		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(reportObj.getTableID());
		String columnNameList = FrameworkTableUtil.getColumnString(tableConfigList);		// column name list
		
		String[] coluArray = columnNameList.split(",");
		ArrayList<HashMap<String, Object>> columnNamesMapList = FrameworkTableUtil.getColumeNameList(coluArray);
		return DE.reportViewActions().getQueryResult(deParams, columnNamesMapList);
	}


	/**
	 * Writes every row that matches the current filters to the chosen exporter. The ID list comes
	 * from the same cache as the table view, then incident rows are fetched and written in blocks
	 * of 990 IDs, in list order.
	 */
	public static void exportTableData(HttpServletResponse response,JSONObject jsonData,RAReportView reportObj)throws Exception{
		// The user ID stays 1 when there is no credential or it carries no user ID.
		Long userID =1L; 
		ArrayList<String> resultIncidentIds  = null;
		if(AuthUtil.getUserCredential()!=null){
			Credential credential = AuthUtil.getUserCredential();
			if(credential.getUserId()!=null){
				userID=credential.getUserId();
			}
		}
		
		HashMap<String, Object> fileFormat = new HashMap<String, Object>();
		fileFormat.put("FILE_FORMAT", jsonData.get("FILE_FORMAT").toString());
		ExportParams exportParams = reportObj.getExportParams(fileFormat, userID);
		
		
		if(jsonData.has("STORAGE_PATH")){
			exportParams.setExportAbsFilePath(jsonData.get("STORAGE_PATH").toString());
		}
		exportParams.setResponse(response);
		
		DspExportInterface exportHandle = null;
		// The format is matched by substring in the order pdf, csv, xlsx, html, and the first
		// match wins. No match throws before anything is written.
		if(exportParams.getExportFormat().toLowerCase().contains("pdf")){
			exportHandle = new DspPdfExporter(exportParams);
		}else if(exportParams.getExportFormat().toLowerCase().contains("csv")){
			exportHandle = new DspCsvExporter(exportParams);
		}else if(exportParams.getExportFormat().toLowerCase().contains("xlsx")){
			exportHandle = new DspXlsxExporter(exportParams);
		}else if(exportParams.getExportFormat().toLowerCase().contains("html")){
			exportHandle = new DspHtmlExporter(exportParams);
		}
		if(exportHandle == null){
			throw new Exception("Export interface not defined for export");
		}
		
		String tempFilterQuery = ""; //state variable
		
		String tempSearchQuery = "";
		
		String tempSortQuery = "";	//these 3 make up the state variables along with the result incident id array
		
		JSONArray tableCriteria = jsonData.getJSONArray("TABLE_FILTER_DATA");
		tempFilterQuery = TableFiltersManager.getInstance().getFilterCriteriaFromList(tableCriteria, false);	//converting the filter into criteria
		
		if(jsonData.has("SEARCH_DATA"))
			tempSearchQuery = jsonData.getJSONObject("SEARCH_DATA").toString();	//taking values from our request for use later
		
		if(jsonData.has("SORT_DATA"))
			tempSortQuery = jsonData.getJSONObject("SORT_DATA").toString();
		
		resultIncidentIds = getIncidentIdListForExport(tempFilterQuery,tempSearchQuery,tempSortQuery);
		
		if(resultIncidentIds==null){
			HashMap<String, Integer> temp = new LinkedHashMap<String, Integer>();	//creating hashmap for storing incident ID's
			fillIncidentIdArray(jsonData,reportObj,temp,tempFilterQuery,tempSearchQuery,tempSortQuery);  //if our data changed then we can't get it using cache 
			
			//hence we need to change original array
			
			resultIncidentIds = getIncidentIdListForExport(tempFilterQuery,tempSearchQuery,tempSortQuery);
		}
		
		String sortColumn="";
		String sortOrder="";
		
		if(jsonData.has("SORT_DATA"))
		{
			JSONObject sortData = jsonData.getJSONObject("SORT_DATA");
			HashMap<String, String> sortCriteria = FrameworkTableUtil.getOrderbyCriteriaMap(sortData);
		    sortColumn = sortCriteria.get("sortColumn");
		    sortOrder = sortCriteria.get("sortOrder");
		}	//for sorting the data from the user selected columns 
		
		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(reportObj.getTableID());
		// Only visible columns are exported, unlike the table page, which queries every configured
		// column.
		String columnNameList = FrameworkTableUtil.getVisibleColumnString(tableConfigList);

		String[] coluArray = columnNameList.split(",");
		ArrayList<HashMap<String, Object>> columnsList = FrameworkTableUtil.getColumeNameList(coluArray);
		
		JSONArray jSelectFields= new JSONArray();   	//column list from the selected ones
		for(HashMap<String, Object> columnMap : columnsList){
			jSelectFields.put(columnMap.get("COLUMNALIAS"));
		}
		
		int numberOfRecords = resultIncidentIds.size(); //number of records 
		
		// initWriter must run before any addRows, and closeWriter after the last block.
		exportHandle.setTotalCount(numberOfRecords);
		exportHandle.initWriter();		//used to start writing to file
		
		// This is the ceiling of records/990. For example, 1981 IDs give (1980/990)+1 = 3 blocks,
		// covering indices 0-989, 990-1979 and 1980. With 0 IDs there are no blocks, and nothing
		// is added between opening and closing the writer.
		int numberOfBlocks = (numberOfRecords == 0) ? 0 : ((numberOfRecords - 1) / 990) + 1;	//splitting our result into sets for our limited query size
		for(int blockNo = 1; blockNo <= numberOfBlocks; ++blockNo){
			int start = (blockNo - 1)*990;
			int end = start + 990;
			// getIncidentIdQuery skips indices past the list, so the last block may hold fewer
			// than 990 IDs.
			String incidentIdQuery = getIncidentIdQuery(resultIncidentIds,start,end);
			
			DEParams deParams = new DEParams();
			StringBuilder builder = new StringBuilder();
			builder.append(deParams.viw.query.search_text).append("( ").append(incidentIdQuery).append(" )");	
			deParams.viw.query.search_text =builder.toString();	
			String searchQuery = deParams.viw.query.search_text;
			DRQuery drQuery = DRQuery.build(searchQuery, null , "RAIncidents");		//make query
			
			deParams.viw.query.obj=drQuery;
			deParams.viw.rtable.page_size= 990; //one block per query
			deParams.viw.rtable.row_from = 1;
			deParams.viw.rtable.select_cols = jSelectFields;
			deParams.viw.range_from = Long.MIN_VALUE;
			deParams.viw.range_to = Long.MAX_VALUE;
			
			if(!sortColumn.equals("") && !sortOrder.equals(""))
			{
				deParams.viw.query.sort_col_list.add(sortColumn);		//for sorting
				deParams.viw.query.sort_col_order.add(sortOrder);
			}
			
			// This uses a raw search rather than getQueryResult, and hits come back as one JSON
			// array of cell values per record.
			HashMap<String,Object> resultMap = DE.DR().nodeActions().executeSearchQuery(deParams);
			Integer totalHits=((Integer)resultMap.get("totalHits")).intValue();
			JSONArray hitsArr = (JSONArray)resultMap.get("hitsArr");
			
			if(totalHits!=null && hitsArr!=null){
				int resultSize = hitsArr.length();
				for(int i=0;i<resultSize;i++){
					JSONArray recArr = hitsArr.getJSONArray(i);
					int rowSize = recArr.length();
							
					String[] rowValues=new String[rowSize];
					for(int j=0;j<rowSize;j++){
						
						String cellValue = recArr.get(j).toString();	//check for null or blank spaces
						
						// Null values, the text null and empty cells are all written as "-".
						if(cellValue != null && !cellValue.equals("null") && !cellValue.isEmpty())
							rowValues[j] = recArr.get(j).toString();
						else
							rowValues[j] = "-";
					}
					exportHandle.addRows(rowValues);	//writes to file
				}
			}
		}
		
		// close writer 
		exportHandle.closeWriter();
	}
	
	/**
	 * Works out the ordered list of incident IDs that pass all filters for the given key and adds
	 * it to the cache. temp should keep insertion order, and callers pass a LinkedHashMap, because
	 * the cached list follows that order and so follows the incident report's sort. Each ID is
	 * first stored with 0, executeRAViolation sets it to 1 when a matching violation exists, and
	 * only IDs ending at 1 are kept.
	 */
	public static void fillIncidentIdArray(JSONObject jsonData,RAReportView reportObj,HashMap<String, Integer> temp,String tempFilterQuery,String tempSearchQuery,String tempSortQuery)throws Exception{
		JSONArray tableCriteriaFor1stRepo = new JSONArray();  //filters related to incidents
		JSONArray tableCriteriaFor2ndRepo = new JSONArray();	//filters related to violations 
		
		JSONArray tableCriteria = jsonData.getJSONArray("TABLE_FILTER_DATA");	
		for(int i=0;i<tableCriteria.length();i++){
			JSONObject filter = tableCriteria.getJSONObject(i).getJSONObject("variableID");
			String filterName = filter.get("OBJECT_NAME").toString();
			// These three filter names apply to violation records; every other filter applies to
			// incidents.
			if(filterName.equals("fap.risk_analysis.config.edit_incident.criteria.rule") || filterName.equals("fap.risk_analysis.config.edit_incident.criteria.violation_text") || filterName.equals("fap.risk_analysis.config.edit_incident.criteria.confidence_level") ){
				tableCriteriaFor2ndRepo.put(tableCriteria.getJSONObject(i));	//segregated filter based on repo data
			}else{
				tableCriteriaFor1stRepo.put(tableCriteria.getJSONObject(i));
			}
		}
		
		// jsonData is changed only while the criteria are built and is put back right after, so
		// callers see their original filters.
		jsonData.put("TABLE_FILTER_DATA", tableCriteriaFor1stRepo);	//make filter only for incidents related data 
		
		//repo 1, execute incident
		HashMap<String, Object> customCriteria = reportObj.constructCriteriaFromJSON(jsonData);
		constructCriteriaForRAIncidentTable(customCriteria);
		
		jsonData.put("TABLE_FILTER_DATA", tableCriteria);	//putting back the filters to the original
		
		// This uses the same 990 block size as export. The loop stops at the first page with fewer
		// than 990 IDs, so exactly 990 IDs cause a second, empty page to be fetched and then
		// skipped.
		Integer pageSize = 990;
		Integer rowNum = 1;
		
		Integer count=0;

		do{
			HashMap<String, Object> limitMap =	new HashMap<String, Object>();
			limitMap.put("pageSize", pageSize.toString());
			limitMap.put("rowNumber", rowNum.toString());
			customCriteria.put("${LIMIT}",limitMap);
			customCriteria.put("${INNERLIMIT}",limitMap);
			HashMap<String, Object> incidentData = reportObj.getReportData(customCriteria);
			
			count = ((ArrayList<HashMap<String, Object>>)incidentData.get("reportList")).size();
			
			String incidentIdQuery="INCIDENT_ID: (";
			for(int i=0;i < count;i++){ //loops through 990 incident id's and creates search criteria
				
				String id =(String) ((ArrayList<HashMap<String, Object>>)incidentData.get("reportList")).get(i).get("INCIDENT_ID");
				
				if(i>0)
					incidentIdQuery+=" OR ";
				
				incidentIdQuery+=id;
				
				temp.put(id,0);		//putting it in our map set to false
			}
			
			incidentIdQuery+=")"; 
			
			// An empty page would produce INCIDENT_ID: (), so no violation query is run for it.
			if(count>0){
				executeRAViolation(incidentIdQuery,tableCriteriaFor2ndRepo,count,temp);	//having 2nd filter to execute only
			}
			// rowNumber is 1-based, so pages start at 1, 991, 1981 and so on.
			rowNum += pageSize;
			
		}while(count == 990);
		
		ArrayList<String> resultIncidentIds = new ArrayList<String>();
		// Iteration follows temp's insertion order, which is the incident report's order.
		for (Map.Entry<String, Integer> mapElement : temp.entrySet()) { 		//from hashmap keeping only correct id from array with their condition set to 1(filtered)
            if(mapElement.getValue().equals(new Integer(1)))
            	resultIncidentIds.add(mapElement.getKey());
		}
		
		StateVariables tempStateVariables = new StateVariables(tempFilterQuery,tempSearchQuery,tempSortQuery,resultIncidentIds); //create cache entry out of the filter,search,sort
		
		synchronized (stateLock)			//putting our state variables in cache
		{
			// Evicting before adding keeps the queue at CACHE_SIZE or fewer. Entries with the same
			// key are not merged, and lookup returns the oldest match.
			if(resultCache.size()==CACHE_SIZE){
				resultCache.remove(); //removes the oldest item from queue
			}
			resultCache.add(tempStateVariables);
		}
	}

	/**
	 * Builds INCIDENT_ID: (a OR b ...) from list indices start to end-1, skipping any index past
	 * the list. For IDs [7, 9, 12] with start 1 and end 5 it gives INCIDENT_ID: (9 OR 12), and a
	 * start at or past the size gives INCIDENT_ID: ().
	 */
	public static String getIncidentIdQuery(ArrayList<String> resultIncidentIds,int start,int end) throws Exception {
		
		//building our original query for the incident Id array we have filtered
		String incidentIdQuery ="INCIDENT_ID: (";
		
		for(int i=start;i<end;i++){
			if(i < resultIncidentIds.size()){
				String id = resultIncidentIds.get(i);
				if(i>start)
					incidentIdQuery+=" OR ";
				incidentIdQuery+=id;
			}
		}
		incidentIdQuery+=")";
		return incidentIdQuery;
	}
	
	/**
	 * Scans oldest first and returns the first entry whose three keys all match, or null if none
	 * does. It reads resultCache without locking, so callers must hold stateLock.
	 */
	public static ArrayList<String> getIncidentIdListFromCache(String tempFilterQuery,String tempSearchQuery,String tempSortQuery){
		ArrayList<String> resultIncidentIds=null;
		for(StateVariables stvar:resultCache){				//checking if any state variables produce correct for current filter , search and sort
			resultIncidentIds = stvar.checkAndGetIncidentArray(tempFilterQuery, tempSearchQuery, tempSortQuery);
			if(resultIncidentIds!=null){
				break;
				} 
		}
		return resultIncidentIds;
	}
	
	
}
