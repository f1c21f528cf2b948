/*
 * Serves HTTP requests that manage a single agent machine: reading its status, syncing its
 * configuration, testing its RPC or HTTP link, installing, uninstalling, starting, stopping,
 * removing it and toggling auto-install. Most public methods parse a JSON request parameter to get
 * AGENT_ID and fetch the AgentObject from AgentManager. They act on that agent, then collect
 * status maps and EmberTable data formats in a HashMap keyed by UIConstants names, which APIUtil
 * turns into JSON and JsonResponse writes back. Actions that change the agent or test its links
 * also record an internal audit entry, with a severity that depends on whether they succeeded.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileaudit.component.server.FileAuditServerManagerUtil;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.agent.AgentManagerUtil;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless request handler used through one lazily created instance; every request's data lives
 * in local variables, so concurrent calls share only the static table ids and the logger.
 */
public class ComputerAgentHandler {

    private static Logger logger = Logger.getLogger(ComputerAgentHandler.class.getName());
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ComputerAgentHandler instance = null;
    /**
     * Table ids are looked up once, when the class initialises, and every handler method reuses
     * them to build EmberTable objects from the request JSON.
     */
    private static final Long AGENT_SYNC_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:66");
    private static final Long AGENT_PROP_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:65");
    private static final Long MODULE_ENABLE_STATUS_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1002");
    /**
     * These four ids are public, unlike the three above; each method below still uses them the
     * same way as the private ones.
     */
    public static final Long AGENT_DRIVER_STATUS_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1008");
    public static final Long COMMUNICATION_STATUS_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1006");
    public static final Long COMPONENT_STATUS_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1007");
    public static final Long AGENT_DETAIL_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1009");
    private String usbBlockedResponse = null;

    
    /**
     * Keys of the response maps sent back to the UI; the client reads each section of the JSON
     * response under these names, so renaming one changes the response format.
     */
    private class UIConstants {
        private static final String AGENT_STATUS = "agentstatus";
        private static final String RPC_HEALTH_STATUS = "rpcHealth";
        private static final String HTTP_HEALTH_STATUS = "httpHealth";
        private static final String PROPERTY_TABLE = "agentTable";
        private static final String CONFIGURATION_TABLE = "configTable";
        private static final String MODULE_STATUS_TABLE = "moduleStatusTable";
        private static final String ENABLE_DISABLE_STATUS = "enableDisableStatus";
        private static final String SERVER_NAME = "serverName";
        private static final String SYNC_ALL = "syncAll";
        private static final String USB_BLOCK_STATUS = "usbBlockStatus";
        private static final String AGENT_IDS_FOR_ENDPOINT = "agentIdsForEndpoint";
        private static final String AGENT_DRIVER_STATUS_TABLE = "agentDriverStatusTable";
        private static final String COMMUNICATION_STATUS_TABLE = "communicationStatusTable";
        private static final String COMPONENT_STATUS_TABLE = "componentStatusTable";
        private static final String IS_AGENT_DRIVER_UPDATED = "isAgentDriverUpdated";
        private static final String IS_COMPONENT_STATUS_UPDATED = "isComponentStatusUpdated";
        private static final String DOMAIN_OR_WORKGROUP_DETAIL = "domainOrWorkgroupDetail";
        private static final String AGENT_DETAILS_STATUS_TABLE = "agentDetailStatusTable";
    }   
      /**
       * Double-checked locking: the unsynchronized first test keeps later calls lock-free, and the
       * second test inside the lock stops two threads that both saw null from each creating an
       * instance.
       */
      public static ComputerAgentHandler getInstance(){
		if(instance == null){
			synchronized (ComputerAgentHandler.class) {
				if(instance == null){
					instance = new ComputerAgentHandler();
				}
			}
		}
		return instance;
	}

    private static Hashtable errorTable = new Hashtable();

    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private ComputerAgentHandler() {
    }

