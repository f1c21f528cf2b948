/*
 * Lists directory objects (users, groups, OUs, computers or well-known SIDs) for a paged picker
 * table, and resolves object IDs to names. getObjects takes its payload from OBJECT_DATA. It first
 * resolves a source from a server or domain ID, then chooses a table definition and query type
 * from OBJECT_CLASS, builds a text filter, counts the matching objects, derives the paging window
 * from that count and fetches only that page. getObjectNames reads DATA_OBJECT and looks up names
 * for several independent lists of IDs at once. The single instance from getInstance holds no
 * request state.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.adobjects.DirectoryObjectAPI;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspWorkgroupManager;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.DBObjectsManager;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.ou.EndpointOUHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewObjectsHandler {
	private static Logger logger = Logger.getLogger(ViewObjectsHandler.class.getName());
	private static volatile ViewObjectsHandler instance = null;
	public static ViewObjectsHandler  getInstance() {
		if (instance == null) {
			synchronized(ViewObjectsHandler.class) {
				if (instance == null) {
					instance = new ViewObjectsHandler();
				}
			}
		}
		return instance;
	}
	private ViewObjectsHandler(){
		
	}
	/**
	 * Failures anywhere outside the endpoint-group block are logged and produce no response.
	 */
	public void getObjects(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			JSONObject jsonData	= new JSONObject(request.getParameter("OBJECT_DATA"));
			
			Long serverID=0L;
			Object sourceID=0L;
			// Only the first key present among AUDIT_SERVER_ID, ANALYSIS_SERVER_ID and DOMAIN_ID
			// is used. With none of them, sourceID and serverID stay 0 and no domainObject is
			// returned.
			if(jsonData.has("AUDIT_SERVER_ID")) {
				serverID =jsonData.getLong("AUDIT_SERVER_ID");
				AuditServerObject serverObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
				if(serverObj.checkMachineType(7)) {
					sourceID = DspSourceManager.getInstance().getAllWorkgroupSource();
					returnListMap.put("domainObject", DomainDetailsAPI.getDomainObject(0L));
				}
				else {
					sourceID =serverObj.getSourceID();
					returnListMap.put("domainObject", DomainDetailsAPI.getDomainObject(serverObj.getSourceID()));
				}
			}
			else if(jsonData.has("ANALYSIS_SERVER_ID")) {
				serverID =jsonData.getLong("ANALYSIS_SERVER_ID");
				FileAnalysisServerObject serverObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
				if(serverObj.isWorkGroupServer()) {
					sourceID =DspSourceManager.getInstance().getAllWorkgroupSource();
					returnListMap.put("domainObject", DomainDetailsAPI.getDomainObject(0L));
				}
				else {
					sourceID =serverObj.getSourceID();
					returnListMap.put("domainObject", DomainDetailsAPI.getDomainObject(serverObj.getSourceID()));
				}
			}
			else if(jsonData.has("DOMAIN_ID"))
			{
				// The DOMAIN_ID checks below run in order and a later match overwrites an earlier
				// one. -1 asks for the workgroup-workstation source, and if that lookup returns
				// null the next check falls back to the all-workgroup source. 0 also gets the
				// all-workgroup source. The WORKGROUP_WORKSTATION constant replaces whatever was
				// set with getWgWsSourceDetail.
				sourceID = jsonData.getLong("DOMAIN_ID");
				if(sourceID !=null && jsonData.getLong("DOMAIN_ID") == -1L)
					sourceID  = DspSourceManager.getInstance().getAllWorkgroupWorkStationSource();

				if(sourceID == null || jsonData.getLong("DOMAIN_ID") == 0L )
					sourceID  = DspSourceManager.getInstance().getAllWorkgroupSource();
				if(jsonData.getLong("DOMAIN_ID") == DspSourceConstants.DomainType.WORKGROUP_WORKSTATION){
					sourceID  = DspWorkgroupManager.getInstance().getWgWsSourceDetail();
				}
			}

			// OBJECT_CLASS is required. Each known class, matched without regard to case, sets the
			// query type and its table. Any other class leaves both at 0, which later adds
			// error_msg to the reply.
			String object_class =jsonData.get("OBJECT_CLASS").toString();

			String selectionType = null;
			if(jsonData.has("SELECTION_TYPE")) {
				selectionType = jsonData.get("SELECTION_TYPE").toString();
			}
			Object tableID=0L;
			Long searchObjectsQuery = 0L;
			if(object_class.equalsIgnoreCase("user")) {
				searchObjectsQuery =1L;
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:7");
			}
			else if(object_class.equalsIgnoreCase("group")) {
				searchObjectsQuery =3L;
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:8");
			}
			else if(object_class.equalsIgnoreCase("organizationalunit")) {
				searchObjectsQuery =4L;
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:9");
			}
			else if(object_class.equalsIgnoreCase("computer")) {
				searchObjectsQuery =2L;
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:10");
			}
			else if(object_class.equalsIgnoreCase("wellKnownSid")) {
				searchObjectsQuery =5L;
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:88");
			}
			ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID,selectionType);
			
			String searchvalue = null;
			
			JSONObject navigationObject = null;
			if (jsonData.has("navigationObject")) {
				navigationObject = jsonData.getJSONObject("navigationObject");
			}
			JSONObject searchData = null;
			Criteria searchCriteria = null;
			if(jsonData.has("SEARCH_DATA")) {
				searchvalue ="";
				searchData = jsonData.getJSONObject("SEARCH_DATA");
				if(searchData.has("NAME")){
					// Each search field adds a LIKE clause followed by " AND ". The value passes
					// through EscapeUtil before it is concatenated.
					searchvalue = searchvalue +"NAME LIKE '%"+EscapeUtil.escSplCharsAsSQLForLike(searchData.get("NAME").toString())+"%' AND ";
				}
				if(searchData.has("CANONICAL_NAME")) {
					searchvalue = searchvalue +"CANONICAL_NAME LIKE '%"+EscapeUtil.escSplCharsAsSQLForLike(searchData.get("CANONICAL_NAME").toString())+"%' AND ";
				}
				if(searchData.has("SID_STRING")) {
					searchvalue = searchvalue +"SID_STRING LIKE '%"+EscapeUtil.escSplCharsAsSQLForLike(searchData.get("SID_STRING").toString())+"%' AND ";
				}
				// This removes the trailing five-character " AND ". For example, "NAME LIKE '%ab%'
				// AND " becomes "NAME LIKE '%ab%'".
				searchvalue = searchvalue.substring(0,searchvalue.length()-5);
				FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"),tableConfigList);
			}
			
			// For endpoint group OU selection, leave out the OUs returned for the group
			try
			{
				// Only applies when listing OUs for an endpoint group. The literal "new group", in
				// any case, asks for the OU IDs without a group ID; any other value must parse as
				// a Long.
				if(jsonData.has("enpGroupId") && object_class.equalsIgnoreCase("organizationalunit"))
				{
					String enpGroupId=jsonData.getString("enpGroupId");
					HashSet<Long> oUIds;
					if(enpGroupId.equalsIgnoreCase("new group"))
						oUIds = EndpointOUHandler.getInstance().getOUIdsForGroup(null,true);
					else
						oUIds = EndpointOUHandler.getInstance().getOUIdsForGroup(Long.valueOf(enpGroupId),false);

					if(oUIds.size()>0)
					{
						if(searchvalue == null)
							searchvalue =" OU_ID NOT IN (";
						else
							searchvalue = searchvalue + " AND OU_ID NOT IN (";
						// IDs are joined with ", " and the last two characters are dropped. For
						// example, IDs 5 and 9 give " OU_ID NOT IN (5, 9) ", in whatever order the
						// HashSet iterates.
						for (Long oUId : oUIds) {
							searchvalue = searchvalue + oUId + ", ";
						}
						searchvalue = searchvalue.substring(0,searchvalue.length()-2);
						searchvalue = searchvalue + ") ";
					}
				}
			}
			catch(Exception ex)
			{
				// A failure here is only logged, and the listing goes on with the filter built so
				// far.
				logger.log(Level.SEVERE,"Get servers Error for endpoint group handling",ex);
			}

			boolean showDeleted = false;
			// SHOWDELETED must be a JSON boolean. Any other type fails the cast and ends in the
			// outer catch.
			if(jsonData.has("SHOWDELETED") && (boolean)jsonData.get("SHOWDELETED") == true) {
				showDeleted = true;
			}
			// The total count is taken first because the paging window depends on it. Rows are
			// fetched only when the count is above zero; otherwise SERVERS is built from an empty
			// list.
			int count = DirectoryObjectAPI.getInstance().getObjectsCount(sourceID,serverID,object_class,searchvalue,searchObjectsQuery,showDeleted);
			Properties navigationProp =	FrameworkTableUtil.getNavigationInfo(tableID,navigationObject,count);

			int startValue  = (int)navigationProp.get("start_value");
			int startRangeValue   = (int)navigationProp.get("start_range_value");
			ArrayList<HashMap<String, Object>> serversList  = new ArrayList<HashMap<String, Object>>();
			if(count > 0) {
				serversList = DirectoryObjectAPI.getInstance().getObjects(sourceID,serverID,object_class,searchvalue,startValue,startRangeValue,searchObjectsQuery,(long)count,showDeleted);
			}
			if(searchObjectsQuery.equals(0L)){
				returnListMap.put("error_msg", "No such Object Class was found");
			}
			FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);

			// A computer listing for DOMAIN_ID 0 turns off table refresh in the navigation data
			// sent back.
			if(jsonData.has("DOMAIN_ID") && jsonData.getLong("DOMAIN_ID") == 0L && object_class.equalsIgnoreCase("computer")){
				navigationProp.put("refreshTable", false);
			}
			returnListMap.put("SERVERS", FrameworkTableUtil.getConfiguredDataList(tableConfigList,serversList, FrameworkTableUtil.getTableInfo(tableID).get("SELECTCOLUMN").toString()));
			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
			returnListMap.put("NavigationObject",navigationProp);
			returnListMap.put("TABLE_METHOD",FrameworkTableUtil.getActionsMethodList(tableID));

			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object,Object>(returnListMap)));
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,"Get servers Error",ex);
		}
	}
	/**
	 * For each key listed in OBJECT_KEYS, reads that key's nested object and looks up IDs and
	 * names for its comma-separated OBJECT_ARRAY. Each result is stored under the key plus
	 * "OBJECTS_MAP", so key "owner" gives "ownerOBJECTS_MAP".
	 */
	public void getObjectNames(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			JSONObject jsonData	= new JSONObject(request.getParameter("DATA_OBJECT"));
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			
			JSONArray jkeys = jsonData.getJSONArray("OBJECT_KEYS");
			int size = jkeys.length();
			for(int i=0;i<size;i++) {
				String objectKey = jkeys.get(i).toString();
				JSONObject jObject =jsonData.getJSONObject(objectKey);
				String object_class = jObject.get("OBJECT_CLASS").toString();
				String objectMapListString = jObject.get("OBJECT_ARRAY").toString();
				
				// A value such as "12,15" splits into ["12", "15"]. No trimming is done, so spaces
				// after commas stay in the items.
				List objectList = Arrays.asList(objectMapListString.split(","));
				
				ArrayList<HashMap<String, Object>> objectsMap = null;
				// An empty OBJECT_ARRAY skips the lookup and stores null under that key.
				if(objectMapListString !=null && !objectMapListString.isEmpty())	{
					objectsMap = DBObjectsManager.getInstance().getObjectsIDName(objectList,object_class);
				}
				returnListMap.put(objectKey+"OBJECTS_MAP",objectsMap);
			}
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object,Object>(returnListMap)));
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,"Get servers Error", ex);
		}
	}
}
