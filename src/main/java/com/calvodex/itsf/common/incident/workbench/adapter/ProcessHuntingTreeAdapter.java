/*
 * Builds the process-hunting views for one analysis tab: a nested parent/child process tree for
 * graph charts and a paged process timeline. getGraphTreeDetails and getTimeLineDetails are the
 * entry points, and each first calls getParentData to find the starting process, its time window
 * and its log type. The abstract methods run the log queries, and the default methods combine
 * their results into JSON nodes. State between requests lives in the CRITERIA_VALUE JSON of the
 * tab's analysis criteria row: the expanded PARENT and CHILDREN maps, the MAXCHILDLIMIT object,
 * TIMELINE_LIMIT, PARENT_END_REACHED and the selected time range. Each update reads that JSON,
 * changes it and writes the whole object back.
 */
package com.calvodex.itsf.common.incident.workbench.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.json.JSONArray;
import org.json.JSONObject;

public interface ProcessHuntingTreeAdapter
{
	/**
	 * getParentData uses the creation and Sysmon event IDs to decide whether the search hit is
	 * already a creation record and to set the EVENTID of the starting node.
	 */
	public static final int WINDOWSCREATEEVENTID = 4688;
	public static final int WINDOWSEXITEVENTID = 4689;
	public static final int SYSMONEVENTID = 1;
	public static final int QUERYSTARTINDEX = 0;
	public static final int QUERYLIMIT = 1000;
	/**
	 * These are the level bounds passed to buildProcessTreeByLevel. A child expansion covers
	 * levels 0 to 1, and getChildExpandedProcess uses GRAPHEXPANDEDLEVEL as its upper bound.
	 */
	public static final int GRAPHMINLEVEL = 0;
	public static final int GRAPHMAXLEVEL = 1;
	public static final int GRAPHEXPANDEDLEVEL = 1;
	public static final int SYSMONEXITEVENTID = 5;
	
	
	/**
	 * Used only on an initial search. When the returned list holds more than one entry,
	 * getGraphTreeDetails treats the last one as a child-count map and removes it before
	 * rendering.
	 */
	public ArrayList getProcessTree( JSONObject jsonData , Long analysisId , Boolean isExport , String domain  , Boolean regularProcess ,  Boolean countFlag ) throws Exception ;
	
	/**
	 * getTimeLineDetails calls this and returns its result after adding availability flags.
	 */
	public JSONObject getProcessTimeLine( JSONObject jsonData , Long selectedHost , Boolean isExport , String domain ) throws Exception ;
	
	/**
	 * getParentData uses this as a fallback when no process record is found in the window, and
	 * reads the returned map without regard to key case.
	 */
	public Map<String,Object> getLogDataForUuid( String domain, Long startTime, Long endTime, String uuid, Long eventTime) throws Exception;
	
	/**
	 * The returned list may end with a count entry, which callers strip. getGraphTreeDetails
	 * removes it whenever the list is non-empty, while getChildExpandedProcess removes it only
	 * when there is more than one entry.
	 */
	public ArrayList<HashMap<String, Object>> buildProcessTreeByLevel(ArrayList<String> list,ArrayList<String> rootProcess,HashMap<String, Long> processCreateTime, Long hostID, Long startTime, Long endTime, int minLevel, int maxLevel,String logType,JSONObject maxChildLimit , Boolean isSearch ,  Boolean isExport , String domain, ArrayList<HashMap<String, Object>> processTree , Boolean regularProcess , Boolean countFlag) throws Exception;
	
	/**
	 * A null result means no Sysmon GUID was found, and getParentData then falls back to the
	 * Windows creation event ID and the raw process ID.
	 */
	public String getSysmonGuidForProcess(Long startTime, Long endTime, String processID, Long eventTime, Long hostId, int eventID,Long analysisId,Boolean isExport , String domain) throws Exception;
	
	/**
	 * Callers treat an empty JSON result as no parent found. Single-parent lookups pass the range
	 * START_TIME..TIME with sameStart true.
	 */
	public JSONObject  getParentDetails(List<String> processID, Long startTime, Long endTime, Long hostID,String logType , String domain , HashMap<String, Long> expandedList, Boolean sameStart) throws Exception;
	
	/**
	 * getParentData stores the result as PROCESS_ENDED_AFTER_TIME, and calls this only on the
	 * initial search.
	 */
	public Boolean checkParentTerminated(Long startTime, Long endTime, String processID,Long hostId , String processGUID, String logType) throws Exception;
	
	
	/**
	 * This is the page size for children. Each load-more adds it to the node's MAXCHILDLIMIT
	 * entry, and a returned page of at least this many children sets CHILDREN_COUNT to true.
	 */
	default int getDefaultChildLevel() throws Exception
	{
		return 50;
	}