    /**
     * Builds the full detail view of one agent: its name, overall, RPC and HTTP health status, and
     * the data of all seven EmberTables, sent as one JSON response.
     */
    public void getSyncData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap syncDataMap = new HashMap();
        try {
            // DATA_OBJECT must hold JSON text; a missing or malformed parameter throws here, and
            // the catch below answers with ERROR and MESSAGE instead of the data.
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            // Going through toString lets AGENT_ID arrive either as a JSON number or as a numeric
            // string; for example both 12 and "12" parse to 12L.
            Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            // Each table is built from the same request JSON.
            EmberTable agentSync = new EmberTable(AGENT_SYNC_TABLE_ID, jsonData);
            EmberTable agentProp = new EmberTable(AGENT_PROP_TABLE_ID, jsonData);
            EmberTable moduleStatus = new EmberTable(MODULE_ENABLE_STATUS_TABLE_ID, jsonData);
            EmberTable agentDriverStatus = new EmberTable(AGENT_DRIVER_STATUS_TABLE_ID, jsonData);
            EmberTable communicationStatus = new EmberTable(COMMUNICATION_STATUS_TABLE_ID, jsonData);
            EmberTable componentStatus = new EmberTable(COMPONENT_STATUS_TABLE_ID, jsonData);
            EmberTable agentDetailStatus = new EmberTable(AGENT_DETAIL_TABLE_ID, jsonData);
            // Read once and reused below for both the agentstatus entry and the
            // enableDisableStatus value taken out of it.
            HashMap overAllStatus = agentObject.getOverallStatus();
            // A full load always reports syncAll as 0L.
            syncDataMap.put(UIConstants.SYNC_ALL, 0L);
            syncDataMap.put(UIConstants.SERVER_NAME, agentObject.getAgentName());
            syncDataMap.put(UIConstants.AGENT_STATUS, overAllStatus);
            syncDataMap.put(UIConstants.RPC_HEALTH_STATUS, agentObject.getRpcHealthStatus());
            syncDataMap.put(UIConstants.HTTP_HEALTH_STATUS, agentObject.getHttpHealthStatus());
            syncDataMap.put(UIConstants.PROPERTY_TABLE, agentProp.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.CONFIGURATION_TABLE, agentSync.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.MODULE_STATUS_TABLE, moduleStatus.getEmberTableDataFormat());
            // Copies one entry of the overall status map to the top level of the response.
            syncDataMap.put(UIConstants.ENABLE_DISABLE_STATUS, overAllStatus.get(UIConstants.ENABLE_DISABLE_STATUS));
            // The endpoint agent list is gathered from the module mapping table; if that query
            // fails an empty array is sent rather than failing the whole request.
            syncDataMap.put(UIConstants.AGENT_IDS_FOR_ENDPOINT, getAgentIDsforEndpoint(agentID));
            syncDataMap.put(UIConstants.AGENT_DRIVER_STATUS_TABLE, agentDriverStatus.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.COMMUNICATION_STATUS_TABLE, communicationStatus.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.COMPONENT_STATUS_TABLE, componentStatus.getEmberTableDataFormat());
            // Domain or workgroup detail is looked up by the agent's source id, not by the agent
            // id.
            syncDataMap.put(UIConstants.DOMAIN_OR_WORKGROUP_DETAIL, AgentManagerUtil.domainOrWorkgroupDetail(agentObject.getSourceID()));
            syncDataMap.put(UIConstants.AGENT_DETAILS_STATUS_TABLE, agentDetailStatus.getEmberTableDataFormat());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
        } catch (Exception e) {
            // syncDataMap was created before the try, so any entries added before the failure stay
            // in the error response alongside ERROR and MESSAGE.
            syncDataMap.put("ERROR", true);
            syncDataMap.put("MESSAGE", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
            logger.log(Level.INFO, "Exception in getting Agent data: {0} ", e);
        }
    }

