/*
 * Handles workgroup configuration requests: saving workgroup details, refreshing the objects of a
 * workgroup server and deleting selected workgroups. Each method parses JSON request parameters
 * and replies with JSON through JsonResponse. Refresh goes to ServerHandler, and deletion removes
 * a workgroup's source references through ModuleInitializer before asking DspWorkgroupManager to
 * delete the workgroup. One shared instance is created on first use with double-checked locking on
 * a volatile field.
 */
package com.calvodex.dsp.client.api.handler.configuration;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.domain.ServerHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspWorkgroupManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkgroupApiHandler{
	private static Logger logger = Logger.getLogger(WorkgroupApiHandler.class.getName());
	private static volatile WorkgroupApiHandler instance = null;
	
	public static WorkgroupApiHandler getInstance() {
		if (instance == null) {
			synchronized (WorkgroupApiHandler.class) {
				if (instance == null) {
					instance = new WorkgroupApiHandler();
				}
			}
		}
		return instance;
	}
	
	private WorkgroupApiHandler(){
		
	}
	
	public void saveWorkGroup(HttpServletRequest request, HttpServletResponse response) throws Exception{
		HttpSession session = request.getSession();
		HashMap<String, Object> dcPropertiesMap = new HashMap<String, Object>();
		String message = null;
   		// The login id comes from the session attribute FAP_SESSION_LOGIN_ID and is cast to Long,
   		// so a value of another type throws ClassCastException.
   		dcPropertiesMap.put("LOGIN_ID",(Long) session.getAttribute("FAP_SESSION_LOGIN_ID"));
   		JSONObject jObj = new JSONObject(request.getParameter("dcDetails"));
   		Iterator it = jObj.keys();
   		
   		String action = request.getParameter("action");
   		// equalsIgnoreCase is called on the parameter itself, so a missing action parameter throws
   		// NullPointerException.
   		boolean add = action.equalsIgnoreCase("save")?true:false;
		while(it.hasNext()){ 
			String key = (String)it.next();
			ArrayList<String> wgListArray = new ArrayList<>();
			 // Every dcDetails key except is_AUTHENTICATION_REQUIRED is stored upper-cased with
			 // its value as a string; for example, host_name becomes HOST_NAME.
			 if (!key.equals("is_AUTHENTICATION_REQUIRED")) {
			dcPropertiesMap.put(key.toUpperCase(), jObj.get(key).toString());
			 }
		  }
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		returnListMap.put("MESSAGE", message);
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}
	
	/**
	 * Without SERVER_ID nothing is refreshed and an empty JSON object is returned.
	 */
	public void refreshWorkGroupObjects(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject jsonData = new JSONObject(request.getParameter("OBJECT_DATA"));
		Long serverId = null;
		JSONObject jobj = new JSONObject();
		if(jsonData.has("SERVER_ID")) {
			serverId = jsonData.getLong("SERVER_ID");
		}
		if(serverId != null) {
			jobj.put("SERVER_ID", serverId);
		}
		JSONArray objectType = new JSONArray();
		JSONObject jObj = new JSONObject();
		// objectType holds "Users" only when isUsers is true; otherwise an empty array is passed
		// to updateServer.
		if(jsonData.has("isUsers") && jsonData.getBoolean("isUsers")) {
			objectType.put("Users");
			
		}
		if(serverId != null) {
			// The status is set to the in-progress key before the call and replaced by the
			// exception message if updateServer throws.
			jObj.put("status", "fap.server.server_object_updation_in_progress");
			try {
				ServerHandler.updateServer(jobj,objectType);
      		}catch(Exception e) {
				jObj.put("status", e.getMessage());
      		}
		}
		
		JsonResponse.getInstance().sendResponse(response, jObj.toString());
	}
	
	public void deleteWorkGroup(HttpServletRequest request, HttpServletResponse response){
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String message = null;
		ArrayList<String> notDeletedWorkGroups = new ArrayList();
		ArrayList<String> deletedWorkGroups = new ArrayList();
			try {
				JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
				String wgListString   = configurationObject.get("SELECTED_LIST").toString();
				// SELECTED_LIST is a comma-separated id list such as "4,7". Ids must not have
				// spaces around the commas, because Long.parseLong rejects them and the whole
				// request then fails.
				List<String>wgListArray = Arrays.asList(wgListString.split(","));
				for(String workgroupID : wgListArray) {
                    Long sourceID = DspSourceManager.getInstance().getSourceIDFromWorkgroupID(Long.parseLong(workgroupID));
					boolean isdeleted=false;
                    // A workgroup is deleted only after removing its source references succeeds;
                    // if that returns false, isdeleted stays false and the id is counted as not
                    // deleted.
                    if(ModuleInitializer.getInstance().deleteSourceReference(sourceID)) {
						isdeleted = DspWorkgroupManager.getInstance().deleteWorkgroup(Long.parseLong(workgroupID));
				    }
					 if(isdeleted) {
						 if(isdeleted) {
							 deletedWorkGroups.add(workgroupID);
						 }else {
							 notDeletedWorkGroups.add(workgroupID);
						 }
					 }else {
						 notDeletedWorkGroups.add(workgroupID);
					 }	
				}
				// Picks one of three messages: all deleted, none deleted, or a mixed message
				// listing both groups. For ids 4 and 7 with only 4 deleted, the mixed message gets
				// "4" and "7" as its two arguments.
				if(notDeletedWorkGroups.size()==0){
					message=rb.getString("fap.domain.all_selected_domain_deleted");
				}
				else if(deletedWorkGroups.size() == 0){
					message=rb.getString("fap.domain.no_domain_deleted_possible_reason");
				}
				else {
					StringBuilder deletedWorkgroupSB = new StringBuilder();
					for(String item : deletedWorkGroups) {
						// Items are joined with ", ", so three deleted ids 1, 2 and 3 give "1, 2,
						// 3".
						if(deletedWorkgroupSB.length() > 0) {
							deletedWorkgroupSB.append(',');
							deletedWorkgroupSB.append(' ');
						}
						deletedWorkgroupSB.append(item);
					}
					String deletedWorkgroupString = deletedWorkgroupSB.toString();
					StringBuilder notDeletedWorkgroupSB = new StringBuilder();
					for(String item : notDeletedWorkGroups) {
						if(notDeletedWorkgroupSB.length() > 0) {
							notDeletedWorkgroupSB.append(',');
							notDeletedWorkgroupSB.append(' ');
						}
						notDeletedWorkgroupSB.append(item);
					}
					String notdeletedDomainString = notDeletedWorkgroupSB.toString();
					message = rb.handleGetObject("fap.domain.few_deleted_few_not_deleted_because_reason",new String[] {deletedWorkgroupString,notdeletedDomainString});	
				}
				JSONObject returnObject = new JSONObject();
				// REMOVED is "success" when every id was deleted, "warning" when some were, and
				// "error" when none were, including an empty selection.
				returnObject.put("REMOVED",(deletedWorkGroups.size() >0)?((notDeletedWorkGroups.size() > 0)?"warning":"success"):"error");
				returnObject.put("MESSAGE",message);
				JsonResponse.getInstance().sendResponse(response, returnObject.toString());
		}catch(Exception e) {
			// Any exception, such as a bad id or missing DATA_OBJECT, is only logged, and no reply
			// is sent.
			logger.log(Level.SEVERE,"Delete DomainRestApi call Error",e);
		   }
	}
}
