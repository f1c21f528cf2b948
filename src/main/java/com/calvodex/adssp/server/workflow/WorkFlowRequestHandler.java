/*
 * Keeps a local store of workflow requests (rows in SSPWFAllRequests, each with its inputs saved
 * as JSON text in SSPWFAllRequestInputs) in step with an external workflow provider, and serves
 * that store to the user interface. Creation methods build a REQUEST_DETAILS and INPUT_DETAILS
 * pair and hand it to a provider action class loaded by reflection from the workflow
 * configuration. When that class returns a REQUEST_ID, the pair is saved through saveRequest.
 * Refresh methods ask a provider class for a user's requests and merge them back through
 * updateRequests, which updates known rows, audits, notifies and inserts unknown ones; they then
 * mark stored requests the provider no longer lists as deleted. Read methods page, filter, count
 * and reformat the data, translating column names through two static maps filled once at class
 * load. Many methods catch and log their own exceptions, so failures surface as null, zero, false
 * or partly filled results rather than as thrown errors.
 */
package com.calvodex.adssp.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.api.ADSSPAPIErrorHandler;
import com.calvodex.adssp.server.api.ADSSPAPIUtil;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderActionInterface;
import com.calvodex.adssp.server.workflow.interfaces.WFProviderInterface;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRequestHandler implements WFConstants {

	/**
	 * Most handlers below log caught exceptions at FINE and carry on, so a failure usually shows
	 * up only here and as an empty or default return value.
	 */
	private static Logger				logger									= Logger.getLogger(WorkFlowRequestHandler.class.getName());

	public static String[]				reqStatusFilters				= { "ALL_REQUESTS", "MY_REQUESTS", "MY_AWAITING_EXECUTION", "MY_REJECTED_REQUESTS", "MY_OPEN_REQUESTS", "MY_CLOSED_REQUESTS" };
	/**
	 * The first entry "ALL" is the same sentinel that getAllRequests sets as the default
	 * requestAction and that constructCriteria treats as no action filter.
	 */
	public static String[]				requestActions									= { "ALL", "adssp.config.admin_tools.helpdesk.action_self_update",
			"adssp.config.admin_tools.helpdesk.action_grp_subscription", "adssp.config.admin_tools.helpdesk.action_change_pwd", "adssp.config.admin_tools.helpdesk.action_reset_pwd",
			"adssp.config.admin_tools.helpdesk.action_unlock_account"		};
	/**
	 * Indexed by the client's FILTER_PARAMS number in constructCriteria. Index 0 ("ALL") adds no
	 * status condition, and each other entry is compared directly with the stored REQUEST_STATUS;
	 * for example, FILTER_PARAMS 3 keeps only deleted requests. An index below 0 or above 4 throws
	 * ArrayIndexOutOfBoundsException there.
	 */
	public static String[]				localReqStatusFilters		= { "ALL", "adssp.workflow.request_status.open", "adssp.workflow.request_status.closed", "adssp.workflow.request_status.deleted",
			"adssp.workflow.request_status.cancelled"			};

	/**
	 * The CL_* ids are what the client sends as COLUMN_ID in SHOW_COLUMNS and as keys in
	 * SEARCH_PARAMS. They are also the keys of each request object that getAllRequestsFromDB
	 * returns.
	 */
	public static final String			CL_REQ_ID			= "CL_REQ_ID"				;
	public static final String			CL_SUB_ID			= "CL_SUB_ID"				;
	public static final String			CL_CREATION_TIME	= "CL_CREATION_TIME"		;
	public static final String			CL_UPDATION_TIME	= "CL_UPDATION_TIME"		;
	public static final String			CL_WF_STATUS		= "CL_WF_STATUS"			;
	public static final String			CL_REQ_STATUS		= "CL_REQ_STATUS"			;
	public static final String			CL_REQ_OWNER		= "CL_REQ_OWNER"			;
	public static final String			CL_DESC				= "CL_DESC"					;
	public static final String			CL_PRIORITY			= "CL_PRIORITY"				;
	public static final String			CL_REQ_ACTION		= "CL_REQ_ACTION"			;

	/**
	 * Translates database column names to client ids when result rows are built. It must stay the
	 * exact inverse of clientColumnVsDBColumn, so a new column has to be added to both maps.
	 */
	static HashMap<String, String>		dbColumnVsClientColumn				= new HashMap<String, String>();
	/**
	 * Stays null until the static block below assigns it. Static initializers run in textual
	 * order, so both maps are complete before any method of the class can run.
	 */
	static HashMap<String, String>		clientColumnVsDBColumn				= null;

	static {
		// REQUEST_ACTION is not read from SSPWFAllRequests by the list query. getAllRequestsFromDB
		// and constructCriteria redirect it to SSPWFRequestActions.WF_ACTION_NAME through the
		// joins, which is why that name is special-cased there.
		dbColumnVsClientColumn.put("REQUEST_ID", CL_REQ_ID);
		dbColumnVsClientColumn.put("SUBJECT", CL_SUB_ID);
		dbColumnVsClientColumn.put("CREATED_TIME", CL_CREATION_TIME);
		dbColumnVsClientColumn.put("UPDATED_TIME", CL_UPDATION_TIME);
		dbColumnVsClientColumn.put("WORKFLOW_STATUS", CL_WF_STATUS);
		dbColumnVsClientColumn.put("REQUEST_STATUS", CL_REQ_STATUS);
		dbColumnVsClientColumn.put("ASSIGNED_TO", CL_REQ_OWNER);
		dbColumnVsClientColumn.put("DESCRIPTION", CL_DESC);
		dbColumnVsClientColumn.put("PRIORITY", CL_PRIORITY);
		dbColumnVsClientColumn.put("REQUEST_ACTION", CL_REQ_ACTION);

		clientColumnVsDBColumn = new HashMap<String, String>();
		clientColumnVsDBColumn.put(CL_REQ_ID, "REQUEST_ID");
		clientColumnVsDBColumn.put(CL_SUB_ID, "SUBJECT");
		clientColumnVsDBColumn.put(CL_CREATION_TIME, "CREATED_TIME");
		clientColumnVsDBColumn.put(CL_UPDATION_TIME, "UPDATED_TIME");
		clientColumnVsDBColumn.put(CL_WF_STATUS, "WORKFLOW_STATUS");
		clientColumnVsDBColumn.put(CL_REQ_STATUS, "REQUEST_STATUS");
		clientColumnVsDBColumn.put(CL_REQ_OWNER, "ASSIGNED_TO");
		clientColumnVsDBColumn.put(CL_DESC, "DESCRIPTION");
		clientColumnVsDBColumn.put(CL_PRIORITY, "PRIORITY");
		clientColumnVsDBColumn.put(CL_REQ_ACTION, "REQUEST_ACTION");
	}

	/**
	 * Passes a null login, so pending rows of every login are processed and each row's user
	 * details are looked up from its own LOGIN_ID.
	 */
	public static void createPendingRequests(){
		createPendingRequests(null);
	}
	
	/**
	 * Submits locally stored requests to their provider. Rows are chosen by a REQUEST_ID condition
	 * against null, optionally narrowed to one LOGIN_ID. For each row, createWorkflowRequest
	 * submits it and stores the provider's REQUEST_ID. When a login is given, its user details are
	 * fetched once here and reused for every row. An exception while reading rows ends the whole
	 * loop and is only logged.
	 */
	public static void createPendingRequests(Long loginId) {
		Properties domainDetails = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), null, 0);
			if(loginId != null){
				criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, 0);
				domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			}
			// Loads every matching row in one call before the loop. createWorkflowRequest reads
			// each request again through getWorkflowRequest, because it also needs the joined
			// action and input data.
			DataObject dataObject = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
			Iterator rows = dataObject.getRows("SSPWFAllRequests");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				createWorkflowRequest((Long) row.get("UNIQUE_ID"),domainDetails);
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
	}

	/**
	 * Reloads the stored request, adds the user's name, domain and a fixed locale, and looks up
	 * the provider action named by WF_PROVIDER_ACTION_ID. It then instantiates that action's class
	 * and calls createRequest. The request is written back only when the provider result holds
	 * REQUEST_ID. If getWorkflowRequest failed, REQUEST_DETAILS is missing, getJSONObject throws,
	 * and the request is skipped with a log entry.
	 */
	private static void createWorkflowRequest(Long uniqueId, Properties domainDetails) {
		JSONObject wfRequest = getWorkflowRequest(uniqueId);
		try {
			JSONObject requestDetails = wfRequest.getJSONObject("REQUEST_DETAILS");
			// Falls back to a per-request lookup when createPendingRequests ran without a login.
			if(domainDetails == null){
				domainDetails = ADAuthHandler.getLoginUserDetails(requestDetails.getLong("LOGIN_ID"));
			}
			requestDetails.put("userName", domainDetails.getProperty("LOGIN_NAME"));
			requestDetails.put("domainName", domainDetails.getProperty("LOGIN_DOMAIN_NAME"));
			// The locale is always Locale.US here and does not depend on the requesting user.
			requestDetails.put("locale", Locale.US);
			JSONObject providerActionDetails = WorkflowConfigHandler.getProviderActionDetails(requestDetails.optString("WF_PROVIDER_ACTION_ID", null));
			if (providerActionDetails != null) {
				// The configured class needs a public no-argument constructor and must implement
				// WFProviderActionInterface. Otherwise the reflection call or the cast throws, and
				// the catch below only logs it.
				WFProviderActionInterface providerAction = (WFProviderActionInterface) Class.forName((providerActionDetails.optString("WF_PROVIDER_ACTION_CLASS", null))).newInstance();
				JSONObject result = providerAction.createRequest(wfRequest);
				if (result.has("REQUEST_ID")) {
					requestDetails.put("REQUEST_ID", result.optString("REQUEST_ID", null));
					// requestDetails still carries the UNIQUE_ID read by getWorkflowRequest, so
					// saveRequest takes its update path and leaves the stored input row as it is.
					saveRequest(wfRequest);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
	}

	/**
	 * Finds the local UNIQUE_ID by provider REQUEST_ID and LOGIN_ID together, so a request id
	 * belonging to another login yields null just as an unknown id does. Any exception also
	 * returns null. The loaded request then has its times turned into display strings.
	 */
	public static JSONObject getWorkflowRequestFromReqId(Long loginId, Long requestId) {
		try {
			Criteria requestIdMatchCriteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestId, 0);
			requestIdMatchCriteria = requestIdMatchCriteria.and(new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, 0));
			Long uniqueId = (Long) DBUtil.getColumnValue("SSPWFAllRequests", "UNIQUE_ID", requestIdMatchCriteria);
			if (uniqueId == null) {
				return null;
			}
			JSONObject result = getWorkflowRequest(uniqueId);
			// A result from getWorkflowRequest has no HISTORY_DETAILS or TASK_DETAILS, so only the
			// time-formatting step of formatViewObjectResponse affects it.
			formatViewObjectResponse(result,loginId);
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds {REQUEST_DETAILS, INPUT_DETAILS} from one stored request. REQUEST_DETAILS holds every
	 * column of the request row plus REQUEST_ACTION taken from the joined action row.
	 * INPUT_DETAILS holds the parsed stored input JSON. On any exception the object built so far
	 * is returned, which may be completely empty, since REQUEST_DETAILS is only added after the
	 * action row has been read.
	 */
	public static JSONObject getWorkflowRequest(Long requestUniqueID) {
		JSONObject result = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "UNIQUE_ID"), requestUniqueID, 0);

			List<String> tableList = new ArrayList<String>();
			List<String> optionalTableList = new ArrayList<String>();
			tableList.add("SSPWFAllRequests");
			tableList.add("SSPWFProviderVsActions");
			tableList.add("SSPWFRequestActions");
			tableList.add("SSPWFAllRequestInputs");
			// SSPWFAllRequestInputs is listed as optional as well as required, so a request
			// without a stored input row is still returned, just without INPUT_DETAILS.
			optionalTableList.add("SSPWFAllRequestInputs");
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, optionalTableList, criteria);
			Row row = dataObject.getFirstRow("SSPWFAllRequests");
			JSONObject requestDetails = new JSONObject();
			for (String col : row.getColumns()) {
				requestDetails.put(col, row.get(col));
			}
			Row requestActionRow = dataObject.getFirstRow("SSPWFRequestActions");
			requestDetails.put("REQUEST_ACTION", requestActionRow.get("WF_ACTION_NAME"));
			result.put("REQUEST_DETAILS", requestDetails);
			if (dataObject.containsTable("SSPWFAllRequestInputs")) {
				Row inputRow = dataObject.getFirstRow("SSPWFAllRequestInputs");
				// INPUT_OBJECT holds the JSON text that saveRequest wrote with
				// inputDetails.toString(), so it parses back into the same label-to-value object.
				result.put("INPUT_DETAILS", new JSONObject(inputRow.get("INPUT_OBJECT").toString()));
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
		return result;
	}

	/**
	 * Inserts or updates one request. If REQUEST_DETAILS has UNIQUE_ID, that row is loaded and
	 * updated; otherwise a new request row and a new input row are written together. Every table
	 * column whose name is also a key in REQUEST_DETAILS is copied across, and other keys such as
	 * userName or locale are ignored. After the write, the row's UNIQUE_ID is put back into
	 * REQUEST_DETAILS, which createApprovalRequest and createSUWorkflowRequest then read. Failures
	 * are only logged.
	 */
	public static void saveRequest(JSONObject request) {
		try {
			JSONObject requestDetails = request.getJSONObject("REQUEST_DETAILS");
			JSONObject inputDetails = request.has("INPUT_DETAILS") ? request.getJSONObject("INPUT_DETAILS") : null;
			Criteria criteria = requestDetails.has("UNIQUE_ID") ? new Criteria(Column.getColumn("SSPWFAllRequests", "UNIQUE_ID"), requestDetails.getLong("UNIQUE_ID"), 0) : null;
			// A new WritableDataObject is always empty, so the next line builds a fresh row for
			// the insert path.
			DataObject dataObject = criteria == null ? new WritableDataObject() : CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);

			// If a UNIQUE_ID is given but no row matches, the result is also empty, and a new
			// request row is inserted without an input row, because criteria is not null below.
			Row row = dataObject.isEmpty() ? new Row("SSPWFAllRequests") : dataObject.getFirstRow("SSPWFAllRequests");
			List<String> columns = row.getColumns();
			for (String col : columns) {
				if (requestDetails.has(col)) {
					// optString turns each value into text and MetaDataUtil.convert parses it back
					// into the column's type; for example a Long LOGIN_ID of 42 becomes "42" and
					// is stored in the column's own type.
					row.set(col, MetaDataUtil.convert(requestDetails.optString(col, null), row.getColumnType(col)));
				}
			}
			// CREATED_TIME is looked up on the outer request object, not inside REQUEST_DETAILS.
			// When it is absent there, the current time in milliseconds is stored.
			row.set("CREATED_TIME", request.has("CREATED_TIME") ? request.getLong("CREATED_TIME") : new Date().getTime());
			if (dataObject.isEmpty()) {
				dataObject.addRow(row);
			}
			else {
				dataObject.updateRow(row);
			}
			// Input rows are written only on the insert path. This path needs INPUT_DETAILS;
			// without it inputDetails is null, toString throws before the update call, and nothing
			// at all is persisted.
			if (criteria == null) {
				Row inputRow = new Row("SSPWFAllRequestInputs");
				// The input row is linked through the UNIQUE_ID read from the new request row, and
				// both rows are then written by the single update call below.
				inputRow.set("UNIQUE_ID", row.get("UNIQUE_ID"));
				inputRow.set("INPUT_OBJECT", inputDetails.toString());
				dataObject.addRow(inputRow);
			}
			CommonUtil.getPersistence().update(dataObject);
			// Read after the update so callers receive the key as stored, including for a newly
			// inserted row.
			requestDetails.put("UNIQUE_ID", row.get("UNIQUE_ID"));
		}
		catch (Exception ex) {
			logger.log(Level.FINE, "", ex);
		}
	}

	/**
	 * Fetches the user's requests from the provider of the policy's workflow configuration, merges
	 * them into the local store, and optionally marks missing ones deleted. It returns the
	 * provider's own result object, or null when the policy has no configuration. requestParams is
	 * changed in place: user name, domain and a default requestAction are added.
	 */
	public static JSONObject getAllRequests(Long loginId, Long policyId, JSONObject requestParams, boolean deleteUnmatchedRequest) throws Exception {
		JSONObject result = null;
		JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId);
		Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
		String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
		String loginName = domainDetails.getProperty("LOGIN_NAME");

		if (workflowConfiguration != null) {

			// Only the first entry of "configurations" is used, for both the provider class and
			// the provider id.
			String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).optString("providerClass", null);
			Long providerId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerId");
			// The provider class must implement WFProviderInterface and have a public no-argument
			// constructor. Unlike many methods here, failures from this point propagate to the
			// caller.
			WFProviderInterface workflowProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
			requestParams.put("userName", loginName);
			requestParams.put("domainName", domainName);
			if(!requestParams.has("requestAction")){
				requestParams.put("requestAction", "ALL");
			}

			result = workflowProvider.getAllRequests(requestParams);
			// Passing the provider id with no action id leaves the update unrestricted by
			// WF_PROVIDER_ACTION_ID. New requests then get their action id from the provider id
			// and each request's REQUEST_ACTION_TYPE.
			updateRequests(result, providerId, null);
			if(deleteUnmatchedRequest){
				// With no action id, every stored request of this login that the provider did not
				// return, across all actions, is marked deleted.
				deleteUnMatchedRequests(result, null, loginId);
			}
		}
		return result;
	}

	/**
	 * Used when the caller already knows the provider action. That id both narrows the update and
	 * is assigned to newly inserted requests.
	 */
	public static void updateRequests(JSONObject requests, Long providerActionId) {
		updateRequests(requests, null, providerActionId);
	}

	/**
	 * Merges a provider result into SSPWFAllRequests. Requests are indexed by REQUEST_ID. Each
	 * stored row with a matching id gets the provider's values and is removed from the index.
	 * Whatever remains is inserted as a new request when its requester maps to a known login. Each
	 * REQUEST_LIST item must have REQUEST_DETAILS and a TASK_DETAILS array whose first task holds
	 * INPUT_DETAILS. An item missing these throws, and the whole merge stops with only a log
	 * entry.
	 */
	public static void updateRequests(JSONObject requests, Long providerId, Long providerActionId) {
		JSONArray updatedRequests = new JSONArray();
		try {
			if (requests != null && requests.length() > 0 && requests.has("REQUEST_LIST")) {
				JSONArray requestList = requests.getJSONArray("REQUEST_LIST");
				JSONObject requestMap = new JSONObject();
				JSONObject inputDetailsMap = new JSONObject();
				// The id array feeds the bulk lookup below, so all matching stored rows are read
				// in one query.
				String[] requestIds = new String[requestList.length()];
				for (int i = 0; i < requestList.length(); i++) {
					JSONObject request = requestList.getJSONObject(i).getJSONObject("REQUEST_DETAILS");
					requestIds[i] = request.optString("REQUEST_ID", null);
					// Keyed by the provider's REQUEST_ID text. A repeated id keeps only the later
					// entry, and a missing id gives a null key, which org.json's put rejects with
					// an exception.
					requestMap.put(requestIds[i], request);
					// Only the first task's inputs are kept. They feed both the self-update
					// notification and the input row of newly inserted requests.
					inputDetailsMap.put(requestIds[i], requestList.getJSONObject(i).getJSONArray("TASK_DETAILS").getJSONObject(0).getJSONArray("INPUT_DETAILS"));
				}

				Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestIds, 8);
				if (providerActionId != null) {
					criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, 0);
				}
				DataObject dataObject = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
				if (!dataObject.isEmpty()) {
					Iterator rows = dataObject.getRows("SSPWFAllRequests");
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						Long requestId = (Long) row.get("REQUEST_ID");
						// The stored Long id is turned back into text to find its provider entry.
						// Removing it leaves in requestMap only requests with no stored row, which
						// are the ones inserted below.
						JSONObject requestDetails = (JSONObject) requestMap.remove(requestId.toString());
						String prevReqStatus = (String) row.get("REQUEST_STATUS");
						String requestStatus = requestDetails.optString("REQUEST_STATUS", null);
						// The old values are recorded so the audit entry and
						// sendWFSelfUpdateNotification can see the transition. The notification
						// compares REQUEST_STATUS_PREVIOUS with REQUEST_STATUS.
						requestDetails.put("WORKFLOW_STATUS_PREVIOUS", row.get("WORKFLOW_STATUS"));
						requestDetails.put("REQUEST_STATUS_PREVIOUS", prevReqStatus);
						// Copied from the stored row because the provider data does not carry the
						// local login and action ids, and the notification step needs both.
						requestDetails.put("LOGIN_ID", row.get("LOGIN_ID"));
						requestDetails.put("WF_PROVIDER_ACTION_ID", row.get("WF_PROVIDER_ACTION_ID"));
						// The column loop below applies these same keys again through type
						// conversion, along with any other provider key that matches a column
						// name.
						row.set("WORKFLOW_STATUS", requestDetails.optString("WORKFLOW_STATUS", null));
						row.set("REQUEST_STATUS", requestStatus);
						List<String> columns = row.getColumns();
						for (String col : columns) {
							if (requestDetails.has(col)) {
								row.set(col, MetaDataUtil.convert(requestDetails.optString(col, null), row.getColumnType(col)));
							}
						}
						dataObject.updateRow(row);
						updatedRequests.put(requestDetails);
					}
					CommonUtil.getPersistence().update(dataObject);
					// Audit and notification run only for requests that already existed locally.
					// Newly inserted requests below get neither.
					AuditAPI.updateWorkflowAudit(updatedRequests);
					sendWFSelfUpdateNotification(updatedRequests, inputDetailsMap);
				}
				if (requestMap.length() > 0) {
					for (String key : JSONObject.getNames(requestMap)) {
						JSONObject requestDetail = requestMap.getJSONObject(key);
						// The requester is resolved in two steps: REQUESTER_DOMAIN gives the
						// domain details, and their DOMAIN_NAME with REQUESTER_NAME gives the
						// login id. If either step finds nothing, the request is not stored.
						JSONObject domainDetails = DomainHandler.getDomainDetails(requestDetail.optString("REQUESTER_DOMAIN", null));
						Long requesterId = null;
						if (domainDetails != null && domainDetails.length() > 0)
							requesterId = ADSSPUserHandler.getLoginId(requestDetail.optString("REQUESTER_NAME", null), domainDetails.optString("DOMAIN_NAME", null));

						if (requesterId != null) {
							JSONObject newRequest = new JSONObject();
							// An explicit action id wins. Otherwise it is looked up from the
							// provider id and the request's REQUEST_ACTION_TYPE, as getAllRequests
							// arranges.
							requestDetail.put("WF_PROVIDER_ACTION_ID", providerActionId != null ? providerActionId : WorkflowConfigHandler.getProviderActionId(providerId, requestDetail.optString("REQUEST_ACTION_TYPE", null)));
							requestDetail.put("LOGIN_ID", requesterId);
							newRequest.put("REQUEST_DETAILS", requestDetail);
							// Without UNIQUE_ID, saveRequest takes its insert path, so this
							// request also gets an input row built from the provider's label/value
							// list.
							newRequest.put("INPUT_DETAILS", convertInputDetails(inputDetailsMap.getJSONArray(key)));
							saveRequest(newRequest);
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
	}
	
	/**
	 * For each updated request whose action type is self update and whose status changed, builds
	 * the list of changed attributes. When the request is now closed with a committed workflow
	 * status, it notifies the user and mails the admin. An exception on any entry ends processing
	 * of the remaining entries and is logged at INFO.
	 */
	public static void sendWFSelfUpdateNotification(JSONArray updatedRequests, JSONObject inputDetailsMap) {
		
		try {
			if (updatedRequests != null) {
				for(int i=0;i<updatedRequests.length();i++) {
					JSONObject request = updatedRequests.getJSONObject(i);
					// A missing previous status becomes "", so any non-empty current status counts
					// as a change. The comparison ignores case.
					String previousRequestStatus = request.has("REQUEST_STATUS_PREVIOUS") ? request.optString("REQUEST_STATUS_PREVIOUS", null): "";
	                String workflowStatus = request.optString("WORKFLOW_STATUS", null);
					String requestStatus = request.optString("REQUEST_STATUS", null);
					// Each entry needs REQUEST_ACTION_TYPE. Without it the equals call throws, and
					// the outer catch abandons the rest of the batch.
					if (request.optString("REQUEST_ACTION_TYPE", null).equals("adssp.config.admin_tools.helpdesk.action_self_update") && !previousRequestStatus.equalsIgnoreCase(requestStatus)) {					
						Long loginId = request.getLong("LOGIN_ID");
						// The policy id is found in two steps: the login's domain and
						// sAMAccountName from PolicyHandler.getProps, then the permission check
						// for that user.
						Hashtable props = PolicyHandler.getProps(loginId);
						String domainName = (String)props.get("DomainName");
						String loginName = (String)props.get("SamAccountName");
						props = PolicyHandler.checkPermission(domainName, loginName);
						Long policyId = (Long) props.get("policyId");
						String reqId = request.optString("REQUEST_ID", null);
						// inputDetailsMap is keyed by REQUEST_ID text, as updateRequests built it,
						// so each updated request's first-task inputs are found here.
						JSONArray inpDet = inputDetailsMap.getJSONArray(reqId);
						SelfServiceHandler.getUserId(loginId);
						JSONObject providerDetail = WorkflowConfigHandler.getProviderDetail(request.optString("WF_PROVIDER_ACTION_ID", null));
						String host = ((providerDetail != null) && (providerDetail.has("HOST"))) ? providerDetail.optString("HOST", null) : "";
						JSONArray updatedAttr = new JSONArray();
						for(int j=0;j<inpDet.length();j++) {
							JSONObject json = new JSONObject();
							JSONObject attributeDetails = inpDet.getJSONObject(j);
							String label = (String)attributeDetails.get("label");
							String value = (String)attributeDetails.get("value");
							// Skips only the entry that repeats the user's own account name, which
							// createSUWorkflowRequest adds to every self-update request. The label
							// test ignores case, so "sAMAccountName" with value equal to the login
							// name is dropped, while the same label with another value is
							// reported.
							if (!label.equalsIgnoreCase("SamAccountName") || !value.equalsIgnoreCase(loginName)) {
								json.put("isWorkFlow", true);
								json.put("LDAP_NAME", label);
								// label and value are cast to String, so a non-text value throws a
								// ClassCastException. The value is URI-encoded before it goes into
								// the notification.
								json.put("VALUE", StrUtil.encodeURIComponent(value));
								updatedAttr.put(json);
							}
						}
						// Any other new status builds the attribute list but sends nothing.
						if (requestStatus.equals("adssp.workflow.request_status.closed") && workflowStatus.equalsIgnoreCase("adssp.workflow.workflow_status.commited")) {
							JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
							Long updatedTime = request.getLong("UPDATED_TIME");
							// UPDATED_TIME is a millisecond value and is shown in the user's own
							// date format.
							String time = TimeZoneUtil.getPresentDateTime(updatedTime, customDateFormat);
							Hashtable keyPairValue = new Hashtable();
							ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
							keyPairValue.put("dateTime", time);
							// No client request is handled here, so the IP address and host name
							// placeholders are filled with a single space.
							keyPairValue.put("ipAddress", " ");
							keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
							keyPairValue.put("hostName", " ");
							keyPairValue.put("updatedAttributes", updatedAttr);
							ArrayList nIds = new ArrayList();
							nIds.add(new Long(15));
							nIds.add(new Long(16));
							PolicyNotifications.sendNotification(domainName,loginName,policyId,nIds, keyPairValue);
							// These two keys are added only after the user notification is sent,
							// so only the admin mail, which reuses the same Hashtable, contains
							// them.
							keyPairValue.put("actionPhrase", rb.getString("adssp.notification.actio.self_update_admin"));
							keyPairValue.put("action", rb.getString("adssp.admin.customize.logon.drag_drop_self_upd"));
							PolicyNotifications.sendMailToAdmin(domainName,loginName,policyId,keyPairValue,"SELF_UPDATE",true);
						}	
					}
				}	
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "", e);
		}	
	}

	/**
	 * Turns the provider's list of {label, value} objects into one object keyed by label; for
	 * example [{"label":"department","value":"Sales"}] becomes {"department":"Sales"}. A repeated
	 * label keeps the last value. An exception, such as a null label rejected by put, returns the
	 * entries added so far.
	 */
	private static JSONObject convertInputDetails(JSONArray inputDetails) {
		JSONObject result = new JSONObject();
		try {
			for (int i = 0; i < inputDetails.length(); i++) {
				JSONObject input = inputDetails.getJSONObject(i);
				result.put(input.optString("label", null), input.optString("value", null));
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
		return result;
	}

	/**
	 * Marks stored requests whose REQUEST_ID is absent from the provider's REQUEST_LIST as
	 * deleted. Only REQUEST_STATUS changes; the rows and their inputs stay. The matching uses the
	 * list of ids plus a further REQUEST_ID condition against null, and is optionally narrowed to
	 * one action and one login. Without REQUEST_LIST nothing is changed.
	 */
	public static void deleteUnMatchedRequests(JSONObject requests, Long providerActionId, Long loginId) {
		try {
			if (requests != null && requests.length() > 0 && requests.has("REQUEST_LIST")) {
				JSONArray requestList = requests.getJSONArray("REQUEST_LIST");
				String[] requestIds = new String[requestList.length()];
				for (int i = 0; i < requestList.length(); i++) {
					JSONObject request = requestList.getJSONObject(i).getJSONObject("REQUEST_DETAILS");
					requestIds[i] = request.optString("REQUEST_ID", null);
				}
				Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestIds, 9);
				criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), null, 1);
				if (providerActionId != null) {
					criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, 0);
				}
				if (loginId != null) {
					criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, 0);
				}

				DataObject dataObject = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);

				Iterator rows = dataObject.getRows("SSPWFAllRequests");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					row.set("REQUEST_STATUS", "adssp.workflow.request_status.deleted");
					dataObject.updateRow(row);
				}
				// All status changes are written in one update call after the loop, so an
				// exception before this point changes nothing.
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
	}

	/**
	 * Marks the requests of every login in the given domain as deleted, joining AaaLogin to match
	 * its DOMAINNAME. The refresh methods call it when the provider reports their domain error
	 * code. The rows are kept; only REQUEST_STATUS changes.
	 */
	public static void deleteAllRequests(String domainName) {
		try {
			List<String> tables = new ArrayList<String>();
			tables.add("AaaLogin");
			tables.add("SSPWFAllRequests");
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
			criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.deleted", 1);
			DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
			Iterator rows = dataObject.getRows("SSPWFAllRequests");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				row.set("REQUEST_STATUS", "adssp.workflow.request_status.deleted");
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
	}

	/**
	 * Returns one page of the login's stored requests for the list view as {REQUEST_COUNT,
	 * REQUESTS}. Columns come from SHOW_COLUMNS translated through clientColumnVsDBColumn, and
	 * filters come from constructCriteria. REQUEST_COUNT is the total over all pages. Any
	 * exception inside the try returns an object without these keys.
	 */
	public static JSONObject getAllRequestsFromDB(Long loginId, JSONObject requestParams) throws Exception {
		JSONObject result = new JSONObject();
		JSONArray requests = new JSONArray();

		// NAVIGATION_PARAMS must be present. Otherwise this line throws before the try block and
		// the exception reaches the caller. Missing values default to startIndex -1 and range 25.
		JSONObject navigationParams = requestParams.optJSONObject("NAVIGATION_PARAMS");
		int startIndex = navigationParams.optInt("startIndex", -1);
		int range = navigationParams.optInt("range", 25);
		int resultCount = 0;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("SSPWFAllRequests"));

			JSONArray showColumns = requestParams.optJSONArray("SHOW_COLUMNS");
			boolean noColumnAdded = true;
			List dbColumnsList = new ArrayList();
			if (showColumns != null && showColumns.length() > 0) {
				List<Column> showColumnsList = new ArrayList<Column>();

				for (int i = 0; i < showColumns.length(); i++) {
					JSONObject eachColumn = showColumns.getJSONObject(i);
					// optString without a default returns "" for a missing key, so the containsKey
					// test is what actually drops unknown or absent ids.
					String dbColumnName = eachColumn.optString("COLUMN_ID");
					if (dbColumnName != null && clientColumnVsDBColumn.containsKey(dbColumnName)) {
						noColumnAdded = false;
						dbColumnName = clientColumnVsDBColumn.get(dbColumnName);

						// The action name lives in the joined action table, so its column is
						// selected there. The name WF_ACTION_NAME is kept in dbColumnsList because
						// result values are read back by that name.
						if (dbColumnName.equals("REQUEST_ACTION")) {
							dbColumnsList.add("WF_ACTION_NAME");
							showColumnsList.add(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"));
						}
						else {
							dbColumnsList.add(dbColumnName);
							showColumnsList.add(Column.getColumn("SSPWFAllRequests", dbColumnName));
						}
					}
				}
				query.addSelectColumns(showColumnsList);
			}

			if (noColumnAdded) {
				query.addSelectColumn(Column.getColumn("SSPWFAllRequests", "*"));
			}

			// The two joins lead from a request to its provider action and then to the action
			// itself. Both the REQUEST_ACTION column and the action filters in constructCriteria
			// depend on them, and getTotalRequestCount must use the same joins.
			query.addJoin(new Join("SSPWFAllRequests", "SSPWFProviderVsActions", new String[] { "WF_PROVIDER_ACTION_ID" },
					new String[] { "WF_PROVIDER_ACTION_ID" }, 2));
			query.addJoin(new Join("SSPWFProviderVsActions", "SSPWFRequestActions", new String[] { "WF_ACTION_ID" }, new String[] { "WF_ACTION_ID" },
					2));
			query.setCriteria(constructCriteria(loginId, requestParams));
			// Runs as a separate count query with the same criteria and no range, so the count
			// reflects every match and not just this page.
			resultCount = getTotalRequestCount(loginId, requestParams);

			query.setRange(new Range(startIndex, range));
			// With the ascending flag set to false, the highest REQUEST_ID comes first.
			query.addSortColumn(new SortColumn(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), false));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			relationalAPI.getSelectSQL(query);

			// The user's date format is read once before the loop and reused for every row.
			JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()) {
				JSONObject request = new JSONObject();
				for (Iterator iterator = dbColumnsList.iterator(); iterator.hasNext();) {
					String col = (String) iterator.next();
					String clientID = col;
					// Columns are translated back to client ids; WF_ACTION_NAME is absent from the
					// map, so it is given CL_REQ_ACTION explicitly.
					if (dbColumnVsClientColumn.containsKey(clientID)) {
						clientID = dbColumnVsClientColumn.get(col);
					}
					else if ("WF_ACTION_NAME".equals(col)) {
						clientID = CL_REQ_ACTION;
					}

					// Times are stored as millisecond values and returned as formatted text. A
					// null time leaves the key out of the request object instead of storing null.
					if (col.equals("CREATED_TIME") || col.equals("UPDATED_TIME")) {
						Long timeValue = (Long) dataSet.getValue(col);
						if (timeValue != null) {
							String formattedTime = TimeZoneUtil.getTimeInCustomFormat(timeValue, customDateFormat);
							request.put(clientID, formattedTime);
						}
					}
					else {
						request.put(clientID, dataSet.getValue(col));
					}
				}
				requests.put(request);
			}
			result.put("REQUEST_COUNT", resultCount);
			result.put("REQUESTS", requests);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.FINE, "", e);
		}
		finally {
			// Runs on both success and failure, so the connection and data set opened above are
			// always handed to closeQuietly.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return result;
	}

	/**
	 * Builds the filter shared by the list query and its count. The filter always starts with the
	 * login. SEARCH_PARAMS keys known to clientColumnVsDBColumn are chained in the order they are
	 * iterated: action terms are joined with and, other terms with or. That chain, the free-text
	 * requestId match and the requestAction filter are applied only when SEARCH_PARAMS is present
	 * and not empty. The FILTER_PARAMS status filter is applied in every case.
	 */
	private static Criteria constructCriteria(Long loginId, JSONObject requestObject) throws Exception {
		String tableName = "SSPWFAllRequests";
		Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
		JSONObject searchParams = requestObject.optJSONObject("SEARCH_PARAMS");

		if (searchParams != null && searchParams.length() > 0) {

			Criteria searchCrit = null;
			for (Iterator searchColumns = searchParams.keys(); searchColumns.hasNext();) {
				String searchColumn = (String) searchColumns.next();
				if (!clientColumnVsDBColumn.containsKey(searchColumn)) {
					continue;
				}
				String dbSearchColumn = clientColumnVsDBColumn.get(searchColumn);

				if (dbSearchColumn.equals("REQUEST_ACTION")) {
					String requestAction = searchParams.optString(searchColumn, null);
					// An empty action value or "ALL" adds no term, the same sentinel that
					// getAllRequests uses.
					if (requestAction != null && !requestAction.equals("") && !requestAction.equals("ALL")) {
						if (searchCrit == null) {
							searchCrit = new Criteria(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), requestAction, 0);
						}
						else {
							searchCrit = searchCrit.and(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), requestAction, 0);
						}
					}
				}
				else {
					Object searchValue = searchParams.opt(searchColumn);
					if (searchValue != null && !searchValue.equals("")) {
						if (dbSearchColumn.equals("REQUEST_ID")) {
							if (searchCrit == null) {
								// REQUEST_ID is numeric, so the search text is parsed first. A
								// non-numeric value throws NumberFormatException out of this
								// method, and getAllRequestsFromDB catches it and returns an empty
								// result.
								searchCrit = new Criteria(Column.getColumn(tableName, dbSearchColumn), Long.valueOf(searchValue + ""), 12);
							}
							else {
								searchCrit = searchCrit.or(Column.getColumn(tableName, dbSearchColumn), Long.valueOf(searchValue + ""), 12);
							}
						}
						else {
							if (searchCrit == null) {
								searchCrit = new Criteria(Column.getColumn(tableName, dbSearchColumn), searchValue, 12);
							}
							else {
								searchCrit = searchCrit.or(Column.getColumn(tableName, dbSearchColumn), searchValue, 12);
							}
						}
					}
				}
			}
			if (searchCrit != null) {
				criteria = criteria.and(searchCrit);
			}

			// A missing requestId becomes "", which the next test treats like an empty value, so
			// no term is added.
			String requestId = requestObject.has("requestId") ? requestObject.optString("requestId", null) : "";
			if (requestId != null && !requestId.equals("")) {

				Criteria requestIdCriteria = new Criteria(Column.getColumn(tableName, "SUBJECT"), requestId, 12);
				// Digit-only text also matches REQUEST_ID. A string of 20 digits passes the
				// pattern but overflows long, so the catch keeps only the SUBJECT term.
				if (requestId.matches("^[0-9]+$")) {
					try {
						requestIdCriteria = requestIdCriteria.or(Column.getColumn(tableName, "REQUEST_ID"), Long.valueOf(Long.valueOf(requestId)), 12);
					}
					catch (NumberFormatException nfe) {
						logger.log(Level.FINE, "", nfe);
					}
				}
				criteria = criteria.and(requestIdCriteria);
			}
			String requestAction = requestObject.has("requestAction") ? requestObject.optString("requestAction", null) : null;
			if (requestAction != null && !requestAction.equals("ALL")) {
				criteria = criteria.and(Column.getColumn("SSPWFRequestActions", "WF_ACTION_NAME"), requestAction, 0);
			}
		}

		// optInt defaults to 0, which is "ALL", so a client that sends no FILTER_PARAMS sees
		// requests in every status.
		String filterParams = localReqStatusFilters[requestObject.optInt("FILTER_PARAMS", 0)];

		if (filterParams != null && !filterParams.equals("ALL")) {
			criteria = criteria.and(Column.getColumn(tableName, "REQUEST_STATUS"), filterParams, 0);
		}
		return criteria;
	}

	/**
	 * Counts the rows the list query would return without paging. It needs the same two joins,
	 * because constructCriteria may refer to SSPWFRequestActions.WF_ACTION_NAME.
	 */
	public static int getTotalRequestCount(Long loginId, JSONObject requestParams) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("SSPWFAllRequests"));
		selectQuery.addJoin(new Join("SSPWFAllRequests", "SSPWFProviderVsActions", new String[] { "WF_PROVIDER_ACTION_ID" },
				new String[] { "WF_PROVIDER_ACTION_ID" }, 2));
		selectQuery.addJoin(new Join("SSPWFProviderVsActions", "SSPWFRequestActions", new String[] { "WF_ACTION_ID" }, new String[] { "WF_ACTION_ID" },
				2));
		selectQuery.setCriteria(constructCriteria(loginId, requestParams));
		return DBUtil.getCount(selectQuery);
	}

	/**
	 * With no action id, this counts the login's open requests across every provider action.
	 */
	public static int getPendingRequestCount(Long loginId) {
		return getPendingRequestCount(loginId, null)	;
	}

	/**
	 * Resolves the provider action id from the first configuration of the given policy and action,
	 * then counts the login's open requests for that action. It returns 0 when there is no
	 * configuration or on any exception.
	 */
	public static int getPendingRequestCount(Long loginId, Long policyId, String actionName) {
		try {
			JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, actionName);
			if (workflowConfiguration == null) {
				return 0;
			}
			Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
			return getPendingRequestCount(loginId, providerActionId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Counts the login's open requests, optionally for one action, by loading the matching rows
	 * and taking their number. An empty result or an exception gives 0.
	 */
	public static int getPendingRequestCount(Long loginId, Long providerActionId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.open", 0);
			if (providerActionId != null) {
				criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, 0);
			}
			DataObject dataObject = CommonUtil.getPersistence().get("SSPWFAllRequests", criteria);
			return dataObject.isEmpty() ? 0 : dataObject.size("SSPWFAllRequests");
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
		return 0;
	}

	/**
	 * Asks the policy's provider for one request's details and returns the provider's result
	 * object. An ERROR_CODE result is returned unchanged, and null is returned when the policy has
	 * no configuration. A successful result is first merged into the local store while its values
	 * are still raw, then rewritten in place for display.
	 */
	public static JSONObject getRequestDetails(Long loginId, Long policyId, JSONObject params) throws Exception {
		JSONObject result = null;
		JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId);
		Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
		String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
		String loginName = domainDetails.getProperty("LOGIN_NAME");

		if (workflowConfiguration != null) {

			String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).optString("providerClass", null);
			// The configuration's action id limits updateRequests to rows of that action and is
			// assigned to any request inserted from this result.
			Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
			WFProviderInterface workflowProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
			params.put("userName", loginName);
			params.put("domainName", domainName);

			result = workflowProvider.getRequestDetails(params);
			if (!result.has("ERROR_CODE")) {
				updateRequests(result, providerActionId);
				formatViewObjectResponse(result, loginId);
			}
		}

		return result;
	}

	/**
	 * Reshapes a request for display, in place and in three passes. CREATED_TIME and UPDATED_TIME
	 * in REQUEST_DETAILS become formatted text. Each HISTORY_DETAILS entry collapses to its audit
	 * text and comment. Each TASK_DETAILS entry gains APPENDED_INPUT_DETAILS and STATUS and has
	 * its INPUT_DETAILS turned into a display object.
	 */
	private static void formatViewObjectResponse(JSONObject result, Long loginId) throws Exception {
		JSONObject requestObjectDetails = result.optJSONObject("REQUEST_DETAILS");
		if (requestObjectDetails != null) {
			for (Iterator keys = requestObjectDetails.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				if (key.equalsIgnoreCase("CREATED_TIME") || key.equalsIgnoreCase("UPDATED_TIME")) {
					JSONObject customDateFormat = TimeZoneUtil.getCustomDateFormat(loginId);
	
					// optLong returns a primitive that is boxed here, so createdTime is never
					// null; a value that is not numeric becomes 0 and is formatted as such.
					Long createdTime = requestObjectDetails.optLong(key);
					if (createdTime != null) {
						String formattedCreatedTime = TimeZoneUtil.getPresentDateTime(createdTime, customDateFormat);
						requestObjectDetails.put(key, formattedCreatedTime);
					}
	
				}
			}
		}

		JSONArray formattedHistoryDetails = new JSONArray();
		JSONArray historyDetails = result.optJSONArray("HISTORY_DETAILS");
		// Each history entry is an array of {name, value} pairs. For example
		// [{"name":"auditEntry","value":"Approved"},{"name":"comments","value":"ok"}] becomes
		// {"ACTIVITY_AUDIT":"Approved","ACTIVITY_COMMENT":"ok"}. Entries that yield neither key
		// are dropped. An empty HISTORY_DETAILS array is left untouched, because it is only
		// replaced when it has entries.
		int historyDetCount = historyDetails == null ? -1 : historyDetails.length();

		if (historyDetCount > 0) {
			for (int i = 0; i < historyDetCount; i++) {
				JSONArray eachHistoryActivities = historyDetails.getJSONArray(i);
				int eachHistoryCount = eachHistoryActivities == null ? -1 : eachHistoryActivities.length();
				if (eachHistoryCount > 0) {
					JSONObject formatedHistoryActivity = new JSONObject();
					for (int j = 0; j < eachHistoryCount; j++) {
						JSONObject eachActivity = eachHistoryActivities.getJSONObject(j);
						String activityName = eachActivity.optString("name", null);
						if (activityName.equals("auditEntry")) {
							formatedHistoryActivity.put("ACTIVITY_AUDIT", eachActivity.optString("value", null));
						}
						else if (activityName.equals("comments")) {
							formatedHistoryActivity.put("ACTIVITY_COMMENT", eachActivity.get("value"));
						}
					}
					if (formatedHistoryActivity.length() > 0) {
						formattedHistoryDetails.put(formatedHistoryActivity);
					}
				}
			}
			result.put("HISTORY_DETAILS", formattedHistoryDetails);
		}

		JSONArray taskDetails = result.optJSONArray("TASK_DETAILS");

		int taskDetailCount = taskDetails == null ? -1 : taskDetails.length();
		if (taskDetailCount > 0) {
			for (int i = 0; i < taskDetailCount; i++) {
				JSONObject eachTaskObject = taskDetails.getJSONObject(i);
				boolean isGroupTask = "Add To Group".equalsIgnoreCase(eachTaskObject.optString("REQUEST_ACTION")) | "Remove from Group".equalsIgnoreCase(eachTaskObject.optString("REQUEST_ACTION"));
				// Reset-password and unlock tasks are detected from REQUEST_DETAILS. Any task list
				// therefore needs REQUEST_DETAILS beside it, because requestObjectDetails is read
				// here without a null check.
				boolean isRPUATask = "adssp.config.admin_tools.helpdesk.action_reset_pwd".equalsIgnoreCase(requestObjectDetails.optString("REQUEST_ACTION_TYPE")) | "adssp.config.admin_tools.helpdesk.action_unlock_account".equalsIgnoreCase(requestObjectDetails.optString("REQUEST_ACTION_TYPE"));
				List<String> toBeIgnoredInputs = new ArrayList<String>();
				toBeIgnoredInputs.add("isRemoveAllGroup");
				toBeIgnoredInputs.add("sAMAccountName");
				List<String> toBeIgnoredColumns = new ArrayList<String>();
				toBeIgnoredColumns.add("Creation Status");
				toBeIgnoredColumns.add("sAMAccountName");
				String inputDetailsAsString = "";
				JSONObject newInputDetails = new JSONObject();
				JSONArray inputDetailsFromWFProvider = eachTaskObject.optJSONArray("INPUT_DETAILS");
				// Builds a comma-separated list of input labels. isRemoveAllGroup and
				// sAMAccountName are left out except for reset or unlock tasks. For example,
				// labels sAMAccountName, isRemoveAllGroup and HR give "HR" for a group task and
				// all three for a reset task.
				for (int index = 0; index < inputDetailsFromWFProvider.length(); index++) {
					JSONObject eachInputObject = inputDetailsFromWFProvider.getJSONObject(index);
					String ldapName = eachInputObject.optString("label", null);
					if(!toBeIgnoredInputs.contains(ldapName) || isRPUATask){
						if(!inputDetailsAsString.equals("")){
							inputDetailsAsString += ",";
						}
						inputDetailsAsString += ldapName;	
					}
					// For reset and unlock tasks the displayed inputs come from the input list,
					// keyed by the attribute's stored display name when one exists and by the raw
					// label otherwise.
					if (isRPUATask) {
						String dbDisplayName = getAttributeDisplayName(ldapName);
						if (dbDisplayName != null) {
							ldapName = dbDisplayName;
						}
						newInputDetails.put(ldapName, eachInputObject.optString("value", null));
					}
				}
				eachTaskObject.put("APPENDED_INPUT_DETAILS", inputDetailsAsString);
				String requestStatus = requestObjectDetails.optString("REQUEST_STATUS", null);

				JSONArray resultSet = eachTaskObject.optJSONArray("RESULT_DETAIL_LIST");
				// RESULT_DETAIL_LIST must exist and hold at least one inner array; only that first
				// array is read.
				JSONArray resultSetArray = resultSet.getJSONArray(0);
				for (int j = 0; j < resultSetArray.length(); j++) {
					JSONObject eachResultObject = resultSetArray.getJSONObject(j);
					String ldapDispName = eachResultObject.optString("DISPLAY_NAME", null);
					String ldapName = eachResultObject.optString("LDAP_NAME", null);

					// A status or message entry becomes the task's STATUS, and when both exist the
					// one that comes later wins. For other tasks, the remaining values are shown
					// by display name. Creation Status and sAMAccountName are hidden until the
					// request is closed.
					if ("status".equalsIgnoreCase(ldapName) || "message".equalsIgnoreCase(ldapName)) {
						eachTaskObject.put("STATUS", eachResultObject.optString("VALUE", null));
					}
					else if (!isRPUATask && (!toBeIgnoredColumns.contains(ldapName) || requestStatus.equalsIgnoreCase("adssp.workflow.request_status.closed"))) {
						newInputDetails.put(ldapDispName, eachResultObject.get("VALUE"));
					}
				}
				// When nothing was collected, the provider's original INPUT_DETAILS array is left
				// in place.
				if (newInputDetails.length() > 0) {
					eachTaskObject.put("INPUT_DETAILS", newInputDetails);
				}
			}
		}
	}

	/**
	 * Both reset and unlock use the same workflow action name, "reset password / unlock account".
	 * WF_ACTION only picks the message keys; "RESET_PASSWORD" lowercased gives
	 * "adssp.domain_user.workflow.request.reset_password.request_creation_success" on success.
	 */
	public static JSONObject createPasswordResetRequest(JSONObject props, JSONObject requestObject) throws Exception {

		JSONObject requestDetails = new JSONObject();
		String actionName = "RESET_PASSWORD";
		requestDetails.put("WF_ACTION", actionName);
		requestDetails.put("SUBJECT", "Reset Password Request");//NO I18N
		requestDetails.put("DESCRIPTION", "Workflow API - 'Reset Password Request' action is triggered.");//NO I18N	
		return createApprovalRequest("adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account", props, requestObject, requestDetails);
	}

	/**
	 * Same as createPasswordResetRequest, with "UNLOCK_ACCOUNT" producing the unlock_account
	 * message keys.
	 */
	public static JSONObject createUnlockAccountRequest(JSONObject props, JSONObject requestObject) throws Exception {
		JSONObject requestDetails = new JSONObject();
		String actionName = "UNLOCK_ACCOUNT";
		requestDetails.put("WF_ACTION", actionName);
		requestDetails.put("SUBJECT", "Unlock Account Request");
		requestDetails.put("DESCRIPTION", "Workflow API - 'Unlock Account Request' action is triggered.");
		return createApprovalRequest("adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account", props, requestObject, requestDetails);

	}

	/**
	 * Creates an approval request for an API caller. Required inputs are collected from
	 * requestObject, the configured provider action is instantiated, and the request is submitted;
	 * on SUCCESS it is stored as open. props must supply POLICY_ID, DOMAIN_USER_NAME and
	 * DOMAIN_NAME. The caller gets only a status object built from STATUS and STATUS_MESSAGE; the
	 * REQUEST_ID and UNIQUE_ID gathered in requestStatus are not part of it.
	 */
	public static JSONObject createApprovalRequest(String wfActionName,JSONObject props, JSONObject requestObject, JSONObject requestDetails) throws Exception {
		
		JSONObject requestStatus = new JSONObject();
		JSONObject wfRequest = new JSONObject();
		JSONObject inputDetails = new JSONObject();
		try {
			Long policyId = props.getLong("POLICY_ID");
			String userName = props.optString("DOMAIN_USER_NAME", null);
			String domainName = props.optString("DOMAIN_NAME", null);
			String actionName = requestDetails.optString("WF_ACTION", null);
			requestDetails.put("userName", userName);
			requestDetails.put("domainName", domainName);
			requestDetails.put("PRIORITY", "adssp.workflow.request_priority.normal");
			requestDetails.put("ASSIGNED_TO", "-");
			
			// A failure to collect inputs reaches the outer catch, which reports ERROR with the
			// exception's message.
			inputDetails = getInputDetails(requestObject);
			
			JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, wfActionName);
			// Creation uses the configuration's providerActionClass, which implements
			// WFProviderActionInterface, not the providerClass used for listing. With no
			// configuration for the policy and action, this line throws and the outer catch
			// reports ERROR.
			String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).optString("providerActionClass", null);
			Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
			WFProviderActionInterface resetUnlockProvider = (WFProviderActionInterface) Class.forName(providerClass).newInstance();
			try {
				wfRequest.put("REQUEST_DETAILS", requestDetails);
				wfRequest.put("INPUT_DETAILS", inputDetails);
				JSONObject result = resetUnlockProvider.createRequest(wfRequest);
				if ((result != null) && (result.has("REQUEST_ID"))) {
					requestDetails.put("REQUEST_ID", result.optString("REQUEST_ID", null));
					requestStatus.put("REQUEST_ID", result.optString("REQUEST_ID", null));
					requestStatus.put("STATUS", "SUCCESS");					
				}
				else if(result.has("ERROR_CODE")){
					requestStatus.put("STATUS", "ERROR");
					Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(result.optString("ERROR_CODE", null));//NO I18N
					String statusMsg = errorProperties.getProperty("STATUS_MESSAGE");
					String errorCode = result.optString("ERROR_CODE", null);
					// Three provider error codes are mapped to their own message keys; any other
					// code keeps the STATUS_MESSAGE from ADSSPAPIErrorHandler.
					if (errorCode.equalsIgnoreCase("00001005")) {
						statusMsg = "adssp.domain_user.workflow.request." + actionName.toLowerCase() + ".request_creation_error";
					}
					else if (errorCode.equalsIgnoreCase("00000010")) {
						statusMsg = "adssp.domain_user.workflow.error.domain_not_found";
					}
					else if (errorCode.equalsIgnoreCase("00000006")) {
						statusMsg = "adssp.domain_user.workflow.request.api_not_found.request_creation_error";
					}
					requestStatus.put("STATUS_MESSAGE", statusMsg);
				}
				else if (result.length() == 0){
					requestStatus.put("STATUS", "FAILURE");
					requestStatus.put("STATUS_MESSAGE", "adssp.domain_user.workflow.error.reset_password.input_details_not_found");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				requestStatus.put("REQUEST_ID", 0);
				requestStatus.put("STATUS", "SUCCESS");				
			}
			if (requestStatus.optString("STATUS", null).equals("SUCCESS")) {

				requestDetails.put("WF_PROVIDER_ACTION_ID", providerActionId);
				// When the user has no login record yet, one is added, so the saved request always
				// has a LOGIN_ID for later counts and lists.
				Long loginId = ADSSPUserHandler.getLoginId(userName, domainName);
				if (loginId == null) {
					loginId = ADSSPUserHandler.addDomainUser(userName, domainName);
				}
				requestDetails.put("LOGIN_ID", loginId);				
				requestDetails.put("WORKFLOW_STATUS", "adssp.workflow.workflow_status.created");
				// New requests start as created and open, the same states that the pending counts
				// and getPendingRequestDetails select on.
				requestDetails.put("REQUEST_STATUS", "adssp.workflow.request_status.open");
				requestDetails.put("UPDATED_TIME", new Date().getTime());
				saveRequest(wfRequest);
				// saveRequest wrote the new key back into requestDetails; if the save failed, the
				// key is absent and null is stored.
				requestStatus.put("UNIQUE_ID", requestDetails.optString("UNIQUE_ID", null));
				requestStatus.put("STATUS_MESSAGE", "adssp.domain_user.workflow.request." + actionName.toLowerCase() + ".request_creation_success");					
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			requestStatus.put("STATUS", "ERROR");
			requestStatus.put("STATUS_MESSAGE",e.getMessage());
		}
		return ADSSPAPIUtil.getStatusObject(requestStatus.optString("STATUS_MESSAGE", null), "SEVERITY_HIGH", requestStatus.optString("STATUS", null), "ACTIVE DIRECTORY");
	}

	/**
	 * Collects, for each AD question mapped into the workflow, the request's value for that
	 * question's ATTRIB_LDAP_NAME, keyed by that name. optString without a default returns "" for
	 * a missing key, so an absent attribute is stored as an empty string.
	 */
	private static JSONObject getInputDetails(JSONObject requestObject) throws Exception {
		
		JSONObject inputDetails = new JSONObject();
		try {
			JSONArray allQuestions = ADQuestionsHandler.getADQuestions();
			for (int i = 0; i < allQuestions.length(); i++) {
				JSONObject question = allQuestions.getJSONObject(i);
				if (ADQuestionsHandler.isADQuestionMappedInWF(question.optString("QUESTION_ID", null))) {  // No I18N
					String ldapName = (String) question.get("ATTRIB_LDAP_NAME");
					String ldapValue = requestObject.optString(ldapName);
					if (ldapValue == null) {
						throw new Exception("adssp.domain_user.workflow.error.reset_password.input_details_not_found");						
					}					
					inputDetails.put(ldapName,ldapValue);					
				}
			}
			return inputDetails;
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * True when the login has any stored request in any status, deleted ones included. It is false
	 * on error.
	 */
	public static boolean hasRequests(Long loginId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, 0);
			return DBUtil.isRowExist("SSPWFAllRequests", criteria);
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
		return false;
	}

	/**
	 * Scans a provider REQUEST_LIST for the groups this user is waiting on. It looks only at open
	 * group-subscription requests and at tasks whose OBJECT_DETAILS name the user, matching
	 * sAMAccountName case-insensitively and domainName against either the DNS or the flat domain
	 * name. It returns each matching task's group label mapped to its value. An exception returns
	 * the groups found so far.
	 */
	public static JSONObject getPendingApprovalGroups(String userName, String domainName, JSONObject requestDetails) {
		JSONObject result = new JSONObject();
		String domainDNSName = null;
		String domainFlatName = null;
		try {
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			// When the domain is unknown, both names stay null, and equalsIgnoreCase(null) is
			// false, so no task can match.
			if (domainDetails.length() > 0) {
				domainDNSName = domainDetails.optString("DOMAIN_DNS_NAME", null);
				domainFlatName = domainDetails.optString("DOMAIN_FLAT_NAME", null);
			}
			if (requestDetails != null && requestDetails.length() > 0) {
				JSONArray requestList = requestDetails.getJSONArray("REQUEST_LIST");

				for (int i = 0; i < requestList.length(); i++) {
					JSONObject requestDetail = requestList.getJSONObject(i).getJSONObject("REQUEST_DETAILS");
					if (requestDetail.optString("REQUEST_STATUS", null).equalsIgnoreCase("adssp.workflow.request_status.open")) {
						if (requestDetail.optString("REQUEST_ACTION_TYPE", null).equals("adssp.config.admin_tools.helpdesk.action_grp_subscription")) {
							JSONArray taskList = requestList.getJSONObject(i).getJSONArray("TASK_DETAILS");
							for (int j = 0; j < taskList.length(); j++) {
								JSONObject task = taskList.getJSONObject(j);
								JSONArray objectList = task.getJSONArray("OBJECT_DETAILS");
								for (int k = 0; k < objectList.length(); k++) {
									JSONObject objectDetail = objectList.getJSONObject(k);
									if (objectDetail.optString("sAMAccountName", null).equalsIgnoreCase(userName) && (objectDetail.optString("domainName", null).equalsIgnoreCase(domainDNSName) || objectDetail.optString("domainName", null).equalsIgnoreCase(domainFlatName))) {
										JSONArray groupList = task.getJSONArray("INPUT_DETAILS");
										for (int l = 0; l < groupList.length(); l++) {
											JSONObject groupDetail = groupList.getJSONObject(l);
											if (groupDetail.has("label")) {// No I18N
												result.put(groupDetail.optString("label", null), groupDetail.optString("value", null));
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Refreshes group-subscription requests from the provider, then merges in the login's open
	 * locally stored ones. The second block runs even if the first fails; in that case
	 * providerActionId may still be null when the local rows are read. Local entries overwrite
	 * provider ones that have the same group label.
	 */
	public static JSONObject getPendingApprovalGroups(Long loginId, Long policyId) {
		JSONObject pendingGroups = new JSONObject();
		Long providerActionId = null;
		try {
			JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_grp_subscription");
			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
			String loginName = domainDetails.getProperty("LOGIN_NAME");
			if (workflowConfiguration != null) {				
				String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).optString("providerClass", null);
				providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
				WFProviderInterface groupSubscriptionProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
				JSONObject userDetails = new JSONObject();
				userDetails.put("userName", loginName);
				userDetails.put("domainName", domainName);
				userDetails.put("requestAction", "adssp.config.admin_tools.helpdesk.action_grp_subscription");
				// Runs the same refresh as getSelfUpdatePendingRequestCount: update known rows,
				// mark missing ones deleted, or on the domain error code mark every request of the
				// domain deleted.
				JSONObject groupSubscriptionRequests = groupSubscriptionProvider.getAllRequests(userDetails);
				if (!groupSubscriptionRequests.has("ERROR_CODE")) {
					updateRequests(groupSubscriptionRequests, providerActionId);
					deleteUnMatchedRequests(groupSubscriptionRequests, providerActionId, loginId);
					pendingGroups = getPendingApprovalGroups(loginName, domainName, groupSubscriptionRequests);
				}
				else if (groupSubscriptionRequests.optString("ERROR_CODE", null).equalsIgnoreCase("00000010")) {
					deleteAllRequests(domainName);
				}
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray pendingRequests = getPendingRequestDetails(loginId, providerActionId);
			for (int i = 0; i < pendingRequests.length(); i++) {
				JSONObject inputDetails = pendingRequests.getJSONObject(i).getJSONObject("INPUT_DETAILS");
				JSONArray names = inputDetails.names();
				for (int j = 0; j < names.length(); j++) {
					String key = names.getString(j);
					// createGSWorkflowRequest stores "operation" next to the group-to-sid pair, so
					// it is skipped to keep only group entries.
					if (!key.equalsIgnoreCase("operation")) {
						pendingGroups.put(key, inputDetails.optString(key, null));
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return pendingGroups;
	}

	/**
	 * Submits a group subscribe or unsubscribe request. requestObj supplies the resource bundle
	 * object under "rb", "operation", "groupName" and "sid". "subscribe" ignoring case means
	 * adding; any other operation means removing. It returns a status object for the page with
	 * operation, eSTATUS, buttonText and isWorkflowEnabled. The request is stored as open only
	 * when eSTATUS ends up as the pending-approval text.
	 */
	public static JSONObject createGSWorkflowRequest(Long loginId, Long policyId, JSONObject requestObj) {
		JSONObject status = new JSONObject();
		JSONObject wfrequest = new JSONObject();
		JSONObject inputDetails = new JSONObject();
		JSONObject requestDetails = new JSONObject();
		try {
			ADSSPResourceBundle rb = (ADSSPResourceBundle) requestObj.get("rb");
			String operation = requestObj.optString("operation", null);
			JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_grp_subscription");
			String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).optString("providerActionClass", null);
			Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
			WFProviderActionInterface groupSubscriptionProvider = (WFProviderActionInterface) Class.forName(providerClass).newInstance();

			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
			String loginName = domainDetails.getProperty("LOGIN_NAME");
			requestDetails.put("userName", loginName);
			requestDetails.put("domainName", domainName);
			if (operation.equalsIgnoreCase("subscribe")) {
				requestDetails.put("SUBJECT", "Add to Group");
				requestDetails.put("DESCRIPTION", "Workflow API - 'Add to Group' action is triggered.");
			}
			else {
				requestDetails.put("SUBJECT", "Remove From Group");
				requestDetails.put("DESCRIPTION", "Workflow API - 'Remove from Group' action is triggered.");
			}
			requestDetails.put("PRIORITY", "adssp.workflow.request_priority.normal");
			requestDetails.put("ASSIGNED_TO", "-");
			// The stored inputs map the group name to its sid. getPendingApprovalGroups reads them
			// back in that shape, apart from the "operation" entry.
			inputDetails.put(requestObj.optString("groupName", null), requestObj.optString("sid", null));
			inputDetails.put("operation", operation);
			wfrequest.put("REQUEST_DETAILS", requestDetails);
			wfrequest.put("INPUT_DETAILS", inputDetails);

			try {
				JSONObject requestStatus = groupSubscriptionProvider.createRequest(wfrequest);
				if (requestStatus.has("REQUEST_ID")) {
					requestDetails.put("REQUEST_ID", requestStatus.optString("REQUEST_ID", null));
					status.put("operation", operation);
					status.put("eSTATUS", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
					status.put("buttonText", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
					status.put("isWorkflowEnabled", true);
				}
				else if (requestStatus.has("ERROR_CODE")) {
					Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(requestStatus.optString("ERROR_CODE", null));//NO I18N
					String errorMsg = errorProperties.getProperty("STATUS_MESSAGE");
					String errorCode = requestStatus.optString("ERROR_CODE", null);
					if (errorCode.equalsIgnoreCase("00001005")) {
						errorMsg = "adssp.domain_user.workflow.request.groups_subscription.request_creation_error";
					}
					else if (errorCode.equalsIgnoreCase("00000010")) {
						errorMsg = "adssp.domain_user.workflow.error.domain_not_found";
					}
					// A failed creation is signalled to the page by setting operation to "failed"
					// rather than echoing the requested operation.
					status.put("operation", "failed");
					status.put("eSTATUS", rb.getString(errorMsg));
					status.put("buttonText", rb.getString(errorMsg));
					status.put("isWorkflowEnabled", true);
				}
				else {
					status.put("operation", "failed");
					status.put("eSTATUS", rb.getString("adssp.domain_user.workflow.request.groups_subscription.request_creation_error"));
					status.put("buttonText", rb.getString("adssp.domain_user.workflow.request.groups_subscription.request_creation_error"));
					status.put("isWorkflowEnabled", true);
				}
			}
			catch (Exception e) {
				status.put("operation", operation);
				status.put("eSTATUS", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
				status.put("buttonText", rb.getString("adssp.domain_user.my_group_pendingApproval.text"));
				status.put("isWorkflowEnabled", true);
				e.printStackTrace();
			}
			// Success is recognised by comparing the localized eSTATUS text with the
			// pending-approval message, so the success branches must keep using exactly that key.
			if (status.optString("eSTATUS", null).equals(rb.getString("adssp.domain_user.my_group_pendingApproval.text"))) {
				requestDetails.put("WF_PROVIDER_ACTION_ID", providerActionId);				
				requestDetails.put("LOGIN_ID", loginId);
				requestDetails.put("WORKFLOW_STATUS", "adssp.workflow.workflow_status.created");
				requestDetails.put("REQUEST_STATUS", "adssp.workflow.request_status.open");
				requestDetails.put("UPDATED_TIME", new Date().getTime());
				saveRequest(wfrequest);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Returns the login's open requests for one provider action, each as {REQUEST_DETAILS,
	 * INPUT_DETAILS}. The input row is found in the same loaded DataObject by the request's
	 * UNIQUE_ID. An exception, such as a request without an input row, returns the requests
	 * collected so far.
	 */
	public static JSONArray getPendingRequestDetails(Long loginId, Long providerActionId) {
		JSONArray result = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "WF_PROVIDER_ACTION_ID"), providerActionId, 0);
			criteria = criteria.and(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.open", 0);
			List<String> tableList = new ArrayList<String>();
			List<String> optionalTableList = new ArrayList<String>();
			tableList.add("SSPWFAllRequests");
			tableList.add("SSPWFAllRequestInputs");

			DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
			Iterator rows = dataObject.getRows("SSPWFAllRequests");
			while (rows.hasNext()) {
				JSONObject request = new JSONObject();
				JSONObject requestDetails = new JSONObject();
				Row requestRow = (Row) rows.next();
				for (String col : requestRow.getColumns()) {
					requestDetails.put(col, requestRow.get(col));
				}
				request.put("REQUEST_DETAILS", requestDetails);
				Row inputRow = dataObject.getRow("SSPWFAllRequestInputs", new Criteria(Column.getColumn("SSPWFAllRequestInputs", "UNIQUE_ID"), requestDetails.getLong("UNIQUE_ID"), 0));
				// The stored text was written by saveRequest, so it parses into the same
				// label-to-value object that the request was created with.
				request.put("INPUT_DETAILS", new JSONObject(inputRow.get("INPUT_OBJECT").toString()));
				result.put(request);
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
		return result;
	}

	/**
	 * Refreshes self-update requests from the provider, then counts the login's open self-update
	 * rows. If the configuration is missing or anything fails before the action id is read, the
	 * count runs with a null action id and so covers every open request of the login.
	 */
	public static int getSelfUpdatePendingRequestCount(Long loginId, Long policyId) {
		Long providerActionId = null;
		try {

			JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_self_update");
			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
			String loginName = domainDetails.getProperty("LOGIN_NAME");
			if (workflowConfiguration != null) {
				String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).optString("providerClass", null);
				providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
				WFProviderInterface selfUpdateProvider = (WFProviderInterface) Class.forName(providerClass).newInstance();
				JSONObject userDetails = new JSONObject();
				userDetails.put("userName", loginName);
				userDetails.put("domainName", domainName);
				userDetails.put("requestAction", "adssp.config.admin_tools.helpdesk.action_self_update");
				JSONObject requestResult = selfUpdateProvider.getAllRequests(userDetails);
				if (!requestResult.has("ERROR_CODE")) {
					updateRequests(requestResult, providerActionId);
					deleteUnMatchedRequests(requestResult, providerActionId, loginId);
				}
				else if (requestResult.optString("ERROR_CODE", null).equalsIgnoreCase("00000010")) {
					deleteAllRequests(domainName);
				}
			}
		}
		catch (Exception e) {
			// Only the exception message is logged, without the stack trace.
			logger.log(Level.SEVERE, e.getMessage());
		}
		return getPendingRequestCount(loginId, providerActionId);
	}

	/**
	 * Submits a self-update request for changed attributes, given as Hashtables with
	 * ATTRIB_LDAP_NAME and ATTRIB_VALUE. An empty list returns STATUS NO_UPDATE without contacting
	 * the provider. Unlike createApprovalRequest, the raw status map is returned, with STATUS,
	 * REQUEST_ID, STATUS_MESSAGE on failure and UNIQUE_ID after saving.
	 */
	public static JSONObject createSUWorkflowRequest(Long loginId, Long policyId, ArrayList<Hashtable> modifiedAttributes, ADSSPResourceBundle rb) {
		JSONObject requestStatus = new JSONObject();
		JSONObject wfRequest = new JSONObject();
		JSONObject requestDetails = new JSONObject();
		JSONObject inputDetails = new JSONObject();
		try {
			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
			String loginName = domainDetails.getProperty("LOGIN_NAME");

			if (!modifiedAttributes.isEmpty()) {
				// Always added first. sendWFSelfUpdateNotification later drops this entry when its
				// value equals the login name, and an attribute that is itself named
				// sAMAccountName would overwrite it.
				inputDetails.put("sAMAccountName", loginName);
				for (Hashtable attribute : modifiedAttributes) {
					inputDetails.put(attribute.get("ATTRIB_LDAP_NAME").toString(), attribute.get("ATTRIB_VALUE").toString());
				}

				JSONObject workflowConfiguration = WorkflowConfigHandler.getWorkflowConfiguration(policyId, "adssp.config.admin_tools.helpdesk.action_self_update");
				String providerClass = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).optString("providerActionClass", null);
				Long providerActionId = workflowConfiguration.getJSONArray("configurations").getJSONObject(0).getLong("providerActionId");
				WFProviderActionInterface selfUpdateProvider = (WFProviderActionInterface) Class.forName(providerClass).newInstance();

				requestDetails.put("userName", loginName);
				requestDetails.put("domainName", domainName);
				requestDetails.put("SUBJECT", "Modify User Attributes");
				requestDetails.put("DESCRIPTION", "Workflow API - 'Modify User Attributes' action is triggered.");
				requestDetails.put("PRIORITY", "adssp.workflow.request_priority.normal");
				requestDetails.put("ASSIGNED_TO", "-");
				try {
					wfRequest.put("REQUEST_DETAILS", requestDetails);
					wfRequest.put("INPUT_DETAILS", inputDetails);
					JSONObject result = selfUpdateProvider.createRequest(wfRequest);
					if ((result != null) && (result.has("REQUEST_ID"))) {
						requestDetails.put("REQUEST_ID", result.optString("REQUEST_ID", null));
						requestStatus.put("REQUEST_ID", result.optString("REQUEST_ID", null));
						requestStatus.put("STATUS", "SUCCESS");
					}
					else if(result.has("ERROR_CODE")){
						// Provider errors are reported here as FAILURE, whereas
						// createApprovalRequest reports ERROR for the same case.
						requestStatus.put("STATUS", "FAILURE");
						Properties errorProperties = new ADSSPAPIErrorHandler().getErrorProperties(result.optString("ERROR_CODE", null));//NO I18N
						String statusMsg = errorProperties.getProperty("STATUS_MESSAGE");
						String errorCode = result.optString("ERROR_CODE", null);
						if (errorCode.equalsIgnoreCase("00001005")) {
							statusMsg = "adssp.domain_user.workflow.request.self_update.request_creation_error";
						}
						else if (errorCode.equalsIgnoreCase("00000010")) {
							statusMsg = "adssp.domain_user.workflow.error.domain_not_found";
						}
						requestStatus.put("STATUS_MESSAGE", statusMsg);
					}
					else if (result.length() == 0){
						requestStatus.put("STATUS", "FAILURE");
						requestStatus.put("STATUS_MESSAGE", "adssp.domain_user.workflow.error.reset_password.input_details_not_found");
					}
				}
				catch (Exception e) {
					logger.log(Level.FINE, "", e);
					requestStatus.put("REQUEST_ID", 0);
					requestStatus.put("STATUS", "SUCCESS");
				}
				// The same open and created states as the other creation paths, so the self-update
				// pending count picks this request up.
				if (requestStatus.optString("STATUS", null).equals("SUCCESS")) {
					requestDetails.put("WF_PROVIDER_ACTION_ID", providerActionId);
					requestDetails.put("LOGIN_ID", loginId);
					requestDetails.put("WORKFLOW_STATUS", "adssp.workflow.workflow_status.created");
					requestDetails.put("REQUEST_STATUS", "adssp.workflow.request_status.open");
					requestDetails.put("UPDATED_TIME", new Date().getTime());
					saveRequest(wfRequest);
					requestStatus.put("UNIQUE_ID", requestDetails.optString("UNIQUE_ID", null));
				}
			}
			else {
				requestStatus.put("STATUS", "NO_UPDATE");
			}
		}
		catch (Exception e) {
			logger.log(Level.FINE, "", e);
		}
		return requestStatus;
	}

	/**
	 * True only when a row exists with this request id, this login and the deleted status. A
	 * missing row and an exception both give false, so callers cannot tell them apart.
	 */
	public static Boolean isDeletedRequest(Long loginId, Long requestId){
		try{
			Criteria requestIdMatchCriteria = new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_ID"), requestId, 0);	
			requestIdMatchCriteria = requestIdMatchCriteria.and(new Criteria(Column.getColumn("SSPWFAllRequests", "LOGIN_ID"), loginId, 0));
			requestIdMatchCriteria = requestIdMatchCriteria.and(new Criteria(Column.getColumn("SSPWFAllRequests", "REQUEST_STATUS"), "adssp.workflow.request_status.deleted", 0));
			return DBUtil.isRowExist("SSPWFAllRequests", requestIdMatchCriteria);
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the stored display name of an attribute, or null when there is none, in which case
	 * formatViewObjectResponse keeps the raw label. The name is lowercased before an exact
	 * comparison, so only attribute rows whose ATTRIB_LDAP_NAME is stored in lowercase can match.
	 * An ATTRIB_ID condition against 2000 further limits the rows.
	 */
	private static String getAttributeDisplayName(String ldapName) {
		ldapName = ldapName.toLowerCase();
		Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), new Integer(2000), 7);
		crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, 0));
		return (String) DBUtil.getColumnValue("ADSMAttributeDetails", "ATTRIB_DISP_NAME", crit);
	}


}
