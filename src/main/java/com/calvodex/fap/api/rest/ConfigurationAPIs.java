/*
 * Serves the configuration screens over HTTP: each handler reads a JSON request from the
 * DATA_OBJECT parameter, calls the file-type, action, report-profile or file-server managers, and
 * writes one JSON reply through JsonResponse. The table handlers share one pattern. They resolve a
 * table id, then gather its column config, row info, navigation properties and actions from
 * FrameworkTableUtil, and bundle these with the data rows into a single map. toggleConfiguration
 * enables or disables report profiles or file servers in bulk and records an internal-audit entry
 * for each item it touches. The class keeps no per-request state, so the single shared instance
 * can serve concurrent requests.
 */
package com.calvodex.fap.api.rest;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ActionManager;
import com.calvodex.fap.common.server.FileTypeManager;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConfigurationAPIs
	{
		/**
		 * Lazily created singleton; volatile makes a fully constructed instance visible to threads
		 * that read it outside the lock in getInstance.
		 */
		private static volatile ConfigurationAPIs instance = null;
		
		private static final Logger CLIENT_LOGGER = Logger.getLogger("ClientLogger");

		/**
		 * Double-checked locking: the outer check skips the lock once the instance exists, and the
		 * inner check stops two threads that both passed the outer check from creating two
		 * instances.
		 */
		public static ConfigurationAPIs getInstance()
		{
			if (instance == null)
			{
				synchronized (ConfigurationAPIs.class)
				{
					if (instance == null)
					{
						instance = new ConfigurationAPIs();
					}
				}
			}
			return instance;
		}


		private ConfigurationAPIs()
		{
			// Private constructor
		}
		
		public void listDomain(HttpServletRequest request, HttpServletResponse response)
		{
			CLIENT_LOGGER.log(Level.INFO," listDomain  method invoked");
		}
		
		public void addDomain(HttpServletRequest request, HttpServletResponse response)
		{
			CLIENT_LOGGER.log(Level.INFO," addDomain  method invoked");
		}

		public void discoverDCs(HttpServletRequest request, HttpServletResponse response)
		{
			CLIENT_LOGGER.log(Level.INFO," discoverDCs  method invoked");
		}

		public void saveDCs(HttpServletRequest request, HttpServletResponse response)
		{
			CLIENT_LOGGER.log(Level.INFO," saveDCs  method invoked");
		}
		
		public void getDomainConfiguration(HttpServletRequest request, HttpServletResponse response)
        {
            CLIENT_LOGGER.log(Level.INFO," getDomainConfiguration  method invoked");
        }
		
        public void getFileCategoryList(HttpServletRequest request, HttpServletResponse response)
        throws Exception
        {

        // DATA_OBJECT must hold JSON object text; otherwise the constructor throws and the
        // exception leaves the method, so no reply is written here.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));        
        ArrayList categoryList=FileTypeManager.getInstance().getFileCategoryList();
        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
        // Total category count, used for navigation info and to clamp the page end below.
        int count = categoryList.size();
		// Resolves the table id used by every FrameworkTableUtil call in this method, so all of
		// them describe the same table.
		Object tableID=DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:ANI_3");
    	ArrayList<HashMap<String, Object>> tableConfigList=FrameworkTableUtil.getTableColumn(tableID);
    	Row tableRow=FrameworkTableUtil.getTableInfo(tableID);
        JSONObject navigationObject=null;
        if(jsonData.has("navigationObject"))
        {
            navigationObject=jsonData.getJSONObject("navigationObject");
        }
        // Navigation properties are built from the client's navigation object and the total count
        // before the paging and sort overrides below are applied.
        Properties navigationProp=FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
        // Explicit paging from PAGE_CRITERIA overwrites whatever start values getNavigationInfo
        // produced; getLong throws if rangeValue or startValue is missing.
        if(jsonData.has("PAGE_CRITERIA"))
        {
            JSONObject pageData=jsonData.getJSONObject("PAGE_CRITERIA");
            navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
            navigationProp.put("start_value",pageData.getLong("startValue"));
        }
        if(jsonData.has("SORT_DATA"))
        {
        	JSONObject sortObject=jsonData.getJSONObject("SORT_DATA");
        	navigationProp.put("sort_column",sortObject.get("column_value").toString());
        	// The boolean isAscSorted is turned into the SQL-style keyword ASC or DESC.
        	navigationProp.put("sort_order",sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
        }
        // Called after the overrides, and the start values are only read back from navigationProp
        // afterwards, so whatever this call leaves in the properties decides the page that is cut.
        FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
        
        int startValue=navigationProp.get("start_value")!=null ? Integer.parseInt(navigationProp.get("start_value").toString()) :0;
		int startRangeValue=(navigationProp.get("start_range_value")!=null) ? Integer.parseInt(navigationProp.get("start_range_value").toString()):0;
		// Exclusive end of the page, kept one past the last 1-based index. Example: count 10,
		// startValue 6, range 5 gives 11, which is not above 10, so 11 is used and subList(5, 10)
		// returns items 6 to 10. With count 10, startValue 8, range 5 the sum 13 exceeds 10, so
		// count+1 = 11 clamps the end and items 8 to 10 are returned.
		int endPageRange=(startRangeValue+startValue> count) ? count+1:startRangeValue+startValue;
		// When startValue is 0 or absent, the whole category list is returned unsliced.
		ArrayList<HashMap<String, Object>>  categoryListFinal=categoryList;
		
		// startValue is 1-based; cut out the requested page
		if(startValue>0)
		{
			// Copied into a new list so the page does not stay a view backed by the manager's
			// list.
			categoryListFinal = new ArrayList<>(categoryList.subList(startValue-1, endPageRange-1));
		}
        // The SELECTCOLUMN value from the table row is passed along with the column config so the
        // rows are shaped to the configured columns.
        returnListMap.put("DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList,categoryListFinal,tableRow.get("SELECTCOLUMN").toString()));
    	returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
    	
    	returnListMap.put("NavigationObject", navigationProp);
    	returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
    	
    	returnListMap.put("TABLE_METHOD",  FrameworkTableUtil.getActionsMethodList(tableID));
    
    	JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
        }


        public void getActionListConfiguration(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        ArrayList<HashMap<String,Object>> actionList = null;
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		// Any value under INITILIZE_ACTIONS selects this branch, which returns only the raw action
		// list under ACTIONS without table metadata.
		if(jsonData.has("INITILIZE_ACTIONS"))
		{
        	// Both branches fetch actions with the same argument 22L, so they draw on the same set
        	// of actions.
        	actionList = ActionManager.getInstance().getAllActions(22L);
        	returnListMap.put("ACTIONS", actionList);
		}
		else
		{
			actionList = ActionManager.getInstance().getAllActions(22L);
	        int count = actionList.size();
			Object tableID=DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:63");
	    	ArrayList<HashMap<String, Object>> tableConfigList=FrameworkTableUtil.getTableColumn(tableID);
	    	Row tableRow=FrameworkTableUtil.getTableInfo(tableID);
	        JSONObject navigationObject=null;
	        if(jsonData.has("navigationObject"))
	        {
	            navigationObject=jsonData.getJSONObject("navigationObject");
	        }
	        // Navigation info is built from the total action count, but no paging or sorting is
	        // applied in this method; the full action list goes to getConfiguredDataList.
	        Properties navigationProp=FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
	        
	        
	        returnListMap.put("DATA_LIST",FrameworkTableUtil.getConfiguredDataList(tableConfigList,actionList ,tableRow.get("SELECTCOLUMN").toString()));
	    	returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
	    	
	    	returnListMap.put("NavigationObject", navigationProp);
	    	returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
	    	
	    	returnListMap.put("TABLE_METHOD",  FrameworkTableUtil.getActionsMethodList(tableID));
			
	    }
        // Sent for both branches, so the reply has either the ACTIONS key or the table keys.
        JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
    }
	
	public void getFileTypeConfiguration(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		String searchString = null;
		// SEARCH_DATA is optional; when it is absent, searchString stays null and is passed to
		// getFileTypes as is.
		if(jsonData.has("SEARCH_DATA"))
		{
			searchString = jsonData.get("SEARCH_DATA").toString();
		}
		ArrayList<HashMap<String,Object>> fileTypeList = FileTypeManager.getInstance().getFileTypes(null,searchString);
		// Unlike the other handlers, this one replies with a JSON array of file-type maps rather
		// than a keyed object.
		JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().listToJSONArray(fileTypeList).toString());
	}
		
	public void addFileTypeConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception
		{
			AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			JSONObject jObj = new JSONObject();
			try
			{
				DataObject dObj = new WritableDataObject();
				// Only a return value of 1 counts as success; any other value gives the localized
				// invalid-file-type message.
				if(FileTypeManager.getInstance().addNewFileType(jsonData, dObj) == 1)
				{
					jObj.put("ADD_FILE_TYPE", true);
				}
				else
				{
					jObj.put("ADD_FILE_TYPE", false);
					jObj.put("FAILURE_REASON", RB.getString("fap.common.invalid.alert.filetype"));
				}
			}
			catch(Exception e)
			{
				jObj.put("ADD_FILE_TYPE", false);
				jObj.put("FAILURE_REASON",e.getMessage());
				CLIENT_LOGGER.log(Level.SEVERE, "add report Profile ", e);
			}
			JsonResponse.getInstance().sendResponse(response,jObj.toString());
		}
		
		public void toggleConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception
		{
			AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
	    	HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
			JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
	    	// SELECTED_LIST is a comma-separated list of ids; SET_STATUS true enables and false
	    	// disables; CONFIGURATION_OBJECT chooses the report or server branch. Any other value
	    	// leaves the map empty and an empty JSON object is sent.
	    	String objectMapListString = configurationObject.get("SELECTED_LIST").toString();
			Boolean toggle = configurationObject.getBoolean("SET_STATUS");
			String objectName = configurationObject.get("CONFIGURATION_OBJECT").toString();
			if(objectName.equals("report"))					//NO I18N
			{
				List<String> profileIds = Arrays.asList(objectMapListString.split(","));
				// PROFILE_TYPE defaults to -1 when the request does not carry it.
				Long reportProfileType = -1L;
				if(configurationObject.has("PROFILE_TYPE")){
					reportProfileType = configurationObject.getLong("PROFILE_TYPE");
				}
				
				ArrayList<Long> profileIdList =ReportProfileConfigurationManager.convertProfileIdToLong(profileIds);
				AuditProfileSearchQuery.AuditProfileSearchQueryBuilder builder = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SELECTED_PROFILE).reportProfileIds(profileIdList);
				// The status change is applied before the profiles are fetched and synced, so the
				// fetched details and the values pushed to servers reflect the new state.
				returnListMap.put("REPORT_PROFILE_STATUS",ReportProfileConfigurationManager.getInstance().enableDisableReportProfile(Arrays.asList(objectMapListString.split(",")),toggle,reportProfileType));  //NO I18N
				ArrayList<ReportProfile> reportDetail = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(builder.build());
				ReportProfileConfigurationManager.syncDetailsToServers(reportDetail);
				String message =null; 
				for(ReportProfile profile : reportDetail)
				{
					String name =profile.getName();
					String serverName = null;
					Long profileType = profile.getProfileType();
					Boolean isGlobal = profile.getIsGlobalProfile();
					// The message key depends on profile type (1 or 2), on the toggle direction,
					// and on whether the profile is global.
					if(profileType.equals(Long.valueOf(1)) && toggle)
					{
						message = isGlobal ? "dsp.fileaudit.auditing.global_audit_profile.enable" : "fap.auditing.server.enable_audit_profile";
					}
					else if(profileType.equals(Long.valueOf(1)) && !toggle)
					{
						message = isGlobal ? "dsp.fileaudit.auditing.global_audit_profile.disable" : "fap.auditing.server.disable_audit_profile";
					}
					else if(profileType.equals(Long.valueOf(2)) && toggle)
					{
						message = isGlobal ? "dsp.fileaudit.auditing.global_alert_profile.enable" : "fap.auditing.server.enable_alert_profile";
					}
					else if(profileType.equals(Long.valueOf(2)) && !toggle)
					{
						message = isGlobal ? "dsp.fileaudit.auditing.global_alert_profile.disable" : "fap.auditing.server.disable_alert_profile";
					}
					// Only non-global profiles have their server name looked up; for global ones,
					// or when the lookup returns null, the audit entry is written with a null
					// server name.
					if(!isGlobal)
					{
						AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(profile.getServerID());
						if(cObj != null)
						{
							serverName =  cObj.getAuditServerName();
						}
					}
					InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, message, null,  name, serverName, null, "DATASECURITY PLUS",request);
				}
			}
			else if(objectName.equals("server"))
			{
				List<String> arrayList = Arrays.asList(objectMapListString.split(","));
				for(String serverID : arrayList)
				{
					// Long.parseLong throws NumberFormatException on any non-numeric id, which
					// ends the loop and leaves the method without a reply.
					AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(Long.parseLong(serverID));
					if(toggle)
					{
						// Status 1 is treated as success, -2 takes the branch that uses the
						// license-limit message keys, and any other value is a generic failure.
						int status = cObj.enableFileServer();
						if(status == 1)
						{
							returnListMap.put("SERVER_AUDIT_STATUS", RB.getString("fap.config.server.server_auditing_enabled_success"));
							InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.server.enable_server", null, null, cObj.getAuditServerName() , cObj.getDomainName() , "DATASECURITY PLUS",request);
						}
						else if(status == -2)
						{
							returnListMap.put("SERVER_AUDIT_FAILURE_STATUS",RB.getString("fap.config.server.server_auditing_enabled_failure_license_limit"));
							// For machine type 13 the failure text just set is replaced by a
							// different message key.
							if(cObj.getMachineType()==13)
							returnListMap.put("SERVER_AUDIT_FAILURE_STATUS",RB.getString("dsp.fileaudit.netapp.server_auditing_enabled_failure_license_limit"));
							InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.server.enable_server_licence_limit", null, null, cObj.getAuditServerName() , cObj.getDomainName() , "DATASECURITY PLUS",request);
						}
						else
						{
							returnListMap.put("SERVER_AUDIT_FAILURE_STATUS",RB.getString("fap.config.server.server_auditing_enabled_failure"));
							InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.server.enable_server_fail", null, null, cObj.getAuditServerName() , cObj.getDomainName() , "DATASECURITY PLUS",request);
						}
					}
					else
					{
						int status = cObj.disableFileServer();
						if(status == 1)
						{
							returnListMap.put("SERVER_AUDIT_STATUS",RB.getString("fap.config.server.server_auditing_disabled_success"));
							InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.server.disable_server", null, null, cObj.getAuditServerName() , cObj.getDomainName() , "DATASECURITY PLUS",request);
						}
						else
						{
							returnListMap.put("SERVER_AUDIT_FAILURE_STATUS",RB.getString("fap.config.server.server_auditing_disabled_failure"));
							InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL,"fap.auditing.server.disable_server_fail" , null, null, cObj.getAuditServerName() , cObj.getDomainName() , "DATASECURITY PLUS",request);
						}
					}
					// These keys, and the status keys above, are overwritten for each server, so
					// with several ids the reply shows the last server's values. A success key
					// from one server and a failure key from another can both be present.
					returnListMap.put("isEnabled", cObj.isEnabled());
					returnListMap.put("statusDisplayText",cObj.getStatus().toString());
				}
			}
			JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(returnListMap));
		}

	}
