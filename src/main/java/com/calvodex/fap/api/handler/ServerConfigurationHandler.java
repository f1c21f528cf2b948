/*
 * Serves the HTTP endpoints for file-server configuration: license checks, adding, updating and
 * deleting audited servers, listing servers, drives, shares and custom folders, and health checks.
 * Nearly every method parses a JSON payload from a request parameter (DATA_OBJECT, or OBJECT_DATA
 * for share edits), hands the work to manager or handler singletons, and writes a JSON string back
 * through JsonResponse. Operations that change configuration then write an internal-audit entry
 * whose severity, action type and message key depend on the outcome. The share and custom-folder
 * listings build a searchable, sortable table from metadata looked up by key and slice the fetched
 * rows to the requested page. One lazily created instance is shared, and no request data is kept
 * in fields.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.calvodex.datasecurityplus.api.handler.endpoint.EndpointApiHandler;
import com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.fileaudit.component.base.FileAuditLicenseNotifier;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.component.server.shares.FAPSharesHandler;
import com.calvodex.dsp.fileaudit.component.troubleshoot.FileAuditHealthManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditHealthQuery;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.ntfs.DriveHandler;
import com.calvodex.dsp.framework.component.source.DspWorkgroupManager;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.component.server.riskanalysis.RAFileServerHandler;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ntfs.FileSystemAPI;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless request handler. Most methods catch their own exceptions and only log them, so a
 * failed request usually gets no response body; getDriveDetails and troubleshootFileServer are the
 * ones that still answer on failure.
 */
public class ServerConfigurationHandler {

	private static Logger logger = Logger.getLogger(ServerConfigurationHandler.class.getName());

	/**
	 * Declared volatile so the double-checked locking in getInstance works: without it, another
	 * thread could see a non-null reference to an object that is not fully constructed.
	 */
	private static volatile ServerConfigurationHandler serverConfigurationHandler = null;

	/**
	 * Returns the single shared instance and creates it on first use.
	 */
	public static ServerConfigurationHandler getInstance() {
		// The first check skips locking once the instance exists; the second check inside the lock
		// stops two threads that both saw null from each creating an instance.
		if (serverConfigurationHandler == null) {
			synchronized (ServerConfigurationHandler.class) {
				if (serverConfigurationHandler == null) {
					serverConfigurationHandler = new ServerConfigurationHandler();
				}
			}
		}
		return serverConfigurationHandler;
	}

	/**
	 * Private so getInstance is the only way to get an instance.
	 */
	private ServerConfigurationHandler() {

	}

	/**
	 * Reports whether the general and NAS file-server licenses are still within their limits. Each
	 * flag is returned as is, and when a flag is false a localized "limit exceeded" text is added
	 * under its own key. Unlike most methods here, exceptions propagate to the caller.
	 */
	public void checkLicensedFileServers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		boolean licensedFileServers = FileAuditLicenseNotifier.getInstance().checkFileServerLicense();
		boolean nasLicensedFileServers = FileServerManager.getInstance().checkNASFileServerLicense();
		HashMap<Object, Object> messageMap = new HashMap<>();

