/*
 * Serves the file-analysis configuration screens as servlet request handlers. Most methods parse a
 * JSON payload from the DATA_OBJECT request parameter, hand it to a manager singleton, and write
 * the result back as a JSON string through JsonResponse; agent-facing calls read request headers
 * instead. Handlers that change scan, report or incident settings then call syncAllServers so
 * configured file servers pick up the change. Adding, enabling, disabling and deleting servers
 * each record an internal audit entry whose severity and action type depend on the outcome. The
 * only shared state is the lazily created singleton and the logger.
 */
package com.calvodex.dsp.client.api.handler.reports;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.StorageAnalyzer;
import com.calvodex.dsp.fileanalysis.component.base.FANLicenseVerification;
import com.calvodex.dsp.fileanalysis.component.base.FileAnalysisLicenseNotifier;
import com.calvodex.dsp.fileanalysis.component.scan.TriggerScan;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.DirectoryObjectAPI;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.InputValidation;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;
import com.managenegine.datasecurityplus.endpoint.cache.IncidentProfileCacheHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields, so the one shared instance carries nothing from one request to the
 * next; callers reach it through getInstance.
 */
public class FileAnalyisConfigurationHandler {

    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null reference also sees a fully constructed object.
     */
    private static volatile FileAnalyisConfigurationHandler instance = null;
    /**
     * Every handler here logs to this one logger, and most failures are logged at SEVERE instead
     * of being rethrown to the servlet container.
     */
    private static Logger logger = Logger.getLogger(StorageAnalyzer.class.getName());

    /**
     * The first unsynchronized null test avoids taking the class lock once the instance exists.
     * The second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static FileAnalyisConfigurationHandler getInstance() {
        if (instance == null) {
            synchronized (FileAnalyisConfigurationHandler.class) {
                if (instance == null) {
                    instance = new FileAnalyisConfigurationHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the file-server license check with an argument of zero and reports its boolean outcome
     * as LICENSE_LIMIT, together with the verification's full map under licenseVerification.
     */
    public void checkLicensedFileServers(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        FANLicenseVerification licensedFileServers = FileAnalysisLicenseNotifier.getInstance().checkFileServerLicense(0L);
        HashMap messageMap = new HashMap();
        // Here actionSpecificResult is cast to Boolean, while toggleConfiguration reads the same
        // field as an Integer, so its runtime type depends on which check produced the
        // verification.
        messageMap.put("LICENSE_LIMIT", (Boolean) licensedFileServers.actionSpecificResult);
        messageMap.put("licenseVerification", licensedFileServers.getMap());
        // The localized LICENSE_EXCEEDED text is added only when the check returns false, so a
        // passing check leaves the key absent and the client must test for its presence.
        if (!(Boolean) licensedFileServers.actionSpecificResult) {
            messageMap.put("LICENSE_EXCEEDED", rb.getString("fap.server.license.license_limit_exceeded"));
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
    }

    /**
     * Passes the whole parsed payload to the config manager and returns the manager's result under
     * the key "message".
     */
    public void installAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap responseJSON = new HashMap();
        responseJSON.put("message", FileAnalysisConfigManager.getInstance().installFileAnalysisAgent(requestJSON));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * Returns the config manager's objects for the payload under the key "values".
     */
    public void getObjects(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap responseJSON = new HashMap();
        responseJSON.put("values", FileAnalysisConfigManager.getInstance().getFileAnalysisObjects(requestJSON));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * SCHEDULE_ID is read with get, so a missing key throws JSONException out of the method. The
     * value is passed on as a raw Object, whether it arrived as a number or a string.
     */
    public void getValues(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap responseMap = FileAnalysisConfigManager.getInstance().getScanConfigValues(requestJSON.get("SCHEDULE_ID"));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseMap));
    }

