/*
 * Reads incident-response configuration from persistence tables and turns the rows into maps and
 * lists for callers. getResponseForResponseId finds a response, uses its joined type row to learn
 * which table holds its details, fetches that table's row and hands it to the matching per-type
 * converter. Some converters run further queries for script arguments or rule variables. Other
 * methods build id-to-name lookups for a whole table and fetch response ids, profile types, module
 * ids and rule variables. The shared instance comes from a lazily created singleton, and the
 * methods keep no instance state.
 */
package com.calvodex.dsp.framework.component.incidents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.IncidentConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.cache.IncidentProfileCacheHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DspIncidentUtilities {
	private static Logger logger = Logger.getLogger(DspIncidentUtilities.class.getName());
	
	/**
	 * Volatile so a thread that sees a non-null instance also sees it fully constructed.
	 */
	private static volatile DspIncidentUtilities instance = null;
	
	public static DspIncidentUtilities getInstance() {
		if(instance == null) {
			synchronized (DspIncidentUtilities.class) {
				// The second check inside the lock stops two racing threads from each creating an
				// instance.
				if(instance == null) {
					instance = new DspIncidentUtilities();					
				}				
			}
		}
		return instance;
	}
	
	/**
	 * Returns "list", a list of OBJECT_ID/OBJECT_NAME maps in row order, and "map", an id-to-name
	 * map. When isI18nNeeded is true, names are passed through the bundle, whose handleGetObject
	 * returns the name itself if it has no value for it. On any failure the logged result is an
	 * empty map without either key.
	 */
	public HashMap<String, Object> getMapAndListForTable(String tableName, String idColumn, String nameColumn, Boolean isI18nNeeded)
	{
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		AdventNetResourceBundle rb  = ResourceBundleMgr.getInstance().getBundle();
		try {
			ArrayList<HashMap<String, Object>> objectList = new ArrayList<HashMap<String,Object>>();
			HashMap<Long, String> objectMap = new HashMap<Long, String>();
			SelectQuery objectQuery = new SelectQueryImpl(Table.getTable(tableName));
			objectQuery.addSelectColumn(Column.getColumn(null, "*"));
			// With no criteria, every row of the table is fetched.
			objectQuery.setCriteria(null);
			DataObject dataObject = CommonUtil.getPersistence().get(objectQuery);
			
			Row objectRow;
			Iterator<?> iterator = dataObject.getRows(tableName);
			
			while (iterator.hasNext()) {
				objectRow = (Row) iterator.next();
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("OBJECT_ID", (Long)objectRow.get(idColumn));
				String objectName = (String) objectRow.get(nameColumn);
				if(isI18nNeeded)
				{
					objectName = rb.getString(objectName);
				}
				map.put("OBJECT_NAME", objectName);
				// If two rows share an id, the later name wins in the map while the list keeps
				// both entries.
				objectMap.put((Long) objectRow.get(idColumn), objectName);
				objectList.add(map);
			}
			returnMap.put("list", objectList);
			returnMap.put("map", objectMap);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "SeverityList exception: ", ex);
		}
		return returnMap;
	}
	
	/**
	 * Priority and time-format names come from the "map" entry of cached lookups keyed by their
	 * ids.
	 */
	public Hashtable<String, Object> getEmailResponseFromRow(Row responseRow)
	{
		Hashtable<String, Object> tableMap = new Hashtable<String, Object>();
		tableMap.put("id", (Long) responseRow.get("UNIQUE_ID"));
		tableMap.put("to", (String) responseRow.get("TO"));
		tableMap.put("subject", (String) responseRow.get("SUBJECT"));
		tableMap.put("message", (String) responseRow.get("MESSAGE"));
		HashMap<String, Object> priority = new HashMap<String, Object>();
		priority.put("OBJECT_ID", (Long) responseRow.get("PRIORITY_ID"));
		priority.put("OBJECT_NAME", ((HashMap) IncidentProfileCacheHandler.getSeverityObject().get("map")).get((Long) responseRow.get("PRIORITY_ID")));
		tableMap.put("priority", priority);
		// The mail-limit keys are added only when NO_OF_MAILS is set; otherwise "isLimitEnabled"
		// is simply absent.
		if(responseRow.get("NO_OF_MAILS") != null)
		{
			tableMap.put("isLimitEnabled", true);
			tableMap.put("noOfMails", (Long) responseRow.get("NO_OF_MAILS"));
			tableMap.put("time", (Long) responseRow.get("TIME"));
			
			HashMap<String, Object> timeFormat = new HashMap<String, Object>();
			timeFormat.put("OBJECT_ID", (Long) responseRow.get("TIMEFORMAT_ID"));
			timeFormat.put("OBJECT_NAME", ((HashMap) IncidentProfileCacheHandler.getTimeFormatObject().get("map")).get((Long) responseRow.get("TIMEFORMAT_ID")));
			tableMap.put("timeFormat", timeFormat);
		}
		return tableMap;
	}
	
	public Hashtable<String, Object> getUSBResponseFromRow(Row responseRow)
	{
		Hashtable<String, Object> tableMap = new Hashtable<String, Object>();

		tableMap.put("isUsbEnabled", true);
		if(responseRow != null && responseRow.get("BLOCK_ALL_OR_CONNECTED") !=null)
		{
			tableMap.put("blockRestrictAllorConnected", responseRow.get("BLOCK_ALL_OR_CONNECTED"));
		}
		else
		{
			// With no row, or no BLOCK_ALL_OR_CONNECTED value, the block mode defaults to 1.
			tableMap.put("blockRestrictAllorConnected", 1);
		}
		return tableMap;
	}
	
	/**
	 * Fetches argument rows for all the ids in one query, then picks each id's row from that
	 * result in array order. Ids of zero and ids with no row are skipped, and a repeated id gives
	 * a repeated entry. With display names requested, each map carries display name, description,
	 * example and column name; otherwise OBJECT_NAME is the column name.
	 */
	public ArrayList<HashMap<String, Object>> getVaribalesListForScript(Long[] argsArr, Boolean isNeedArgDisplayName) throws DataAccessException
	{
		ArrayList<HashMap<String, Object>> variableList = new ArrayList<HashMap<String, Object>>();
		
		SelectQuery variableQuery = new SelectQueryImpl(Table.getTable("DspProfileArguments"));
	    Criteria varCri = new Criteria(Column.getColumn("DspProfileArguments", "ARGUMENT_ID"), argsArr, 8);
	    variableQuery.setCriteria(varCri);
	    variableQuery.addSelectColumn(Column.getColumn(null, "*"));
	    
	    DataObject varObject = CommonUtil.getPersistence().get(variableQuery);
	    // When no rows match, an empty list is returned.
	    if (!varObject.isEmpty()) {
         for(int i=0;i<argsArr.length;i++)
         {
         	if(argsArr[i]!=0)
         	{
         		HashMap<String, Object> varMap = new HashMap<String, Object>();
         		Row varRow = varObject.getRow("DspProfileArguments", new Criteria(Column.getColumn("DspProfileArguments", "ARGUMENT_ID"), argsArr[i], 0));
         		if(varRow != null){
         			varMap.put("OBJECT_ID", (Long)varRow.get("ARGUMENT_ID"));
             		if(isNeedArgDisplayName)
             		{
             			varMap.put("OBJECT_NAME", (String)varRow.get("ARGUMENT_DISPLAY_NAME"));
             			varMap.put("DESCRIPTION", (String)varRow.get("DESCRIPTION"));
             			varMap.put("EXAMPLE", (String)varRow.get("EXAMPLE"));
             			varMap.put("COLUMN_NAME", (String)varRow.get("COLUMN_NAME"));
             		}
             		else
             		{
             			varMap.put("OBJECT_NAME", (String)varRow.get("COLUMN_NAME"));
             		}
             		
             		variableList.add(varMap);
         		}
         	}
         }
	   }
		return variableList;
	}
	
	public Hashtable<String, Object> getScriptResponseFromRow(Row responseRow) throws DataAccessException
	{
		Hashtable<String, Object> tableMap = new Hashtable<String, Object>();
		Long scriptId = (Long) responseRow.get("SCRIPT_ID");
   	   	tableMap.put("id", scriptId);
   	   	String scriptDetails = (String) responseRow.get("SCRIPT_DETAILS");
   	   	// SCRIPT_DETAILS holds a path followed by argument ids, each after a "<": for example
   	   	// "C:\\run.bat<3<7" gives scriptPath "C:\\run.bat" and argument ids 3 and 7.
   	   	String[] scriptDetailsArr = scriptDetails.split("<");
   	   	tableMap.put("scriptPath", scriptDetailsArr[0]);
   	   	tableMap.put("IS_SCRIPT_EXIST", true);
   	   	// Commands run through powershell or wscript are not plain file paths, so only other
   	   	// entries are checked on disk; IS_SCRIPT_EXIST otherwise stays true.
   	   	if(scriptDetailsArr[0]!=null && !scriptDetailsArr[0].contains("powershell.exe") && !scriptDetailsArr[0].contains("powershell ") && !scriptDetailsArr[0].contains("wscript.exe") && !scriptDetailsArr[0].contains("wscript ")){
			File file = new File(scriptDetailsArr[0]);
			if(!file.exists()){
				tableMap.put("IS_SCRIPT_EXIST", false);
			}
		}
   	   	// With no "<" in the details the array is empty. A part that is not a number throws
   	   	// NumberFormatException to the caller.
   	   	Long[] argsArr = new Long[scriptDetailsArr.length-1];
       for( int i=1;i<scriptDetailsArr.length;i++){
       	argsArr[i-1] = Long.parseLong(scriptDetailsArr[i]); 
       }
   	   	tableMap.put("argumentList", getVaribalesListForScript(argsArr, false));
   	   return tableMap;
	}
	
	public Hashtable<String, Object> getMoveDeleteResponseFromRow(Row responseRow) throws DataAccessException
	{
		Hashtable<String, Object> tableMap = new Hashtable<String, Object>();
		Long uniqueId = (Long) responseRow.get("UNIQUE_ID");
		tableMap.put("id", uniqueId);
		tableMap.put("responseId", responseRow.get("RESPONSE_ID"));
		tableMap.put("moveOrDelete", responseRow.get("MOVE_DELETE"));
		// The destination is added only when MOVE_DELETE equals the Long 1.
		if(responseRow.get("MOVE_DELETE").equals(1L)) {
			tableMap.put("destinationPath", responseRow.get("DESTINATION_DIRECTORY"));
		}
		tableMap.put("needsImpersonation",responseRow.get("NEED_IMPERSONATION"));

	   	String params = (String) responseRow.get("PARAMS");
	   	// PARAMS holds a single variable id as a decimal string, the form getParamsStringForMove
	   	// produces, and it is resolved to that variable's id and column name.
	   	Long filePathVariableId = Long.parseLong(params);
	   	Criteria filePathCriteria = new Criteria(Column.getColumn("DspRuleVariableDetails", "VARIABLE_ID"), filePathVariableId, 0);
	   	DataObject filePathVariableObj = CommonUtil.getPersistence().get("DspRuleVariableDetails",filePathCriteria);
	   	Row varRow = filePathVariableObj.getFirstRow("DspRuleVariableDetails");
   		HashMap<String, Object> varMap = new HashMap<String, Object>();
   		varMap.put("OBJECT_ID", (Long)varRow.get("VARIABLE_ID"));
   		varMap.put("OBJECT_NAME", (String)varRow.get("COLUMN_NAME"));
   		tableMap.put("argument", varMap);
		tableMap.put("argumentParams", params);
		return tableMap;
	}
	
	public Hashtable<String, Object> getNotifyUserResponseFromRow(Row responseRow) throws DataAccessException
	{
		Hashtable<String, Object> tableMap = new Hashtable<String, Object>();
		tableMap.put("message", (String) responseRow.get("MESSAGE"));
		tableMap.put("action", (Long) responseRow.get("ACTION_ID"));
		return tableMap;
	}
	
	/**
	 * Returns every RESPONSE_ID mapped to the incident, or an empty array when none are mapped. If
	 * the query fails it returns null rather than an empty array.
	 */
	public Long[] getResponsesForIncident(Long incidentId)
	{
		Long[] responseArr = null;
		try {
			Criteria mapCriteria = new Criteria(Column.getColumn("DspIncidentResponseMapping", "INCIDENT_ID"), incidentId, 0);
			SelectQuery mapQuery = new SelectQueryImpl(Table.getTable("DspIncidentResponseMapping"));
			mapQuery.addSelectColumn(Column.getColumn("DspIncidentResponseMapping", "*"));
			mapQuery.setCriteria(mapCriteria);
			DataObject mapObject = CommonUtil.getPersistence().get(mapQuery);
			
			Row mapRow;
			ArrayList<Long> responseList = new ArrayList<Long>();
			Iterator<?> iterator = mapObject.getRows("DspIncidentResponseMapping");
			while (iterator.hasNext()) {
				mapRow = (Row) iterator.next();
				responseList.add((Long) mapRow.get("RESPONSE_ID"));
			}
			responseArr = responseList.toArray(new Long[responseList.size()]);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "getResponses exception: ", ex);
		}
		return responseArr;
	}
	
	
	/**
	 * The result holds the response type id and name, plus a map of details under the detail
	 * table's name. For example, a script response gives a "DspScriptResponse" entry holding id,
	 * scriptPath, IS_SCRIPT_EXIST and argumentList. A table name not in the switch gives an empty
	 * detail map. On an exception the map keeps only what was added before it.
	 */
	public static HashMap<Object,Object> getResponseForResponseId(Long responseId)
	{
		HashMap<Object,Object> returnMap = new HashMap<Object,Object>();
		try {
	    	Persistence persistence = CommonUtil.getPersistence();

	    	SelectQuery sq = new SelectQueryImpl(Table.getTable("DspIncidentResponses"));
	    	Criteria criteria = new Criteria(Column.getColumn("DspIncidentResponses", "RESPONSE_ID"), responseId, 0);
	    	Join join = new Join("DspIncidentResponses", "DspIncidentResponseTypes", new String[]{"RESPONSE_TYPE_ID"}, new String[]{"RESPONSE_TYPE_ID"}, 1);
	    	sq.addSelectColumn(Column.getColumn(null, "*"));
	    	sq.setCriteria(criteria);
	    	sq.addJoin(join);
	    	
	    	DataObject responseObject = persistence.get(sq);
	    	Row responseRow = responseObject.getFirstRow("DspIncidentResponses");
	    	returnMap.put("RESPONSE_TYPE_ID", (Long) responseRow.get("RESPONSE_TYPE_ID"));
	    	Row responseTypeRow = responseObject.getFirstRow("DspIncidentResponseTypes");
	    	returnMap.put("RESPONSE_TYPE_NAME", (String) responseTypeRow.get("RESPONSE_TYPE_NAME"));
	    	// The type row names the table that stores this response type's details, and that row
	    	// is then fetched by the same RESPONSE_ID.
	    	String tableName = (String) responseTypeRow.get("RESPONSE_TABLE_NAME");
	    	Criteria tableCri = new Criteria(Column.getColumn(tableName, "RESPONSE_ID"), responseId, 0);
	    	
			DataObject tableObject = persistence.get(tableName, tableCri);
			Row responseTableRow = tableObject.getFirstRow(tableName);
			HashMap<String, Object> tableMap = new HashMap<String, Object>();
			switch (tableName) {
			case "DspEmailResponse" :
				tableMap.putAll(DspIncidentUtilities.getInstance().getEmailResponseFromRow(responseTableRow));
				break;
			case "DspUsbResponse" :
				tableMap.putAll(DspIncidentUtilities.getInstance().getUSBResponseFromRow(responseTableRow));
				break;
			case "DspScriptResponse" :
				tableMap.putAll(DspIncidentUtilities.getInstance().getScriptResponseFromRow(responseTableRow));
				break;
			case "DspMoveDeleteResponse" :
				tableMap.putAll(DspIncidentUtilities.getInstance().getMoveDeleteResponseFromRow(responseTableRow));
				break;
			case "DspNotifyUserResponse" :
				tableMap.putAll(DspIncidentUtilities.getInstance().getNotifyUserResponseFromRow(responseTableRow));
				break;
			}
			returnMap.put(tableName, tableMap);
		
	    }  catch (Exception ex) {
	    	logger.log(Level.SEVERE, "Exception getResponseForResponseId: " +responseId, ex);
        }
		return returnMap;
	}
	
	/**
	 * Resolves the move target variable id through one of three pattern strings chosen by module,
	 * module 2 being tested first. The id is returned as a decimal string, which
	 * getMoveDeleteResponseFromRow parses back from PARAMS.
	 */
	public String getParamsStringForMove(Long moduleId)
	{
		Long variableId=null;

			if(moduleId==2){
				variableId = DBObjectUtil.getUVHValues("DspRuleVariableDetails","DspRuleVariableDetails:VARIABLE_ID:17");
			}
			else if(moduleId == IncidentConstants.MODULE_ID)
			{
				variableId = DBObjectUtil.getUVHValues("DspRuleVariableDetails","DspRuleVariableDetails:VARIABLE_ID:DEP_RES_2");
			}
			else
			{
				variableId = DBObjectUtil.getUVHValues("DspRuleVariableDetails","DspRuleVariableDetails:VARIABLE_ID:19");
			}
		String params = variableId.toString();
		return params;
	}

	
	/**
	 * Returns null when no profile matches the id.
	 */
	public Long getProfileTypeId(Long incidentProfileId) throws DataAccessException 
	{
		Long profileTypeId=null;
		Criteria criteria = new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"),incidentProfileId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspIncidentProfiles", criteria);
		if(!dObj.isEmpty())
		{
			Row row = dObj.getFirstRow("DspIncidentProfiles");
			profileTypeId = (Long) row.get("PROFILE_TYPE_ID");
		}
		return profileTypeId;
	}
	
	/**
	 * Lists the column name and display name of each rule variable mapped to the variable set,
	 * reading only the joined DspRuleVariableDetails rows.
	 */
	public List<HashMap<String,Object>> getRuleVariablesListForVariableSetId(Long variableSetId) throws Exception
	{
		ResourceBundleMgr.getInstance().getBundle();
		List<HashMap<String,Object>> ruleVariablesMapList = new ArrayList<HashMap<String,Object>>();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DspDisplayVariableSetMapping"));
		Criteria criteria = new Criteria(Column.getColumn("DspDisplayVariableSetMapping", "VARIABLE_SET_ID"), variableSetId, 0);
		Join varJoin = new Join("DspDisplayVariableSetMapping", "DspRuleVariableDetails", new String[]{"VARIABLE_ID"}, new String[]{"VARIABLE_ID"}, 2 );
		sq.addJoin(varJoin);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		if(!dObj.isEmpty())
		{
			Row row = null;
			Iterator<?> rows = dObj.getRows("DspRuleVariableDetails");
			while(rows.hasNext())
			{
				row = (Row) rows.next();
				if(row!=null){
					HashMap<String,Object> ruleVariablesMap = new HashMap<String,Object>();
					ruleVariablesMap.put("COLUMN_NAME", row.get("COLUMN_NAME"));
					ruleVariablesMap.put("VARIABLE_DISPLAY_NAME", row.get("VARIABLE_DISPLAY_NAME").toString());
					ruleVariablesMapList.add(ruleVariablesMap);
				}
			}
		}
		return ruleVariablesMapList;
	}
	
	/**
	 * Throws when the profile type has no row. Otherwise returns the MODULE_ID of the first
	 * matching row.
	 */
	public Long getModuleIdForProfileType(Long profiletypeId) throws Exception {
		DataObject dataDO = CommonUtil.getPersistence().get("DspProfileTypes",new Criteria(Column.getColumn("DspProfileTypes", "PROFILE_TYPE_ID"),profiletypeId, 0));
		if(dataDO.isEmpty()){
			throw new Exception("Given profiletypeId not mapped with any moduleId");
		}
		Long moduleId = (Long)dataDO.getFirstValue("DspProfileTypes", "MODULE_ID");
		return moduleId;
    }
	
}