	/**
	 * Handles three modes. IS_INITIAL builds the whole view around the selected process,
	 * IS_PARENT_DATA adds one parent level above the node, and any other request expands or pages
	 * the children of node ID. Every path that completes sets PROCESS_DATA_AVAILABLE to true.
	 */
	default JSONObject getGraphTreeDetails(JSONObject reqJSONObject) throws Exception
	{
		Boolean isExpand = reqJSONObject.getBoolean("ISEXPANDED");
		Boolean isParent = reqJSONObject.getBoolean("IS_PARENT_DATA");
		int maxChildLevel = getDefaultChildLevel();
		Boolean isSearch = reqJSONObject.getBoolean("IS_INITIAL");
		Long analysisId = reqJSONObject.getLong("TAB_ID");
		Boolean isExport = reqJSONObject.getBoolean("IS_EXPORT");
		ArrayList<HashMap<String, Object>> childTree = null;
		Boolean regularProcess = true;
		Boolean countFlag = false;
		JSONObject finalTree  = new JSONObject();
		
		// getParentData must run first, because it resolves ID, TIME, HOSTID, LOGTYPE and the
		// window that every branch reads, and it also saves the chosen time range. The child
		// limits and the parent-end flag come from the stored criteria.
		JSONObject jsonData = getParentData(reqJSONObject);
		JSONObject maxChildLimit = getProcessChildLimit(analysisId);
		Boolean maxParentReached  = getParentLimit(analysisId);
		
		if(isSearch)
		{
			childTree = getProcessTree( jsonData ,analysisId ,  isExport , jsonData.getString("DOMAIN") ,regularProcess,countFlag);
			HashMap<String, Object> countMap = new HashMap<String, Object>();
			
			// With more than one entry, the last entry is taken as the count map. A one-entry list
			// is kept whole as a child.
			if(childTree.size() > 1)
			{
				countMap = childTree.get(childTree.size()-1);
				childTree.remove(childTree.size()-1);
			}
			// Text taken from log data is HTML-encoded before it goes into the tree. optString
			// with a null default lets the checks below skip keys that are absent.
			String parentProcessID = IAMEncoder.encodeHTML(jsonData.optString("PARENTPROCESSID" , null) );
			String commandLine = IAMEncoder.encodeHTML(jsonData.optString("COMMANDLINE" , null) );
			String processName = IAMEncoder.encodeHTML(jsonData.optString("PROCESSNAME" , null) );
			if(parentProcessID != null)
			{
				finalTree.put("PARENTPROCESSID", parentProcessID);
			}
			if(commandLine != null)
			{
				finalTree.put("COMMANDLINE", commandLine);
			}
			if(processName != null)
			{
				finalTree.put("PROCESSNAME", processName);
			}
			finalTree.put("PROCESSID" ,IAMEncoder.encodeHTML(jsonData.optString("ID")));
			finalTree.put("TIME",jsonData.getLong("TIME"));
			finalTree.put("EVENTID",jsonData.getInt("EVENTID"));
			finalTree.put("SELECTED_PROCESS_ID",true);
			// A full page signals that more children may exist. With the default level of 50, for
			// example, 50 returned children set CHILDREN_COUNT to true and 49 do not.
			if(regularProcess && !childTree.isEmpty() && (childTree.size() >= maxChildLevel) )
			{
				finalTree.put("CHILDREN_COUNT", true);
			}
			if(countFlag && !countMap.isEmpty() )
			{
				int childCount = (Integer) countMap.get(jsonData.optString("ID"));
				int expandVal = maxChildLevel;
				if(maxChildLimit.has(jsonData.optString("ID")))
				{
					expandVal = expandVal + (Integer) maxChildLimit.get(jsonData.optString("ID"));
				}
				if(childCount > expandVal ) 
				{
					childCount = childCount - (expandVal);
				}
				else
				{
					childCount = 0;
				}
				if(childCount != 0) {
					finalTree.put("CHILDREN_COUNT", childCount);
				}
			}
			if(!childTree.isEmpty())
			{
				finalTree.put("hasNextLevel", true);
			}
			finalTree.put("CHILDREN", childTree);
			// The available chart types pair by index with their display names, and the
			// organization chart is preselected.
			JSONArray availableChartType = new JSONArray().put("organization").put("networkgraph").put("sankey");
			JSONArray chartDisplayName = new JSONArray().put("tree").put("network").put("sankey");
			String selChartType = "organization";
			JSONObject graphDataJSON = new JSONObject();
			graphDataJSON.put("availableChartType", availableChartType);
			graphDataJSON.put("chartDisplayName", chartDisplayName);
			graphDataJSON.put("selChartType", selChartType);
			// Places the selected node under its direct parent, unless the reported parent ID is
			// the process's own ID.
			if(parentProcessID != null && !parentProcessID.equals(jsonData.optString("ID")))
			{
				finalTree = getInitialParent(parentProcessID, jsonData, finalTree, maxParentReached);
			}
			// Parents expanded earlier in this tab are fetched again. If any are found, the
			// current tree is grafted under the deepest last child by getLastElement so the full
			// ancestry reappears. That branch returns early, so the flags are set on the ancestry
			// root instead of on finalTree.
			HashMap<String, Long> parent = getExpandedCriteria(analysisId,"PARENT");
			ArrayList<String> expandedList = new ArrayList<String>();
			for(String key : parent.keySet())
			{
				expandedList.add(key);
			}
			if(!parent.isEmpty())
			{
				JSONObject parentTree = getParentDetails(expandedList, jsonData.getLong("START_TIME"), jsonData.getLong("END_TIME"), jsonData.getLong("HOSTID"),jsonData.getString("LOGTYPE"),jsonData.getString("DOMAIN"),parent ,false);
				if(!JSONUtil.isEmpty(parentTree))
				{
					parentTree = getLastElement(parentTree,finalTree);
					parentTree.put("PARENT_END_REACHED", maxParentReached);
					parentTree.put("graphData", graphDataJSON);
					parentTree.put("PROCESS_DATA_AVAILABLE", true);
					parentTree.put("PROCESS_STARTED_BEFORE_TIME",jsonData.getBoolean("PROCESS_STARTED_BEFORE_TIME"));
					parentTree.put("PROCESS_ENDED_AFTER_TIME",jsonData.getBoolean("PROCESS_ENDED_AFTER_TIME"));
					return parentTree;
				}
			}
			finalTree.put("PARENT_END_REACHED", maxParentReached);
			finalTree.put("PROCESS_STARTED_BEFORE_TIME",jsonData.getBoolean("PROCESS_STARTED_BEFORE_TIME"));
			finalTree.put("PROCESS_ENDED_AFTER_TIME",jsonData.getBoolean("PROCESS_ENDED_AFTER_TIME"));
			finalTree.put("graphData", graphDataJSON);
		}
		else if(isParent)
		{
			// Adds one parent level above the node and may mark the parent chain as ended.
			finalTree = getExpandedParentData(analysisId , jsonData,maxParentReached);
		}
		else
		{
			// In child expansion, the node's ID seeds both the root list and the creation-time map
			// that buildProcessTreeByLevel receives.
			ArrayList<String> expandedList = new ArrayList<String>();
			expandedList.add(jsonData.optString("ID"));
			ArrayList<String> chidldList = new ArrayList<String>();
			HashMap<String, Long> ProcessCreateTime = new HashMap<String, Long>();
			ProcessCreateTime.put(jsonData.optString("ID"), jsonData.optLong("TIME"));
			// Raises this request's limit for the node by one page before the query. For example,
			// a stored 50 becomes 100, so up to 100 children can come back. The stored value is
			// raised separately, below.
			if(maxChildLimit.has(jsonData.optString("ID")))
			{
				maxChildLimit.put(jsonData.optString("ID"), maxChildLimit.getInt(jsonData.optString("ID"))+maxChildLevel);
			}
			else
			{
				maxChildLimit.put(jsonData.optString("ID"), maxChildLevel);
			}
			childTree = buildProcessTreeByLevel(chidldList,expandedList,ProcessCreateTime, jsonData.getLong("HOSTID"), jsonData.getLong("START_TIME"), jsonData.getLong("END_TIME"),GRAPHMINLEVEL,GRAPHMAXLEVEL, jsonData.getString("LOGTYPE"),maxChildLimit,isExpand , false,jsonData.getString("DOMAIN") , new ArrayList<HashMap<String, Object>>(), regularProcess , countFlag);
			// Only a non-empty result is recorded. A first expansion stores the node and its time
			// in the CHILDREN map, and a load-more (ISEXPANDED) raises the stored MAXCHILDLIMIT by
			// one page.
			if(!childTree.isEmpty())
			{
				if(!isExpand)
				{
					updateExpandedIdList(analysisId , jsonData.getString("ID"),jsonData.getLong("TIME"),"CHILDREN");
				}
				else
				{
					updateProcessChildLimit(analysisId, jsonData.getString("ID"));
				}
			}
			HashMap<String, Object> countMap = new HashMap<String, Object>();
			// Here the trailing count entry is removed whenever the list is non-empty, unlike the
			// initial path, which requires more than one entry.
			if(childTree.size() != 0) {
				countMap = childTree.get(childTree.size()-1);
				childTree.remove(childTree.size()-1);
			}
			if(regularProcess && !childTree.isEmpty() && childTree.size() >= maxChildLevel  )
			{
				finalTree.put("CHILDREN_COUNT", true);
			}
			if( countFlag && !countMap.isEmpty() )
			{
				int childCount = (Integer) countMap.get(jsonData.optString("ID"));
				int expandVal = maxChildLevel;
				if(maxChildLimit.has(jsonData.optString("ID")))
				{
					expandVal = expandVal + (Integer) maxChildLimit.get(jsonData.optString("ID"));
				}
				if(childCount > expandVal ) {
					childCount = childCount - expandVal;
				}
				else 
				{
					childCount = 0;
				}
				if(childCount != 0) 
				{
					finalTree.put("CHILDREN_COUNT", childCount);
				}
			}
			finalTree.put("CHILDREN", childTree);
			
		}
		finalTree.put("PROCESS_DATA_AVAILABLE", true);
		return finalTree;
	}
	
	
	/**
	 * Returns one page of the process timeline. The initial search uses the request's LIMIT. A
	 * later call adds 100 to the stored TIMELINE_LIMIT and asks for a page of 100. FROM is passed
	 * through unchanged in jsonData.
	 */
	default JSONObject getTimeLineDetails(JSONObject reqJSONObject) throws Exception
	{
		Boolean isSearch = reqJSONObject.getBoolean("IS_INITIAL");
		Boolean isExport = reqJSONObject.getBoolean("IS_EXPORT");
		Long analysisId = reqJSONObject.getLong("TAB_ID");
		
		JSONObject jsonData = getParentData(reqJSONObject);
		jsonData.put("FROM", reqJSONObject.getInt("FROM"));
		
		if(!isSearch)
		{
			updateProcessTimeLineLimit(analysisId);
			jsonData.put("LIMIT", 100);
		}
		else
		{
			jsonData.put("LIMIT", reqJSONObject.getInt("LIMIT"));
		}
		JSONObject graphData = getProcessTimeLine(jsonData,reqJSONObject.getLong("LIMIT"),isExport,jsonData.getString("DOMAIN"));
		graphData.put("PROCESS_DATA_AVAILABLE", true);
		if(isSearch)
		{
			graphData.put("PROCESS_STARTED_BEFORE_TIME",jsonData.getBoolean("PROCESS_STARTED_BEFORE_TIME"));
			graphData.put("PROCESS_ENDED_AFTER_TIME",jsonData.getBoolean("PROCESS_ENDED_AFTER_TIME"));
		}
		return graphData;
	}
	
