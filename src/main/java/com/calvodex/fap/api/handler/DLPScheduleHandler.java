/*
 * Serves the HTTP endpoints for data-discovery scan schedules. These cover reading and saving
 * schedule definitions, paging through schedule lists and execution history, enabling, disabling,
 * deleting and stopping schedules, browsing sub-folders of scan targets, tuning the scan thread
 * count, and triggering rescans of a server, share or instance. Each public method that needs
 * input reads a JSON string from the DATA_OBJECT request parameter, hands the work to the static
 * DLP and framework utilities, and writes a JSON reply through JsonResponse. Saves, status
 * changes, deletes and rescans report an ExecutionStatus of SUCCESS or FAILURE with a
 * statusMessage, and most of them also record a technician action through InternalAuditing. The
 * class keeps no fields beyond the logger and the singleton reference, so everything a request
 * needs lives in local variables.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.LicenseUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.dsp.riskanalysis.schedule.automatic.AutomaticScheduleHandler;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.datasearch.DataSearchHandler;
import com.calvodex.fap.common.server.dlp.DLPExecutionTask;
import com.calvodex.fap.common.server.dlp.DLPScanTask;
import com.calvodex.fap.common.server.dlp.DLPScheduleCreationHandler;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;
import com.calvodex.fap.reports.scheduler.frequency.FrequencyManager;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DLPScheduleHandler {
	private static Logger logger = Logger.getLogger(DLPScheduleHandler.class.getName());
	/**
	 * Volatile so that a thread seeing a non-null reference in the unsynchronized first check also
	 * sees the fully constructed object.
	 */
	private static volatile DLPScheduleHandler instance = null;

	/**
	 * Lazily creates the singleton with double-checked locking. The outer check avoids taking the
	 * class lock once the instance exists, and the inner check stops two threads that both passed
	 * the outer check from each constructing one.
	 */
	public static DLPScheduleHandler getInstance() {
		if (instance == null) {
			synchronized (DLPScheduleHandler.class) {
				if (instance == null) {
					instance = new DLPScheduleHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain the handler.
	 */
	private DLPScheduleHandler() {
	}

	/**
	 * Answers the schedule editor. With a SCHEDULE_ID it returns the stored details of that
	 * schedule plus the current instance table; without one it returns defaults for a new
	 * schedule. DATA_OBJECT must be present and hold a JSON object, otherwise the JSONObject
	 * constructor throws and the exception leaves this method.
	 */
	public void getScheduleDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = null;
		Long scheduleID = null;
		if (jsonData.has("SCHEDULE_ID")) {
			scheduleID = jsonData.getLong("SCHEDULE_ID");
			// The cast requires the util to return a HashMap at runtime, because the instance
			// table is put into the same map right after.
			resultMap = (HashMap) DLPScheduleUtil.getScheduleDetails(scheduleID);
			HashMap<Object, Object> instanceTable = MSSQLHandler.getInstance().getInstanceTableForPopup();
			resultMap.put("INSTANCE_TABLE", instanceTable);
		} else {
			resultMap = getNewScheduleDetails(jsonData);
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}
	
	/**
	 * Builds the form for a schedule that does not exist yet: a localized default name and
	 * description, an empty SCHEDULE_ID, the policy and instance tables for the pickers, and the
	 * frequency defaults. Any exception is printed and swallowed, so the caller gets whatever keys
	 * were put before the failure instead of an error.
	 */
	private HashMap<Object, Object> getNewScheduleDetails(final JSONObject jsonData) {
		HashMap<Object, Object> returnListMap = new HashMap<>();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			returnListMap.put("SCHEDULE_NAME", rb.getString("fap.risk_analysis.schedule.data_discovery_schedule1"));
			returnListMap.put("SCHEDULE_ID", "");
			returnListMap.put("DESCRIPTION", rb.getString("fap.risk_analysis.schedule.description"));
			HashMap<Object, Object> policyTable = PolicyHandler.getInstance().getPolicyTableForPopup();
			HashMap<Object, Object> instanceTable = MSSQLHandler.getInstance().getInstanceTableForPopup();
			returnListMap.put("INSTANCE_TABLE", instanceTable);
			returnListMap.put("POLICY_TABLE", policyTable);
			returnListMap.put("SHARE_STR", "test");
			returnListMap.put("SCAN_FREQUENCY_DETAILS", " ");
			returnListMap.put("IS_INCREMENTAL_SCAN", false);
			returnListMap.put("SCAN_EXCEPTION_DETAILS", " ");
			// Added last, so any key the frequency defaults share with the entries above replaces
			// them.
			returnListMap.putAll(FrequencyManager.getInstance().getDefaultValues());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return returnListMap;
	}

	/**
	 * Returns one page of the run history of a schedule, shaped by the table configuration stored
	 * under the RA_7 ember table id. The full history is loaded first, its size drives the
	 * navigation info, and the page is then cut out in memory.
	 */
	public void getExecutionHistoryTable(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_7");
		Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
		// Stays null when SCHEDULE_ID is absent, and null is passed on to the history lookup as
		// is.
		Long scheduleId = null;
		if (jsonData.has("SCHEDULE_ID")) {
			scheduleId = jsonData.getLong("SCHEDULE_ID");
		}
		ArrayList<HashMap<String, Object>> executionHistory = DLPScheduleUtil.getExecutionHistory(scheduleId);
		HashMap<Object, Object> returnListMap = new HashMap<>();

		int count = executionHistory.size();
		JSONObject navigationObject = null;
		if (jsonData.has("navigationObject")) {
			navigationObject = jsonData.getJSONObject("navigationObject");
		}

		Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
		// Explicit page criteria from the client override the start row and page size that
		// getNavigationInfo computed. They are set before getNavigationActionInfo so that call
		// sees them.
		if (jsonData.has("PAGE_CRITERIA")) {
			JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
			navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
			navigationProp.put("start_value", pageData.getLong("startValue"));
		}
		FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
		int startValue = (int) navigationProp.get("start_value");

		// start_value is 1-based, and the end is exclusive in the same numbering, clamped to count
		// + 1. With 25 rows, start 11 and range 10, the end is 21 and subList(10, 20) yields rows
		// 11 to 20. With 15 rows, the sum 21 exceeds 15, so the end becomes 16 and subList(10, 15)
		// yields rows 11 to 15.
		int endPageRange = (((int) navigationProp.get("start_range_value") + startValue) > count)? count + 1 : (int) navigationProp.get("start_range_value") + startValue;
		// A start value of 0 or less leaves the whole list unsliced.
		if (startValue > 0) {
			// Copied into a new ArrayList because subList is only a view backed by the full list.
			executionHistory = new ArrayList<HashMap<String, Object>>(executionHistory.subList(startValue - 1, endPageRange - 1));
		}
		navigationProp.put("TABLE_NAME", "ExecutionHistory");
		// The SELECTCOLUMN value of the stored table row is passed to the formatter together with
		// the column configuration and the page of rows.
		returnListMap.put("DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, executionHistory, tableRow.get("SELECTCOLUMN").toString()));
		returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
		returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
		returnListMap.put("NavigationObject", navigationProp);
		returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * Asks the execution task to stop the given schedule and answers STATUS success whenever the
	 * stop call returns. An exception from that call leaves the method before any reply is
	 * written, and an absent SCHEDULE_ID is passed on as null.
	 */
	public void stopSchedule(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		Long scheduleId = null;
		if (jsonData.has("SCHEDULE_ID")) {
			scheduleId = jsonData.getLong("SCHEDULE_ID");
		}
		DLPExecutionTask.stopExecution(scheduleId);
		HashMap<Object, Object> returnListMap = new HashMap<>();
		returnListMap.put("STATUS", "success");
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * Reports the stored scan thread count and needs no request data.
	 */
	public void getScanConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		Integer count = DLPScheduleUtil.getScanThreadCount();
		HashMap<Object, Object> returnListMap = new HashMap<>();
		returnListMap.put("NO_OF_THREADS", count);
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * Saves a new scan thread count in two places: the data search settings first, then the DLP
	 * scan settings. When NO_OF_THREADS is absent, both updates receive null. If the first update
	 * throws, the second never runs and no reply is written here.
	 */
	public void saveScanConfiguration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		Integer noOfThreads = null;
		if (jsonData.has("NO_OF_THREADS")) {
			noOfThreads = jsonData.getInt("NO_OF_THREADS");
		}
		DataSearchHandler.updateNoOfThreadsCount(noOfThreads);
		DLPScheduleUtil.updateScanThreadCount(noOfThreads);
		HashMap<Object, Object> returnListMap = new HashMap<>();
		returnListMap.put("STATUS", "success");
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * Returns the running-status map built by the execution task for the given schedule, passing
	 * null when SCHEDULE_ID is absent.
	 */
	public void getScheduleRunningStatus(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		Long scheduleId = null;
		if (jsonData.has("SCHEDULE_ID")) {
			scheduleId = jsonData.getLong("SCHEDULE_ID");
		}
		HashMap<Object, Object> returnListMap = DLPExecutionTask.getScheduleRunningStatus(scheduleId);
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * Lists the sub-folders of one folder in a scan target. The target is chosen by whichever of
	 * ONEDRIVE, SHAREPOINT, EXCHANGE or FILE_SERVER is present, checked in that order, so only the
	 * first match is used. When none is present, the list stays empty and the reply is an empty
	 * JSON array.
	 */
	public void getShareSubFolder(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		ArrayList<HashMap<String, Object>> returnListMap = new ArrayList<>();
		Long scheduleId = null;
		HashMap<String, Object> detailMap = new HashMap<>();
		if (jsonData.has("ONEDRIVE")) {
			JSONObject oneDrive = jsonData.getJSONObject("ONEDRIVE");
			Long onedriveId = 0L;
			String userId = "";
			// SCHEDULE_ID and FOLDER_ID are required inside the nested object, and getLong throws
			// JSONException when SCHEDULE_ID is missing. ONEDRIVE_ID and ID go together: without
			// ONEDRIVE_ID the call gets 0 and an empty user id, and ID is read only when
			// ONEDRIVE_ID exists.
			scheduleId = oneDrive.getLong("SCHEDULE_ID");
			String id = oneDrive.get("FOLDER_ID").toString();
			if (oneDrive.has("ONEDRIVE_ID")) {
				onedriveId = oneDrive.getLong("ONEDRIVE_ID");
				userId = oneDrive.get("ID").toString();
			}
			returnListMap = DLPExecutionTask.getOnedriveSubFolder(scheduleId, onedriveId, id, userId);

		} else if (jsonData.has("SHAREPOINT")) {
			// Same key layout as the ONEDRIVE branch, routed to the SharePoint lookup.
			JSONObject sharePoint = jsonData.getJSONObject("SHAREPOINT");
			Long onedriveId = 0L;
			String userId = "";
			scheduleId = sharePoint.getLong("SCHEDULE_ID");
			String id = sharePoint.get("FOLDER_ID").toString();
			if (sharePoint.has("ONEDRIVE_ID")) {
				onedriveId = sharePoint.getLong("ONEDRIVE_ID");
				userId = sharePoint.get("ID").toString();
			}
			returnListMap = DLPExecutionTask.getSharepointSubFolder(scheduleId, onedriveId, id, userId);

		} else if (jsonData.has("EXCHANGE")) {
			// Exchange adds an optional IS_ROOT flag that stays false unless sent.
			JSONObject exchange = jsonData.getJSONObject("EXCHANGE");
			Long onedriveId = 0L;
			String userId = "";
			scheduleId = exchange.getLong("SCHEDULE_ID");
			String id = exchange.get("FOLDER_ID").toString();
			boolean isRoot = false;
			if (exchange.has("ONEDRIVE_ID")) {
				onedriveId = exchange.getLong("ONEDRIVE_ID");
				userId = exchange.get("ID").toString();
			}
			if (exchange.has("IS_ROOT")) {
				isRoot = exchange.getBoolean("IS_ROOT");
			}
			returnListMap = DLPExecutionTask.getExchangeSubFolder(scheduleId, onedriveId, id, userId, isRoot);
		} else if (jsonData.has("FILE_SERVER")) {
			JSONObject fileServer = jsonData.getJSONObject("FILE_SERVER");
			scheduleId = fileServer.getLong("SCHEDULE_ID");
			String id = fileServer.get("FOLDER_ID").toString();
			// Unlike IS_ROOT, ROOT_QUEUED is mandatory here, since getBoolean throws when it is
			// absent.
			boolean isRootQueued = fileServer.getBoolean("ROOT_QUEUED");
			returnListMap = DLPExecutionTask.getShareSubFolder(scheduleId, id, isRootQueued);
		}
		// Replies with a JSON array built from the list, not with an object as the other endpoints
		// do.
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSONArray(returnListMap).toString());
	}

	/**
	 * Returns one page of all schedules, shaped by the table configuration under the RA_5 ember
	 * table id. Sorting is done by the util query, and paging is then applied in memory the same
	 * way as in getExecutionHistoryTable.
	 */
	public void getScheduleTable(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_5");
		Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
		Long scheduleID = null;
		if (jsonData.has("SCHEDULE_ID")) {
			scheduleID = jsonData.getLong("SCHEDULE_ID");
		}
		// The default sort is by schedule name, ascending. When SORT_DATA is present, it must
		// carry both column_value and isAscSorted.
		String sortColumn = "SCHEDULE_NAME";
		Boolean isAscending = true;
		if (jsonData.has("SORT_DATA")) {
			JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
			sortColumn = sortObject.get("column_value").toString();
			isAscending = sortObject.getBoolean("isAscSorted");
		}
		ArrayList<HashMap<String, Object>> scheduleList = DLPScheduleUtil.getAllScheduleDetails(sortColumn, isAscending);
		HashMap<Object, Object> returnListMap = new HashMap<>();
		JSONObject navigationObject = null;
		if (jsonData.has("navigationObject")) {
			navigationObject = jsonData.getJSONObject("navigationObject");
		}
		FrameworkTableUtil.getActionsMethodList(tableID);
		int count = scheduleList.size();
		Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);

		if (jsonData.has("PAGE_CRITERIA")) {
			JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
			navigationProp.put("start_range_value", pageData.getLong("rangeValue"));
			navigationProp.put("start_value", pageData.getLong("startValue"));
		}
		// The sort choice is echoed into the navigation properties as sort_column, with an ASC or
		// DESC sort_order, so the reply carries the order the list was fetched in.
		if (jsonData.has("SORT_DATA")) {
			JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
			navigationProp.put("sort_column", sortObject.get("column_value").toString());
			navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
		}
		FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);

		int startValue = (int) navigationProp.get("start_value");

		// Same 1-based, clamped end calculation as in the history table. With 8 schedules, start 1
		// and range 10, the sum 11 exceeds 8, so the end is 9 and subList(0, 8) returns all eight.
		int endPageRange = (((int) navigationProp.get("start_range_value") + startValue) > count)? count + 1 : (int) navigationProp.get("start_range_value") + startValue;
		if (startValue > 0) {
			scheduleList = new ArrayList<HashMap<String, Object>>(scheduleList.subList(startValue - 1, endPageRange - 1));
		}
		navigationProp.put("TABLE_NAME", "ScheduleList");
		returnListMap.put("DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, scheduleList, tableRow.get("SELECTCOLUMN").toString()));
		returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
		returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
		returnListMap.put("NavigationObject", navigationProp);
		returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}

	/**
	 * Creates a schedule, or rewrites an existing one when isUpdateScheduler is true, then audits
	 * and replies. Success and failure each send their reply from inside the try or the catch,
	 * with the exception message as statusMessage on failure.
	 */
	public void saveSchedule(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = new HashMap<>();
		String scheduleName = "";
		Boolean isCreate = Boolean.TRUE;
		if (jsonData != null && jsonData.has("schedule_name")) {
			scheduleName = (String) jsonData.get("schedule_name");
		}
		// isCreate turns false as soon as the isUpdateScheduler key is present, whatever its
		// value. It only selects the audit message and action type; the branch below tests the
		// value itself.
		if (jsonData != null && jsonData.has("isUpdateScheduler")) {
			isCreate = Boolean.FALSE;
		}
		try {
			String result;
			if (jsonData.has("isUpdateScheduler") && (Boolean) jsonData.get("isUpdateScheduler")) {
				// schedule_id arrives as a string and is parsed here. A non-string value or a
				// non-numeric string throws and ends in the failure branch. The parsed id is also
				// written back under SCHEDULE_ID, so createScheduler finds it in the JSON as well
				// as in its first argument.
				Long scheduleId = Long.parseLong((String) jsonData.get("schedule_id"));
				jsonData.put(new String("SCHEDULE_ID"), scheduleId);
				result = DLPScheduleCreationHandler.createScheduler(scheduleId, jsonData);
			} else {
				// A null id asks createScheduler for a new schedule.
				result = DLPScheduleCreationHandler.createScheduler(null, jsonData);
			}
			resultMap.put(new String("ExecutionStatus"), "SUCCESS");
			resultMap.put(new String("statusMessage"), result);

			Long type = TechnicianActionsConstants.CREATE;
			String message = "fap.auditing.risk.schedule_create";
			if (!isCreate) {
				message = "fap.auditing.risk.schedule_update";
				type = TechnicianActionsConstants.UPDATE;
			}
			// Success is audited at attention severity, with the schedule name as the object of
			// the action.
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, type, message, null, scheduleName, null, null, "DATASECURITY PLUS", request);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));

		} catch (Exception e) {
			resultMap.put(new String("ExecutionStatus"), "FAILURE");
			resultMap.put(new String("statusMessage"), e.getMessage());

			Long type = TechnicianActionsConstants.CREATE_FAIL;
			String message = "fap.auditing.risk.schedule_create_fail";
			if (!isCreate) {
				message = "fap.auditing.risk.schedule_update_fail";
				type = TechnicianActionsConstants.UPDATE_FAIL;
			}
			// Failures are audited at critical severity, and the stack trace is printed only after
			// the reply has been sent.
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_CRITICAL, type, message, null, scheduleName, null, null, "DATASECURITY PLUS", request);

			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
			e.printStackTrace();
		}
	}

	/**
	 * Enables or disables a schedule. The name is read before the try block so the audit entries
	 * can show it, and it stays empty when the details lack SCHEDULE_NAME.
	 */
	public void updateScheduleStatus(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = new HashMap<>();
		// The casts expect org.json to have parsed SCHEDULE_ID as an Integer and ENABLE_STATUS as
		// a Boolean. Any other JSON type throws before the try block, so no reply or audit is made
		// here.
		Long scheduleId = new Long((Integer) jsonData.get("SCHEDULE_ID"));
		Boolean enableStatus = (Boolean) jsonData.get("ENABLE_STATUS");

		Map<String, Object> detail = DLPScheduleUtil.getScheduleDetails(scheduleId);
		String name = "";
		if (detail != null && detail.containsKey("SCHEDULE_NAME")) {
			name = (String) detail.get("SCHEDULE_NAME");
		}

		try {
			// The free edition may disable a schedule but not enable one. The refusal is audited
			// without a schedule name, and the status is left unchanged.
			if (LicenseUtil.isFreeEdition() && enableStatus) {
				resultMap.put(new String("ExecutionStatus"), "FAILURE");
				resultMap.put(new String("statusMessage"), "License limit exceeded. Could not perform this operation on Free Edition");
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.risk.schedule_update_fail_licence", null, null, null, null, "DATASECURITY PLUS", request);
			} else {
				DLPScheduleUtil.updateScheduleStatus(scheduleId, enableStatus);
				resultMap.put(new String("ExecutionStatus"), "SUCCESS");
				resultMap.put(new String("statusMessage"), "The schedule status updated successfully");

				// The audit message follows the requested state: enabled for true, disabled for
				// false.
				String message = "fap.auditing.risk.schedule_enabled";
				if (!enableStatus) {
					message = "fap.auditing.risk.schedule_disabled";
				}
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, message, null, name, null, null, "DATASECURITY PLUS", request);
			}
		} catch (Exception e) {
			// Any failure from the status update or its audit call ends here, with a generic
			// message instead of the exception text.
			e.printStackTrace();
			resultMap.put(new String("ExecutionStatus"), "FAILURE");
			resultMap.put(new String("statusMessage"), "Some internal error occurred");
			String message = "fap.auditing.risk.schedule_enable_fail";
			if (!enableStatus) {
				message = "fap.auditing.risk.schedule_disable_fail";
			}
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, message, null, name, null, null, "DATASECURITY PLUS", request);
		}
		// Single reply point for all three outcomes.
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	/**
	 * Deletes a schedule and audits the result. As in updateScheduleStatus, SCHEDULE_ID must come
	 * as an Integer, and the name is looked up before the delete runs so the audit can show it.
	 */
	public void deleteSchedule(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = new HashMap<>();
		Long scheduleId = new Long((Integer) jsonData.get("SCHEDULE_ID"));
		Map<String, Object> detail = DLPScheduleUtil.getScheduleDetails(scheduleId);
		String name = "";
		if (detail != null && detail.containsKey("SCHEDULE_NAME")) {
			name = (String) detail.get("SCHEDULE_NAME");
		}
		try {
			String resultStatus = DLPScheduleUtil.deleteSchedule(scheduleId);
			resultMap.put(new String("ExecutionStatus"), "SUCCESS");
			resultMap.put(new String("statusMessage"), resultStatus);
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.risk.schedule_delete", null, name, null, null, "DATASECURITY PLUS", request);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put(new String("ExecutionStatus"), "FAILURE");
			resultMap.put(new String("statusMessage"), e.getMessage());
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL, "fap.auditing.risk.schedule_delete_fail", null, name, null, null, "DATASECURITY PLUS", request);
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	/**
	 * Starts a rescan of the automatic schedule tied to a file server and audits it under the
	 * server name.
	 */
	public void rescanServer(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = new HashMap<>();
		Long serverId = new Long((Integer) jsonData.get("SERVER_ID"));
		String serverName = null;
		String name = AutomaticScheduleHandler.getScheduleName(1, serverId);
		Long techAuditingSeverity = null;
		Long techAuditingAction = null;
		String techAuditingMsg = null;
		try {
			// The server name is looked up in RAServerConfig by FILE_SERVER_ID. If the lookup
			// throws, the schedule name is used instead; if it finds no row, serverName stays
			// null.
			Criteria serverCriteria = new Criteria(Column.getColumn("RAServerConfig","FILE_SERVER_ID"), serverId, 0);
			DataObject dataObj = CommonUtil.getPersistenceLite().get("RAServerConfig", serverCriteria);
			if (!dataObj.isEmpty()) {
				Row serverRow = dataObj.getFirstRow("RAServerConfig");
				serverName = serverRow.getString("SERVER_NAME");
			}
		}
		catch (Exception ex) {
			serverName = name;
			logger.log(Level.WARNING, "Exception while getting server name for technician auditing : server id - " + serverId);
		}
		try {
			// Maps the server to its schedule id and runs the rescan under the schedule name. A
			// failure here is logged with the server name and reported with the exception message.
			long scheduleId = AutomaticScheduleHandler.getScheduleIdFromServer(serverId);
			String resultStatus = DLPScanTask.executeRescan(scheduleId, name);
			resultMap.put(new String("ExecutionStatus"), "SUCCESS");
			resultMap.put(new String("statusMessage"), resultStatus);
			techAuditingSeverity = InternalAuditing.SEVERITY_ATTENTION;
			techAuditingAction = TechnicianActionsConstants.RESCAN;
			techAuditingMsg = "dsp.risk_analysis.internal_auditing.server_rescan_success";
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initiating rescan for the server - " + serverName, e);
			resultMap.put(new String("ExecutionStatus"), "FAILURE");
			resultMap.put(new String("statusMessage"), e.getMessage());
			techAuditingSeverity = InternalAuditing.SEVERITY_CRITICAL;
			techAuditingAction = TechnicianActionsConstants.RESCAN;
			techAuditingMsg = "dsp.risk_analysis.internal_auditing.server_rescan_failed";
		}
		// Auditing happens once, after either outcome. Unlike the share and schedule handlers, the
		// name goes into the seventh argument rather than the sixth.
		InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, techAuditingSeverity, techAuditingAction, techAuditingMsg, null, null, serverName, null, "DATASECURITY PLUS", request);
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	/**
	 * Rescans one share by creating a new schedule for it, and refuses disabled shares. The share
	 * name is resolved before the try block, so a failure there leaves the method without a reply.
	 */
	public void rescanShare(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = new HashMap<>();
		Long shareId = new Long((Integer) jsonData.get("SHARE_ID"));
		String name = RASharesHandler.getShareName(shareId.longValue());
		Long techAuditingSeverity = null;
		Long techAuditingAction = null;
		String techAuditingMsg = null;
		try {
			// A disabled share gets a localized failure message and a failed-rescan audit, with no
			// scheduling attempt.
			if (RASharesHandler.isShareDisabled(shareId)) {
				resultMap.put(new String("ExecutionStatus"), "FAILURE");
				resultMap.put(new String("statusMessage"), rb.getString("dsp.risk_analysis.rescan.share.disabled"));
				techAuditingSeverity = InternalAuditing.SEVERITY_CRITICAL;
				techAuditingAction = TechnicianActionsConstants.RESCAN;
				techAuditingMsg = "dsp.risk_analysis.internal_auditing.share_rescan_failed";
			} else {
				String resultStatus = DLPScheduleUtil.createNewSchedule(shareId);
				resultMap.put(new String("ExecutionStatus"), "SUCCESS");
				resultMap.put(new String("statusMessage"), resultStatus);
				techAuditingSeverity = InternalAuditing.SEVERITY_ATTENTION;
				techAuditingAction = TechnicianActionsConstants.RESCAN;
				techAuditingMsg = "dsp.risk_analysis.internal_auditing.share_rescan_success";
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put(new String("ExecutionStatus"), "FAILURE");
			resultMap.put(new String("statusMessage"), e.getMessage());
			techAuditingSeverity = InternalAuditing.SEVERITY_CRITICAL;
			techAuditingAction = TechnicianActionsConstants.RESCAN;
			techAuditingMsg = "dsp.risk_analysis.internal_auditing.share_rescan_failed";
		}
		// Each of the three paths above sets all three audit values, so this call records either
		// the success entry or the failed-rescan entry.
		InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, techAuditingSeverity, techAuditingAction, techAuditingMsg, null, name, null, null, "DATASECURITY PLUS", request);
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}

	/**
	 * Rescans an MSSQL instance through its automatic schedule, the same way rescanServer does for
	 * a server, but writes no audit entry.
	 */
	public void rescanInstance(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		HashMap<Object, Object> resultMap = new HashMap<>();
		Long mssqlId = new Long((Integer) jsonData.get("MSSQL_ID"));
		// The name is fetched before the try block, so an exception from getScheduleName leaves
		// the method without a reply.
		String name = AutomaticScheduleHandler.getScheduleName(5, mssqlId);
		try {
			long scheduleId = AutomaticScheduleHandler.getScheduleIdFromInstance(mssqlId);
			String resultStatus = DLPScanTask.executeRescan(scheduleId, name);
			resultMap.put(new String("ExecutionStatus"), "SUCCESS");
			resultMap.put(new String("statusMessage"), resultStatus);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put(new String("ExecutionStatus"), "FAILURE");
			resultMap.put(new String("statusMessage"), e.getMessage());
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(resultMap));
	}
}
