/*
 * Serves the schedule-report screens over HTTP. Each public method reads a JSON string from the
 * DATA_OBJECT request parameter, calls the shared schedule handler or the schedule UI handler, and
 * writes a JSON reply. The listing method builds the table configuration, paging and sort data,
 * and the presence of scheduleID switches it between a module's schedules and the reports
 * generated for one schedule. Saving, enabling or disabling, and deleting also record an internal
 * audit entry for success or failure. On the success paths an audit failure is only logged, so it
 * cannot change the reply. The single instance comes from getInstance, and the handler and logger
 * are static fields that every request shares.
 */
package com.calvodex.datasecurityplus.api.handler.scheduleReports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calvodex.datasecurityplus.api.handler.scheduleReports.objects.Message;
import com.calvodex.datasecurityplus.api.handler.scheduleReports.objects.ScheduleReport;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.schedule.component.ServerHandlerFactory;
import com.calvodex.dsp.schedule.functions.Handler;
import com.calvodex.dsp.schedule.functions.ScheduleHandler;
import com.calvodex.dsp.schedule.functions.ScheduleModuleUtil;
import com.calvodex.dsp.schedule.functions.ScheduleUIHandler;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ScheduleReportRestHandler {

	private ScheduleReportRestHandler () {

	}

	/**
	 * Marked volatile so the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile ScheduleReportRestHandler instance = null;

	/**
	 * The first null check skips the lock once the instance exists. The second check, inside the
	 * lock, makes two threads racing on the first call create only one instance.
	 */
	public static ScheduleReportRestHandler getInstance () {
        if (instance == null) {
            synchronized (ScheduleReportRestHandler.class) {
                if (instance == null)
                    instance = new ScheduleReportRestHandler();
            }
        }
        return instance;
    }


    /**
     * Created once when the class loads and reused by every request in this class.
     */
    private static Handler scheduleHandler = ScheduleHandler.getInstance();
    private static Logger logger = Logger.getLogger("ScheduleReportLogger");

    /**
     * Sends whatever the handler builds from a null input, giving the client a new, unsaved
     * schedule object to fill in.
     */
    public void getNewScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
         JsonResponse.getInstance().sendObjectAsJsonResponse(response, scheduleHandler.createObject(null));
    }

	/**
	 * Builds a ScheduleReport holding the table configuration, paging, actions and rows. Any
	 * exception inside the try is caught and its message stored on the report. The JSON is written
	 * in every case, so a failed request still returns whatever fields were set before the
	 * failure.
	 */
	public void getScheduleReportsList(HttpServletRequest request, HttpServletResponse response) throws Exception{
	
		ScheduleReport incidentReport=new ScheduleReport();
		PrintWriter writer=response.getWriter();
		// FAIL_ON_EMPTY_BEANS is turned off so that any nested object with no serializable
		// properties is written as an empty object instead of aborting serialization.
		ObjectMapper mapper=new ObjectMapper();
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try{

			// A missing parameter becomes an empty object, which then fails the module check below
			// and returns an error message instead of throwing out of the method.
			JSONObject jsonData=(request.getParameter("DATA_OBJECT")==null)?new JSONObject():new JSONObject(request.getParameter("DATA_OBJECT"));

			Object tableID;
			// The presence of scheduleID selects the generated-reports table definition. The same
			// test later chooses the count source, the default sort column and the list source, so
			// all four must stay consistent.
			if (jsonData.has("scheduleID"))
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DSPEmberTableDetails:EmberTableID:SCH_3");
			else
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DSPEmberTableDetails:EmberTableID:SCH_2");

			JSONObject navigationObject = null;
			JSONObject sortData = new JSONObject();
           if(jsonData.has("navigationObject")){
			navigationObject=jsonData.getJSONObject("navigationObject");
		  } 

			JSONObject searchObject = new JSONObject();
			ArrayList<HashMap<String, Object>> tableConfigList=FrameworkTableUtil.getTableColumn(tableID);
			// Search criteria are optional. When they are absent, the empty searchObject is still
			// passed to the count and list calls below.
			if(jsonData.has("searchObject")){
				searchObject=jsonData.getJSONObject("searchObject");
				FrameworkTableUtil.getSearchMap(searchObject,tableConfigList);
			}

			// Module is required even in the scheduleID branch, because moduleId is resolved
			// before the branches split.
			if(!jsonData.has("module")){
				throw new Exception("Module not found in params");
			}

			Long moduleId = ScheduleModuleUtil.getModuleId(jsonData.get("module").toString());
			Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
			int count;
			if (jsonData.has("scheduleID")){
				count = ScheduleHandler.getInstance().getGeneratedReportCount(jsonData.getLong("scheduleID"), searchObject);
			} else 
			count =ScheduleHandler.getInstance().getCount(moduleId, searchObject);
			// A negative count is clamped to zero before paging is computed, so a value of -1
			// becomes 0.
			count = count < 0 ? 0 : count;

			// The range choices come from navigation info computed with a null navigation object,
			// which is the default view. They are then placed into the properties computed from
			// the client's own navigation state, so the current position follows the request while
			// the range list does not.
			ArrayList<Properties> rangeList = (ArrayList<Properties>) FrameworkTableUtil.getNavigationInfo(tableID,null,count).get("range_list");
			Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID,navigationObject,count);
			FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
			navigationProp.put("range_list",rangeList);
	
			SortColumn sortCol = null;
			// SORT_DATA must contain column_value and isAscSorted, or a JSONException is caught
			// below. isAscSorted true gives "ASC". The column and order are echoed back in
			// navigationProp for the client.
			if(jsonData.has("SORT_DATA"))
			{
			
				sortData=jsonData.getJSONObject("SORT_DATA");
			
				String sortColumn = sortData.get("column_value").toString();
			
				String sortOrder = sortData.getBoolean("isAscSorted") ? "ASC" : "DESC";
			
				navigationProp.put("sort_column",sortColumn);
			
				navigationProp.put("sort_order",sortOrder);
			
				sortCol = getScheduleSortColumn(sortColumn,sortOrder);
			}
			// An unmapped column name makes getScheduleSortColumn return null. The fallback then
			// sorts descending (false) by schedule start time for generated reports, or by
			// last-modified time for schedules.
			if (sortCol == null) {
				if (jsonData.has("scheduleID"))
					sortCol = new SortColumn(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),false);
				else
					sortCol = new SortColumn(Column.getColumn("DspSchedule","LAST_MODIFIED_TIME"),false);
			}
			incidentReport.setNavigationProp(navigationProp);
			incidentReport.setTableActionsMethodList(FrameworkTableUtil.getActionsMethodList(tableID));
			incidentReport.setTableConfigList(tableConfigList);
			incidentReport.setTableDataActionsMethodList(FrameworkTableUtil.getDataActionsList(tableID));
			if (jsonData.has("scheduleID")){
				logger.log(Level.INFO,"Setting schedule list for ViewReports popup");
				incidentReport.setScheduleList(ScheduleUIHandler.getInstance().getGeneratedScheduleReportList(jsonData.getLong("scheduleID"), navigationObject,sortCol,searchObject));
			} else
			incidentReport.setScheduleList(ScheduleUIHandler.getInstance().getScheduleList(navigationObject,sortCol,searchObject, AuthUtil.getUserCredential().getUserId(), moduleId));
			// Reads back the list set just above and shapes it using the table configuration and
			// the table row's SELECTCOLUMN value.
			incidentReport.setIncidentDataList(FrameworkTableUtil.getConfiguredDataList(tableConfigList,incidentReport.getScheduleList(),tableRow.get("SELECTCOLUMN").toString()));	

		}catch(Exception ex){
			incidentReport.setResponseMessage(ex.getMessage());
			ex.printStackTrace();
		}
		// Pretty-printed JSON is written straight to the response writer, which is then flushed
		// and closed.
		String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(incidentReport);
		writer.print(json);
		writer.flush();
		writer.close();
	}

	/**
	 * Maps four client column names, matched case-insensitively, to database columns. Any other
	 * name, or a null argument, returns null. The order is ascending unless sortOrder equals
	 * "desc" ignoring case, so "ASC" gives true and "Desc" gives false.
	 */
	public SortColumn getScheduleSortColumn(String sortColumn, String sortOrder) {
		SortColumn sortCol = null;
		if(sortColumn!=null && sortOrder!=null)
		{
			boolean sortbool= !sortOrder.equalsIgnoreCase("desc");
			if(sortColumn.equalsIgnoreCase("SCHEDULE_NAME"))
				sortCol = new SortColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"), sortbool);
			else if(sortColumn.equalsIgnoreCase("MODIFICATION_TIME"))
				sortCol = new SortColumn(Column.getColumn("DspSchedule","LAST_MODIFIED_TIME"), sortbool);
			else if(sortColumn.equalsIgnoreCase("DIRECTORY_NAME"))
				sortCol = new SortColumn(Column.getColumn("DSPSchedulerAuditMapping","DIRECTORY_NAME"), sortbool);
			else if(sortColumn.equalsIgnoreCase("SCHEDULE_START_TIME"))
				sortCol = new SortColumn(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"), sortbool);
		}
		return sortCol;
	}

	/**
	 * Parses DATA_OBJECT twice: once as a JSONObject to get the module name, and once with Jackson
	 * into a Schedule, ignoring properties the class does not declare.
	 */
	public void saveScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Message responseMessage = new Message();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {

			String scheduleJson = request.getParameter("DATA_OBJECT");
			JSONObject jsonData = new JSONObject(scheduleJson);

			Long moduleId = ScheduleModuleUtil.getModuleId(jsonData.get("module").toString());

			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			Schedule schedule = objectMapper.readValue(scheduleJson, Schedule.class);
			// The module id resolved from the module name replaces whatever module id the JSON
			// bound into the Schedule.
			schedule.setModuleId(moduleId);
			String storagePath = schedule.getStorage().getStoragePath().trim();
			// Forward slashes are turned into backslashes so that one set of checks covers both
			// separator styles. For example, "a/../b" becomes "a\..\b".
			String separatorPath = storagePath.replace('/', '\\');
			// The index of "..\" is rejected when it falls at positions 0 to 2. This catches paths
			// that start with "..\" or have up to two characters before it, such as "\..\x" or
			// "C:..\x".
			int checkIndex = separatorPath.indexOf("..\\");
			// Name and description are each limited to 145 characters and are checked in order, so
			// only the first failing check's message is returned. A null name, description or
			// storage path throws, is caught below, and is reported as a failure.
			if (schedule.getScheduleName().length() > 145) {
				throw new Exception(rb.getString("dsp.schedule_name.maxlength_error"));
			} else if (schedule.getDescription().length() > 145) {
				throw new Exception(rb.getString("dsp.description.maxlength_error"));
			} else if ((checkIndex >= 0 && checkIndex < 3) || separatorPath.contains("\\..\\") || separatorPath.endsWith("\\..") || separatorPath.equals(".."))  {
				// parent-directory segments are not allowed in the storage path
				throw new Exception(rb.getString("dsp.schedule_storage.path_format_error"));
			}

			// isUpdate selects update or insert. Status 1 is set only after the handler call
			// returns without throwing.
			if (schedule.isUpdate()) {
				scheduleHandler.updateObject(schedule);
				responseMessage.setResponseMessage(rb.getString("fap.schedule.report_update_success"));
			} else {
				scheduleHandler.saveObject(schedule);
				responseMessage.setResponseMessage(rb.getString("fap.schedule.report_create_success"));
			}
			responseMessage.setStatus(1L);
			
			// The audit call sits in its own try so that a failure to record it cannot turn a
			// completed save into a failure reply.
			try {
				String reportName = schedule.getScheduleName();
				Boolean isUpdate = schedule.isUpdate();
				String auditMessage = (isUpdate) ? "dsp.general.schedule.update_success" : "dsp.general.schedule.create_success";
				Long actionType = (isUpdate) ? TechnicianActionsConstants.UPDATE : TechnicianActionsConstants.CREATE;
				Long severity = InternalAuditing.SEVERITY_ATTENTION;
				String subtarget = rb.getString("fap.FAPTotalTabs.FileAudit");

				// The audit subtarget defaults to the file-audit label and switches to file
				// analysis when moduleId equals that module's ordinal.
				if (moduleId == ScheduleModuleUtil.modules.fileAnalysis.ordinal()) {
					subtarget = rb.getString("fap.FAPTotalTabs.FileAnalysis");
				}

				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,severity,actionType , auditMessage, subtarget,reportName,null,null,"DATASECURITY PLUS",request);
			} catch(Exception ex) {
				logger.log(Level.WARNING ,"Exception occcured while logging user action" + ex.getMessage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			responseMessage.setStatus(0L);
			responseMessage.setResponseMessage(ex.getMessage());
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
			InternalAuditing.SEVERITY_CRITICAL,
			TechnicianActionsConstants.UPDATE_FAIL,
			"dsp.general.schedule.create_update_fail",null,null,null,null,"DATASECURITY PLUS",request);
		}
		JsonResponse.getInstance().sendObjectAsJsonResponse(response, responseMessage);
	}

	/**
	 * Adds the current user's ID to the request JSON before passing it to the server handler
	 * chosen by module name. The object that handler creates is returned as is.
	 */
	public void getCategoriesForServer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		jsonData.put("userID", AuthUtil.getUserCredential().getUserId());
		Object server = ServerHandlerFactory.getInstance(jsonData.get("module").toString()).createObject(jsonData);
		JsonResponse.getInstance().sendObjectAsJsonResponse(response, server);
	}

	/**
	 * A missing DATA_OBJECT is not treated as an exception. It records a failure audit entry and
	 * replies with a Message that carries no text.
	 */
	public void enableDisableScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String jsonData = request.getParameter("DATA_OBJECT");
		Message responseMessage = new Message();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try{

			if(jsonData != null) {
				JSONObject jsonDataObject=new JSONObject(jsonData);
				// STATUS true enables the schedule and false disables it. The reply message is
				// chosen only after this call returns.
				ScheduleHandler.getInstance().enableDisableScheduler(jsonDataObject.getLong("SCHEDULE_ID"),jsonDataObject.getBoolean("STATUS"));
				String enableOrDisable = (jsonDataObject.getBoolean("STATUS"))?"enabled":"disabled";
				if (enableOrDisable.equalsIgnoreCase("enabled")) {
					responseMessage.setResponseMessage(rb.getString("fap.schedule.enable_disable_success"));
				} else if (enableOrDisable.equalsIgnoreCase("disabled")) {
					responseMessage.setResponseMessage(rb.getString("fap.schedule.enable_disable_fail"));
				}

				// The schedule is fetched again only to supply its name and module to the audit
				// entry. Any failure here is logged and does not change the reply.
				try {
					Schedule schedule = (Schedule) scheduleHandler.getObject(jsonDataObject.getLong("SCHEDULE_ID"));
					String reportName = schedule.getScheduleName();

					Boolean isEnable = jsonDataObject.getBoolean("STATUS");
					String auditMessage = (isEnable) ? "dsp.general.schedule.enable_success" : "dsp.general.schedule.disbale_success";
					Long actionType = TechnicianActionsConstants.UPDATE;
					Long severity = InternalAuditing.SEVERITY_ATTENTION;
					String subtarget = rb.getString("fap.FAPTotalTabs.FileAudit");
				
					if (schedule.getModuleId() == ScheduleModuleUtil.modules.fileAnalysis.ordinal()) {
						subtarget = rb.getString("fap.FAPTotalTabs.FileAnalysis");
					}
					InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
					severity,
					actionType, auditMessage, subtarget,reportName,null,null,"DATASECURITY PLUS",request);
				}catch(Exception ex){
					logger.log(Level.WARNING,"Exception occcured while logging user action" + ex.getMessage());
				}

			} else {
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
			InternalAuditing.SEVERITY_CRITICAL,
			TechnicianActionsConstants.UPDATE_FAIL,
			"dsp.general.schedule.enable_disable_fail",null,null,null,null,"DATASECURITY PLUS",request);
			}
		}
		catch(Exception ex){
			logger.info(ex.getMessage());
			// Any exception from the parse or the enable/disable call gives the localized failure
			// text and a critical audit entry.
			responseMessage.setResponseMessage(rb.getString("dsp.general.schedule.enable_disable_fail"));
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
			InternalAuditing.SEVERITY_CRITICAL,
			TechnicianActionsConstants.UPDATE_FAIL,
			"dsp.general.schedule.enable_disable_fail",null,null,null,null,"DATASECURITY PLUS",request);
		}
		JsonResponse.getInstance().sendObjectAsJsonResponse(response, responseMessage);
	}

	public void deleteScheduleReport(HttpServletRequest request, HttpServletResponse response) throws Exception{

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Message responseMessage = new Message();
		try {
			JSONObject jsonData=new JSONObject(request.getParameter("DATA_OBJECT"));
			
			String reportName = null;
			String module = null;
			Boolean isDeleteSuccess = Boolean.FALSE;
			// The schedule is looked up before deletion so the audit entry can carry its name and
			// module. If the lookup fails, both stay null and the deletion still goes ahead.
			try{
				Schedule schedule = (Schedule) scheduleHandler.getObject(jsonData.getLong("schedule_id"));
				reportName = schedule.getScheduleName();
				module = rb.getString("fap.FAPTotalTabs.FileAudit");
				if(schedule.getModuleId() == ScheduleModuleUtil.modules.fileAnalysis.ordinal()) {
					module = rb.getString("fap.FAPTotalTabs.FileAnalysis");
				}
			}catch(Exception ex){
				logger.log(Level.WARNING,"Exception occcured while logging user action" + ex.getMessage());
			}

			// The handler's result is cast to Boolean. True sets the message and the success flag.
			// False leaves the message unset and records a delete-fail audit entry.
			if ((Boolean)	
			scheduleHandler.deleteObject(jsonData.getLong("schedule_id"))) {	
				responseMessage.setResponseMessage("fap.risk_assessment.schedule_deleted_successfully");
				isDeleteSuccess = Boolean.TRUE;
			}
			if(isDeleteSuccess) {
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
			InternalAuditing.SEVERITY_ATTENTION,
			TechnicianActionsConstants.DELETE,
			"dsp.general.schedule.delete_success",module,reportName,null,null,"DATASECURITY PLUS",request);
				} else {
					InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
			InternalAuditing.SEVERITY_CRITICAL,
			TechnicianActionsConstants.DELETE_FAIL,
			"dsp.general.schedule.delete_fail",null,null,null,null,"DATASECURITY PLUS",request);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
				logger.info(ex.getMessage());
				responseMessage.setResponseMessage(ex.getMessage());
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.GENERAL_MODULE,
			InternalAuditing.SEVERITY_CRITICAL,
			TechnicianActionsConstants.DELETE_FAIL,
			"dsp.general.schedule.delete_fail",null,null,null,null,"DATASECURITY PLUS",request);
		   }
		   JsonResponse.getInstance().sendObjectAsJsonResponse(response, responseMessage);
	}

	/**
	 * Loads the schedule by schedule_id and sets that same id on the returned object so the client
	 * receives it, then sends the object. A lookup or parse error instead puts the exception text
	 * on the Message.
	 */
	public void editScheduleReport(HttpServletRequest request, HttpServletResponse response)throws Exception{

		Message responseMessage = new Message();
		try {

			JSONObject jsonData=new JSONObject(request.getParameter("DATA_OBJECT"));
			Schedule schedule = (Schedule) scheduleHandler.getObject(jsonData.getLong("schedule_id"));
			schedule.setSchedule_id(jsonData.getLong("schedule_id"));
			JsonResponse.getInstance().sendObjectAsJsonResponse(response, schedule);

		}catch(Exception exp) {

			logger.info(exp.getMessage());
			responseMessage.setResponseMessage(exp.getMessage());
		}

		JsonResponse.getInstance().sendObjectAsJsonResponse(response, responseMessage);
	}

}