	/**
	 * Reads the log type from the first criteria row of the analysis. optString returns an empty
	 * string when LOGTYPE is absent.
	 */
	default String getLogType(Long analysisID) throws Exception
	{
		String logtype = null;

		// ========Below code is to get the log type of the process========
		// comparator 0: equals
		Criteria cri = new Criteria(Column.getColumn("ITSFAnalysisCriteria", "ANALYSIS_ID"),
		analysisID,
		0);
		DataObject dataObject = DBHandler.getPersistenceObject().get("ITSFAnalysisCriteria", cri);
		Row row = dataObject.getFirstRow("ITSFAnalysisCriteria");
		String  criteriaValue = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj  = new JSONObject(criteriaValue);
		if(jsonObj != null)
		{
			logtype = jsonObj.optString("LOGTYPE");
		}
		return logtype;
	}
	
	/**
	 * Returns LOG_UUID from the stored criteria, or null when that key is absent. getParentData
	 * uses it to look up the raw log of the search hit.
	 */
	default String getUUID(Long analysisId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("ITSFAnalysisCriteria", "ANALYSIS_ID"), analysisId, 0);
		DataObject dataObject = DBHandler.getPersistenceObject().get("ITSFAnalysisCriteria", cri);
		Row row = dataObject.getFirstRow("ITSFAnalysisCriteria");
		String  criteriaValue = (String) row.get("CRITERIA_VALUE");
		