		messageMap.put("LICENSE_LIMIT", licensedFileServers);
		messageMap.put("NAS_LICENSE_LIMIT", nasLicensedFileServers);
		// A false result from checkFileServerLicense is treated as an exceeded limit. For example,
		// false for the general license and true for NAS gives LICENSE_LIMIT=false,
		// NAS_LICENSE_LIMIT=true and only LICENSE_EXCEEDED.
		if (!licensedFileServers) {
			messageMap.put("LICENSE_EXCEEDED", rb.getString("fap.server.license.license_limit_exceeded"));
		}
		if (!nasLicensedFileServers) {
			messageMap.put("NAS_LICENSE_EXCEEDED", rb.getString("dsp.fileaudit.netapp.license_limit_reached"));
		}

		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
	}

	/**
	 * Adds a Windows file server, or updates the shares of one, depending on SHARE_ACTION, then
	 * records the outcome in the internal audit log and returns the manager's message map
	 * unchanged. SHARE_ACTION, DOMAIN_NAME and SERVER_NAME are required; if any is missing, the
	 * JSON lookup throws, the error is logged and no response is written.
	 */
	public void addServer(HttpServletRequest request, HttpServletResponse response) {
		HashMap<Object, Object> messageMap = new HashMap<Object, Object>();
		JSONObject jsonData = null;

		try {
			jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			String shareAction = jsonData.get("SHARE_ACTION").toString();
			// These defaults are overwritten in every branch below; they only give the variables
			// an initial value.
			Long severity = InternalAuditing.SEVERITY_ATTENTION;
			Long actionType = TechnicianActionsConstants.CREATE;
			String auditMessage = "";
			String domainName = jsonData.get("DOMAIN_NAME").toString();
			String serverName = jsonData.get("SERVER_NAME").toString();

			// "ALL", in any letter case, configures the whole server. Any other value counts as a
			// share update on a server that already exists.
			if (shareAction.equalsIgnoreCase("ALL")) {
				messageMap = FileServerManager.getInstance().configureWindowsFileServer(jsonData);
				// The outcome is read from which key the manager put in the map. AGENT_INSTALLED
				// means the server was added, and its Boolean value picks the message.
				// LICENSE_EXCEEDED is a failure of lower severity. Anything else, including a null
				// map, is a critical create failure.
				if (messageMap != null && messageMap.containsKey("AGENT_INSTALLED")) {
					actionType = TechnicianActionsConstants.CREATE;
					severity = InternalAuditing.SEVERITY_ATTENTION;
					// The cast needs AGENT_INSTALLED to hold a Boolean. For example,
					// {AGENT_INSTALLED:false} is audited as CREATE with ATTENTION severity and the
					// "agent not installed" message.
					if ((Boolean) messageMap.get("AGENT_INSTALLED")) {
						auditMessage = "fap.auditing.server.add_server";
					} else {
						auditMessage = "fap.auditing.server.server_added_agent_not_installed";
					}
				} else if (messageMap != null && messageMap.containsKey("LICENSE_EXCEEDED")) {
					actionType = TechnicianActionsConstants.CREATE_FAIL;
					severity = InternalAuditing.SEVERITY_TROUBLE;
					auditMessage = "fap.auditing.server.server_add_fail_licence_limit_reach";
				} else {
					actionType = TechnicianActionsConstants.CREATE_FAIL;
					severity = InternalAuditing.SEVERITY_CRITICAL;
					auditMessage = "fap.auditing.server.add_server_fail";
				}

			} else {
				messageMap = FileServerManager.getInstance().updateServerShares(jsonData);
				// An update counts as successful only if the map contains SUCCESS_MESSAGE.
				// Otherwise, including a null map, it is audited as UPDATE_FAIL with CRITICAL
				// severity.
				if (messageMap != null && messageMap.containsKey("SUCCESS_MESSAGE")) {
					actionType = TechnicianActionsConstants.UPDATE;
					severity = InternalAuditing.SEVERITY_ATTENTION;
					auditMessage = "fap.auditing.server.update_server";
				} else {
					actionType = TechnicianActionsConstants.UPDATE_FAIL;
					severity = InternalAuditing.SEVERITY_CRITICAL;
					auditMessage = "fap.auditing.server.update_server_fail";
				}
			}

			// The audit entry is written before the response. If writing it throws, the catch
			// block only logs and the client gets no response.
			InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, severity,
					actionType, auditMessage, null, null, serverName, domainName, "DATASECURITY PLUS", request);

			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Add servers Error", ex);
		}
	}

	/**
	 * Deletes the servers whose IDs are listed in SELECTED_LIST, then audits and returns
	 * {"REMOVED": true|false}. Server names are gathered first so the audit entry can name every
	 * server, including servers that no longer resolve after deletion.
	 */
	public void deleteServer(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			String serverListString = jsonData.get("SELECTED_LIST").toString();
			// SELECTED_LIST is a comma-separated string of numeric IDs. A non-numeric entry makes
			// parseLong throw, which aborts the call before anything is deleted.
			List<String> list = Arrays.asList(serverListString.split(","));
			String domainName = "", serverName = " ";
			Boolean isDomain = false;
			for (int i = 0; i < list.size(); i++) {
				Long serverId = Long.parseLong(list.get(i));
				AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverId);
				// IDs that do not resolve to a server are skipped for naming. The domain name and
				// the domain flag come from the last ID that did resolve, so with mixed servers
				// only that server decides the type argument passed below.
				if (cObj != null) {
					domainName = cObj.getDomainName();
					serverName += cObj.getAuditServerName() + ",";
					isDomain = cObj.isDomainServer();
				}

			}
			// Drops the trailing comma. For example, servers A and B give " A,B," and then " A,B".
			// If no ID resolved, " " becomes "".
			serverName = serverName.substring(0, serverName.length() - 1);
			// The list is split again from the raw string, so every ID is passed on, including IDs
			// that did not resolve. The second argument is 2 when the last resolved server is a
			// domain server and 7 otherwise.
			boolean isDeleted = FileServerManager.getInstance()
					.deleteFileServer(Arrays.asList(serverListString.split(",")), (isDomain ? 2 : 7));
			JSONObject jObj = new JSONObject();
			jObj.put("REMOVED", isDeleted);
			if (isDeleted) {
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,
						InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE,
						"fap.auditing.server.delete_server", null, null, serverName, domainName, "DATASECURITY PLUS",
						request);
			} else {
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,
						InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL,
						"fap.auditing.server.delete_server_fail", null, null, serverName, domainName,
						"DATASECURITY PLUS", request);
			}
			JsonResponse.getInstance().sendResponse(response, jObj.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get DataObject Json Error", e);
		}
	}

	public void enableDisableServer(HttpServletRequest request, HttpServletResponse response) {
	}

	/**
	 * Returns the drive list for one server as a JSON array and sends "[]" on any failure, so the
	 * client always gets an array. The source ID comes from the workgroup lookup by server name
	 * when isWorkGroup is true, and from DOMAIN_ID otherwise.
	 */
	public void getDriveDetails(HttpServletRequest request, HttpServletResponse response) {

		try {
			logger.log(Level.SEVERE, "Geting drive details");
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			String serverName = (String) jsonData.get("serverName");
			Long domainId;
			if (jsonData.getBoolean("isWorkGroup")) {
				domainId = FileAnalysisConfigManager.getInstance().getSourceIdForWorkGroup(serverName);
			} else {
				domainId = jsonData.getLong("DOMAIN_ID");
			}
			List<Object> drivesList = null;
			// Drives from the disk-usage report of a configured file-analysis server are used
			// first. If the server is not configured, or the report gives null or an empty list,
			// the drives are looked up through DriveHandler for the resolved source.
			if (FileAnalysisServerManager.getInstance().isConfiguredServer(serverName)) {
				Long serverID = FileAnalysisServerManager.getInstance().getServerIdForServerName(serverName);
				drivesList = FileAnalysisServerObjectUtil.getDrivesFromDiskUsageReport(serverID);
			}
			if (drivesList == null || drivesList.isEmpty()) {
				drivesList = DriveHandler.getDrives(domainId, serverName, true);
			}
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSON(drivesList));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get drive details for server Error", e);
			JsonResponse.getInstance().sendResponse(response, "[]");
		}
	}

	/**
	 * Lists servers that can be configured for file auditing, in the EmberTable format; it is
	 * reached through getServers when no other module matches. If updateFileServerLicense returns
	 * false, only a localized LICENSE_EXCEEDED message is returned.
	 */
	private void getFileAuditServers(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long sourceID = jsonData.getLong("SOURCE_ID");
			// The flag is added to the payload that EmberTable receives below, so the table query
			// is built with it.
			jsonData.put("nonConfiguredServer", Boolean.TRUE);
			HashMap<Object, Object> returnListMap = new HashMap();
			if (FileAuditLicenseNotifier.getInstance().updateFileServerLicense()) {
				Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails",
						"DspEmberTableDetails:EmberTableID:FAU_9");
				// A "checkbox" radioType selects a different table definition; any other value, or
				// no radioType, keeps the first one.
				if (jsonData.has("radioType") && jsonData.getString("radioType").equals("checkbox")) {
					tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails",
							"DspEmberTableDetails:EmberTableID:FAU_8");
				}

				String refreshStatus = null;
				// Only the presence of refreshNative counts, not its value. The domain's Computers
				// objects are refreshed before the table is built, so refreshed data is included.
				// If the refresh fails, the exception text becomes REFRESH_STATUS and the listing
				// still goes on.
				if (jsonData.has("refreshNative")) {
					JSONArray objectType = new JSONArray();
					objectType.put("Computers");
					try {
						DomainHandler.updateDomain(sourceID, objectType);
						refreshStatus = rb.getString("fap.server.successfully_refreshed");
					} catch (Exception e) {
						refreshStatus = e.getMessage();
					}
				}
				EmberTable embertable = new EmberTable((Long) tableID, jsonData);
				HashMap<Object, Object> returnList = embertable.getEmberTableDataFormat();

				if (refreshStatus != null) {
					returnListMap.put("REFRESH_STATUS", refreshStatus);
				}
				// The EmberTable output keys are renamed to the keys the client reads;
				// NavigationActionList is always false here.
				returnListMap.put("SERVERS", returnList.get("tableDataList"));
				returnListMap.put("TABLE_CONFIG_LIST", returnList.get("tableHeadingList"));
				returnListMap.put("NavigationObject", returnList.get("navigationObject"));
				returnListMap.put("NavigationActionList", Boolean.valueOf(false));
				returnListMap.put("TABLE_METHOD", returnList.get("tableMethod"));
			} else {
				returnListMap.put("LICENSE_EXCEEDED", rb.getString("fap.server.license.license_failed"));
			}
			JsonResponse.getInstance().sendResponse(response,
					APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get file audit servers Error", e);
		}
	}

	/**
	 * Picks the listing implementation from the optional module field and defaults to "fileAudit".
	 * Each delegate reads the request itself; an unrecognised module falls through to the
	 * file-audit listing.
	 */
	public void getServers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			String module = "fileAudit";
			if (jsonData.has("module")) {
				module = jsonData.get("module").toString();
			}
			logger.info(module);

			if (module.equals("fileAnalysis"))
				FileAnalyisConfigurationHandler.getInstance().getServers(request, response);
			else if (module.equals("riskAnalysis"))
				RAFileServerConfigurationHandler.getInstance().getServers(request, response);
			else if (module.equals("riskAnalysisConfigured"))
				RAFileServerConfigurationHandler.getInstance().getConfiguredFileServers(request, response);
			else if (module.equals("Endpoint")) {
				EndpointApiHandler.getInstance().getConfiguredEndpointsForPopUp(request, response);
			} else {
				getFileAuditServers(request, response);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Get servers Error", ex);
		}
	}

	/**
	 * Returns the configured-server table. The whole EmberTable format map is sent without
	 * renaming keys.
	 */
	public void getConfiguredServers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:6");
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
	 * Reads OBJECT_DATA rather than DATA_OBJECT. An editType of GET returns the server's share
	 * information as a JSON array. SAVE adds or removes shares, asks the agent to sync its share
	 * list, and audits. Any other editType writes no response.
	 */
	public void editServerShares(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("OBJECT_DATA"));
			Long serverId = jsonData.getLong("SERVER_ID");
			String editType = jsonData.get("editType").toString();
			ArrayList<HashMap<String, Object>> configureObjectList = null;
			// added stays 1 and is reported after any add. removed is replaced by the value that
			// removeServerShares returns.
			int added = 1;
			int removed = 1;
			if (editType.equalsIgnoreCase("GET")) {
				configureObjectList = FAPSharesHandler.getShareObjectInfo(serverId);
				JsonResponse.getInstance().sendResponse(response,
						APIUtil.getInstance().listToJSONArray(configureObjectList).toString());
			} else if (editType.equalsIgnoreCase("SAVE")) {
				JSONObject returnObj = new JSONObject();
				JSONArray shareArray = jsonData.getJSONArray("SHARE_ARRAY");
				String saveType = jsonData.get("saveType").toString();
				// The server must resolve; a null result fails at getAuditComputerObject's caller
				// line below, and the exception is only printed.
				AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverId);
				Long severity = InternalAuditing.SEVERITY_ATTENTION;
				Long actionType = TechnicianActionsConstants.UPDATE;
				String auditMessage = "";
				String serverName = cObj.getAuditServerName();
				// A saveType other than "removal" or "add" changes no shares, but the agent sync
				// and an audit entry with an empty message still happen, and the response is {}.
				if (saveType.equalsIgnoreCase("removal")) {
					removed = FAPSharesHandler.removeServerShares(serverId, shareArray);
					returnObj.put("REMOVED", removed);
					auditMessage = "fap.auditing.server.share.remove";
				} else if (saveType.equalsIgnoreCase("add")) {
					FAPSharesHandler.addServerShares(serverId, shareArray, null);
					returnObj.put("ADDED", added);
					auditMessage = "fap.auditing.server.share.add";
				}
				// The sync runs after the database change, so the agent gets the updated share
				// list. The audit is always UPDATE with ATTENTION severity, whatever the result of
				// the share change.
				AuditConfigurationSyncQuery query = AuditConfigurationSyncQuery.builder(cObj.getAuditServerID())
						.shareList(true).build();
				cObj.syncAgent(query);
				InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,
						severity, actionType, auditMessage, null, null, serverName, null, "DATASECURITY PLUS", request);
				JsonResponse.getInstance().sendResponse(response, returnObj.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to getShares with the same request.
	 */
	public void getServerMonitorObjects(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {

			getShares(request, response);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * Returns PROFILE_INFO when SERVER_ID is given and SHARE_INFO when SHARE_ID is given; with
	 * neither, the map is empty. SHARE_ID must be a JSON array, or the cast throws and the error
	 * is only logged.
	 */
	public void getServerObjects(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<Object, Object> returnList = new HashMap<Object, Object>();
		Object shareMapList = null;
		Long serverID = null;
		ArrayList<HashMap<String, Object>> shareName = null;
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			if (jsonData.has("SERVER_ID")) {
				serverID = jsonData.getLong("SERVER_ID");
				HashMap<String, Object> serverInfo = FileServerManager.getInstance().getServerInfo(serverID);
				returnList.put("PROFILE_INFO", serverInfo);
			}
			if (jsonData.has("SHARE_ID")) {
				shareMapList = (JSONArray) jsonData.get("SHARE_ID");
				shareName = FAPSharesHandler.getShareName((JSONArray) shareMapList);
				returnList.put("SHARE_INFO", shareName);
			}
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnList));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * PROFILE_INFO is always present in the response and stays an empty list when SERVER_ID is
	 * missing.
	 */
	public void getObjectDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<Object, Object> returnList = new HashMap<Object, Object>();

		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

			ArrayList<HashMap<String, Object>> objectDetails = new ArrayList<HashMap<String, Object>>();
			if (jsonData.has("SERVER_ID")) {
				Long serverID = jsonData.getLong("SERVER_ID");
				objectDetails = FAPSharesHandler.getObjects(serverID);
			}
			returnList.put("PROFILE_INFO", objectDetails);

			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnList));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * Builds one page of the share table for a server. Rows come either from a live share lookup
	 * (with no server ID, or when a refresh is requested) or from the stored monitor objects of
	 * the file-audit, file-analysis or risk-analysis module. Search, sort and config-type filters
	 * from the payload are applied first, and the row list is then sliced to the requested page.
	 */
	public void getShares(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HashMap<Object, Object> returnList = new HashMap<Object, Object>();
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long serverID = null;
			HashMap<String, Object> serverInfo = new HashMap<String, Object>();
			String serverName;
			// If both FILE_SERVER_ID and SERVER_ID are present, the SERVER_ID block runs second
			// and replaces both serverID and serverInfo.
			if (jsonData.has("FILE_SERVER_ID")) {
				serverID = jsonData.getLong("FILE_SERVER_ID");
				if (jsonData.has("IS_RISK_ANALYSIS") && jsonData.getBoolean("IS_RISK_ANALYSIS")) {
					serverInfo = RAFileServerHandler.getServerInfo(serverID);
				} else {
					serverInfo = FileServerManager.getInstance().getServerInfo(serverID);
				}
			}
			if (jsonData.has("SERVER_ID")) {
				serverID = jsonData.getLong("SERVER_ID");
				if (jsonData.has("IS_FILE_ANALYSIS")) {
					serverInfo = FileAnalysisServerManager.getServerInfo(serverID);
				} else {
					serverInfo = FileServerManager.getInstance().getServerInfo(serverID);
				}

			}
			// An explicit SERVER_NAME wins. Without it, the name comes from serverInfo, which is
			// an empty map when neither ID was given, so the name is then null.
			if (jsonData.has("SERVER_NAME")) {
				serverName = jsonData.get("SERVER_NAME").toString();
			} else {
				serverName = (String) serverInfo.get("SERVER_NAME");
			}

			boolean sharesOnly = false;
			// Only the presence of the key counts: {"sharesOnly": false} still sets the flag.
			if (jsonData.has("sharesOnly")) {
				sharesOnly = true;
			}
			ArrayList objectList = null;
			JSONArray jkeys;
			// The selected keys are turned into strings; only the DOMAIN_ID live lookup below
			// receives them.
			if (jsonData.has("selectedList")) {
				objectList = new ArrayList();
				jkeys = jsonData.getJSONArray("selectedList");
				int size = jkeys.length();
				for (int i = 0; i < size; i++) {
					String objectKey = jkeys.get(i).toString();
					objectList.add(objectKey);
				}
			}

			JSONObject navigationObject = null;
			HashMap<String, Object> returnListMap = new HashMap();
			boolean refresh = Boolean.FALSE;
			if (jsonData.has("navigationObject")) {
				navigationObject = jsonData.getJSONObject("navigationObject");
			}
			if (jsonData.has("refreshNative")) {
				refresh = jsonData.getBoolean("refreshNative");
			}
			Object tableID;
			// The table definition, and so its columns, default sort and actions, depends on
			// sharesOnly.
			if (sharesOnly) {
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:5");
			} else {
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:36");
			}
			ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
			Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
			JSONObject searchData = null;
			Criteria searchCriteria = null;
			// Search filters are ignored on a refresh. The criteria are built against
			// DspShareGeneralDetails columns.
			if (!refresh && jsonData.has("SEARCH_DATA")) {
				searchData = jsonData.getJSONObject("SEARCH_DATA");
				searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "DspShareGeneralDetails");
				FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
			}
			// The table's stored sort is the default and SORT_DATA replaces it. Any order other
			// than "ASC", in any case, sorts descending.
			String sortColumn = tableRow.get("SORTCOLUMN").toString();
			String sortOrder = tableRow.get("SORTORDER").toString();
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				sortColumn = sortObject.get("column_value").toString();
				sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
			}
			SortColumn tableConfigSort = new SortColumn(Column.getColumn("DspShareGeneralDetails", sortColumn),
					Boolean.valueOf(sortOrder.equalsIgnoreCase("ASC") ? true : false));
			// not_configured maps to 2, configured to 1, and "all", a missing value or an
			// unrecognised value to 3. The value is only used by the stored monitor-object
			// queries.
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

			ArrayList<HashMap<String, Object>> nonConfiguredSharesList = new ArrayList();
			LinkedHashMap<String, Object> errorMap = new LinkedHashMap();

			if (serverID == null || refresh) {
				Long sourceID;
				// With DOMAIN_ID, the live lookup uses that source and the selected keys.
				// Otherwise the source comes from serverInfo and, failing that, from SERVER_GUID
				// through the workgroup manager; it may still be null when neither is available.
				if (jsonData.has("DOMAIN_ID")) {
					Long sourceId = jsonData.getLong("DOMAIN_ID");
					nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(sourceId, serverName,
							refresh, searchCriteria, tableConfigSort, sharesOnly, objectList);
				} else {
					sourceID = (Long) serverInfo.get("SOURCE_ID");
					if (sourceID == null) {
						if (jsonData.has("SERVER_GUID")) {
							sourceID = DspWorkgroupManager.getInstance()
									.getSourceIdFromGUID(jsonData.get("SERVER_GUID").toString());
						}
					}
					nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(sourceID, serverName,
							refresh, searchCriteria, tableConfigSort, sharesOnly);
				}
				// the first entry carries the lookup status, not a share
				if (nonConfiguredSharesList.size() > 0) {
					errorMap = (LinkedHashMap) nonConfiguredSharesList.get(0);
					// ERROR_MESSAGE is passed on only when the status entry is the only entry. For
					// example, [status, share1] drops the status with no message and leaves one
					// row, while [status{ERROR_MESSAGE}] gives an empty table plus the message.
					if (nonConfiguredSharesList.size() == 1) {
						HashMap<String, Object> error = (HashMap) nonConfiguredSharesList.get(0);
						if (error.containsKey("ERROR_MESSAGE")) {
							returnListMap.put("ERROR_MESSAGE", error.get("ERROR_MESSAGE"));
						}
					}
					nonConfiguredSharesList.remove(0);
				}
			} else {
				// For file analysis, the stored objects are used first. If there are none, a live
				// lookup with refresh forced to true is made for the domain in serverInfo, and its
				// leading status entry is handled the same way.
				if (jsonData.has("IS_FILE_ANALYSIS")) {
					nonConfiguredSharesList = FAPSharesHandler.getMonitorObjects(serverID, configType, searchCriteria,
							tableConfigSort, sharesOnly, true);
					if (nonConfiguredSharesList.size() < 1) {
						nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(
								serverInfo.get("DOMAIN_ID"), serverName, true, searchCriteria, tableConfigSort,
								sharesOnly);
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
					}
				} else if (jsonData.has("IS_RISK_ANALYSIS")) {
					nonConfiguredSharesList = RASharesHandler.getMonitorObjects(serverID, configType, searchCriteria,
							tableConfigSort, sharesOnly);
				} else {
					nonConfiguredSharesList = FAPSharesHandler.getMonitorObjects(serverID, configType, searchCriteria,
							tableConfigSort, sharesOnly);
				}
			}
			returnListMap.put("SERVER_NAME", serverName);
			// The count is taken after the status entry is removed, so paging only covers real
			// rows.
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
			// start_value is 1-based
			int startValue = ((Integer) navigationProp.get("start_value")).intValue();
			// endPageRange is the exclusive 1-based end of the page, capped at count + 1. For
			// example, with count 25, a range of 10 and start 21, 31 > 25 gives 26 and subList(20,
			// 25) returns 5 rows. With start 1, the end is 11 and the page gets rows 0 to 9.
			int endPageRange = ((Integer) navigationProp.get("start_range_value")).intValue() + startValue > count
					? count + 1
					: ((Integer) navigationProp.get("start_range_value")).intValue() + startValue;
			ArrayList<HashMap<String, Object>> sharesListFinal = nonConfiguredSharesList;
			// A start value of 0 or less sends the whole list without slicing.
			if (startValue > 0) {
				sharesListFinal = new ArrayList(nonConfiguredSharesList.subList(startValue - 1, endPageRange - 1));
			}
			// Only the page rows are formatted into table rows, keyed by the table's select
			// column.
			returnListMap.put("TABLE_DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList,
					sharesListFinal, tableRow.get("SELECTCOLUMN").toString()));
			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
			returnListMap.put("NAVIGATION_OBJECT", navigationProp);
			returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
			returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			JsonResponse.getInstance().sendResponse(response,
					APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Config server Error", e);
		}
	}

	/**
	 * Lists shares across a whole domain rather than one server. It does the same search, sort and
	 * paging as getShares, but always does a live lookup with a null server name and always has
	 * sharesOnly set, so the first table definition is the one used.
	 */
	public void getSharesForDomain(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HashMap<Object, Object> returnList = new HashMap<Object, Object>();
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long serverID = null;
			String serverName = null;
			boolean sharesOnly = true;

			JSONObject navigationObject = null;

			HashMap<String, Object> returnListMap = new HashMap();
			boolean refresh = Boolean.FALSE;
			ArrayList objectList = null;
			JSONArray jkeys;
			// The selected keys are turned into strings and passed to the domain share lookup.
			if (jsonData.has("selectedList")) {
				objectList = new ArrayList();
				jkeys = jsonData.getJSONArray("selectedList");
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
			if (sharesOnly) {
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:100");
			} else {
				tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:36");
			}
			ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
			Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
			JSONObject searchData = null;
			Criteria searchCriteria = null;
			// As in getShares, search filters are skipped when a refresh is requested.
			if (!refresh && jsonData.has("SEARCH_DATA")) {
				searchData = jsonData.getJSONObject("SEARCH_DATA");
				searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "DspShareGeneralDetails");
				FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
			}
			String sortColumn = tableRow.get("SORTCOLUMN").toString();
			String sortOrder = tableRow.get("SORTORDER").toString();
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				sortColumn = sortObject.get("column_value").toString();
				sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
			}
			SortColumn tableConfigSort = new SortColumn(Column.getColumn("DspShareGeneralDetails", sortColumn),
					Boolean.valueOf(sortOrder.equalsIgnoreCase("ASC") ? true : false));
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

			ArrayList<HashMap<String, Object>> nonConfiguredSharesList = new ArrayList();
			LinkedHashMap<String, Object> errorMap = new LinkedHashMap();
			Long sourceID;
			// Without DOMAIN_ID nothing is fetched; the table is returned empty with a count of 0.
			if (jsonData.has("DOMAIN_ID")) {
				sourceID = jsonData.getLong("DOMAIN_ID");
				nonConfiguredSharesList = FileSystemAPI.getInstance().getSharesForServer(sourceID, serverName, refresh,
						searchCriteria, tableConfigSort, sharesOnly, objectList);

			}
			// the first entry carries the lookup status, not a share
			if (nonConfiguredSharesList.size() > 0) {
				errorMap = (LinkedHashMap) nonConfiguredSharesList.get(0);
				// Same status-entry handling as getShares: a lone entry may carry ERROR_MESSAGE,
				// and the first entry is always removed.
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
			int startValue = ((Integer) navigationProp.get("start_value")).intValue();
			// Same exclusive, capped page end as in getShares. For example, count 4, range 10 and
			// start 1 gives 5, which is count + 1, so all four rows are sent.
			int endPageRange = ((Integer) navigationProp.get("start_range_value")).intValue() + startValue > count
					? (count + 1)
					: ((Integer) navigationProp.get("start_range_value")).intValue() + startValue;
			ArrayList<HashMap<String, Object>> sharesListFinal = nonConfiguredSharesList;
			if (startValue > 0) {
				sharesListFinal = new ArrayList(nonConfiguredSharesList.subList(startValue - 1, endPageRange - 1));
			}

			returnListMap.put("TABLE_DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList,
					sharesListFinal, tableRow.get("SELECTCOLUMN").toString()));
			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
			returnListMap.put("NAVIGATION_OBJECT", navigationProp);
			returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
			returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			JsonResponse.getInstance().sendResponse(response,
					APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Get Config server Error", e);
		}
	}

	public void getServerDrives(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jObj = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long domainId = (Long) jObj.get("DOMAIN_ID");
			String s = (String) jObj.get("SERVER_NAME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Optionally adds a custom folder to a server, then returns one page of that server's
	 * custom-folder table. The server name comes from file-analysis server info when
	 * IS_FILE_ANALYSIS is present, and from the audit server object otherwise.
	 */
	public void getCustomFolderObjects(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HashMap<String, Object> returnListMap = new HashMap<>();
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long serverID = null;
			boolean status = true;

			if (jsonData.has("SERVER_ID")) {
				serverID = jsonData.getLong("SERVER_ID");
			}
			String serverName;
			if (jsonData.has("IS_FILE_ANALYSIS")) {
				HashMap<String, Object> serverInfo = FileAnalysisServerManager.getServerInfo(serverID);
				serverName = (String) serverInfo.get("SERVER_NAME");
			} else {
				AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
				serverName = auditServerObj.getAuditServerName();
			}

			// The folder is added before the listing, so a new folder appears in the same
			// response. It is added only when addFolderObj has LOCAL_PATH. A failed add sets
			// ERROR_MESSAGE, but the table is still returned.
			if (jsonData.has("addFolderObj")) {
				JSONObject addFolderObj = jsonData.getJSONObject("addFolderObj");
				if (addFolderObj.has("LOCAL_PATH")) {
					status = FAPSharesHandler.addCustomFolders(serverID, serverName, addFolderObj);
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
			// Search and sort work on DspCustomFoldersDetail columns; unlike the share listings,
			// no refresh flag disables the search here.
			if (jsonData.has("SEARCH_DATA")) {
				searchData = jsonData.getJSONObject("SEARCH_DATA");
				searchCriteria = FrameworkTableUtil.getSearchCriteria(searchData, "DspCustomFoldersDetail");
				FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);
			}
			String sortColumn = tableRow.get("SORTCOLUMN").toString();
			String sortOrder = tableRow.get("SORTORDER").toString();
			if (jsonData.has("SORT_DATA")) {
				JSONObject sortObject = jsonData.getJSONObject("SORT_DATA");
				sortColumn = sortObject.get("column_value").toString();
				sortOrder = sortObject.getBoolean("isAscSorted") ? "ASC" : "DESC";
			}
			SortColumn tableConfigSort = new SortColumn(Column.getColumn("DspCustomFoldersDetail", sortColumn),
					Boolean.valueOf(sortOrder.equalsIgnoreCase("ASC") ? true : false));
			ArrayList<HashMap<String, Object>> sharesList = new ArrayList();
			// Rows are fetched only when SERVER_ID was given; otherwise the table is empty.
			if (serverID != null) {
				sharesList = FAPSharesHandler.getCustomFolderObjects(serverID, searchCriteria, tableConfigSort);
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
			int startValue = ((Integer) navigationProp.get("start_value")).intValue();
			// Same exclusive page end as the share listings: with count 3, a range of 10 and start
			// 1, 11 > 3 gives 4, so subList(0, 3) returns all three folders.
			int endPageRange = ((Integer) navigationProp.get("start_range_value")).intValue() + startValue > count
					? (count + 1)
					: ((Integer) navigationProp.get("start_range_value")).intValue() + startValue;
			if (startValue > 0) {
				sharesList = new ArrayList(sharesList.subList(startValue - 1, endPageRange - 1));
			}
			returnListMap.put("TABLE_DATA_LIST", FrameworkTableUtil.getConfiguredDataList(tableConfigList, sharesList,
					tableRow.get("SELECTCOLUMN").toString()));
			returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
			returnListMap.put("NAVIGATION_OBJECT", navigationProp);
			returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
			returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
			JsonResponse.getInstance().sendResponse(response,
					APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs a health check on one server and returns the status map from FileAuditHealthManager. On
	 * any failure it still answers, with {"error": ...}, so the client always gets a response.
	 */
	public void troubleshootFileServer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			Long serverID = jsonData.getLong("SERVER_ID");
			Boolean isAlert = Boolean.FALSE;
			Boolean serverStatus = Boolean.FALSE;
			Boolean isAudit = Boolean.FALSE;
			Boolean agentStatus = Boolean.FALSE;
			// "all" turns on all four checks. "audit" checks audit data, server and agent. Any
			// other value, or no queryType, checks alert data, server and agent. Server and agent
			// status are checked in every case.
			if (jsonData.has("queryType") && jsonData.get("queryType").equals("all")) {
				isAlert = Boolean.TRUE;
				isAudit = Boolean.TRUE;
				serverStatus = Boolean.TRUE;
				agentStatus = Boolean.TRUE;
			} else if (jsonData.has("queryType") && jsonData.get("queryType").equals("audit")) {
				isAudit = Boolean.TRUE;
				serverStatus = Boolean.TRUE;
				agentStatus = Boolean.TRUE;
			} else {
				isAlert = Boolean.TRUE;
				serverStatus = Boolean.TRUE;
				agentStatus = Boolean.TRUE;
			}
			HashMap<Object, Object> messageMap = new HashMap<>();
			AuditHealthQuery query = AuditHealthQuery.builder(serverID).checkServerStatus(serverStatus)
					.checkAgentStatus(agentStatus).isAlertDataOnly(isAlert).isAuditDataOnly(isAudit).build();
			messageMap = FileAuditHealthManager.getHealthStatus(query);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
		} catch (Exception ex) {
			HashMap<Object, Object> messageMap = new HashMap<>();
			messageMap.put("error", "Problem while troubleshooting server");
			logger.log(Level.SEVERE, "Problem while troubleshooting server -", ex);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
		}
	}
}