    /**
     * serverId goes through toString and parseLong, so both 42 and "42" in the payload give 42L. A
     * non-numeric value throws NumberFormatException before the manager is called.
     */
    public void getCrunchValues(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long serverId = Long.parseLong(requestJSON.get("serverId").toString());
        JSONObject responseJSON = FileAnalysisConfigManager.getInstance().getCrunchValuesforServer(serverId, requestJSON);
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    /**
     * REPORT_INPUT is re-parsed from its string form, so it may arrive either as a nested JSON
     * object or as a JSON-encoded string.
     */
    public void setValues(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        JSONObject requestJSON = new JSONObject(jsonData.get("REPORT_INPUT").toString());
        JSONObject responseJSON = FileAnalysisConfigManager.getInstance().setScanConfigValues(requestJSON);
        // Sync runs before the response is written, so an exception from syncAllServers leaves the
        // method without sending the save result.
        FileAnalysisServerManager.getInstance().syncAllServers();
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    /**
     * Passes the whole payload and a false flag to TriggerScan and sends back the JSON it returns
     * unchanged.
     */
    public void runScan(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        JSONObject responseJSON = TriggerScan.triggerScan(jsonData, false);
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    /**
     * Exceptions, including a missing or malformed DATA_OBJECT, are only logged here, so a failed
     * call writes no response body from this method.
     */
    public void listServer(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAN_12");
            // EmberTable takes the table id looked up from the UVH key and the raw request JSON,
            // and produces the table data format sent back to the client.
            EmberTable et = new EmberTable((Long) tableID, jsonData);
            HashMap returnListMap = (HashMap) et.getEmberTableDataFormat();
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get Config server Error", e);
        }
    }
    
    /**
     * Returns the manager's scan configuration list under "reports"; nothing from the request is
     * passed to the manager.
     */
    public void getScanConfigurationCategories(HttpServletRequest request, HttpServletResponse response) throws Exception{
        HashMap responseJSON = new HashMap();
        // parsed only so that a malformed request fails
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        responseJSON.put("reports", FileAnalysisConfigManager.getInstance().getScanConfigurations());
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * Same shape as getScanConfigurationCategories, but returns the report configurations under
     * "reports".
     */
    public void getReportConfigurationCategories(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap responseJSON = new HashMap();
        // parsed only so that a malformed request fails
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        responseJSON.put("reports", FileAnalysisConfigManager.getInstance().getReportConfigurations());
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * reportID is passed through as a raw Object, and the manager's result is wrapped under
     * "values".
     */
    public void getConfigValues(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap responseJSON = new HashMap();
        responseJSON.put("values", FileAnalysisConfigManager.getInstance().getReportConfigValues(requestJSON.get("reportID")));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * The empty map created first is replaced by the map the manager returns. reportID and values
     * are passed as raw JSON values, and servers are synced before the response is written.
     */
    public void setConfigValues(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap responseJSON = new HashMap();
        responseJSON = FileAnalysisConfigManager.getInstance().setReportConfigValues(requestJSON.get("reportID"),requestJSON.get("values"));
        FileAnalysisServerManager.getInstance().syncAllServers();
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * Returns one page of domain computers for the server table. The license is checked first, and
     * a failed check returns only LICENSE_EXCEEDED. Otherwise the steps run in order: optional
     * domain refresh, name search, total count, navigation, then the page fetch. Any exception is
     * logged and no response is written.
     */
    public void getServers(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            // getLong throws if SOURCE_ID is missing or not numeric; the outer catch only logs it.
            Long domainId = jsonData.getLong("SOURCE_ID");

            // The same cvID goes to both getObjectsCount and getObjects, which keeps the total
            // count consistent with the rows fetched for the page.
            Long cvID = 300000L;
            String searchvalue = null;

            JSONObject navigationObject = null;
            HashMap<String, Object> returnListMap = new HashMap<String, Object>();
            if (FileAnalysisLicenseNotifier.getInstance().updateLicense()) {
                // Table metadata (row info, column configuration, navigation and action lists) all
                // hangs off this one table id.
                Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:4");
                Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
                ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
                if (jsonData.has("navigationObject")) {
                    navigationObject = jsonData.getJSONObject("navigationObject");
                }

                // Only the presence of refreshNative matters, not its value. Only the Computers
                // object type of the domain is refreshed, and this happens before counting, so the
                // count and page reflect the refresh. A refresh failure does not abort the
                // request; its exception message is returned as REFRESH_STATUS instead.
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

                JSONObject searchData1 = null;
                logger.log(Level.SEVERE,"Server Search Check");
                // Of the search fields, only NAME becomes searchvalue. It is SQL-escaped and
                // wrapped in percent signs for a contains match, so "fs01" becomes "%fs01%".
                // Without NAME, searchvalue stays null for both the count and the fetch.
                if (jsonData.has("SEARCH_DATA")) {
                    searchData1 = jsonData.getJSONObject("SEARCH_DATA");
                    FrameworkTableUtil.getSearchMap(jsonData.getJSONObject("SEARCH_DATA"), tableConfigList);

                    if (searchData1.has("NAME")) {
                        searchvalue = "%"+EscapeUtil.escSplCharsAsSQL(searchData1.get("NAME").toString()) + "%";
                        
                    }
                }
                logger.log(Level.SEVERE,"Search TExt"+ searchvalue);
                boolean showDeleted = false;
                // The value is cast to Boolean, so a non-boolean SHOWDELETED throws
                // ClassCastException and ends up in the outer catch.
                if (jsonData.has("SHOWDELETED") && ((Boolean) jsonData.get("SHOWDELETED"))) {
                    showDeleted = true;
                }
                // The total is computed with the same filters before navigation, because
                // getNavigationInfo uses it to derive start_value and start_range_value for the
                // requested page.
                int count = DirectoryObjectAPI.getInstance().getObjectsCount(domainId, null, "computer", searchvalue, cvID, showDeleted);
                Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
                FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
                int startValue = (Integer) navigationProp.get("start_value");
                int startRangeValue = (Integer) navigationProp.get("start_range_value");
                // The page fetch reuses the navigation start values, and the count is boxed to
                // Long for this call.
                ArrayList<HashMap<String, Object>> serversList = DirectoryObjectAPI.getInstance().getObjects(domainId, null, "computer", searchvalue, startValue, startRangeValue, cvID, Long.valueOf(count), showDeleted);
                // Rows are shaped to the configured columns using the SELECTCOLUMN value from the
                // table row.
                returnListMap.put("SERVERS", FrameworkTableUtil.getConfiguredDataList(tableConfigList, serversList, tableRow.get("SELECTCOLUMN").toString()));
                returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
                returnListMap.put("NavigationObject", navigationProp);
                returnListMap.put("NavigationActionList", false);
                returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
            } else {
                returnListMap.put("LICENSE_EXCEEDED", rb.getString("fap.server.license.license_failed"));
            }
            // The typed map is copied into a raw HashMap so it can be handed to mapToJSONString.
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Get servers Error", ex);
        }
    }

    /**
     * Runs in two optional phases. When newServer is true, it configures a workgroup or Windows
     * file server and audits the result. When SERVER_ID is present, it updates the server's drives
     * and audits that too. With newServer false, only the drive phase can run. A missing newServer
     * makes getBoolean throw, and the catch then sends errorMsg.
     */
    public void addServer(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap messageMap = new HashMap();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Boolean newServer = jsonData.getBoolean("newServer");
            Boolean workgroup = false;
            if(jsonData.has("workgroup"))
            {    
                workgroup = jsonData.getBoolean("workgroup");
            }
            Long severity = InternalAuditing.SEVERITY_ATTENTION;
            Long actionType = TechnicianActionsConstants.CREATE;
            String auditMessage = "";
            String domainName = jsonData.get("DOMAIN_NAME").toString();
            String serverName = jsonData.get("SERVER_NAME").toString();
            if(newServer)
            {
            // workgroup defaults to false when absent, so configureWindowsFileServer is the
            // default path.
            if(workgroup)
                messageMap = FileAnalysisServerManager.getInstance().configureWorkgroupServer(jsonData);
            else{
            messageMap = FileAnalysisServerManager.getInstance().configureWindowsFileServer(jsonData);
            }
            // The presence of AGENT_INSTALLED means the server was created; its boolean only
            // selects the audit message. LICENSE_EXCEEDED gives CREATE_FAIL at trouble severity.
            // Any other result, including a null map, gives CREATE_FAIL at critical severity.
            if (messageMap != null && messageMap.containsKey("AGENT_INSTALLED")) {
                actionType = TechnicianActionsConstants.CREATE;
                severity = InternalAuditing.SEVERITY_ATTENTION;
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
            // This audit entry is written only on the new-server branch, once per call, after the
            // outcome has been classified.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, severity, actionType, auditMessage, null, null, serverName, domainName, "DATASECURITY PLUS", request);
            }
            else
                messageMap = new HashMap();
            if (jsonData.has("SERVER_ID")) {
                // Drive results are merged into the same map, so one response can carry both the
                // creation keys and the drive-mapping keys.
                messageMap.putAll(FileAnalysisServerManager.getInstance().updateServerDrives(jsonData));
                if (messageMap != null && messageMap.containsKey("DRIVE_MAPPING_STATUS")) {
                    // DRIVE_MAPPING_STATUS is cast to Integer. A value of 1 is recorded as UPDATE
                    // at attention severity, and any other value as UPDATE_FAIL at critical
                    // severity.
                    int driveStatus = (Integer) messageMap.get("DRIVE_MAPPING_STATUS");
                    if (driveStatus == 1) {
                        actionType = TechnicianActionsConstants.UPDATE;
                        severity = InternalAuditing.SEVERITY_ATTENTION;
                    } else {
                        severity = InternalAuditing.SEVERITY_CRITICAL;
                        actionType = TechnicianActionsConstants.UPDATE_FAIL;
                    }
                    // The audit text comes from SUCCESS_MESSAGE, or from WARNING_MESSAGE when
                    // there is no success message.
                    auditMessage = (String) messageMap.get("SUCCESS_MESSAGE");
                    if (auditMessage == null) {
                        auditMessage = (String) messageMap.get("WARNING_MESSAGE");
                    }
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, severity, actionType, auditMessage, null, null, serverName, domainName, "DATASECURITY PLUS", request);
                }
            }
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Add servers Error", ex);
            // errorMsg is added to whatever messageMap already holds, so results from steps that
            // finished before the failure are sent along with it.
            messageMap.put("errorMsg", "Add server failed");
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(messageMap));

        }
    }

    /**
     * Acts only when CONFIGURATION_OBJECT is "server"; any other value returns an empty map.
     * SELECTED_LIST holds comma-separated ids, so "3,7" enables or disables server 3 and then
     * server 7, each with its own audit entry.
     */
    public void toggleConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        HashMap returnListMap = new HashMap();
        try {
            JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
            String objectMapListString = configurationObject.get("SELECTED_LIST").toString();
            Boolean toggle = configurationObject.getBoolean("SET_STATUS");
            String objectName = configurationObject.get("CONFIGURATION_OBJECT").toString();
            if (objectName.equals("server")) {
                List<String> arrayList = Arrays.asList(objectMapListString.split(","));
                // Each server writes to the same keys, so the response shows the last server's
                // licenseVerification and status. A success key and a failure key can appear
                // together when servers in the list end differently.
                for (String serverID : arrayList) {
                    FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(Long.parseLong(serverID));
                    if (toggle) {
                        FANLicenseVerification licenseVerification = cObj.enableFileServer();
                        returnListMap.put("licenseVerification", licenseVerification.getMap());
                        // A result of -2 reports the license space shortfall. The required space
                        // is the requested size minus the free space, so a request of 500 with 200
                        // free reports 300 required, along with the total and free space.
                        if (((Integer) licenseVerification.actionSpecificResult).intValue() == -2) {
                            Long totalSpace = licenseVerification.totalSpace;
                            Long freeSpace = licenseVerification.availableFreeSpace;
                            Long spaceRequired = licenseVerification.requestedDataSize - licenseVerification.availableFreeSpace;
                            returnListMap.put("SERVER_AUDIT_FAILURE_STATUS", rb.handleGetObject("dsp.fileanalysis.license_exceed", new String[]{totalSpace.toString(), freeSpace.toString(), spaceRequired.toString()}));
                            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.server.enable_server_licence_limit", null, null, cObj.getServerName(), cObj.getDomainName(), "DATASECURITY PLUS", request);
                        } else if (((Integer) licenseVerification.actionSpecificResult).intValue() == 1) {
                            returnListMap.put("SERVER_AUDIT_STATUS", rb.getString("fap.config.server.server_auditing_enabled_success"));
                            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.server.enable_server", null, null, cObj.getServerName(), cObj.getDomainName(), "DATASECURITY PLUS", request);
                        } else {
                            returnListMap.put("SERVER_AUDIT_FAILURE_STATUS", rb.getString("fap.config.server.server_auditing_enabled_failure"));
                            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.server.enable_server_fail", null, null, cObj.getServerName(), cObj.getDomainName(), "DATASECURITY PLUS", request);
                        }
                    } else {
                        // Disabling returns a plain int; only 1 is treated as success and audited
                        // as UPDATE.
                        int status = cObj.disableFileServer();
                        if (status == 1) {
                            returnListMap.put("SERVER_AUDIT_STATUS", rb.getString("fap.config.server.server_auditing_disabled_success"));
                            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.server.disable_server", null, null, cObj.getServerName(), cObj.getDomainName(), "DATASECURITY PLUS", request);
                        } else {
                            returnListMap.put("SERVER_AUDIT_FAILURE_STATUS", rb.getString("fap.config.server.server_auditing_disabled_failure"));
                            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.server.disable_server_fail", null, null, cObj.getServerName(), cObj.getDomainName(), "DATASECURITY PLUS", request);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a non-numeric id, stops the loop. Servers already toggled
            // keep their new state, and the response still carries the failure text.
            logger.log(Level.SEVERE, "Toggle server configuration error", e);
            returnListMap.put("SERVER_AUDIT_FAILURE_STATUS", rb.getString("fap.config.server.server_auditing_enabled_failure"));
        }

        // Sent on every path, so the client always gets a JSON object, even an empty one.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * Builds the audit label before deleteFileServer runs, while the server objects can still be
     * looked up. For ids 5 and 9 named A and B, serverName grows from " " to " A,B," and the last
     * character is trimmed, giving " A,B". Ids with no server object are left out of the label,
     * and domainName comes from the last server found.
     */
    public void deleteServer(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject jObj = new JSONObject();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            String serverListString = jsonData.get("SELECTED_LIST").toString();
            List<String> list = Arrays.asList(serverListString.split(","));
            Long serverId;
            String domainName = "";
            String serverName = " ";
            FileAnalysisServerObject cObj;
            for (int i = 0; i < list.size(); i++) {
                serverId = Long.parseLong(list.get(i));
                cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverId);
                if (cObj != null) {
                    domainName = cObj.getDomainName();
                    serverName = serverName + cObj.getServerName() + ",";
                }
            }
            serverName = serverName.substring(0, serverName.length() - 1);

            // The id list is split again from the raw string, so every requested id goes to
            // deleteFileServer, including ids that had no server object above.
            boolean isDeleted = FileAnalysisServerManager.getInstance().deleteFileServer(Arrays.asList(serverListString.split(",")));
            jObj.put("REMOVED", isDeleted);
            if (isDeleted) {
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.server.delete_server", null, null, serverName, domainName, "DATASECURITY PLUS", request);
            } else {
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.DELETE_FAIL, "fap.auditing.server.delete_server_fail", null, null, serverName, domainName, "DATASECURITY PLUS", request);
            }
            // REMOVED carries the boolean from deleteFileServer so the client can tell a failed
            // delete from a transport error.
            JsonResponse.getInstance().sendResponse(response, jObj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get DataObject Json Error", e);
            jObj.put("errorMsg", "Deleting server failed");
            JsonResponse.getInstance().sendResponse(response, jObj.toString());
        }
    }

    /**
     * A failure inside the try is logged and an empty map is sent, so the client still receives a
     * JSON object. A malformed DATA_OBJECT, parsed before the try, instead throws out of the
     * method.
     */
    public void getIncidentsList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        HashMap responseMap = new HashMap();
        try {
            // Called only for its side effect; the returned instance is discarded.
            IncidentProfileCacheHandler.getInstance();
            responseMap = DspIncidentsHandler.getInstance().getIncidentTableData(requestJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "get incident table exception: ", ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

    /**
     * When isNew is true, a null id is passed. Otherwise incident_Id must be present and numeric
     * or getLong throws. Both calls pass the same second argument.
     */
    public void getIncidentConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap responseJSON = new HashMap();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        if (requestJSON.getBoolean("isNew")) {
            responseJSON = DspIncidentsHandler.getInstance().getIncidentConfiguration(null, 2L);
        } else {
            responseJSON = DspIncidentsHandler.getInstance().getIncidentConfiguration(requestJSON.getLong("incident_Id"), 2L);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseJSON).toString());
    }

    /**
     * Validates the moveDelete section before saving. If moveOrDelete equals "1" (compared as a
     * string, ignoring case), destinationPath must pass UNC validation. If moveOrDelete is
     * missing, the request is rejected as invalid input. Any other value skips the path check. A
     * "status" key in responseJSON is the signal that the save was rejected.
     */
    public void saveIncidentConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        if (requestJSON.has("moveDelete")) {
            //checking for valid path 
            if ((requestJSON.getJSONObject("moveDelete")).has("moveOrDelete")) {
                if ((requestJSON.getJSONObject("moveDelete")).get("moveOrDelete").toString().equalsIgnoreCase("1")) {
                    // destinationPath is read with get, so when a move is requested without it,
                    // JSONException leaves the method.
                    String uncPath = (requestJSON.getJSONObject("moveDelete")).get("destinationPath").toString();
                    if (!InputValidation.getInstance().validateUNCPath(uncPath)) {
                        responseJSON.put("status", false);
                        responseJSON.put("message", "fap.input_selection.notification.invalidUNCPath");
                    }
                }
            } else {
                responseJSON.put("status", false);
                responseJSON.put("message", "fap.input_selection.notification.invalid_input");
            }
        }
        if (!responseJSON.has("status")) {
            if (requestJSON.getBoolean("isNew")) {
                responseJSON = DspIncidentsHandler.getInstance().saveIncidentConfiguration(null, requestJSON);
            } else {
                responseJSON = DspIncidentsHandler.getInstance().saveIncidentConfiguration(requestJSON.getLong("incident_Id"), requestJSON);
            }
        }
        // The response is written before the sync, and the sync also runs when validation rejected
        // the save.
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
        FileAnalysisServerManager.getInstance().syncAllServers();
    }

    /**
     * Only STATUS from the handler's result is forwarded, under the lowercase key "status".
     */
    public void operateOnIncidents(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap responseJSON = new HashMap();
        try {
            JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            HashMap<String, Object> returmap = DspIncidentsHandler.getInstance().operateOnIncidents(requestJSON);
            responseJSON.put("status" , returmap.get("STATUS"));
            FileAnalysisServerManager.getInstance().syncAllServers();
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception operateOnIncidents" , ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * SCHEDULE_ID comes from a plain request parameter, not from DATA_OBJECT. A missing or
     * non-numeric value throws, the stack trace is printed, and no response is written.
     */
    public void checkIfBusinessHour(HttpServletRequest request, HttpServletResponse response) {
        try {
            boolean businessHour = FileAnalysisConfigManager.getInstance().checkIfPausedAndIsBusinessHour(Long.parseLong(request.getParameter("SCHEDULE_ID")));
            JSONObject responseJson = new JSONObject();
            responseJson.put("isBusinessHour", businessHour);
            JsonResponse.getInstance().sendResponse(response, responseJson.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Agent-facing call driven by request headers. It returns the encrypted credential of the
     * agent's source only when AgentId maps to a configured server and the UID header equals the
     * agent's stored UID. Every other case returns an error_msg.
     */
    public void getUserInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject jObj = new JSONObject();
            String agentName = request.getHeader("AgentName");
            String agentIdHeader = request.getHeader("AgentId");
            Long serverId = null;
            Long agentId = null;
            Long agentUID = null;
            // Empty or absent AgentId and UID headers leave the ids null instead of failing
            // parseLong.
            if(agentIdHeader!= null && !agentIdHeader.isEmpty()) 
                agentId = Long.parseLong(agentIdHeader);
            // When isEncoded is "true", AgentName is decoded first. The name is used only for the
            // null check and for log text.
            if ((request.getHeader("isEncoded") != null) && (Boolean.parseBoolean(request.getHeader("isEncoded")))) {
                agentName = APIUtil.getInstance().bytesStringToValueString(agentName);
            }
            String uidString = request.getHeader("UID");
            if (uidString != null && !uidString.isEmpty())
                agentUID = Long.parseLong(request.getHeader("UID"));
            if (agentId != null && agentName != null) {
                serverId = FileAnalysisServerManager.getInstance().getServerIdFromAgentId(agentId);
                AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentId);
                // Long.equals compares values. When a server exists but the UID header is absent,
                // agentUID is null and the request falls into the mismatch branch.
                if (serverId != null && agentUID!=null && agentObj.getAgentUID().equals(agentUID)) {
                    jObj = DspSourceManager.getInstance().getSource(agentObj.getSourceID()).getEncryptedCredential();
                } else if (serverId != null) {
                    logger.log(Level.SEVERE, "uid in server  does not match uid in agent " + agentUID + " || " + agentObj.getAgentUID());
                    jObj.put("error_msg", "Error: UID did not match.");
                } else {
                    logger.log(Level.SEVERE, "No file server configured for this agent -" + agentName+" id-"+agentIdHeader);
                    jObj.put("error_msg", "Error: server not configured");
                }
            } else {
                logger.log(Level.SEVERE, "Agent ID/ AgentName is empty from agent header"+agentName);
                jObj.put("error_msg", "Error: Empty Agent ID/ AgentName");
            }
            JsonResponse.getInstance().sendResponse(response, jObj.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get User Info Error", e);
            // On any exception an empty JSON object is sent, so the agent gets neither a
            // credential nor an error_msg.
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<>()));
        }
    }

}
