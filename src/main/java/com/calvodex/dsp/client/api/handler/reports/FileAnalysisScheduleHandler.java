/*
 * Serves the HTTP requests behind the report schedule screens and returns each result as JSON
 * through JsonResponse. Most methods parse a JSON string from the DATA_OBJECT parameter, pass the
 * work to SchedulerHandler and the frequency and mail helpers, and put the results in a map. The
 * class is a lazily created singleton with no instance fields, so its methods share only the
 * static logger. Enabling or disabling, deleting and saving also write a success or failure entry
 * through InternalAuditing. Most methods catch exceptions, log them and still send whatever the
 * map holds.
 */
package com.calvodex.dsp.client.api.handler.reports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.reports.scheduler.MailHandler;
import com.calvodex.fap.reports.scheduler.ScheduleConstants;
import com.calvodex.fap.reports.scheduler.ScheduleMickeyHandler;
import com.calvodex.fap.reports.scheduler.SchedulerHandler;
import com.calvodex.fap.reports.scheduler.frequency.FrequencyManager;
import com.calvodex.fap.reports.scheduler.frequency.Hourly;
import com.calvodex.fap.reports.scheduler.frequency.OneTime;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FileAnalysisScheduleHandler{
	
	private static Logger logger = Logger.getLogger("ScheduleReportLogger");
	/**
	 * volatile is required for the double-checked locking below, so another thread never sees a
	 * reference to a partly constructed instance.
	 */
	private static volatile FileAnalysisScheduleHandler instance = null;
	
	   /**
	    * The first null check skips the lock once the instance exists. The second check, inside
	    * the lock, stops two threads that both passed the first check from each creating an
	    * instance.
	    */
	   public static FileAnalysisScheduleHandler getInstance() {
	        if (instance == null) {
	            synchronized (FileAnalysisScheduleHandler.class) {
	                if (instance == null) {
	                    instance = new FileAnalysisScheduleHandler();
	                }
	            }
	        }
	        return instance;
	    }

	
	/**
	 * Being private, the constructor makes getInstance the only way to get a handler.
	 */
	private FileAnalysisScheduleHandler() {
		
	}
    /**
     * Sends the default values for creating a new schedule.
     */
    public void CreateScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Map messageMap = new HashMap();
            // Frequency defaults go in first, so the fixed fields put afterwards replace any
            // default with the same key.
            messageMap.putAll(FrequencyManager.getInstance().getDefaultValues());
                messageMap.put(ScheduleConstants.schedule_name.name(), "");
                messageMap.put(ScheduleConstants.description.name(), rb.getString("fap.audit.schedule_description"));
                // The path is built from the server.dir system property. With server.dir=/opt/app
                // on Unix it becomes /opt/app/webapps/fap/schedule-reports/. If the property is
                // unset, string concatenation makes the path start with "null".
                String fileStoragePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "fap" + File.separator + "schedule-reports" + File.separator;
                messageMap.put(ScheduleConstants.storagePath.name(), fileStoragePath);
                messageMap.put(ScheduleConstants.fileFormat.name(), "PDF");
            logger.info("Sending create schedule report module  ");
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
        } catch (Exception ex) {
            // On an exception here nothing is written to the response; the message is only logged.
            logger.info(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Sends the details of an existing schedule for modification.
     */
    public void ModifyScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The map is created outside the try, so whatever was gathered before an exception is
        // still sent at the end.
        Map messageMap = new HashMap();
        try {
            JSONObject dataObject = new JSONObject(request.getParameter("DATA_OBJECT"));
            messageMap.putAll(FrequencyManager.getInstance().getDefaultValues());
            // getLong throws if SCHEDULE_ID is absent. The catch then leaves only the frequency
            // defaults in the response.
            long schedule_id = dataObject.getLong("SCHEDULE_ID");
            long scheduler_id = SchedulerHandler.getFAPSChedulerId(schedule_id);
            long scheduler_user_id = SchedulerHandler.getFAPSChedulerUserId(schedule_id);
            Row calendarRow = SchedulerHandler.getCalendarObject(schedule_id);
            Row periodicRow = ScheduleMickeyHandler.getPeriodicRow(schedule_id);
            // Frequency kind is tested in order: a calendar row first, then a periodic row read as
            // hourly, otherwise one-time. Each getter gets the current map and its result is
            // merged back.
            if (calendarRow != null) {
                messageMap.putAll(FrequencyManager.getInstance().getObject(SchedulerHandler.getCalendarObject(schedule_id), messageMap));
            } else if (periodicRow != null) {
                messageMap.putAll(new Hourly().getDetails(schedule_id, messageMap));
            } else {
                messageMap.putAll(new OneTime().getDetails(schedule_id, messageMap));
            }
            SchedulerHandler.SetFapschedulerDetails(schedule_id, messageMap);
            // Mail settings are looked up by the scheduler id, not by the schedule id used above.
            messageMap.putAll(MailHandler.getMailProperties(scheduler_id));
        } catch (Exception ex) {
            logger.info(ex.getMessage());
            ex.printStackTrace();
        }
        // This reply is serialized with ServerUtil, while the other methods use APIUtil.
        JsonResponse.getInstance().sendResponse(response, ServerUtil.getInstance().mapToJSONString(messageMap));
    }

    /**
     * Enables or disables schedule report .
     */
    public void enableDisableReportScheduler(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // When DATA_OBJECT is absent nothing is changed and an empty map is sent.
        String jsonData = request.getParameter("DATA_OBJECT");
        
        HashMap messageMap = new HashMap();
        try{
        if (jsonData != null) {
            JSONObject jsonDataObject = new JSONObject(jsonData);
            // The status is changed before the name lookup and the audit entry. If either of those
            // throws, the catch reports ERROR true and a failure audit entry even though the
            // status has already been changed.
            SchedulerHandler.enableDisableScheduler(jsonDataObject.getLong("SCHEDULE_ID"), jsonDataObject.getBoolean("STATUS"));
            String scheduleName = SchedulerHandler.getScheduleName(jsonDataObject.getLong("SCHEDULE_ID"));
            // This label for the audit text is picked from the same STATUS flag used for the
            // update.
            String enableOrDisable = jsonDataObject.getBoolean("STATUS") ? "enabled" : "disbaled";
            messageMap.put("MESSAGE", " Successfully updated the Profile");
            messageMap.put("ERROR", false);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.schedule.enable_disable_success", enableOrDisable, scheduleName, null, null, "DATASECURITY PLUS", request);
        }
        }catch(Exception ex){
        	// The exception's localized message goes straight to the client as MESSAGE.
        	messageMap.put("MESSAGE",ex.getLocalizedMessage());
            messageMap.put("ERROR",true);
        	logger.info(ex.getMessage());
        	InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.schedule.enable_disable_fail", null, null, null, null, "DATASECURITY PLUS", request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
    }

    /**
     * deletes the corresponding schedule report.
     */
    public void DeleteScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap messageMap = new HashMap();
        try {
            JSONObject dataObject = new JSONObject(request.getParameter("DATA_OBJECT"));
            // The name is read before the delete, so the success audit entry can still name the
            // schedule.
            String scheduleName = SchedulerHandler.getScheduleName(dataObject.getLong("SCHEDULE_ID"));
            SchedulerHandler.deleteScheduler(dataObject.getLong("SCHEDULE_ID"));
            messageMap.put("MESSAGE",rb.getString("fap.schedule.Successfully_Deleted_Reports"));
            messageMap.put("ERROR",false);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.schedule.delete_success", null, scheduleName, null, null, "DATASECURITY PLUS", request);
        } catch (Exception ex) {
           ex.printStackTrace();
           messageMap.put("MESSAGE",ex.getLocalizedMessage());
           messageMap.put("ERROR",true);
           logger.info(ex.getMessage());
           InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL, "fap.auditing.schedule.delete_fail", null, null, null, null, "DATASECURITY PLUS", request);

        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
    }

    /**
     * Shows the list of saved schedules of the current user.
     */
    public void GetScheduleList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	
    	// Entries are only put at the end of the try, so if an exception occurs earlier an empty
    	// object is sent.
    	HashMap usersMap = new HashMap();
    	String sortColumn = null;
    	String sortOrder = null;
    	JSONObject dataObject = null;
    	JSONObject navigationObject = null;
    	try
    	{
    		if(request.getParameter("DATA_OBJECT") != null)
        	{
        	dataObject = new JSONObject(request.getParameter("DATA_OBJECT"));
        	}
    		
    	// The column and action setup for the schedule table is found by a fixed table-details
    	// key.
    	Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:15");
    	Credential cred = AuthUtil.getUserCredential();
    	   	
		if(dataObject != null && dataObject.has("navigationObject")){
			navigationObject= new JSONObject();
			navigationObject = dataObject.getJSONObject("navigationObject");
		}
    	// Paging info comes from the request's navigationObject, or null when none was given, and
    	// the current user's total schedule count.
    	Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject,SchedulerHandler.GetTotalScheduleCount(cred.getUserId()));
    	
    	if(dataObject != null && dataObject.has("SORT_DATA")){
				JSONObject temp = (JSONObject) dataObject.get("SORT_DATA");
				// Only the part after the last '-' becomes the sort column in navigationProp. For
				// example "table-schedule_name" gives "schedule_name", and a value with no '-' is
				// kept whole. The unsplit value is still passed as sortColumn.
				String[] tempArray = temp.get("column_value").toString().split("-");
				navigationProp.put("sort_column",tempArray[tempArray.length-1]);
				navigationProp.put("sort_order", temp.getBoolean("isAscSorted") ? "ASC" : "DESC");
				sortColumn = temp.get("column_value").toString();
				sortOrder = temp.getBoolean("isAscSorted") ? "ASC" : "DESC";
		     }
    	
    		// The credential is read again here; it belongs to the same session user as cred
    		// above.
    		long userId = AuthUtil.getUserCredential().getUserId();
        	ArrayList scheduleList = SchedulerHandler.getsavedScheduleList(navigationProp,sortColumn,userId,sortOrder);
        	Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
        	FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
        	
    	
        	ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID,userId);
    		
    		usersMap.put("TABLE_CONFIG_LIST",tableConfigList);
    		usersMap.put("TABLE_METHOD",FrameworkTableUtil.getActionsMethodList(tableID));
    		usersMap.put("NavigationObject", navigationProp);
    		usersMap.put("TABLE_ACTIONS_LIST",FrameworkTableUtil.getDataActionsList(tableID));
    		usersMap.put("NavigationActionList", false);
    		// The raw schedule list is shaped into rows using the column configuration and the
    		// table's SELECTCOLUMN value.
    		usersMap.put("SCHEDULE_LIST",FrameworkTableUtil.getConfiguredDataList(tableConfigList,scheduleList,tableRow.get("SELECTCOLUMN").toString()));
    	} catch (Exception ex) {
            ex.printStackTrace();
            logger.info(ex.getMessage());
        }    
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(usersMap));
    }

    /**
     * Creates or updates a schedule from the submitted data.
     */
    public void SaveScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map messageMap = new HashMap();
        try
        {
        // This product code is passed on the success audit calls; the failure path passes the same
        // literal.
        String productCode = "DATASECURITY PLUS";
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

        long userId = AuthUtil.getUserCredential().getUserId();
        // USER_ID is taken from the session credential, and put replaces any USER_ID the client
        // sent, so the schedule is always saved for the logged-in user.
        jsonData.put("USER_ID", userId);
        String message = SchedulerHandler.createScheduler(jsonData);
        String scheduleName = jsonData.get("schedule_name").toString();
        // getBoolean throws if "update" is missing. Because createScheduler has already run, the
        // schedule is saved but the client gets the error path.
        if (jsonData.getBoolean("update"))
        {
        	InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.schedule.update", null, scheduleName, null, null, productCode, request);
        }
        else
        {
        	InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.CREATE, "fap.auditing.schedule.create", null, scheduleName, null, null, productCode, request);
        }
       
        
        messageMap.put("MESSAGE",message);
        // Success is marked with a SUCCESS key, not the ERROR key used elsewhere. The failure path
        // sets neither key, only MESSAGE.
        messageMap.put("SUCCESS",Boolean.TRUE);
        }
        catch(Exception ex){
        	logger.info(ex.getMessage());
            ex.printStackTrace();
            messageMap.put("MESSAGE",getScheduleErrorMessage(ex.getMessage()));
            String messgage = "fap.auditing.schedule.update_fail";
            // The failure audit key depends on the message: text containing "Batch entry 0 INSERT"
            // is logged as a create failure, anything else as an update failure. The action
            // constant is UPDATE_FAIL in both cases.
            if(ex.getMessage() != null && ex.getMessage().contains("Batch entry 0 INSERT"))
            	messgage = "fap.auditing.schedule.create_fail";
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, messgage, null, null, null, null, "DATASECURITY PLUS", request);
        }
       JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
        
    }
    /**
     * Turns a persistence error message into the text shown to the user. If errorMessage is null,
     * contains throws, the catch logs the trace, and null is returned.
     */
    private String getScheduleErrorMessage(String errorMessage)
    {
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    	try
    	{
    		
    	// a failed insert batch is reported as a duplicate schedule name
    	if(errorMessage.contains("Batch entry 0 INSERT")){
    			
    		return rb.getString("fap.schedule.Same_schedule_name");
    	}		
    	else
    		{
    			return errorMessage;
    		}
    	}
    	catch(Exception ex){
    		
    		ex.printStackTrace();
    		return errorMessage;
    	}
    }

}
