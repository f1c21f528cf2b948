/*
 * Serves the risk-analysis file server configuration screens. Most handlers read a JSON string
 * from a request parameter, call the file server, share, directory and table helpers, and write
 * one JSON reply through JsonResponse. Server add and delete and share edits also write an
 * internal audit entry, and add and delete refresh license state through RALicenseNotifier. The
 * list handlers share one flow: resolve a table id, load its column config and stored sort, build
 * search and sort from the request, count rows, take navigation values from FrameworkTableUtil and
 * return one page. getSharesForServer returns a list whose first element is a status map, and
 * getSharesForDomain removes it before paging.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.DirectoryObjectAPI;
import com.calvodex.dsp.framework.component.adobjects.DirectoryObjectProperties;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.ntfs.DriveHandler;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.base.RALicenseNotifier;
import com.calvodex.dsp.riskanalysis.component.server.RAFileServerManager;
import com.calvodex.dsp.riskanalysis.component.server.riskanalysis.RAFileServerHandler;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.dsp.riskanalysis.objects.server.RAServerObject;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.FAPConstants;
import com.calvodex.fap.common.server.ntfs.FileSystemAPI;
import com.calvodex.fap.common.server.wrapper.DSPWrapperManager;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAFileServerConfigurationHandler {

	private static Logger logger = Logger.getLogger(RAFileServerConfigurationHandler.class.getName());

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile RAFileServerConfigurationHandler instance = null;

	/**
	 * Creates the instance lazily. The second null check inside the lock stops two threads that
	 * both saw null from each building an instance.
	 */
	public static RAFileServerConfigurationHandler getInstance() {
		if (instance == null) {
			synchronized (RAFileServerConfigurationHandler.class) {
				if (instance == null) {
					instance = new RAFileServerConfigurationHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Private so getInstance is the only way to obtain the handler.
	 */
	private RAFileServerConfigurationHandler() {

	}

	/**
	 * Replies with LICENSE_LIMIT set to the result of the file server license check. The localized
	 * LICENSE_EXCEEDED text is added only when that check is false, so a client can test the flag
	 * and show the message when it is present.
	 */
	public void checkLicensedFileServers(HttpServletRequest request, HttpServletResponse response) throws Exception {

		boolean licensedFileServers = RAFileServerHandler.checkFileServerLicense();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HashMap<Object, Object> messageMap = new HashMap<>();
		messageMap.put("LICENSE_LIMIT", licensedFileServers);
		if (!licensedFileServers) {
			messageMap.put("LICENSE_EXCEEDED", rb.getString("fap.server.license.license_limit_exceeded"));
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
	}

	/**
	 * Adds a file server or updates its shares, depending on SHARE_ACTION in DATA_OBJECT. It then
	 * writes an audit entry, raises the service heap if needed, refreshes license state and
	 * returns the manager's message map as JSON. Any exception, including a missing JSON key, is
	 * audited as a failed add and logged, and in that case this method writes no response.
	 */
	public void addServer(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HashMap<Object, Object> messageMap = new HashMap<>();
		Long techAuditingSeverity = null;
		Long techAuditingAction = null;
		String techAuditingMsg = null;

		try {
			// DATA_OBJECT must hold JSON object text. SHARE_ACTION, SOURCE_NAME and SERVER_NAME
			// are read with get, which throws when a key is missing.
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			String shareAction = jsonData.get("SHARE_ACTION").toString();
			String domainName = jsonData.get("SOURCE_NAME").toString();
			String serverName = jsonData.get("SERVER_NAME").toString();
			// getBoolean throws when IS_WORKGROUP is absent or not a boolean, which sends the
			// request to the catch block before any server work.
			Boolean isWorkgroup = jsonData.getBoolean("IS_WORKGROUP");
			// ALL, in any case, means a full server configuration; every other value is treated as
			// a share update for an existing server.
			if (shareAction.equalsIgnoreCase("ALL")) {
				messageMap = RAFileServerManager.getInstance().configureWindowsFileServer(jsonData);
				// A null map skips auditing and is still passed to mapToJSONString below.
				if (messageMap != null) {
					if (messageMap.containsKey("SUCCESS_MESSAGE")) {
						techAuditingSeverity = InternalAuditing.SEVERITY_ATTENTION;
						techAuditingAction = TechnicianActionsConstants.CREATE;
						techAuditingMsg = (isWorkgroup.booleanValue())
								? "dsp.risk_analysis.internal_auditing.workgroup_device_add_success"
								: "dsp.risk_analysis.internal_auditing.server_add_success";
					} else if (messageMap.containsKey("ERROR_MESSAGE")) {
						String errorMsg = String.valueOf(messageMap.get("ERROR_MESSAGE"));
						techAuditingSeverity = InternalAuditing.SEVERITY_TROUBLE;
						techAuditingAction = TechnicianActionsConstants.CREATE_FAIL;
						// The license case is recognized only by comparing the error text with the
						// localized license-limit string. The license-specific audit message is
						// chosen only when the manager returned exactly that bundle text.
						if (errorMsg.equals(rb.getString("fap.server.license.license_limit_exceeded"))) {
							techAuditingMsg = (isWorkgroup.booleanValue())
									? "dsp.risk_analysis.internal_auditing.workgroup_device_add_license_limit_exceeded"
									: "dsp.risk_analysis.internal_auditing.server_add_license_limit_exceeded";
						} else {
							techAuditingMsg = (isWorkgroup.booleanValue())
									? "dsp.risk_analysis.internal_auditing.workgroup_device_add_failed"
									: "dsp.risk_analysis.internal_auditing.server_add_failed";
						}
					}
					// The audit records serverName and domainName from the request. Severity,
					// action and message stay null if the map held neither SUCCESS_MESSAGE nor
					// ERROR_MESSAGE.
					InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, techAuditingSeverity,
							techAuditingAction, techAuditingMsg, null, null, serverName, domainName, "DATASECURITY PLUS", request);
				}
			} else {
				messageMap = RAFileServerManager.getInstance().updateServerShares(jsonData);
				if (messageMap != null) {
					if (messageMap.containsKey("SUCCESS_MESSAGE")) {
						techAuditingSeverity = InternalAuditing.SEVERITY_ATTENTION;
						techAuditingAction = TechnicianActionsConstants.UPDATE;
						techAuditingMsg = "dsp.risk_analysis.internal_auditing.server_shares_update_success";
					} else if (messageMap.containsKey("WARNING_MESSAGE")) {
						techAuditingSeverity = InternalAuditing.SEVERITY_TROUBLE;
						techAuditingAction = TechnicianActionsConstants.UPDATE_FAIL;
						techAuditingMsg = "dsp.risk_analysis.internal_auditing.server_shares_update_failed";
					}
					// Unlike the add path, the domain name is passed as null for share updates.
					InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, techAuditingSeverity,
							techAuditingAction, techAuditingMsg, null, null, serverName, null, "DATASECURITY PLUS", request);
				}
			}

			// Runs after both paths. A reported maximum heap below 4096 is raised to 4096, so 2048
			// becomes 4096 while 8192 is left unchanged.
			Integer heapSize = DSPWrapperManager.getMaxHeapSize();
			if (heapSize < 4096) {
				DSPWrapperManager.changeHeapSize(4096);
			}
			// License state is refreshed after every add or share update that got this far,
			// whatever its outcome.
			RALicenseNotifier.updateRALicense();
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
		} catch (Exception ex) {
			// The failure audit carries no server or domain name, since parsing can fail before
			// either is read.
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, InternalAuditing.SEVERITY_TROUBLE,
					TechnicianActionsConstants.CREATE, rb.getString("dsp.risk_analysis.internal_auditing.server_add_failed_logs"), null, null, null, null,
					"DATASECURITY PLUS", request);
			logger.log(Level.SEVERE, "Add servers Error", ex);
		}

	}

	/**
	 * Deletes the comma-separated server ids in SELECTED_LIST, audits the outcome with the
	 * collected server names and replies with REMOVED true or false. A non-numeric id makes
	 * Long.parseLong throw before anything is deleted. Errors are only logged, and no reply is
	 * written.
	 */
	public void deleteServer(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			String serverListString = jsonData.get("SELECTED_LIST").toString();
			List<String> list = Arrays.asList(serverListString.split(","));
			// serverName starts as a single space, and each resolved server appends its name plus
			// a comma. Ids with no server object add nothing. domainName ends up as the domain of
			// the last resolved server.
			String domainName = "", serverName = " ";
			Long techAuditingSeverity = null;
			Long techAuditingAction = null;
			String techAuditingMsg = null;
			for (int i = 0; i < list.size(); i++) {
				Long serverId = Long.parseLong(list.get(i));
				RAServerObject cObj = RAFileServerManager.getInstance().getAuditComputerObject(serverId);
				if (cObj != null) {
					domainName = cObj.getDomainName();
					serverName = serverName + cObj.getAuditServerName() + ",";
				}
			}
			// Drops the final character. For names FS1 and FS2, the text " FS1,FS2," becomes "
			// FS1,FS2". If no id resolved, the lone space is dropped and the name is empty.
			serverName = serverName.substring(0, serverName.length() - 1);
			// The whole id list goes to deleteFileServer, including ids that had no server object.
			boolean isDeleted = RAFileServerManager.getInstance().deleteFileServer(Arrays.asList(serverListString.split(",")));
			JSONObject jObj = new JSONObject();
			jObj.put("REMOVED", isDeleted);
			// Runs before auditing, whether or not the delete succeeded.
			RALicenseNotifier.updateRALicense();

			if (isDeleted) {
				techAuditingSeverity = InternalAuditing.SEVERITY_ATTENTION;
				techAuditingAction = TechnicianActionsConstants.DELETE;
				techAuditingMsg = "dsp.risk_analysis.internal_auditing.server_delete_success";
			} else {
				// A failed delete is still audited at attention severity; only the action and
				// message key differ from success.
				techAuditingSeverity = InternalAuditing.SEVERITY_ATTENTION;
				techAuditingAction = TechnicianActionsConstants.DELETE_FAIL;
				techAuditingMsg = "dsp.risk_analysis.internal_auditing.server_delete_failed";
			}
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.RISK_ASS_MODULE, techAuditingSeverity, techAuditingAction,
					techAuditingMsg, null, null, serverName, null, "DATASECURITY PLUS", request);

			JsonResponse.getInstance().sendResponse(response, jObj.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get DataObject Json Error", e);
		}
	}

	public void enableDisableServer(HttpServletRequest request, HttpServletResponse response) {

	}

	/**
	 * Returns the drive list of one server as a JSON array. SOURCE_ID is the domain id, and the
	 * server name is read from the lowercase serverName key. Any failure replies with "[]", so a
	 * failed lookup still hands the client a list.
	 */
	public void getDriveDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			logger.log(Level.SEVERE, "Geting drive details");
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long domainId = jsonData.getLong("SOURCE_ID");
			String serverName = (String) jsonData.get("serverName");

			JsonResponse.getInstance().sendResponse(response,
					APIUtil.getInstance().listToJSON(DriveHandler.getDrives(domainId, serverName)));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get file audit servers Error", e);
			JsonResponse.getInstance().sendResponse(response, "[]");
		}
	}

	/**
	 * Lists domain computers for server selection, one page at a time. Under a valid license it
	 * picks the server or workstation table and view id, optionally re-syncs the domain's
	 * computers, builds a search pattern and counts matching objects. It then derives the page
	 * from navigation info and returns rows shaped by the table's column config. When the license
	 * update check returns false, only LICENSE_EXCEEDED is returned.
	 */
	public void getServers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			DirectoryObjectProperties objProps = new DirectoryObjectProperties();
			Long domainId = jsonData.getLong("SOURCE_ID");
			// Default view id for servers. IS_WORKSTATION=true switches it to 200000 together with
			// table 89.
			Long cvID = 400000L;
			String searchvalue = null;
			// getInt throws when MACHINE_TYPE is missing, so every caller of this handler must
			// send it.
			Integer machineType = jsonData.getInt("MACHINE_TYPE");

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject navigationObject = null;
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();

			if (RAFileServerHandler.updateFileServerLicense()) {
				Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_29");
				// The table row is read from RA_29 before the workstation switch. SELECTCOLUMN
				// used below therefore comes from RA_29, while columns, navigation and actions
				// follow the switched table.
				Row tableRow = FrameworkTableUtil.getTableInfo(tableID);

				if (jsonData.has("IS_WORKSTATION") && jsonData.getBoolean("IS_WORKSTATION")) {
					cvID = 200000L;
					tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:89");
				}
				ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);

				if (jsonData.has("navigationObject")) {
					navigationObject = jsonData.getJSONObject("navigationObject");
				}
				// The presence of refreshNative alone triggers a computer re-sync for the domain;
				// its value is not read. A sync failure is reported in REFRESH_STATUS with the
				// exception text instead of failing the request.
				if (jsonData.has("refreshNative")) {
					JSONArray objectType = new JSONArray();
					objectType.put("Computers");
					try {
						DomainHandler.updateDomain(domainId, objectType);
						returnListMap.put("REFRESH_STATUS", rb.getString("fap.server.successfully_refreshed"));
					} catch (Exception e) {
						returnListMap.put("REFRESH_STATUS", e.getMessage());
					}
				}
				JSONObject searchData = null;
				logger.log(Level.SEVERE, "Server Search Check");
				if (jsonData.has("SEARCH_DATA")) {
					searchData = jsonData.getJSONObject("SEARCH_DATA");
					FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
					JSONArray keys = searchData.names();
					// Keys are joined with AND in names() order. For example, {NAME: "fs", OS:
					// "win"} becomes NAME LIKE '%fs%' AND OS LIKE '%win%', with each value passed
					// through escSplCharsAsSQL first.
					for (int i = 0; i < keys.length(); i++) {
						String key = keys.getString(i);
						// only plain column names may go into the search pattern
						if (!key.matches("[A-Za-z0-9_.]+")) {
							continue;
						}
						// searchvalue stays null when no key qualifies, which leaves the directory
						// query with a null pattern.
						if (searchvalue == null) {
							searchvalue = key + " LIKE '%" + EscapeUtil.escSplCharsAsSQL(searchData.get(key).toString()) + "%'";
						} else {
							searchvalue = searchvalue + " AND " + key + " LIKE '%" + EscapeUtil.escSplCharsAsSQL(searchData.get(key).toString()) + "%'";
						}
					}
				}
				logger.log(Level.SEVERE, "Search TExt" + searchvalue);

				boolean showDeleted = false;
				// The cast means SHOWDELETED must be a JSON boolean; a string value throws
				// ClassCastException into the outer catch.
				if (jsonData.has("SHOWDELETED") && (Boolean) jsonData.get("SHOWDELETED")) {
					showDeleted = true;
				}
				objProps.setSourceID(domainId);
				objProps.setObjectClass("computer");
				objProps.setSearchPattern(searchvalue);
				objProps.setCvId(cvID);
				objProps.setShowDeleted(showDeleted);
				objProps.setMachineType(machineType);

				// The total is taken with the same filters before paging values are set. It is
				// handed both to getNavigationInfo and to setCount.
				int count = DirectoryObjectAPI.getInstance().getObjectsCount(objProps);
				Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
				FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);

				// These casts need getNavigationInfo to store Integer values under both keys.
				// start_value becomes the start index and start_range_value the number of objects
				// to fetch.
				int startValue = ((Integer) navigationProp.get("start_value")).intValue();
				int startRangeValue = ((Integer) navigationProp.get("start_range_value")).intValue();

				objProps.setStartIndex(startValue);
				objProps.setNumOfObjects(startRangeValue);
				objProps.setCount((long) count);
				// getObjects returns only the requested slice. The share handlers below differ:
				// they load every row and cut the page in memory.
				ArrayList<HashMap<String, Object>> serversList = DirectoryObjectAPI.getInstance().getObjects(objProps);

				returnListMap.put("SERVERS",
						FrameworkTableUtil.getConfiguredDataList(tableConfigList, serversList, tableRow.get("SELECTCOLUMN").toString()));
				returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
				returnListMap.put("NavigationObject", navigationProp);
				// NavigationActionList is always sent as false from this handler.
				returnListMap.put("NavigationActionList", false);
				returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			} else {
				returnListMap.put("LICENSE_EXCEEDED", rb.getString("fap.server.license.license_failed"));
			}

			// The map is copied into a HashMap<Object, Object> to match the parameter type of
			// mapToJSONString.
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));
		} catch (Exception e) {
			// Errors are only logged, and this method writes no reply in that case.
			logger.log(Level.SEVERE, "Get file audit servers Error", e);
		}
	}

	/**
	 * Same flow as getServers, but for configured file servers. The defaults are table 401 and
	 * view id 500000. There are no SHOWDELETED or MACHINE_TYPE filters, and search is reduced to
	 * the NAME value alone.
	 */
	public void getConfiguredFileServers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			DirectoryObjectProperties objProps = new DirectoryObjectProperties();
			Long domainId = jsonData.getLong("SOURCE_ID");
			Long cvID = 500000L;
			String searchvalue = null;

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject navigationObject = null;
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();

			if (RAFileServerHandler.updateFileServerLicense()) {
				Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:401");
				// As in getServers, SELECTCOLUMN comes from the row of table 401 even when
				// IS_WORKSTATION switches the table to 89.
				Row tableRow = FrameworkTableUtil.getTableInfo(tableID);

				if (jsonData.has("IS_WORKSTATION") && jsonData.getBoolean("IS_WORKSTATION")) {
					cvID = 200000L;
					tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:89");
				}
				ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);

				if (jsonData.has("navigationObject")) {
					navigationObject = jsonData.getJSONObject("navigationObject");
				}
				if (jsonData.has("refreshNative")) {
					JSONArray objectType = new JSONArray();
					objectType.put("Computers");
					try {
						DomainHandler.updateDomain(domainId, objectType);
						returnListMap.put("REFRESH_STATUS", rb.getString("fap.server.successfully_refreshed"));
					} catch (Exception e) {
						returnListMap.put("REFRESH_STATUS", e.getMessage());
					}
				}
				JSONObject searchData = null;
				logger.log(Level.SEVERE, "Server Search Check");
				if (jsonData.has("SEARCH_DATA")) {
					searchData = jsonData.getJSONObject("SEARCH_DATA");
					FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
					// Only NAME is used. The value "fs" gives the bare pattern %fs% with no column
					// name, unlike the column LIKE clauses built in getServers.
					if (searchData.has("NAME")) {
						searchvalue = "%" + EscapeUtil.escSplCharsAsSQL(searchData.get("NAME").toString()) + "%";
					}
				}
				logger.log(Level.SEVERE, "Search TExt" + searchvalue);

				objProps.setSourceID(domainId);
				objProps.setObjectClass("computer");
				objProps.setSearchPattern(searchvalue);
				objProps.setCvId(cvID);

				int count = DirectoryObjectAPI.getInstance().getObjectsCount(objProps);
				Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
				FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);

				int startValue = ((Integer) navigationProp.get("start_value")).intValue();
				int startRangeValue = ((Integer) navigationProp.get("start_range_value")).intValue();

				objProps.setStartIndex(startValue);
				objProps.setNumOfObjects(startRangeValue);
				objProps.setCount((long) count);
				ArrayList<HashMap<String, Object>> serversList = DirectoryObjectAPI.getInstance().getObjects(objProps);

				returnListMap.put("SERVERS",
						FrameworkTableUtil.getConfiguredDataList(tableConfigList, serversList, tableRow.get("SELECTCOLUMN").toString()));
				returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
				returnListMap.put("NavigationObject", navigationProp);
				returnListMap.put("NavigationActionList", false);
				returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			} else {
				returnListMap.put("LICENSE_EXCEEDED", rb.getString("fap.server.license.license_failed"));
			}
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get file audit servers Error", e);
		}
	}

	/**
	 * Returns the configured servers table through EmberTable, which takes the table id and the
	 * whole request JSON and builds the reply. The table is RA_14 when schedule configuration is
	 * enabled and RA_17 otherwise.
	 */
	public void getConfiguredServers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Object tableID = new Object();
			if (RaParams.isScheduleConfigEnabled()) {
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_14");
			} else {
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_17");
			}
			// The cast needs getUVHValues to return a Long for these keys; any other type throws
			// into the catch.
			EmberTable et = new EmberTable((Long) tableID, jsonData);
			HashMap<Object, Object> returnListMap = et.getEmberTableDataFormat();

			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Config server Error", e);
		}
	}

	public void addServerShares(HttpServletRequest request, HttpServletResponse response) {

	}

	/**
	 * Reads or changes the monitored shares of one server. With editType GET it returns the
	 * server's share list as a JSON array. With SAVE and a saveType of removal or add it changes
	 * shares and writes one audit entry. The JSON comes from OBJECT_DATA, not DATA_OBJECT, and any
	 * other editType writes no reply.
	 */
	public void editServerShares(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("OBJECT_DATA"));
			Long serverId = jsonData.getLong("SERVER_ID");
			String editType = jsonData.get("editType").toString();
			ArrayList<HashMap<String, Object>> configureObjectList = null;
			// Both start at 1. removed is replaced by the handler's return value, while added is
			// sent as 1 whenever addServerShares returns without throwing.
			int added =1, removed=1;
			if (editType.equalsIgnoreCase("GET")) {
				configureObjectList = RASharesHandler.getShareObjectInfo(serverId);
				JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSONArray(configureObjectList).toString());
			} else if (editType.equalsIgnoreCase("SAVE")) {
				JSONObject returnObj = new JSONObject();
				JSONArray shareArray = jsonData.getJSONArray("SHARE_ARRAY");
				String saveType = jsonData.get("saveType").toString();
				// The server object is fetched before the save type is checked. getAuditServerName
				// on a null result throws into the catch, so nothing is saved for an unknown id.
				RAServerObject cObj = RAFileServerManager.getInstance().getAuditComputerObject(serverId);
				Long severity = InternalAuditing.SEVERITY_ATTENTION;
				Long actionType = TechnicianActionsConstants.UPDATE;
				String auditMessage = "";
				String serverName = cObj.getAuditServerName();
				if (saveType.equalsIgnoreCase("removal")) {
					removed = RASharesHandler.removeServerShares(serverId, shareArray);
					returnObj.put("REMOVED", removed);
					auditMessage = "fap.auditing.server.share.remove";
				} else if (saveType.equalsIgnoreCase("add")) {
					RASharesHandler.addServerShares(serverId, shareArray);
					returnObj.put("ADDED", added);
					auditMessage = "fap.auditing.server.share.add";
				}
				// Audited as an update at attention severity in the config module. When saveType
				// is neither removal nor add, the message key is empty and the reply is an empty
				// JSON object.
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, severity, actionType, auditMessage, null,
						null, serverName, null, "DATASECURITY PLUS", request);
				JsonResponse.getInstance().sendResponse(response, returnObj.toString());
			}
		} catch (Exception e) {
			// Failures only print a stack trace, and no reply is written.
			e.printStackTrace();
		}
	}

	public void getServerShares(HttpServletRequest request, HttpServletResponse response) {

	}

	/**
	 * Delegates to getShares, which catches its own exceptions, so this catch only sees errors
	 * thrown outside that method.
	 */
	public void getServerMonitorObjects(HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			getShares(request, response);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * Returns PROFILE_INFO for SERVER_ID and SHARE_INFO for the SHARE_ID array, each only when its
	 * key is present. A request with neither key yields an empty map.
	 */
	public void getServerObjects(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<Object, Object> returnList = new HashMap<>();
		Object shareMapList = null;
		Long serverID = null;
		ArrayList<HashMap<String, Object>> shareName = null;
		HashMap<String, Object> serverInfo;
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			if (jsonData.has("SERVER_ID")) {
				serverID = jsonData.getLong("SERVER_ID");
				serverInfo = RAFileServerHandler.getServerInfo(serverID);
				returnList.put("PROFILE_INFO", serverInfo);
			}
			if (jsonData.has("SHARE_ID")) {
				// SHARE_ID must be a JSON array; any other type fails the cast and goes to the
				// catch.
				shareMapList = (JSONArray) jsonData.get("SHARE_ID");
				shareName = RASharesHandler.getShareName((JSONArray) shareMapList);
				returnList.put("SHARE_INFO", shareName);
			}
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnList));
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * PROFILE_INFO is always set: it holds the configured details of SERVER_ID, or an empty list
	 * when that key is absent.
	 */
	public void getObjectDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<Object, Object> returnList = new HashMap<>();
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			ArrayList<HashMap<String, Object>> objectDetails = new ArrayList<>();
			if (jsonData.has("SERVER_ID")) {
				Long serverID = jsonData.getLong("SERVER_ID");
				objectDetails = RASharesHandler.getConfiguredServerDetails(serverID);
			}
			returnList.put("PROFILE_INFO", objectDetails);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnList));
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * Lists the shares of one server, either from stored monitor data or by asking the host. The
	 * server is identified by FILE_SERVER_ID or SERVER_ID, and its name by SERVER_NAME or the
	 * looked-up info. The result is filtered, sorted, paged and shaped by table 5 when sharesOnly
	 * is set, or table 36 otherwise.
	 */
	public void getShares(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HashMap<String, Object> fileServerInfo = new HashMap<>();
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long serverID = null;
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HashMap<String, Object> serverInfo = new HashMap<>();
			if (jsonData.has("FILE_SERVER_ID")) {
				serverID = jsonData.getLong("FILE_SERVER_ID");
				serverInfo = RAFileServerHandler.getServerInfo(serverID);
			}
			// When both keys are present, SERVER_ID overrides FILE_SERVER_ID. The presence of
			// IS_FILE_ANALYSIS alone takes the info from the file analysis manager instead.
			if (jsonData.has("SERVER_ID")) {
				serverID = jsonData.getLong("SERVER_ID");
				if (jsonData.has("IS_FILE_ANALYSIS")) {
					serverInfo = FileAnalysisServerManager.getServerInfo(serverID);
				} else {
					serverInfo = RAFileServerHandler.getServerInfo(serverID);
				}
			} 
			String serverName;
			if (jsonData.has("SERVER_NAME")) {
				serverName = jsonData.get("SERVER_NAME").toString();
			} else {
				// Without SERVER_NAME and without either id key, serverInfo is the empty map and
				// serverName is null.
				serverName =(String) serverInfo.get("SERVER_NAME");
			}
			boolean sharesOnly = false;
			// Presence alone turns on sharesOnly, so a value of false still counts.
			if (jsonData.has("sharesOnly")) {
				sharesOnly=true;
			}
			JSONObject navigationObject = null;
			HashMap<String, Object> returnListMap = new HashMap();
			boolean refresh = Boolean.FALSE.booleanValue();
			if (jsonData.has("navigationObject")) {
				navigationObject = jsonData.getJSONObject("navigationObject");
			}
			if (jsonData.has("refreshNative")) {
				refresh = jsonData.getBoolean("refreshNative");
			}
			Object tableID;
			if(sharesOnly){
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:5");
			}else{
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:36");
			}
			
			ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
			Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
			JSONObject searchData = null;
			Criteria searchCriteria = null;
			// Search is ignored on refresh, so a refresh runs with no search criteria.
			if ((!refresh) && (jsonData.has("SEARCH_DATA"))) {
				searchData = jsonData.getJSONObject("SEARCH_DATA");
				searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "DspShareGeneralDetails");
				FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
			}
			// The stored sort from the table row is the default, and SORT_DATA replaces it. For
			// example, {column_value: SHARE_NAME, isAscSorted: false} sorts SHARE_NAME descending.
			String sortColumn = tableRow.get("SORTCOLUMN").toString(), sortOrder = tableRow.get("SORTORDER").toString();
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				sortColumn = sortObject.get("column_value").toString();
				sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
			}
			SortColumn tableConfigSort = new SortColumn(Column.getColumn("DspShareGeneralDetails", sortColumn), sortOrder.equalsIgnoreCase("ASC") ? Boolean.TRUE
					.booleanValue() : Boolean.FALSE.booleanValue());
			// Defaults to 3. not_configured gives 2, configured gives 1, all gives 3, and any
			// other text keeps 3.
			int configType = 3;
			if (jsonData.has("CONFIG_TYPE")) {
				String configString = jsonData.get("CONFIG_TYPE").toString();
				if (configString.equalsIgnoreCase("not_configured")) {
					configType = 2;
				} else if (configString.equalsIgnoreCase("configured")) {
					configType = 1;
				} else if (configString.equalsIgnoreCase("all")) {
					configType = 3;
				}
			}
			ArrayList<HashMap<String, Object>> nonConfiguredSharesList = new ArrayList<>();
			LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
			// Stored monitor objects are used only for a known server without refresh. That list
			// is not trimmed, since no status entry is removed from it.
			if ((serverID != null) && (!refresh)) {
				nonConfiguredSharesList = RASharesHandler.getMonitorObjects(serverID, configType, searchCriteria, tableConfigSort, sharesOnly);
			} else {
				// Domain servers are fetched by SOURCE_ID. Otherwise the request is treated as a
				// standalone host and verified with the supplied credentials.
				if (jsonData.has("SOURCE_ID"))			{
					Long domainId = jsonData.getLong("SOURCE_ID");
					nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(domainId, serverName, refresh, searchCriteria, tableConfigSort, sharesOnly);
				}else{
					JSONObject server_data = new JSONObject();
					// The numeric id is placed under both SERVER_ID and SERVER_GUID. USER_NAME and
					// PASSWORD are copied only when sent.
					server_data.put("SERVER_ID", serverID);
					server_data.put("SERVER_GUID", serverID);
					server_data.put("SERVER_NAME", serverName);
					if(jsonData.has("PASSWORD")){
						server_data.put("PASSWORD",jsonData.get("PASSWORD"));
					}
					if(jsonData.has("USER_NAME")){
						server_data.put("USER_NAME",jsonData.get("USER_NAME"));
					}
					
					boolean valid = ADHandler.verifyServer(server_data);
					if(valid){
						nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(server_data, serverName, refresh, searchCriteria, tableConfigSort, sharesOnly);	
					}else{
						// A failed verification leaves the share list empty. This error message
						// and the server name then go back with an empty table.
						returnListMap.put("ERROR_MESSAGE", rb.getString("fap.workgroup.mismatched_data"));
					}
				}
				
				// Index 0 of a host-fetch result is treated as a status map and removed before
				// counting. Its ERROR_MESSAGE is surfaced only when it was the sole element, that
				// is, when no share rows followed.
				if (nonConfiguredSharesList.size() > 0) {
					// The cast fails into the catch if element 0 is not a LinkedHashMap.
					errorMap = (LinkedHashMap) nonConfiguredSharesList.get(0);
					if (nonConfiguredSharesList.size() == 1) {
						HashMap<String, Object> error = (HashMap) nonConfiguredSharesList.get(0);
						if (error.containsKey("ERROR_MESSAGE")) {
							returnListMap.put("ERROR_MESSAGE", error.get("ERROR_MESSAGE"));
						}
					}
					nonConfiguredSharesList.remove(0);
				}
			}
			returnListMap.put("SERVER_NAME", serverName);

			int count = nonConfiguredSharesList.size();
			Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
			// PAGE_CRITERIA replaces the computed start and range with client values before
			// navigation actions are added.
			if (jsonData.has("PAGE_CRITERIA")) {
				JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
				navigationProp.put("start_range_value", Long.valueOf(pageData.getLong("rangeValue")));
				navigationProp.put("start_value", Long.valueOf(pageData.getLong("startValue")));
			}
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				navigationProp.put("sort_column", sortObject.get("column_value").toString());
				navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
			}
			FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
			
			// Paging is 1-based, with an exclusive end capped at count+1. For 25 shares, start 21
			// and range 10, the sum 31 exceeds 25, so the end is 26 and subList(20, 25) returns
			// the last 5. A start of 0 or less returns the whole list.
			int startValue = ((Integer) navigationProp.get("start_value")).intValue();
			int endPageRange = ((Integer) navigationProp.get("start_range_value")).intValue() + startValue > count ? count + 1
					: ((Integer) navigationProp.get("start_range_value")).intValue() + startValue;

			// When paging applies, the sublist is copied into a new ArrayList, so the reply does
			// not hold a view into the full list.
			ArrayList<HashMap<String, Object>> sharesListFinal = nonConfiguredSharesList;
			if (startValue > 0) {
				sharesListFinal = new ArrayList<>(nonConfiguredSharesList.subList(startValue - 1, endPageRange - 1));
			}
			returnListMap.put("TABLE_DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, sharesListFinal, tableRow.get("SELECTCOLUMN")
					.toString()));
			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
			returnListMap.put("NAVIGATION_OBJECT", navigationProp);
			returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
			returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			JsonResponse.getInstance().sendResponse(response,
					APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));

			fileServerInfo = null;
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * Lists shares across the servers of a domain, or across all devices when SOURCE_ID is absent,
	 * optionally limited to the share ids in selectedList. It uses table 100 and the local
	 * getSharesForServer with a null server name. Shares are therefore read from stored data only
	 * and never fetched from a host.
	 */
	public void getSharesForDomain(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HashMap<String, Object> fileServerInfo = new HashMap<>();
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long serverID = null;
			String serverName = null;
			boolean sharesOnly = true;
			JSONObject navigationObject = null;
			HashMap<String, Object> returnListMap = new HashMap();
			boolean refresh = Boolean.FALSE.booleanValue();
			ArrayList objectList = null;
			if (jsonData.has("selectedList")) {
				objectList = new ArrayList();
				// Each entry is kept in its string form, so [12, "15"] becomes ["12", "15"].
				JSONArray jkeys = jsonData.getJSONArray("selectedList");
				int size = jkeys.length();
				for (int i = 0; i < size; i++) {
					String objectKey = jkeys.get(i).toString();
					objectList.add(objectKey);
				}
			}
			if (jsonData.has("navigationObject")) {
				navigationObject = jsonData.getJSONObject("navigationObject");
			}
			if (jsonData.has("refreshNative")) {
				refresh = jsonData.getBoolean("refreshNative");
			}
			Object tableID;
			if(sharesOnly){
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:100");
			}else{
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:36");
			}
			
			ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
			Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
			JSONObject searchData = null;
			Criteria searchCriteria = null;
			if ((!refresh) && (jsonData.has("SEARCH_DATA"))) {
				searchData = jsonData.getJSONObject("SEARCH_DATA");
				searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "DspShareGeneralDetails");
				FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
			}
			String sortColumn = tableRow.get("SORTCOLUMN").toString(), sortOrder = tableRow.get("SORTORDER").toString();
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				sortColumn = sortObject.get("column_value").toString();
				sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
			}
			SortColumn tableConfigSort = new SortColumn(Column.getColumn("DspShareGeneralDetails", sortColumn), sortOrder.equalsIgnoreCase("ASC") ? Boolean.TRUE
					.booleanValue() : Boolean.FALSE.booleanValue());
			int configType = 3;
			if (jsonData.has("CONFIG_TYPE")) {
				String configString = jsonData.get("CONFIG_TYPE").toString();
				if (configString.equalsIgnoreCase("not_configured")) {
					configType = 2;
				} else if (configString.equalsIgnoreCase("configured")) {
					configType = 1;
				} else if (configString.equalsIgnoreCase("all")) {
					configType = 3;
				}
			}
			ArrayList<HashMap<String, Object>> nonConfiguredSharesList = new ArrayList<>();
			LinkedHashMap<String, Object> errorMap = new LinkedHashMap<>();
			// ALL_DEVICES is the default, which in getSharesForServer means no server filter.
			Long domainId=FAPConstants.ALL_DEVICES;
			if (jsonData.has("SOURCE_ID")) {
				domainId = jsonData.getLong("SOURCE_ID");
			}
			nonConfiguredSharesList = getSharesForServer(domainId, serverName, refresh, searchCriteria, tableConfigSort, sharesOnly,objectList);
			// getSharesForServer puts its status map first once it gets that far, so element 0 is
			// removed before counting.
			if (nonConfiguredSharesList.size() > 0) {
				errorMap = (LinkedHashMap) nonConfiguredSharesList.get(0);
				if (nonConfiguredSharesList.size() == 1) {
					HashMap<String, Object> error = (HashMap) nonConfiguredSharesList.get(0);
					if (error.containsKey("ERROR_MESSAGE")) {
						returnListMap.put("ERROR_MESSAGE", error.get("ERROR_MESSAGE"));
					}
				}
				nonConfiguredSharesList.remove(0);
			}

			int count = nonConfiguredSharesList.size();
			Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
			if (jsonData.has("PAGE_CRITERIA")) {
				JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
				navigationProp.put("start_range_value", Long.valueOf(pageData.getLong("rangeValue")));
				navigationProp.put("start_value", Long.valueOf(pageData.getLong("startValue")));
			}
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				navigationProp.put("sort_column", sortObject.get("column_value").toString());
				navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
			}
			FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
			
			// Same 1-based paging as getShares. Start 1 with range 10 over 4 shares gives an end
			// of 5 and subList(0, 4).
			int startValue = ((Integer) navigationProp.get("start_value")).intValue();
			int endPageRange = ((Integer) navigationProp.get("start_range_value")).intValue() + startValue > count ? count + 1
					: ((Integer) navigationProp.get("start_range_value")).intValue() + startValue;

			ArrayList<HashMap<String, Object>> sharesListFinal = nonConfiguredSharesList;
			if (startValue > 0) {
				sharesListFinal = new ArrayList<>(nonConfiguredSharesList.subList(startValue - 1, endPageRange - 1));
			}
			returnListMap.put("TABLE_DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, sharesListFinal, tableRow.get("SELECTCOLUMN")
					.toString()));
			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
			returnListMap.put("NAVIGATION_OBJECT", navigationProp);
			returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
			returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			JsonResponse.getInstance().sendResponse(response,
					APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));

			fileServerInfo = null;
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE, "Get Config server Error", e);
		}
	}
	/**
	 * Reads share rows for the servers matching domainId and returns them as maps with a running
	 * index, preceded by one status map. A host fetch happens only when there is no search, a
	 * computer name is given, and either no stored rows matched or a refresh was asked for. The
	 * fetched shares are stored through RASharesHandler and the outcome goes into the status map.
	 * Any exception prints a stack trace and returns what was built so far, possibly an empty
	 * list.
	 */
	public ArrayList<HashMap<String, Object>> getSharesForServer(Object domainId, String computerName, boolean refresh, Criteria searchCriteria, SortColumn sortOrder,boolean sharesOnly,List selectedList)
	  {
	    ArrayList<HashMap<String, Object>> shareList = new ArrayList<>();
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	    // Eight columns are selected, but only five of them are copied into each result map.
	    Table baseTable = Table.getTable("DspShareGeneralDetails");
	    SelectQuery serverShareSelectQuery = new SelectQueryImpl(baseTable);
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"));
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "SHARE_NAME"));
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_NAME"));
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "OBJECT_TYPE"));
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCAL_PATH"));
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "LOCATION"));
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "IS_SHARE"));
	    serverShareSelectQuery.addSelectColumn(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"));
	    try
	    {
	    	Criteria domainCriteria=null;
	    	// domainId must be a Long here; any other type makes this cast throw into the outer
	    	// catch.
	    	Long sourceId=(Long)domainId;
	    	// WORKGROUP_DEVICES filters servers by a fixed MACHINE_TYPE value. ALL_DEVICES leaves
	    	// the criteria null, so every RAServerConfig row is read. Any other id filters by
	    	// SOURCE_ID.
	    	if(sourceId.equals(FAPConstants.WORKGROUP_DEVICES)){
	    		domainCriteria = new Criteria(Column.getColumn("RAServerConfig", "MACHINE_TYPE"), Integer.valueOf(7), 0);
	    	}else if(!sourceId.equals(FAPConstants.ALL_DEVICES)){
	    		domainCriteria = new Criteria(Column.getColumn("RAServerConfig", "SOURCE_ID"), sourceId, 0);
	    	}
	        DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("RAServerConfig",domainCriteria);
		    Iterator iter = dataObj.getRows("RAServerConfig");
	        ArrayList<Long> serverIds = new ArrayList<>();
	       while (iter.hasNext()){
	            Row serverRow = (Row)iter.next();
	            Long serverId = (Long)serverRow.get("FILE_SERVER_ID");
	            serverIds.add(serverId);
	        }
	        // Collects the share ids mapped to those servers, so the final query only sees shares
	        // attached to a server in scope.
	        dataObj = CommonUtil.getPersistence(new boolean[0]).get("RAServerFoldersMapping", new Criteria(Column.getColumn("RAServerFoldersMapping", "SERVER_ID"), serverIds.toArray(), 8));
	        iter = dataObj.getRows("RAServerFoldersMapping");
	      
	        ArrayList<Long> shareIds = new ArrayList<>();
	        while (iter.hasNext()) {
	          Row shareRow = (Row)iter.next();
	          Long shareId = (Long)shareRow.get("SHARE_ID");
	          shareIds.add(shareId);
	        }      
	    	// Starts from non-deleted shares, then narrows by selectedList, the search criteria
	    	// and the in-scope share ids, each ANDed on.
	    	Criteria criteria =new Criteria(Column.getColumn("DspShareGeneralDetails", "IS_DELETED"), Boolean.FALSE, 0);
	    	if(selectedList!=null){
	    		criteria=criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), selectedList.toArray(), 8));
	    	}
	    	if (searchCriteria != null)	      {
	    		criteria = criteria.and(searchCriteria);
	        }   
	    	criteria=criteria.and(new Criteria(Column.getColumn("DspShareGeneralDetails", "SHARE_ID"), shareIds.toArray(), 8));
	        serverShareSelectQuery.setCriteria(criteria);
	      if (sortOrder != null)
	      {
	        serverShareSelectQuery.addSortColumn(sortOrder);
	      }

	     // This first read decides whether a host fetch is needed.
	     DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(serverShareSelectQuery);
	      
	      Properties shareProperties = null;
	      Properties userProperties = null;
	      LinkedHashMap<String, Object> errorMap = new LinkedHashMap<String, Object>();
	      // With refresh true, no search and computer FS1, shares are fetched from FS1. The same
	      // call with search criteria skips the fetch and only reads stored rows.
	      if ((searchCriteria == null) && ((dataObject.isEmpty()) || (refresh))&&(computerName != null)){
	    	 
	        try {
	        		shareProperties = ADHandler.getSharesForServer(domainId, computerName);
		        } catch (Exception e) {
		          // For a non-JSON domainId the fetch is retried once with the server's FQDN.
		          // ERROR_MESSAGE then records the retry's error, or the first error when no FQDN
		          // is found.
		          if (!(domainId instanceof JSONObject)) {
		            String fqDN = FileSystemAPI.getInstance().getServerFQDN(computerName);
		            if (fqDN != null) {
		              try {
		                shareProperties = ADHandler.getSharesForServer(domainId, fqDN);
		              } catch (Exception ex) {
		                errorMap.put("ERROR_MESSAGE", ex.getMessage());
		              }
		            } else {
		              errorMap.put("ERROR_MESSAGE", e.getMessage());
		            }
		          } else {
		            errorMap.put("ERROR_MESSAGE", e.getMessage());
		          }
		        }
		      
		        // The status map ends with at most one message: the fetch error, a localized
		        // no-shares text for an empty result, or a fixed success text. A null result with
		        // no error leaves the map empty.
		        if ((shareProperties != null) && (shareProperties.isEmpty()) && (!errorMap.containsKey("ERROR_MESSAGE")))
		        {
		          errorMap.put("ERROR_MESSAGE", rb.getString("fap.server.no_shares"));
		        }
		        else if ((shareProperties != null) && (!shareProperties.isEmpty()) && (!errorMap.containsKey("ERROR_MESSAGE")))
		        {
		          errorMap.put("ERROR_MESSAGE", "Share(s) refreshed successfully");
		        }
	        // The update result replaces the earlier query result. It is called even when the
	        // fetch failed and shareProperties is null.
	        dataObject = RASharesHandler.updateSharesForServer(domainId, shareProperties, computerName);
	      }
	   
	      // Once reached, the status map sits at index 0 even when empty, which is why callers
	      // drop the first element.
	      shareList.add(errorMap);
	      
	      // Re-reads with the same query when the update returned null or on refresh, so the
	      // listing reflects what is stored after the update.
	      if ((dataObject == null) || (refresh))
	      {
	        dataObject = CommonUtil.getPersistence(new boolean[0]).get(serverShareSelectQuery);
	      }
	      
	      int index = 0;
	      // index counts rows from 0 in query order, separately from the status map at position 0
	      // of the list.
	      Iterator iterator = dataObject.getRows("DspShareGeneralDetails");
	      while (iterator.hasNext())
	      {
	        Row shareRow = (Row)iterator.next();
	        LinkedHashMap<String, Object> shareMap = new LinkedHashMap<>();
	        shareMap.put("SHARE_ID", (Long)shareRow.get("SHARE_ID"));
	        shareMap.put("SHARE_NAME", (String)shareRow.get("SHARE_NAME"));
	        shareMap.put("LOCATION", (String)shareRow.get("LOCATION"));
	        shareMap.put("LOCAL_PATH", (String)shareRow.get("LOCAL_PATH"));
	        shareMap.put("HOST_COMPUTER", (String)shareRow.get("HOST_COMPUTER"));
	        shareMap.put("index", Integer.valueOf(index++));
	        shareList.add(shareMap);
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return shareList;
	  }
	public void getServerDrives(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jObj = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long domainId = (Long) jObj.get("SOURCE_ID");
			String s = (String) jObj.get("SERVER_NAME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lists the custom folder entries of one server, paged like getShares, using table 75 and
	 * search on DspCustomFoldersDetail. The server name comes from the file analysis manager when
	 * IS_FILE_ANALYSIS is present, and from the audit server object otherwise.
	 */
	public void getCustomFolderObjects(HttpServletRequest request, HttpServletResponse response) {
		try {
			HashMap<String, Object> returnListMap = new HashMap<>();
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long serverID = null;
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			boolean status = true;
			if (jsonData.has("SERVER_ID")) {
				serverID = jsonData.getLong("SERVER_ID");
			}
			String serverName;
			if (jsonData.has("IS_FILE_ANALYSIS")) {
				HashMap<String, Object> serverInfo = FileAnalysisServerManager.getServerInfo(serverID);
				serverName = (String) serverInfo.get("SERVER_NAME");
			} else {
				RAServerObject auditServerObj = RAFileServerManager.getInstance().getAuditComputerObject(serverID);
				serverName = auditServerObj.getAuditServerName();
			}
			if (jsonData.has("addFolderObj")) {
				JSONObject addFolderObj = jsonData.getJSONObject("addFolderObj");
				if (addFolderObj.has("LOCAL_PATH")) {
					if (!status) {
						returnListMap.put("ERROR_MESSAGE", rb.getString("fap.reports.unsuccessful"));
					}
				}
			}
			JSONObject navigationObject = null;
			if (jsonData.has("navigationObject")) {
				navigationObject = jsonData.getJSONObject("navigationObject");
			}
			Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:75");
			ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
			Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
			JSONObject searchData = null;
			Criteria searchCriteria = null;
			if (jsonData.has("SEARCH_DATA")) {
				searchData = jsonData.getJSONObject("SEARCH_DATA");
				// Search criteria are built against DspCustomFoldersDetail, the same table the
				// sort column is resolved on below.
				searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "DspCustomFoldersDetail");
				FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
			}
			String sortColumn = tableRow.get("SORTCOLUMN").toString(), sortOrder = tableRow.get("SORTORDER").toString();
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				sortColumn = sortObject.get("column_value").toString();
				sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
			}

			SortColumn tableConfigSort = new SortColumn(Column.getColumn("DspCustomFoldersDetail", sortColumn), sortOrder.equalsIgnoreCase("ASC") ? Boolean.TRUE
					.booleanValue() : Boolean.FALSE.booleanValue());
			ArrayList<HashMap<String, Object>> sharesList = new ArrayList<>();
			// When serverID is null the folder lookup is skipped and the table is built from an
			// empty list.
			if (serverID != null) {
				sharesList = RASharesHandler.getCustomFolderObjects(serverID, searchCriteria, tableConfigSort);
			}
			returnListMap.put("SERVER_NAME", serverName);
			int count = sharesList.size();
			Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
			if (jsonData.has("PAGE_CRITERIA")) {
				JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
				navigationProp.put("start_range_value", Long.valueOf(pageData.getLong("rangeValue")));
				navigationProp.put("start_value", Long.valueOf(pageData.getLong("startValue")));
			}
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				navigationProp.put("sort_column", sortObject.get("column_value").toString());
				navigationProp.put("sort_order", sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC");
			}
			FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
			
			// For 3 folders with start 2 and range 10, the sum 12 exceeds 3, so the end is 4 and
			// subList(1, 3) returns folders 2 and 3.
			int startValue = ((Integer) navigationProp.get("start_value")).intValue();
			int endPageRange = ((Integer) navigationProp.get("start_range_value")).intValue() + startValue > count ? count + 1
					: ((Integer) navigationProp.get("start_range_value")).intValue() + startValue;

			if (startValue > 0) {
				sharesList = new ArrayList<>(sharesList.subList(startValue - 1, endPageRange - 1));
			}
			returnListMap.put("TABLE_DATA_LIST",FrameworkTableUtil.getConfiguredDataList(tableConfigList, sharesList, tableRow.get("SELECTCOLUMN").toString()));
			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
			returnListMap.put("NAVIGATION_OBJECT", navigationProp);
			returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
			returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
