/*
 * Serves dashboard and report-graph requests, each of which reads its JSON input from the
 * DATA_OBJECT request parameter, works with the current user's id, and writes a JSON reply. The
 * add/delete and edit handlers pass the request to the dashboard or graph managers and log an
 * internal audit entry whose message key and severity depend on the outcome. The popup-table
 * handler chooses which table id a report graph's popup should use, cloning the shared default
 * table per user when needed. The only shared state is the lazily created singleton, so callers
 * always go through getInstance.
 */
package com.calvodex.fileauditplus.api.handler.reportgraph;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dsp.fileaudit.component.dashboard.DashBoardManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.component.graph.ReportGraphManager;
import com.calvodex.dsp.framework.utils.FrameworkGraphUtil;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsGraphHandler {

    private static Logger logger = Logger.getLogger(ReportsGraphHandler.class.getName());
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private volatile static ReportsGraphHandler instance = null;

    /**
     * Checks for null once without the lock and again inside it, so the constructor runs once even
     * when threads race on the first call.
     */
    public static ReportsGraphHandler getInstance() {
        if (instance == null) {
            synchronized (ReportsGraphHandler.class) {
                if (instance == null) {
                    instance = new ReportsGraphHandler();
                }
            }
        }
        return instance;
    }

    private ReportsGraphHandler() {
    }

    /**
     * Picks one of four paths, add or delete on either a domain or a server dashboard, from two
     * optional flags. It calls the matching DashBoardManager method, turns its status map into an
     * audit message, and replies with the dashboard id, the manager's status and both flags.
     */
    public void deleteOrAddDashBoardGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // With neither flag present the call adds to a server dashboard.
        Boolean isDomain = Boolean.FALSE;
        Boolean isAdd = Boolean.TRUE;
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long user_id = AuthUtil.getUserCredential().getUserId();
        if(jsonData.has("ADD_TO_DASHBOARD")){
            isAdd = jsonData.getBoolean("ADD_TO_DASHBOARD");
        }
        if(jsonData.has("IS_SERVER_DASHBOARD")){
            // The flag is inverted, so IS_SERVER_DASHBOARD false selects the domain path and true
            // or absent keeps the server path.
            isDomain = !jsonData.getBoolean("IS_SERVER_DASHBOARD");
        }

        HashMap returnListMap = new HashMap();
        HashMap<String, Object> statusMap = new HashMap<String, Object>();
        // Label recorded in the audit entry when no domain id is sent, or when the server lookup
        // finds no server.
        String domainName = "WorkGroup servers";
        String serverName = null;
        String targetName = null;
        String message = null;
        // Starts at critical and is lowered to attention only on the success branches below, so
        // every failure is logged as critical.
        Long severity = InternalAuditing.SEVERITY_CRITICAL;
        if (isAdd && isDomain) {
            if (jsonData.has("DOMAIN_ID")) {
                Long domainID = jsonData.getLong("DOMAIN_ID");
                if (domainID != null) {
                    domainName = DomainDetailsAPI.getDomainName(domainID);
                }
            }
            statusMap = DashBoardManager.getInstance().addDomainDashBoard(jsonData, user_id);
            // Counts as success when a map came back and either it has no "status" key or IS_ADDED
            // is false. IS_ADDED then picks the message, so a map of {IS_ADDED: false} gives the
            // update message and {IS_ADDED: true} with no "status" key gives the add message.
            if ((statusMap != null && (!statusMap.containsKey("status") || !((Boolean) statusMap.get("IS_ADDED"))))) {
                if (statusMap.containsKey("IS_ADDED") && ((Boolean) statusMap.get("IS_ADDED"))) {
                    message = "fap.auditing.graph.add_domain_graph";
                    severity = InternalAuditing.SEVERITY_ATTENTION;
                } else {
                    message = "fap.auditing.graph.update_domain_graph";
                    severity = InternalAuditing.SEVERITY_ATTENTION;
                }
            }  else {
                // Reached when the manager returned null, among other cases, and keeps the
                // critical severity.
                message = "fap.auditing.graph.add_domain_graph_fail";
            }

        }
        if (isAdd && !isDomain) {
            if (jsonData.has("SERVER_ID")) {

                Long serverID = jsonData.getLong("SERVER_ID");
                // Server and domain names come from the audit server record so the audit entry
                // names the target; a missing record leaves the server name null.
                AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
                if (cObj != null) {
                    serverName = cObj.getAuditServerName();
                    domainName = cObj.getDomainName();
                }
            }
            statusMap = DashBoardManager.getInstance().addServerDashBoard(jsonData, user_id);
            if ((statusMap != null && (!statusMap.containsKey("status") || !((Boolean) statusMap.get("IS_ADDED"))))) {
                if (statusMap.containsKey("IS_ADDED") && ((Boolean) statusMap.get("IS_ADDED"))) {
                    message = "fap.auditing.graph.add_server_graph";
                    severity = InternalAuditing.SEVERITY_ATTENTION;
                } else {
                    message = "fap.auditing.graph.update_server_graph";
                    severity = InternalAuditing.SEVERITY_ATTENTION;
                }
            }  else {
                message = "fap.auditing.graph.add_server_graph_fail";
            }

        }

        // The delete paths use the same success test as the add paths but have only one success
        // message each.
        if (!isAdd && isDomain) {

            if (jsonData.has("DOMAIN_ID")) {
                Long domainID = jsonData.getLong("DOMAIN_ID");
                if (domainID != null) {
                    domainName = DomainDetailsAPI.getDomainName(domainID);
                }
            }

            statusMap = DashBoardManager.getInstance().deleteDomainDashBoard(jsonData, user_id);
            // Same success test as the add branch, yielding either the delete message or the
            // delete-fail message.
            if ((statusMap != null && (!statusMap.containsKey("status") || !((Boolean) statusMap.get("IS_ADDED"))))) {
                message = "fap.auditing.graph.delete_domain_graph";
                severity = InternalAuditing.SEVERITY_ATTENTION;
            } else {
                message = "fap.auditing.graph.delete_domain_graph_fail";
            }
        }
        if (!isAdd && !isDomain) {

            if (jsonData.has("SERVER_ID")) {
                Long serverID = jsonData.getLong("SERVER_ID");
                AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
                if (cObj != null) {
                    serverName = cObj.getAuditServerName();
                    domainName = cObj.getDomainName();
                }
            }
            statusMap = DashBoardManager.getInstance().deleteServerDashBoard(jsonData, user_id);
            if ((statusMap != null && (!statusMap.containsKey("status") || !((Boolean) statusMap.get("IS_ADDED"))))) {
                message = "fap.auditing.graph.delete_server_graph";
                severity = InternalAuditing.SEVERITY_ATTENTION;
            }  else {
                message = "fap.auditing.graph.delete_server_graph_fail";
            }

        }
        // Defaults of -1 and false are sent when the manager returned null or left out these keys.
        returnListMap.put("DASHBOARD_ID", -1L);
        returnListMap.put("addOrDeleteStatus", Boolean.FALSE);
        if (statusMap != null && statusMap.containsKey("DASHBOARD_ID")) {
            returnListMap.put("DASHBOARD_ID", statusMap.get("DASHBOARD_ID"));
        }
        if (statusMap != null && statusMap.containsKey("STATUS")) {
            returnListMap.put("addOrDeleteStatus", statusMap.get("STATUS"));
        }
        // Written on every call whichever branch ran; only the message, the severity and the names
        // differ.
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, severity, TechnicianActionsConstants.UPDATE, message, null , targetName , serverName , domainName , "DATASECURITY PLUS", request);
        returnListMap.put("IsAddOrDelete", isAdd);
        returnListMap.put("isDomain", isDomain);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * Updates a graph's axis labels, title, limit and report view for the user, leaving absent
     * fields as null when passed to saveGraphLabels, and replies with whether the save succeeded.
     */
    public void editDashBoardGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Long graphID = null;
        Long reportViewID = null;
        Long limit = null;
        String xLabel = null;
        String yLabel = null;
        String title = null;
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long user_id = AuthUtil.getUserCredential().getUserId();
        if (jsonData.has("GRAPH_ID")) {
            graphID = jsonData.getLong("GRAPH_ID");
        }
        if (jsonData.has("LIMIT_VALUE")) {
            limit = jsonData.getLong("LIMIT_VALUE");
        }
        if (jsonData.has("XLABEL")) {
            xLabel = (String) jsonData.get("XLABEL");
        }
        if (jsonData.has("YLABEL")) {
            yLabel = (String) jsonData.get("YLABEL");
        }
        if (jsonData.has("GRAPH_TITLE")) {
            title = (String) jsonData.get("GRAPH_TITLE");
        }
        if(jsonData.has("REPORT_VIEW_ID")){
            reportViewID = jsonData.getLong("REPORT_VIEW_ID");
        }

        HashMap returnListMap = new HashMap();
        Boolean isSaved = Boolean.FALSE;
        // An exception from the save is logged and swallowed, so isSaved stays false and the
        // failure audit entry below is written.
        try {
            isSaved = FrameworkGraphUtil.saveGraphLabels(graphID, xLabel, yLabel, title, limit, user_id,reportViewID);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while updating the Grpah labels", ex);
        }
        returnListMap.put("isSaved", isSaved);
        // The audit entry goes to the file audit module unless MODULE_NAME names another module.
        Long moduleID = AuditingModuleConstants.getAuditingConstantValue("FILE_AUDIT_MODULE");
        if (jsonData.has("MODULE_NAME")) {
            moduleID = AuditingModuleConstants.getAuditingConstantValue((String) jsonData.get("MODULE_NAME"));
        }
        if(isSaved) {
            InternalAuditing.getInstance().updateInternalAuditing(moduleID, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.table.edit", null , null , null ,null , "DATASECURITY PLUS" , request);
        }
        else{
            InternalAuditing.getInstance().updateInternalAuditing(moduleID, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.graph.edit_fail", null , null , null ,null , "DATASECURITY PLUS" , request);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * Saves the user's chosen popup columns for a report graph view and replies with a STATUS flag
     * and the table id the popup should use from now on. Table 1 is treated as the shared default,
     * and the view's stored custom table, if any, is looked up before the branches below run.
     */
    public void saveTableForReportGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            Long reportGraphId = null;
            Long viewId = null;
            Long popupTableId = null;
            // Stays 0 with STATUS false when no branch matches, which happens when no table is
            // stored and the sent table id is not the default 1.
            Long finalizedTableId = 0L;
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Long userID = AuthUtil.getUserCredential().getUserId();
            if(jsonData.has("VIEW_ID")){
                viewId = jsonData.getLong("VIEW_ID");
            }
            if (jsonData.has("REPORT_GRAPH_ID")) {
                reportGraphId = jsonData.getLong("REPORT_GRAPH_ID");
            }
            if(jsonData.has("POPUP_TABLE_ID")){
                popupTableId = jsonData.getLong("POPUP_TABLE_ID");
            }
            JSONArray configuredColumnList = jsonData.getJSONArray("configuredColumn");
            Long defaultTableId = 1L;
            // A snapshot of the default table's columns, taken before any branch overwrites them,
            // so the clone branch can restore them afterwards.
            ArrayList<HashMap<String, Object>> defaultConfiguredColumnList = FrameworkTableUtil.getConfiguredColumnList(defaultTableId, userID);
            Long storedTableValue = ReportGraphManager.getInstance().getCustomPopupTableId(viewId);
            // Stored ids below 1 are treated as meaning the view has no custom table yet.
            if (storedTableValue < 1L)    {
                storedTableValue = null;
            }
            Boolean check = Boolean.FALSE;
            // The client is editing the view's own custom table, so the columns are written
            // straight to it.
            if (storedTableValue != null && popupTableId != null && storedTableValue.equals(popupTableId)) {
                check = FrameworkTableUtil.setConfiguredColumnList(popupTableId, userID, configuredColumnList);
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.table.custom_column", null, null, null, null, "DATASECURITY PLUS", request);
                finalizedTableId = popupTableId;
            }
            else if (storedTableValue != null && popupTableId != null && !storedTableValue.equals(popupTableId)) {
                finalizedTableId = storedTableValue;
            }
            else if(popupTableId == null && storedTableValue == null){
                finalizedTableId = defaultTableId;
            }
            else if(popupTableId == null && storedTableValue != null){
                finalizedTableId = storedTableValue;
            }
            else if (storedTableValue == null && defaultTableId != null && popupTableId != null && defaultTableId.equals(popupTableId)) {
                check = FrameworkTableUtil.setConfiguredColumnList(defaultTableId,userID,configuredColumnList);
                finalizedTableId = FrameworkTableUtil.cloneTable(defaultTableId, userID);
                // The snapshot list is turned back into a JSONArray through its string form, the
                // shape setConfiguredColumnList takes.
                JSONArray jsonArray = new JSONArray(defaultConfiguredColumnList.toString());
                FrameworkTableUtil.setConfiguredColumnList(defaultTableId,userID,jsonArray);
                // An id of -1 or 0 from cloneTable is not saved as the view's popup table,
                // although it is still sent back as TABLE_ID.
                if (!finalizedTableId.equals(-1L) && !finalizedTableId.equals(0L)) {
                    ReportGraphManager.getInstance().savePopupTableId(reportGraphId,viewId, finalizedTableId);
                }
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.table.custom_column", null, null, null, null, "DATASECURITY PLUS", request);
            }
            // STATUS holds the result of the first column write, and stays false on the branches
            // that do not write.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("STATUS",check);
            jsonObject.put("TABLE_ID", finalizedTableId);
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }   catch (Exception e) {
            logger.log(Level.SEVERE, "Get Alert Data Error", e);
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.table.custom_column_fail", null , null , null ,null , "DATASECURITY PLUS" , request);
        }
    }

    /**
     * Replies with the popup table id for a report graph, which is 1 whenever REPORT_GRAPH_ID is
     * sent, whether or not VIEW_ID is, and -1 otherwise.
     */
    public void getPopupTableForReportsGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long reportGraphId = null;
            Long viewId = null;
            Long tableId = -1L;
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            if(jsonData.has("VIEW_ID")){
                viewId = jsonData.getLong("VIEW_ID");
            }
            if (jsonData.has("REPORT_GRAPH_ID")) {
                reportGraphId = jsonData.getLong("REPORT_GRAPH_ID");
            }
            // Without a report graph id the reply carries the starting value of -1.
            if (reportGraphId != null) {
                ReportGraphManager.getInstance();
                if (viewId != null) {
                    tableId = 1L;
                }
                else{
                    tableId = 1L;
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TABLE_ID", tableId);
            JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
        }   catch (Exception e) {
            // A failure, such as a missing or malformed DATA_OBJECT, is only logged, so no
            // response body is written.
            logger.log(Level.SEVERE, "Get Alert Data Error", e);
        }
    }
}