		JSONObject jsonObj  = new JSONObject(criteriaValue);
		
		if(jsonObj != null)
		{
			return jsonObj.optString("LOG_UUID",null);
		}
		
		return null;
	}
	
	/**
	 * Keeps the last backslash-separated segment, so a path such as C:\Windows\cmd.exe yields
	 * cmd.exe. A value with no backslash is returned whole, and null stays null.
	 */
	default String splitOf(String val) {
		if(val!=null) {
			String[] parts = val.split("\\\\");
			return parts[parts.length-1];
		}
		else {
			return null;
		}
		
	}
	
	
	/**
	 * Copies the stored object under key (PARENT or CHILDREN) into a map from process ID to time.
	 * The key must exist in the criteria JSON, or getJSONObject throws.
	 */
	default HashMap<String, Long> getExpandedCriteria(Long analysisId , String key ) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		
		JSONObject childObj = jsonObj.getJSONObject(key);
		
		HashMap<String, Long> childMAp = new HashMap<String, Long>();
		Iterator<String> iterator = childObj.keys();
		
		while (iterator.hasNext())
		{
			String containerNameKey = (String) iterator.next();
			childMAp.put(containerNameKey  , (Long) childObj.get(containerNameKey));
		}
		return childMAp;
	}
	
	/**
	 * Records a process ID and time under key in the stored criteria. It reads the row, adds or
	 * replaces one entry and writes the whole JSON back. The key's object must already exist.
	 */
	default void updateExpandedIdList(Long analysisId , String childId ,Long time , String key) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		
		JSONObject childObj = (JSONObject)jsonObj.get(key) ;
		childObj.put(childId, time);
		
		jsonObj.put(key, childObj);
		
		AnalysisDBDataHandler.updateAnalysisCriteria( analysisId, jsonObj);
	}
	
	
	/**
	 * Each call grows the stored timeline limit by one page of 100, so a stored 200 becomes 300.
	 */
	default void updateProcessTimeLineLimit(Long analysisId) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		
		int limit = (Integer) jsonObj.get("TIMELINE_LIMIT");
		jsonObj.put("TIMELINE_LIMIT", limit+100);
		
		AnalysisDBDataHandler.updateAnalysisCriteria(analysisId, jsonObj);
	}
	
	/**
	 * Saves the before and after offsets chosen in the request so later calls read the same
	 * window.
	 */
	default void updateProcessTimeRange(Long analysisId , Long selectedBeforeTime , Long selectedAfterTime) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		jsonObj.put("BEFORETIME", selectedBeforeTime);
		jsonObj.put("AFTERTIME", selectedAfterTime);
		AnalysisDBDataHandler.updateAnalysisCriteria( analysisId , jsonObj );
	}
	
	/**
	 * Resolves the starting process node and its window from the request. With logTime 1,000,000,
	 * BEFORETIME 60,000 and AFTERTIME 30,000, the window is 940,000 to 1,030,000.
	 */
	default JSONObject getParentData(JSONObject reqJSONObject) throws Exception
	{
		Boolean isInitialSearch   = reqJSONObject.getBoolean("IS_INITIAL");
		
		Boolean isExport          = reqJSONObject.getBoolean("IS_EXPORT");
			
		JSONObject dateJSON       = (JSONObject) reqJSONObject.get("DATE");
		
		JSONObject searchJSON     = (JSONObject) reqJSONObject.get("QUERY");
		
		Long analysisId           = reqJSONObject.getLong("TAB_ID");
		
		String logType            = getLogType(analysisId);
		
		String processId          = null ;
		
		Boolean processStartedBeforeTime = false;
		Boolean processEndedAfterTime = false;
		
		long logTime              = dateJSON.optLong("LOGTIME");
		long selectedBeforeTime   = dateJSON.optLong("BEFORETIME");
		long selectedAfterTime    = dateJSON.optLong("AFTERTIME");
		
		int eventID               = 0;
		
		Long hostID               = searchJSON.optLong("HOSTID");
		String domain             = searchJSON.optString("DOMAIN");
		Integer mainEventID       = searchJSON.optInt("EVENTID");
		Long finalStart = logTime - selectedBeforeTime;
		Long finalEnd   = logTime + selectedAfterTime;
		
		
		// For Windows logs on an initial search, a Sysmon GUID is tried first. If one is found,
		// the node switches to the Sysmon event ID, the GUID and the SYSMON log type. Otherwise,
		// and on later calls, the Windows creation ID and the raw ID are used, and other log types
		// always use the Sysmon ID.
		if("Windows".equals(logType))
		{
			if(isInitialSearch)
			{
				String processGUID = getSysmonGuidForProcess( finalStart, finalEnd, searchJSON.optString("ID"),logTime, hostID, mainEventID , analysisId , isExport , domain);
				if(processGUID != null)
				{
					eventID = SYSMONEVENTID;
					mainEventID = SYSMONEVENTID;
					processId =  processGUID;
					logType="SYSMON";
				}
				else
				{
					eventID = WINDOWSCREATEEVENTID;
					processId = searchJSON.optString("ID");
				}
			}
			else
			{
				eventID = WINDOWSCREATEEVENTID;
				processId = searchJSON.optString("ID");
			}
		}
		else
		{
			eventID = SYSMONEVENTID;
			processId =  searchJSON.optString("ID");
		}
		
		
		// The range is saved before any query, so it persists even if a lookup below fails.
		updateProcessTimeRange(analysisId, selectedBeforeTime, selectedAfterTime);
		
		JSONObject parentJSON = new JSONObject();
		// When the hit is not a creation event, its creation record is searched in the window. If
		// none is found, the two days before finalStart are searched and
		// PROCESS_STARTED_BEFORE_TIME is set whether or not that search hits. For example, a
		// finalStart of 940,000,000 searches from 767,200,000.
		if(mainEventID != WINDOWSCREATEEVENTID && mainEventID !=SYSMONEVENTID )
		{
			JSONArray data = getProcessDetails(finalStart,finalEnd, processId,logType,hostID,isExport,domain);
			if(!JSONUtil.isEmpty(data) && data.length() > 0)
			{
				parentJSON = getHitDetails(data);
			}
			else
			{
				// check process created before range (new range)
				processStartedBeforeTime = true;
				long timeDuration = 172800000; //2 * 24 * 60 * 60 * 1000 (Two days)
				long changeTime = finalStart - timeDuration;
				JSONArray processBefore = getProcessDetails(changeTime, finalStart, processId,logType,hostID,isExport,domain);
				if(!JSONUtil.isEmpty(processBefore) && processBefore.length() > 0)
				{
					parentJSON = getHitDetails(processBefore,finalStart);
				}
			}
		}
		else
		{
			// When the hit is itself a creation event, the overload that also takes logTime is
			// used.
			JSONArray data = getProcessDetails(finalStart,finalEnd, logTime,processId,logType,hostID,isExport,domain);
			if(!JSONUtil.isEmpty(data) && data.length() > 0)
			{
				parentJSON = getHitDetails(data);
			}
		}
		
		// With no record found, a minimal node is built from the ID and logTime and then enriched
		// from the raw log of the search hit.
		if(parentJSON.length() == 0)
		{
			parentJSON.put("ID", processId);
			parentJSON.put("PROCESSID", processId);
			parentJSON.put("TIME", logTime);
			String domainName = "";
			String uuid = getUUID(analysisId);
			Map<String,Object> logdata = getLogDataForUuid(domainName, finalStart, finalEnd, uuid, logTime);
			if(logdata != null && !logdata.isEmpty())
			{
				CaseInsensitiveMap caseLogData = new CaseInsensitiveMap(logdata);
				// If the log's parent GUID or parent ID equals processId, that log describes a
				// child, so only its parent name is used as this node's name. Otherwise the log is
				// treated as this process's own record, and its parent (GUID preferred), command
				// line and names are copied.
				if(caseLogData.containsKey("PARENTPROCESSGUID") && caseLogData.get("PARENTPROCESSGUID").equals(processId))
				{
					parentJSON.put("PROCESSNAME", splitOf((String)caseLogData.get("PARENTPROCESSNAME")));
				}
				else if(caseLogData.containsKey("PARENTPROCESSID") && caseLogData.get("PARENTPROCESSID").equals(processId))
				{
					parentJSON.put("PROCESSNAME", splitOf((String)caseLogData.get("PARENTPROCESSNAME")));
				}
				else
				{
					if(caseLogData.containsKey("PARENTPROCESSGUID"))
					{
						parentJSON.put("PARENTPROCESSID", (String)caseLogData.get("PARENTPROCESSGUID"));
					}
					else 
					{
						parentJSON.put("PARENTPROCESSID", (String)caseLogData.get("PARENTPROCESSID"));
					}
					if(caseLogData.containsKey("COMMANDLINE"))
					{
					parentJSON.put("COMMANDLINE", (String)caseLogData.get("COMMANDLINE"));
					}
					if(caseLogData.containsKey("PROCESSNAME"))
					{
						parentJSON.put("PROCESSNAME", splitOf((String)caseLogData.get("PROCESSNAME")));
					}
					if(caseLogData.containsKey("PARENTPROCESSNAME"))
					{
						parentJSON.put("PARENTPROCESSNAME", splitOf((String)caseLogData.get("PARENTPROCESSNAME")));
					}
				}
			}
		}
		// Termination is checked only on the initial search, and later calls report false.
		if(isInitialSearch)
		{
			processEndedAfterTime = checkParentTerminated( logTime, finalEnd, domain, hostID, processId, logType);
		}
		// These keys are written last. START_TIME here replaces any value getHitDetails set.
		parentJSON.put("START_TIME", finalStart);
		parentJSON.put("EVENTID", eventID);
		parentJSON.put("END_TIME", finalEnd);
		parentJSON.put("HOSTID", hostID);
		parentJSON.put("LOGTYPE", logType);
		parentJSON.put("DOMAIN", domain);
		parentJSON.put("PROCESS_STARTED_BEFORE_TIME", processStartedBeforeTime);
		parentJSON.put("PROCESS_ENDED_AFTER_TIME", processEndedAfterTime);
		
		return parentJSON;
	}
	
	/**
	 * Passes a logTime of 0 to the abstract overload.
	 */
	default JSONArray getProcessDetails(Long startTime, Long endTime, String processID, String logType, Long hostID, Boolean isExport, String domain)throws Exception
	{
		return getProcessDetails(startTime, endTime, 0l, processID, logType, hostID, isExport, domain);
	}
	
	public JSONArray getProcessDetails(Long startTime, Long endTime, Long logTime, String processID, String logType, Long hostID, Boolean isExport, String domain)throws Exception;
	
	/**
	 * Passing 0 makes START_TIME come from the record's own TIME.
	 */
	default JSONObject getHitDetails(JSONArray data)throws Exception
	{
		return getHitDetails(data, 0l);
	}
	
	/**
	 * Only the first record in data is used. TIME is parsed through toString, so a numeric or
	 * textual value both work, and process names are cut to their last path segment.
	 */
	default JSONObject getHitDetails(JSONArray data, Long selectedBeforeTime)throws Exception
	{
		JSONObject hitobj = data.getJSONObject(0);
		Map<String,Object> logdata = hitobj.toMap();
		CaseInsensitiveMap caseLogData = new CaseInsensitiveMap(logdata);
		JSONObject parentJSON = new JSONObject();
		
		parentJSON.put("TIME", Long.valueOf(caseLogData.get("TIME").toString()));
		parentJSON.put("COMMANDLINE", (String)caseLogData.get("COMMANDLINE"));
		parentJSON.put("PROCESSNAME", splitOf((String)caseLogData.get("PROCESSNAME")));
		parentJSON.put("PARENTPROCESSNAME", splitOf((String)caseLogData.get("PARENTPROCESSNAME")));
		
		// A process GUID, when present, takes priority over the plain ID for both PROCESSID and
		// ID, and the parent fields follow the same rule.
		if(logdata.containsKey("PROCESSGUID"))
		{
			parentJSON.put("PROCESSID", (String)caseLogData.get("PROCESSGUID"));
			parentJSON.put("ID", (String)caseLogData.get("PROCESSGUID"));
		}
		else
		{
			parentJSON.put("PROCESSID", (String)caseLogData.get("PROCESSID"));
			parentJSON.put("ID", (String)caseLogData.get("PROCESSID"));
		}
		if(logdata.containsKey("PARENTPROCESSGUID"))
		{
			parentJSON.put("PARENTPROCESSID", (String)caseLogData.get("PARENTPROCESSGUID"));
		}
		else
		{
			parentJSON.put("PARENTPROCESSID", (String)caseLogData.get("PARENTPROCESSID"));
		}
		// A non-zero value overrides the record time. For example, 940,000 becomes START_TIME even
		// if the record's TIME is earlier.
		if(selectedBeforeTime != 0l)
		{
			parentJSON.put("START_TIME", selectedBeforeTime);
		}
		else
		{
			parentJSON.put("START_TIME", Long.valueOf(caseLogData.get("TIME").toString()));
		}
		
		return parentJSON;
	}
	
	/**
	 * Grows the stored per-process child limit by one page. An absent entry becomes 50 and 50
	 * becomes 100. The MAXCHILDLIMIT object must already exist.
	 */
	default void updateProcessChildLimit(Long analysisId,String id) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		
		JSONObject childObj = (JSONObject)jsonObj.get("MAXCHILDLIMIT") ;
		int limit = getDefaultChildLevel();
		if(childObj.has(id))
		{
			childObj.put(id, (Integer)childObj.get(id)+limit);
		}
		else
		{
			childObj.put(id, limit);
		}
		jsonObj.put("MAXCHILDLIMIT",childObj);
		
		AnalysisDBDataHandler.updateAnalysisCriteria(analysisId, jsonObj);
	}
	
	/**
	 * Returns a freshly parsed MAXCHILDLIMIT object, so changes the caller makes to it are not
	 * stored unless written back.
	 */
	default JSONObject getProcessChildLimit(Long analysisId) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		
		JSONObject jsonObj = new JSONObject(criteriaValue);
		JSONObject childObj = (JSONObject)jsonObj.get("MAXCHILDLIMIT") ;
		
		return childObj;
	}
	
	/**
	 * Overwrites the stored ID, LOGTYPE and EVENTID with a Sysmon identity for the given process.
	 */
	default void updateProcessAnalysisDetails(Long analysisId,String id) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		
		jsonObj.put("ID", id);
		jsonObj.put("LOGTYPE", "SYSMON");
		jsonObj.put("EVENTID", SYSMONEVENTID);
		
		AnalysisDBDataHandler.updateAnalysisCriteria(analysisId, jsonObj);
	}
	
	/**
	 * Follows the last child at each level down to a node with no children, then attaches
	 * finalJSON there as its only child and sets hasNextLevel. For A with children [B, C], where C
	 * has children [D], finalJSON goes under D.
	 */
	default JSONObject getLastElement(JSONObject object,JSONObject finalJSON) {
        JSONArray jsonArray = object.optJSONArray("CHILDREN");
        if (jsonArray == null || jsonArray.length() <= 0) {
        	object.put("hasNextLevel", true);
        	ArrayList<JSONObject> childArray = new ArrayList<JSONObject>();
        	childArray.add(finalJSON);
        	object.put("CHILDREN", childArray);
        	return object;
        }
       
        JSONObject lastObject = jsonArray.getJSONObject(jsonArray.length() - 1);
        
        lastObject = getLastElement(lastObject,finalJSON);
        jsonArray.put(jsonArray.length() - 1, lastObject);

        return object;
    }
	
	/**
	 * Sets the stored flag once no further parent exists. getParentLimit reads the same flag, and
	 * getBoolean throws if it was never set.
	 */
	default void updateParentLimit(Long analysisId) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		
		jsonObj.put("PARENT_END_REACHED",true);
		
		AnalysisDBDataHandler.updateAnalysisCriteria(analysisId, jsonObj);
	}
	
	default Boolean getParentLimit(Long analysisId) throws Exception
	{
		Row row = AnalysisDBDataHandler.getAnalysisCriteriaRow(analysisId);
		String criteriaValue	  = (String) row.get("CRITERIA_VALUE");
		JSONObject jsonObj = new JSONObject(criteriaValue);
		
		return jsonObj.getBoolean("PARENT_END_REACHED");
	}
	
	/**
	 * Looks up the node's parent between START_TIME and the node's TIME. A result whose PROCESSID
	 * equals the node's own ID counts as no parent. If a parent is found, it becomes the single
	 * child entry and the node is recorded under PARENT with the parent's TIME. Otherwise the
	 * parent chain is marked ended and the children list is left empty.
	 */
	default JSONObject getExpandedParentData(Long analysisId , JSONObject jsonData,Boolean maxParentReached) throws Exception
	{
		JSONObject finalTree = new JSONObject();
		ArrayList<String> list = new ArrayList<String>();
		list.add(jsonData.getString("ID"));
		ArrayList<JSONObject> prentList = new ArrayList<JSONObject>();
		
		JSONObject object = getParentDetails(list, jsonData.getLong("START_TIME"), jsonData.getLong("TIME"), jsonData.getLong("HOSTID"), jsonData.getString("LOGTYPE"),jsonData.getString("DOMAIN"),new HashMap<String, Long>(),true);
		
		String id = object.optString("PROCESSID");
		if(!JSONUtil.isEmpty(object) && !id.equals(jsonData.getString("ID")))
		{
			object.put("PARENT_END_REACHED",maxParentReached);
			object.put("hasNextLevel", true);
			prentList.add(object);
			finalTree.put("CHILDREN", prentList);
			updateExpandedIdList(analysisId, jsonData.getString("ID"),object.getLong("TIME"),"PARENT");
		}
		else
		{
			
			updateParentLimit(analysisId);
			finalTree.put("CHILDREN",new ArrayList<JSONObject>());
		}
		
		return finalTree;
	}
	
	/**
	 * Builds the rows for the stored expanded children at levels 0 to 1 and drops the trailing
	 * count entry when there is more than one row. Each row is then attached to every row whose
	 * PROCESSID equals its PARENTPROCESSID. For example, a row P with PROCESSID 10 gets a copy of
	 * a row C with PARENTPROCESSID 10. All rows stay in the top-level list.
	 */
	default ArrayList<HashMap<String, Object>> getChildExpandedProcess(ArrayList<String> childList , HashMap<String, Long> childExpanded , Long hostId,Long startTime , Long endTime ,String logType ,JSONObject maxChildLimit , Boolean isExport , String domain  , Boolean regularProcess , Boolean countFlag) throws Exception
	{
		ArrayList<HashMap<String, Object>> childTree = buildProcessTreeByLevel(childList, childList , childExpanded,  hostId, startTime , endTime, GRAPHMINLEVEL ,GRAPHEXPANDEDLEVEL,logType,maxChildLimit,false ,isExport, domain,new ArrayList<HashMap<String, Object>>() , regularProcess , countFlag);
		if(childTree.size() > 1) {
			childTree.remove(childTree.size()-1);
		}
		for(HashMap<String, Object> main : childTree)
		{
			
			String pid = (String)main.get("PROCESSID");
			for(HashMap<String, Object> sub : childTree)
			{
				String cid = (String)sub.get("PARENTPROCESSID");
				if(cid != null && cid.equals(pid))
				{
					ArrayList<HashMap<String, Object>> subChild = new ArrayList<HashMap<String, Object>>();
					if(main.containsKey("CHILDREN"))
					{
						subChild =  (ArrayList<HashMap<String, Object>>) main.get("CHILDREN");
					}
					// The copy is shallow and is taken at the moment of nesting, so later changes
					// to the original row's own keys do not show in it.
					HashMap<String, Object> clone = new HashMap<String, Object>(sub);
					subChild.add(clone);
					main.put("CHILDREN", subChild);
				}
			}
			
		}
		
		return childTree;
	}
	
	/**
	 * Wraps finalTree under its parent. If the lookup returns nothing, a stub parent is built from
	 * the ID and the encoded parent name, and the chain is marked ended.
	 */
	default JSONObject getInitialParent( String parentId , JSONObject jsonData ,JSONObject  finalTree , Boolean maxParentReached) throws Exception
	{
		List<String> expandedParentList = new ArrayList<String>();
		expandedParentList.add(parentId);	
		JSONObject parentTree = getParentDetails(expandedParentList, jsonData.getLong("START_TIME"), jsonData.getLong("TIME"), jsonData.getLong("HOSTID"), jsonData.getString("LOGTYPE"),jsonData.getString("DOMAIN"),new HashMap<String, Long>(),true);
		if(JSONUtil.isEmpty(parentTree))
		{
			parentTree.put("PROCESSID",parentId);
			if(jsonData.has("PARENTPROCESSNAME"))
			{
				parentTree.put("PROCESSNAME", IAMEncoder.encodeHTML(jsonData.getString("PARENTPROCESSNAME")));
			}
			maxParentReached = true;
		}
		parentTree.put("PARENT_END_REACHED", maxParentReached);
		parentTree.put("hasNextLevel", true);
		ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		array.add(finalTree);
		parentTree.put("CHILDREN", array);
		finalTree = parentTree;
		return finalTree;
	}
	
}