    /**
     * Returns the AGENT_MSI_ID of every row in DspAgentModuleMapping whose MODULE_ID matches the
     * endpoint module, each as a string; the result is empty when no row matches.
     */
    private JSONArray getAgentIDsforEndpoint(Long agentId) {
        JSONArray agentIds = new JSONArray();
        DataObject dObj;
        try {
            SelectQuery queryObj = new SelectQueryImpl(Table.getTable("DspAgentModuleMapping"));
            // The criteria filters by module only, so the result is the same whichever agent id is
            // passed in.
            Criteria cri = new Criteria(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), EndpointConstants.MODULE_ID, 0);
            queryObj.setCriteria(cri);
            queryObj.addSelectColumn(Column.getColumn("DspAgentModuleMapping", "*"));
            dObj = CommonUtil.getPersistence().get(queryObj);
            // Iterates every row the query returned; rows are cast to Row because the iterator is
            // untyped.
            Iterator iter = dObj.getRows("DspAgentModuleMapping");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // String.valueOf turns the stored value into text, so a null column becomes "null"
                // rather than being skipped.
                agentIds.put(String.valueOf(row.get("AGENT_MSI_ID")));
            }
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception in getting Agent IDs For Endpoint: {0} ", e);
        }
        return agentIds;
    }

    /**
     * Pushes configuration to the agent, then returns refreshed status and tables so the UI can
     * redraw after the sync.
     */
    public void syncConfigurationDetail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap syncDataMap = new HashMap();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
            // getLong throws when SelectedConfig is missing, which sends the error response
            // without syncing anything.
            Long configId = jsonData.getLong("SelectedConfig");
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            // A SelectedConfig of 0 means sync every module; any other value syncs only that one
            // configuration, for example 5 syncs configuration 5 alone.
            if (!configId.equals(new Long("0"))) {
                syncDataMap.put("syncStatus", agentObject.syncConfiguration(configId));
            } else {
                syncDataMap.put("syncStatus", agentObject.syncAllModuleConfiguration());
                // Registry data is refreshed only after a full sync; a failure here is printed and
                // ignored so the sync result is still returned.
                try {
                    agentObject.refreshRegEditData();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Unlike getSyncData, this response leaves out the module status, component status and
            // domain tables.
            EmberTable agentSync = new EmberTable(AGENT_SYNC_TABLE_ID, jsonData);
            EmberTable agentProp = new EmberTable(AGENT_PROP_TABLE_ID, jsonData);
            EmberTable agentDriverStatus = new EmberTable(AGENT_DRIVER_STATUS_TABLE_ID, jsonData);
            EmberTable communicationStatus = new EmberTable(COMMUNICATION_STATUS_TABLE_ID, jsonData);
            EmberTable agentDetailStatus = new EmberTable(AGENT_DETAIL_TABLE_ID, jsonData);
            // The driver status is updated and its result recorded before the tables are formatted
            // into the response further down.
            syncDataMap.put(UIConstants.IS_AGENT_DRIVER_UPDATED, agentObject.updateAgentDriverStatus());
            syncDataMap.put(UIConstants.AGENT_STATUS, agentObject.getOverallStatus());
            syncDataMap.put(UIConstants.RPC_HEALTH_STATUS, agentObject.getRpcHealthStatus());
            syncDataMap.put(UIConstants.HTTP_HEALTH_STATUS, agentObject.getHttpHealthStatus());
            syncDataMap.put(UIConstants.PROPERTY_TABLE, agentProp.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.CONFIGURATION_TABLE, agentSync.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.AGENT_DRIVER_STATUS_TABLE, agentDriverStatus.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.COMMUNICATION_STATUS_TABLE, communicationStatus.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.AGENT_DETAILS_STATUS_TABLE, agentDetailStatus.getEmberTableDataFormat());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
        } catch (Exception e) {
            syncDataMap.put("ERROR", true);
            syncDataMap.put("MESSAGE", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
            logger.log(Level.INFO, "Exception while Syncing Agent data: {0} ", e);
        }
    }

    /**
     * Tests either the RPC or the HTTP link to the agent, writes an audit entry for the result,
     * and returns the outcome together with refreshed status and tables.
     */
    public void testCommunication(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap syncDataMap = new HashMap();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            Boolean communicationStatus = Boolean.FALSE;
            // isRPC false selects the HTTP test; a missing isRPC key throws and gives the error
            // response.
            if (!jsonData.getBoolean("isRPC")) {
                // The HTTP check's own return value is replaced by the polling below, which reads
                // the stored HTTP health status.
                communicationStatus = agentObject.checkHTTPHealth();
                // Polls at most three times, five seconds apart, so the HTTP test can block the
                // request for up to 15 seconds before reporting failure.
                int count = 3;
                // count-- > 0 tests 3, 2 and 1 before stopping at 0, giving exactly three passes.
                while (count-- > 0) {
                    Thread.sleep(1000 * 5);
                    // Each pass rereads the status key of the HTTP health map and stops early once
                    // it is true.
                    communicationStatus = (Boolean) agentObject.getHttpHealthStatus().get("status");
                    if (communicationStatus) {
                        break;
                    }
                }
                // Success is audited at attention severity and failure at critical severity, each
                // with its own message key.
                if (communicationStatus) {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.HTTP, "fap.auditing.server.test_http", null, null, agentObject.getAgentName(),
                            null, "DATASECURITY PLUS", request);
                } else {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.HTTP_FAIL, "fap.auditing.server.test_http_fail", null, null, agentObject.getAgentName(),
                            null, "DATASECURITY PLUS", request);
                }
            } else {
                // The RPC test uses the check's direct result, with no polling.
                communicationStatus = agentObject.checkRPCHealth();
                if (communicationStatus) {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.RPC, "fap.auditing.server.test_rpc", null, null, agentObject.getAgentName(),
                            null, "DATASECURITY PLUS", request);
                } else {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.RPC_FAIL, "fap.auditing.server.test_rpc_fail", null, null, agentObject.getAgentName(),
                            null, "DATASECURITY PLUS", request);
                }
            }
            // The table named communicationStatusTable avoids clashing with the Boolean
            // communicationStatus that holds the test result.
            EmberTable agentSync = new EmberTable(AGENT_SYNC_TABLE_ID, jsonData);
            EmberTable agentProp = new EmberTable(AGENT_PROP_TABLE_ID, jsonData);
            EmberTable agentDriverStatus = new EmberTable(AGENT_DRIVER_STATUS_TABLE_ID, jsonData);
            EmberTable communicationStatusTable = new EmberTable(COMMUNICATION_STATUS_TABLE_ID, jsonData);
            EmberTable agentDetailStatus = new EmberTable(AGENT_DETAIL_TABLE_ID, jsonData);
            HashMap allAgentStatus = agentObject.getOverallStatus();
            // The test result is returned under its own key, separate from the health maps that
            // follow.
            syncDataMap.put("communicationStatus", communicationStatus);
            syncDataMap.put(UIConstants.AGENT_STATUS, allAgentStatus);
            syncDataMap.put(UIConstants.RPC_HEALTH_STATUS, agentObject.getRpcHealthStatus());
            syncDataMap.put(UIConstants.HTTP_HEALTH_STATUS, agentObject.getHttpHealthStatus());
            syncDataMap.put(UIConstants.PROPERTY_TABLE, agentProp.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.CONFIGURATION_TABLE, agentSync.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.AGENT_DRIVER_STATUS_TABLE, agentDriverStatus.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.COMMUNICATION_STATUS_TABLE, communicationStatusTable.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.AGENT_DETAILS_STATUS_TABLE, agentDetailStatus.getEmberTableDataFormat());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
        } catch (Exception e) {
            syncDataMap.put("ERROR", true);
            syncDataMap.put("MESSAGE", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
            logger.log(Level.INFO, "Exception while checking RPC connectoin: {0} ", e);
        }
    }

    /**
     * Refreshes only the section named by wantToRefresh, then always adds overall status, both
     * health maps, the communication table and the agent detail table.
     */
    public void refreshAgentDetail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap syncDataMap = new HashMap();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
            // wantToRefresh is required; compared case-insensitively below, so "Agent_Table"
            // selects the same branch as "agent_table".
            String wantToRefresh = jsonData.get("wantToRefresh").toString();
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            HashMap overallStatus = null;
            // Any value that matches no branch refreshes no section and returns only the common
            // entries added after the chain.
            if (wantToRefresh.equalsIgnoreCase("configuration_table")) {
                EmberTable agentSync = new EmberTable(AGENT_SYNC_TABLE_ID, jsonData);
                syncDataMap.put(UIConstants.CONFIGURATION_TABLE, agentSync.getEmberTableDataFormat());
            } else if (wantToRefresh.equalsIgnoreCase("agent_table") || wantToRefresh.equalsIgnoreCase("agent_driver_status_table")) {
                // A registry refresh failure is reported through isRegEditDataUpdated false and
                // MESSAGE instead of aborting, so the tables are still returned.
                try {
                    agentObject.refreshRegEditData();
                    syncDataMap.put("isRegEditDataUpdated", Boolean.TRUE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    syncDataMap.put("MESSAGE", ex.getMessage());
                    syncDataMap.put("isRegEditDataUpdated", Boolean.FALSE);
                }
                EmberTable agentProp = new EmberTable(AGENT_PROP_TABLE_ID, jsonData);
                syncDataMap.put(UIConstants.PROPERTY_TABLE, agentProp.getEmberTableDataFormat());
                EmberTable agentDriverStatus = new EmberTable(AGENT_DRIVER_STATUS_TABLE_ID, jsonData);
                // The driver status is updated before that table's data is formatted on the next
                // line.
                syncDataMap.put(UIConstants.IS_AGENT_DRIVER_UPDATED, agentObject.updateAgentDriverStatus());
                syncDataMap.put(UIConstants.AGENT_DRIVER_STATUS_TABLE, agentDriverStatus.getEmberTableDataFormat());
            } else if (wantToRefresh.equalsIgnoreCase("module_status_table")) {
                EmberTable moduleStatus = new EmberTable(MODULE_ENABLE_STATUS_TABLE_ID, jsonData);
                syncDataMap.put(UIConstants.MODULE_STATUS_TABLE, moduleStatus.getEmberTableDataFormat());
            } else if (wantToRefresh.equalsIgnoreCase("component_status_table")) {
                try {
                    agentObject.refreshComponentStatusData();
                    syncDataMap.put(UIConstants.IS_COMPONENT_STATUS_UPDATED, Boolean.TRUE);
                } catch (Exception e) {
                    syncDataMap.put(UIConstants.IS_COMPONENT_STATUS_UPDATED, Boolean.FALSE);
                    e.printStackTrace();
                }
                EmberTable componentStatus = new EmberTable(COMPONENT_STATUS_TABLE_ID, jsonData);
                syncDataMap.put(UIConstants.COMPONENT_STATUS_TABLE, componentStatus.getEmberTableDataFormat());
            }
            // These two tables and the status maps below are included whichever section was
            // requested.
            EmberTable communicationStatus = new EmberTable(COMMUNICATION_STATUS_TABLE_ID, jsonData);
            EmberTable agentDetailStatus = new EmberTable(AGENT_DETAIL_TABLE_ID, jsonData);
            overallStatus = agentObject.getOverallStatus();
            syncDataMap.put(UIConstants.AGENT_STATUS, overallStatus);
            syncDataMap.put(UIConstants.RPC_HEALTH_STATUS, agentObject.getRpcHealthStatus());
            syncDataMap.put(UIConstants.HTTP_HEALTH_STATUS, agentObject.getHttpHealthStatus());
            syncDataMap.put(UIConstants.COMMUNICATION_STATUS_TABLE, communicationStatus.getEmberTableDataFormat());
            syncDataMap.put(UIConstants.AGENT_DETAILS_STATUS_TABLE, agentDetailStatus.getEmberTableDataFormat());

            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
        } catch (Exception e) {
            syncDataMap.put("ERROR", true);
            syncDataMap.put("MESSAGE", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(syncDataMap));
            logger.log(Level.INFO, "Exception while checking HTTP connectoin: {0} ", e);
        }
    }

    /**
     * Installs or uninstalls the agent according to the request flags, audits the result,
     * refreshes registry and driver data, and returns updated status and tables.
     */
    public void installuninstallAgent(HttpServletRequest request, HttpServletResponse response) {
        try {
            // This method reads AGENT_OBJECT, not DATA_OBJECT like the methods above.
            JSONObject jsonData = new JSONObject(request.getParameter("AGENT_OBJECT"));
            // getLong accepts a JSON number or a numeric string and throws when AGENT_ID is
            // missing.
            Long agentID = jsonData.getLong("AGENT_ID");
            HashMap returnListMap = new HashMap();
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            // installAgent true takes precedence; the returned STATUS and MESSAGE fields become
            // installStatus and message in the response.
            if (jsonData.getBoolean("installAgent")) {
                boolean success = false;
                JSONObject status = agentObject.installAgent();
                success = status.getBoolean("STATUS");
                returnListMap.put("installStatus", success);
                returnListMap.put("message", status.get("MESSAGE").toString());
                if (success) {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.AGENT_INSTALL, "fap.auditing.server.install_agent", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                } else {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.AGENT_INSTALL_FAIL, "fap.auditing.server.install_agent_fail", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                }
            } else if (!jsonData.getBoolean("uninstallAgent")) {
                // An agent whose status is URL_BLOCKED has its URL status reset before the
                // uninstall is attempted.
                if (agentObject != null && agentObject.getAgentStatus().equals(AgentAndDriverStatus.URL_BLOCKED.toValue().toString())) {
                    agentObject.resetURLStatusForAgent();
                }
                boolean success = false;
                // The uninstall result is returned under uninstallStatus and message, matching the
                // install branch's shape.
                JSONObject status = agentObject.unInstallAgent();
                success = status.getBoolean("STATUS");
                returnListMap.put("uninstallStatus", success);
                returnListMap.put("message", status.get("MESSAGE").toString());
                if (success) {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.AGENT_INSTALL, "fap.auditing.server.uninstall_agent", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                    // On a successful uninstall the agent's stored UID is cleared through
                    // AgentServerAuthentication.
                    AgentServerAuthentication.getInstance().clearAgentBasedUID(agentID);
                } else {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.AGENT_INSTALL_FAIL, "fap.auditing.server.uninstall_agent_fail", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                }
            }
            // Runs after either branch; a registry refresh failure is printed and does not stop
            // the response.
            try {
                agentObject.refreshRegEditData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Driver status is updated before its table is formatted below, after the install or
            // uninstall attempt.
            agentObject.updateAgentDriverStatus();
            EmberTable agentSync = new EmberTable(AGENT_SYNC_TABLE_ID, jsonData);
            EmberTable agentProp = new EmberTable(AGENT_PROP_TABLE_ID, jsonData);
            EmberTable agentDriverStatus = new EmberTable(AGENT_DRIVER_STATUS_TABLE_ID, jsonData);
            HashMap overallStatus = agentObject.getOverallStatus();
            // Literal keys here match the UIConstants values AGENT_STATUS, PROPERTY_TABLE,
            // CONFIGURATION_TABLE and AGENT_DRIVER_STATUS_TABLE.
            returnListMap.put("agentstatus", overallStatus);
            returnListMap.put("agentTable", agentProp.getEmberTableDataFormat());
            returnListMap.put("configTable", agentSync.getEmberTableDataFormat());
            returnListMap.put("agentDriverStatusTable", agentDriverStatus.getEmberTableDataFormat());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Install Unistall Agent Failed", ex);
        }
    }

    /**
     * Starts or stops the agent service according to the request flags, audits the outcome, then
     * returns the updated driver status table and overall status.
     */
    public void startStopAgentService(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Like installuninstallAgent, this reads the AGENT_OBJECT parameter.
            JSONObject jsonData = new JSONObject(request.getParameter("AGENT_OBJECT"));
            Long agentID = jsonData.getLong("AGENT_ID");
            HashMap returnListMap = new HashMap();
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            // startAgent true takes precedence over the stop path.
            if (jsonData.getBoolean("startAgent")) {
                JSONObject status = agentObject.startAgent();
                // The whole status JSON returned by the agent is passed back under
                // startStopStatus.
                returnListMap.put("startStopStatus", status);
                // The SUCCESS field is cast to boolean, so it must be present and Boolean;
                // otherwise the cast throws and the catch logs it.
                if ((boolean) status.get("SUCCESS")) {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.AGENT_START_STOP, "fap.auditing.server.start_agent", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                } else {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.AGENT_START_STOP_FAIL, "fap.auditing.server.start_agent_fail", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                }
            } else if (!jsonData.getBoolean("stopAgent")) {
                JSONObject status = agentObject.stopAgent();
                returnListMap.put("startStopStatus", status);
                if ((boolean) status.get("SUCCESS")) {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.AGENT_START_STOP, "fap.auditing.server.stop_agent", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                } else {
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.AGENT_START_STOP_FAIL, "fap.auditing.server.stop_agent_fail", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
                }
            }
            // Runs whichever branch was taken, so the response reflects the driver state after the
            // attempt.
            agentObject.updateAgentDriverStatus();
            EmberTable agentDriverStatus = new EmberTable(AGENT_DRIVER_STATUS_TABLE_ID, jsonData);
            HashMap overallStatus = agentObject.getOverallStatus();
            returnListMap.put("agentstatus", overallStatus);
            returnListMap.put("agentDriverStatusTable", agentDriverStatus.getEmberTableDataFormat());
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Start or stop agent service remotely failed", ex);
        }
    }

    /**
     * Ignores the request and always answers with a JSON object holding status 1.
     */
    public static void maNotificationClicks(HttpServletRequest request, HttpServletResponse response) {
        JSONObject ret = new JSONObject();
        ret.put("status", 1);
        JsonResponse.getInstance().sendResponse(response, ret.toString());
    }

    /**
     * Removes an agent's modules, or the agent itself, unless its GUID is configured in a
     * monitoring component, and audits the outcome either way.
     */
    public void removeAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashMap status = new HashMap();
        // Parsing and the agent lookup sit outside the try, so bad input throws to the caller with
        // no JSON response and no audit entry.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
        AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
        try {
            // The helper throws with a message key when removal is refused; that key is sent back
            // as MESSAGE.
            checkGUIDIsPresentAndDelete(agentID, agentObject.getObjectGUID());
            status.put("ERROR", false);
            logger.log(Level.INFO, "agentID- {0} is successfully removed", agentID);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.server.uninstall_delete_agent", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(status));
        } catch (Exception e) {
            status.put("ERROR", true);
            status.put("MESSAGE", e.getMessage());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.DELETE, "fap.auditing.server.uninstall_delete_agent_fail", null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(status));
            logger.log(Level.INFO, "Exception in removing Agent data: {0} ", e);
        }
    }

    
    /**
     * Flips the agent's auto-install setting and audits the change, returning the agent detail
     * table.
     */
    public void updateAutoInstallAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
        AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
        HashMap returnListMap = new HashMap();
        EmberTable agentDetailStatus = new EmberTable(AGENT_DETAIL_TABLE_ID, jsonData);
        // The current value decides both the new value and which audit keys apply.
        Boolean isAutoInstallEnabled = agentObject.getIsAutoInstallEnabled();
        // The key describes the change about to happen: an enabled agent (true) is being disabled,
        // so the disable key is chosen, and a disabled one gets the enable key.
        String auditMessage = isAutoInstallEnabled ? "fap.config.manage_agent.auto_install_disable_success" : "fap.config.manage_agent.auto_install_enable_success";
        try {
            // Passes the opposite of the current value, so each call toggles the setting.
            agentObject.updateAutoInstallAgent(!isAutoInstallEnabled);
            returnListMap.put(UIConstants.AGENT_DETAILS_STATUS_TABLE, agentDetailStatus.getEmberTableDataFormat());
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, auditMessage, null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
        } catch (Exception ex) {
            returnListMap.put("ERROR", true);
            // The failure key follows the same rule as the success key: true means the attempted
            // change was a disable.
            auditMessage = isAutoInstallEnabled ? "fap.config.manage_agent.auto_install_disable_failed" : "fap.config.manage_agent.auto_install_enable_failed";
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE_FAIL, auditMessage, null, null, agentObject.getAgentName(), null, "DATASECURITY PLUS", request);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
            logger.log(Level.INFO, "Exception in updating Auto Install Agent : {0} ", ex);
        }
    }

    /**
     * Refuses removal by throwing when the GUID is configured in file audit, file analysis or
     * endpoint devices, checked in that order; otherwise deletes each of modules 1, 2 and 4 that
     * the agent has configured, and deletes the agent record only when none of them was.
     */
    private static void checkGUIDIsPresentAndDelete(Long agentID, String objectGUID) throws Exception {
        // The thrown messages are resource keys, not readable text, and reach the client unchanged
        // through removeAgent.
        if (FileAuditServerManagerUtil.isConfiguredGUID(objectGUID)) {
            throw new Exception("fap.config.manage_agent.remove_agent.configured_already_in_FA_agent"); 
        } else if (FileAnalysisServerManager.isConfiguredGUID(objectGUID)) {
            throw new Exception("fap.config.manage_agent.remove_agent.configured_already_in_FAN_agent"); 
        } else if (EndpointDevicesHandler.isConfiguredGUID(objectGUID)) {
            throw new Exception("fap.config.manage_agent.remove_agent.configured_already_in_ENDPOINT_agent"); 
        } else {
            // Tracks whether any module was removed, because removing modules and removing the
            // agent are alternatives.
            Boolean isAnyModuleDeleted = false;
            // Each module id is checked and deleted on its own; for example an agent with modules
            // 1 and 4 loses both and keeps its agent record.
            if (AgentManagerUtil.isConfiguredAgentModule(agentID, 1L)) {
                AgentManager.getInstance().deleteModule(agentID, 1L);
                isAnyModuleDeleted = true;
            }
            if (AgentManagerUtil.isConfiguredAgentModule(agentID, 2L)) {
                AgentManager.getInstance().deleteModule(agentID, 2L);
                isAnyModuleDeleted = true;
            }
            if (AgentManagerUtil.isConfiguredAgentModule(agentID, 4L)) {
                AgentManager.getInstance().deleteModule(agentID, 4L);
                isAnyModuleDeleted = true;
            }
            // Only an agent with none of the three modules configured is deleted, with the
            // Boolean.FALSE flag.
            if (!isAnyModuleDeleted) {
                AgentManager.getInstance().deleteAgent(agentID, Boolean.FALSE);
            }
        }
    }
    /**
     * Returns one status string for the agent, replacing a running status with a no-events message
     * when events were last fetched more than three hours ago.
     */
    public void agentStatusRefresh(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The bundle supplies both the localized running text to compare against and the
            // replacement message.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            HashMap agentDetails = new HashMap();
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

            Long agentID = Long.parseLong(jsonData.get("AGENT_ID").toString());
            AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentID);
            // The registry and driver refresh is best effort; a failure is logged without the
            // exception and the status is still read.
            try {
                agentObject.refreshRegEditData();
                agentObject.updateAgentDriverStatus();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while refreshing agent registry  detail");
            }
            // The status text is read after the refresh attempt, so it reflects any update that
            // succeeded.
            String agentStatus = agentObject.getStatus().getStatus();
            // Looks up the server config row whose FILE_SERVER_ID equals the agent id; getRow then
            // takes the first matching row.
            Criteria criteria = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), agentID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("DspServerConfig", criteria);
            Row firstRow = dataObject.getRow("DspServerConfig");
            // Threshold in epoch seconds, three hours before now: with now at 1,000,000 seconds it
            // is 1,000,000 - 10,800 = 989,200.
            Long currentCheckTime = System.currentTimeMillis() / 1000 - 3 * 3600;
            Long event_fetch_time = (Long) firstRow.get("EVENT_FETCH_TIME");
            Integer machine_type = (Integer) firstRow.get("MACHINE_TYPE");
            // Needs a stored fetch time older than the threshold and a status equal to the
            // localized running text; for example a fetch time of 980,000 against 989,200 replaces
            // the status, while a null fetch time keeps it.
            if (event_fetch_time != null && event_fetch_time < currentCheckTime && agentStatus != null && agentStatus.equals(rb.getObject("fap.agent.status.running"))) {
                    agentStatus = rb.getString("dsp.file_audit.server_list.status.no_events_for_last_3hours");
            }
            // The reported status goes out under AGENT_INFO, either unchanged or replaced by the
            // no-events message.
            agentDetails.put("AGENT_INFO", agentStatus);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(agentDetails));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while refreshing agent detail");
        }
    }
}
