/*
 * Serves audit-report requests over HTTP. Each public method parses the JSON text in the
 * DATA_OBJECT request parameter, usually adds the logged-in user's ID, hands the work to the
 * FileAuditReportViewManager singleton, and writes the returned JSON through JsonResponse.
 * FileServerManager supplies server objects, which add a domain-server flag or a server name.
 * Saving a view, creating or updating a custom report, and deleting custom reports also write an
 * internal audit entry, whose severity, action type and message key are picked from the outcome.
 * The handler is a lazily created singleton with no per-request fields, so its methods can be
 * called in any order.
 */
package com.calvodex.fileauditplus.api.handler.reports.auditreport;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.constants.AuditRuleVariableSets;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditReportSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditReportSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless request handler; every public method takes the servlet request and response and either
 * writes a response or delegates the writing to the manager.
 */
public class AuditReportViewHandler
{
    private static Logger logger = Logger.getLogger(AuditReportViewHandler.class.getName());
    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed object.
     */
    private static volatile AuditReportViewHandler instance = null;
    /**
     * Table definition IDs are looked up once, at class load, from DspEmberTableDetails;
     * getReportList passes them to EmberTable to pick which table layout to build.
     */
    private static final Long CUSTOM_REPORT_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAU_6");
    private static final Long DEFAULT_REPORT_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAU_5");
    private static final Long GLOBAL_REPORT_TABLE_ID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAU_16");

    /**
     * Returns the shared handler, creating it at most once even when several threads call this at
     * the same time.
     */
    public static AuditReportViewHandler getInstance()
    {
        if(instance == null)
        {
            synchronized (AuditReportViewHandler.class)
            {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited for the monitor.
                if(instance == null)
                {
                    instance = new AuditReportViewHandler();
                }
            }
        }
        return instance;
    }
    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private AuditReportViewHandler(){}

    /**
     * Returns category details for one server. SERVER_ID and SUB_TAB_ID are required, since
     * getLong throws when either is missing, and SUB_TAB_ID is passed as the priority ID together
     * with the current user's ID.
     */
    public void getAuditReportViews(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject returnJsonObject = new JSONObject();
        // DATA_OBJECT must hold JSON object text; a parse failure escapes as an exception and no
        // response is written here.
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long serverID=jsonData.getLong("SERVER_ID");
        Long priorityID = jsonData.getLong("SUB_TAB_ID");
        Long userID = AuthUtil.getUserCredential().getUserId();
        returnJsonObject = FileAuditReportViewManager.getInstance().getCatgoriesDetail(priorityID, serverID, userID);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Builds the view object for a report. If IS_CUSTOM is absent or false, it loads the given
     * built-in report. If IS_CUSTOM is true, it lists the user's custom reports for the server.
     * Without viewServerID neither branch runs, and only FILTER is returned.
     */
    public void getReportViewObject(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject returnJsonObject = new JSONObject();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        AuditServerObject cObj;
        Long serverID, reportID;
        // The standard branch needs both viewServerID and REPORT_ID; an IS_CUSTOM value of false
        // counts the same as no IS_CUSTOM key.
        if (jsonData.has("viewServerID") && jsonData.has("REPORT_ID") && (!jsonData.has("IS_CUSTOM") || !jsonData.getBoolean("IS_CUSTOM")))
        {
            serverID = jsonData.getLong("viewServerID");
            reportID = jsonData.getLong("REPORT_ID");
            returnJsonObject = FileAuditReportViewManager.getInstance().getAuditReportDetails(reportID, serverID);
            cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
            // The domain-server flag is added only when the server is found; otherwise the report
            // details are returned without it.
            if (cObj != null)
            {
                returnJsonObject.put("isDomainServer", cObj.isDomainServer());
            }
        }
        else if (jsonData.has("viewServerID") && jsonData.has("IS_CUSTOM") && jsonData.getBoolean("IS_CUSTOM"))
        {
            serverID = jsonData.getLong("viewServerID");
            reportID = null;
            if (jsonData.has("REPORT_ID"))
            {
                reportID = jsonData.getLong("REPORT_ID");
            }
            JSONArray reportNameList = FileAuditReportViewManager.getInstance().getCustomReports(serverID, userID);
            // With no custom reports, details are not fetched, and the response holds only the
            // empty list, the domain flag and FILTER.
            if(reportNameList.length() > 0)
            {
                JSONObject reportNameObj = reportNameList.getJSONObject(0);
                // A missing or zero REPORT_ID falls back to the first listed report. For example,
                // with REPORT_ID 0 and a first entry whose OBJECT_ID is 42, the details for report
                // 42 are loaded.
                if(reportID == null || reportID.equals(0L))
                {
                    reportID = reportNameObj.getLong("OBJECT_ID");
                }
                returnJsonObject = FileAuditReportViewManager.getInstance().getAuditReportDetails(reportID, serverID);
            }
            returnJsonObject.put("reportNameList", reportNameList);
            cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
            returnJsonObject.put("isDomainServer", cObj.isDomainServer());
        }
        // FILTER is added on every path and is built from the server report rule variable set
        // using the raw request data, so even an empty result carries the filter definition.
        returnJsonObject.put("FILTER", ServerUtil.getInstance().mapToJSONObject(AuditRuleVariableSets.SERVER_REPORT_RULE_VARIABLE_SET.getRuleSet(null, jsonData)));
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Sets editStatus to FAILURE, switching it to SUCCESS only when createStatus is true. It then
     * maps that status to audit fields by comparing it with localized bundle strings, writes the
     * audit entry, and sends the response.
     */
    public void saveReportViewObject(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject returnJsonObject = new JSONObject();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Boolean createStatus= false;
        Long serverID = jsonData.getLong("viewServerID");
        // The server must exist, because its domain and server names are read below without a null
        // check.
        AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
        returnJsonObject.put("editStatus","FAILURE");
        returnJsonObject.put("viewName", "demo");
        if(createStatus)
        {
            returnJsonObject.put("editStatus","SUCCESS");
        }
        String status = (String) returnJsonObject.get("editStatus");
        String target = (String) returnJsonObject.get("viewName");
        // These defaults (attention severity, create action, empty message key) stay in effect
        // when the status matches none of the bundle strings below.
        Long severity = InternalAuditing.SEVERITY_ATTENTION;
        Long actionType = TechnicianActionsConstants.CREATE;
        String auditMessage = "";
        String domainName = cObj.getDomainName();
        String serverName = cObj.getAuditServerName();
        // A null status is treated as an illegal-argument update with critical severity.
        if(status == null)
        {
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = TechnicianActionsConstants.UPDATE;
            auditMessage = "fap.auditing.report.audit_report.illegal_agrument";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.save_success")))
        {
            severity = InternalAuditing.SEVERITY_ATTENTION;
            actionType = TechnicianActionsConstants.CREATE;
            auditMessage = "fap.auditing.report.audit_report.create";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.update_success")))
        {
            severity = InternalAuditing.SEVERITY_ATTENTION;
            actionType = TechnicianActionsConstants.UPDATE;
            auditMessage = "fap.auditing.report.audit_report.update";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.update_failure")))
        {
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = TechnicianActionsConstants.UPDATE_FAIL;
            auditMessage = "fap.auditing.report.audit_report.update_fail";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.save_failure")))
        {
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = TechnicianActionsConstants.CREATE_FAIL;
            auditMessage = "fap.auditing.report.audit_report.create_fail";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.update_failure_default_view")))
        {
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = TechnicianActionsConstants.UPDATE_FAIL;
            auditMessage = "fap.auditing.report.audit_report.update_fail_default_profile";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.illegal_argument")))
        {
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = TechnicianActionsConstants.UPDATE_FAIL;
            auditMessage = "fap.auditing.report.audit_report.illegal_agrument";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.delete_success")))
        {
            severity = InternalAuditing.SEVERITY_ATTENTION;
            actionType = TechnicianActionsConstants.DELETE;
            auditMessage = "fap.auditing.report.audit_report.delete";
        }
        else if(status.equals(RB.getString("fap.report.audit.view.delete_failure")))
        {
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = TechnicianActionsConstants.DELETE_FAIL;
            auditMessage = "fap.auditing.report.audit_report.delete_fail";
        }
        // Audit entry target is the response's viewName, and the server name comes from the
        // looked-up server object.
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,severity,actionType, auditMessage,
        null,target,serverName,null,"DATASECURITY PLUS",request);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Adds the user ID and the servlet request object itself to the payload, so the manager can
     * read both while computing the view result.
     */
    public void getReports(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        jsonData.put("HTTP_REQUEST", request);
        returnJsonObject = FileAuditReportViewManager.getInstance().getViewResult(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Builds its payload the same way as getReports and uses the same manager call, getViewResult.
     */
    public void getGraph(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        jsonData.put("HTTP_REQUEST",request);
        returnJsonObject = FileAuditReportViewManager.getInstance().getViewResult(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * The manager writes the export straight to the servlet response, so nothing is sent through
     * JsonResponse here.
     */
    public void exportAuditReport(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        FileAuditReportViewManager.getInstance().exportView(request, response, jsonData);
    }

    /**
     * Creates or updates a custom report, sends the manager's result at once, and only then writes
     * the audit entry. An exception thrown after sending therefore leaves the client response
     * intact but skips the audit.
     */
    public void addCustomReport(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        returnJsonObject = FileAuditReportViewManager.getInstance().createCustomReport(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        Boolean isUpdate = Boolean.FALSE;
        Long severity = InternalAuditing.SEVERITY_ATTENTION;
        Long actionType = TechnicianActionsConstants.CREATE;
        String auditMessage = "";
        AuditServerObject cObj = null;
        String serverName = null;
        // getBoolean throws if isGlobalReport is missing. That happens after the response is
        // already sent, so no audit entry is recorded.
        Boolean isGlobalReport = jsonData.getBoolean("isGlobalReport");

        // The presence of report_id marks the request as an update of an existing report rather
        // than a create.
        if(jsonData != null && jsonData.has("report_id"))
        {
            isUpdate = Boolean.TRUE;
        }
        // Global reports have no server, so serverName stays null for them; for others a server
        // that cannot be found also leaves it null.
        if(!isGlobalReport)
        {
            Long serverID = jsonData.getLong("SERVER_ID");
            cObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
            if(cObj != null)
            {
                serverName = cObj.getAuditServerName();
            }
        }

        // STATUS equal to 1 means success, and a missing STATUS makes getInt throw. For example,
        // with report_id present, isGlobalReport true and STATUS 1, the entry uses UPDATE and
        // "dsp.auditing.custom_global_report_update".
        if((returnJsonObject != null) & (1 == returnJsonObject.getInt("STATUS")))
        {
            severity = InternalAuditing.SEVERITY_ATTENTION;
            actionType = isUpdate ? TechnicianActionsConstants.UPDATE : TechnicianActionsConstants.CREATE;
            if(isGlobalReport)
            {
                auditMessage = isUpdate ? "dsp.auditing.custom_global_report_update" : "dsp.auditing.custom_global_report_create";
            }
            else
            {
                auditMessage = isUpdate ? "dsp.auditing.custom_report_update" : "dsp.auditing.custom_report_create";
            }
        }
        else
        {
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = isUpdate ? TechnicianActionsConstants.UPDATE_FAIL : TechnicianActionsConstants.CREATE_FAIL;
            if(isGlobalReport)
            {
                auditMessage = isUpdate ? "dsp.auditing.custom_global_report_update_fail" : "dsp.auditing.custom_global_report_create_fail";
            }
            else
            {
                auditMessage = isUpdate ? "dsp.auditing.custom_report_update_fail" : "dsp.auditing.custom_report_create_fail";
            }
        }
        // The audit target is report_name; optString yields an empty string when the key is
        // absent.
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, severity, actionType, auditMessage,
                        null, jsonData.optString("report_name"), serverName, null, "DATASECURITY PLUS", request);
    }

    /**
     * Returns a report's stored configuration, with the current user's ID added to the request
     * data.
     */
    public void getReportDetail (HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        returnJsonObject = FileAuditReportViewManager.getInstance().getReportConfiguration(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Builds report tables into a map that is serialized with mapToJSONString. The server view
     * returns only customReports. Other views return globalReports and defaultReports.
     */
    public void getReportList(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        HashMap returnJsonObject = new HashMap();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID",userID);
        jsonData.put("IS_CUSTOM",Boolean.TRUE);
        jsonData.put("IS_SERVER_REPORT",Boolean.FALSE);
        // viewType "serverView" switches IS_SERVER_REPORT to true, so the custom table is built
        // for server reports.
        if(jsonData.has("viewType") && jsonData.getString("viewType").equals("serverView"))
        {
            jsonData.put("IS_SERVER_REPORT",Boolean.TRUE);
            EmberTable customReportTable = new EmberTable(CUSTOM_REPORT_TABLE_ID, jsonData);
            returnJsonObject.put("customReports",customReportTable.getEmberTableDataFormat());
        }
        else
        {
            // The global table gets the full request data with USER_ID and IS_CUSTOM true.
            EmberTable globalReportTable = new EmberTable(GLOBAL_REPORT_TABLE_ID, jsonData);
            returnJsonObject.put("globalReports", globalReportTable.getEmberTableDataFormat());
            // The payload is replaced with a fresh object holding only IS_CUSTOM false, so no user
            // ID or request filters reach the default-report table.
            jsonData = new JSONObject();
            jsonData.put("IS_CUSTOM",Boolean.FALSE);
            EmberTable defaultReportTable = new EmberTable(DEFAULT_REPORT_TABLE_ID, jsonData);
            returnJsonObject.put("defaultReports",defaultReportTable.getEmberTableDataFormat());
        }
    JsonResponse.getInstance().sendResponse(response, ServerUtil.getInstance().mapToJSONString(returnJsonObject));
    }

    /**
     * Deletes custom reports and audits each one. Report details are read before the delete so
     * that names and server IDs are still there for the audit entries.
     */
    public void deleteCustomReports(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        ArrayList<HashMap<String, Object>> reportDetails = new ArrayList<HashMap<String, Object>>();

        try
        {
            List<String> reportIds = new ArrayList<String>();
            if(jsonData.has("SELECTED_LIST"))
            {
                // SELECTED_LIST is read as comma-separated IDs; "12,15" becomes ["12", "15"].
                reportIds = Arrays.asList(jsonData.get("SELECTED_LIST").toString().split(","));
            }

            // When SELECTED_LIST is absent, "0" is added so the IN criterion always has at least
            // one value.
            if(reportIds.size() == 0)
            {
                reportIds.add("0");
            }

            Criteria criteria = new Criteria(Column.getColumn("DspReports", "REPORT_ID"), reportIds.toArray(), QueryConstants.IN);
            AuditReportSearchQuery searchQuery = AuditReportSearchQuery.builder(AuditReportSearchType.ALL_AUDIT_CUSTOM_REPORT)
                    .criteria(criteria)
                    .build();
            reportDetails = FileAuditReportViewManager.getInstance().getAssociatedReports(searchQuery);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Getting report details for debugging purpose only -" + ex.getMessage());
        }

        // The manager's result, including its deletedReportIds array, is sent before auditing and
        // then decides success or failure for each report below.
        returnJsonObject = FileAuditReportViewManager.getInstance().deleteCustomReports(jsonData);
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());

        // One audit entry is written for each report found before the delete.
        for (HashMap<String, Object> detail : reportDetails)
        {
            Long serverId           = (Long)detail.get("SERVER_ID");
            Long reportId           = (Long)detail.get("REPORT_ID");
            String serverName       = null;
            String reportName       = (String)detail.get("REPORT_DISPLAY_NAME");
            Boolean isGlobalReport  = Boolean.TRUE;
            String auditMessage     = null;
            Long severity           = InternalAuditing.SEVERITY_ATTENTION;
            Long actionType         = TechnicianActionsConstants.DELETE;

            JSONArray validReportIDs    = returnJsonObject.optJSONArray("deletedReportIds");
            ArrayList<Long> validReportList = new ArrayList<Long>();
            if(validReportIDs != null && validReportIDs.length() > 0)
            {
                // Each element is cast to Long, so the array must hold Long values; any other
                // numeric type would throw ClassCastException.
                validReportIDs.forEach(id -> {
                    validReportList.add((Long)id);
                });
            }

            // A report with a server ID is server-scoped; a report without one is treated as
            // global and logged with no server name.
            if(serverId != null)
            {
                isGlobalReport = Boolean.FALSE;
                AuditServerObject  auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverId);
                if(auditServerObj != null)
                {
                    serverName = auditServerObj.getAuditServerName();
                }
            }

            // Long equality decides the outcome. For example, report 15 with deleted IDs [12, 15]
            // is logged as a delete, while report 20 gets trouble severity, DELETE_FAIL and the
            // matching fail message.
            if(validReportList.contains(reportId))
            {
                auditMessage = isGlobalReport ? "dsp.auditing.custom_global_report_delete" : "dsp.auditing.custom_report_delete";
            }
            else
            {
                auditMessage = isGlobalReport ? "dsp.auditing.custom_global_report_delete_fail" : "dsp.auditing.custom_report_delete_fail";
                severity = InternalAuditing.SEVERITY_TROUBLE;
                actionType = TechnicianActionsConstants.DELETE_FAIL;
            }
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, severity, actionType, auditMessage,
                            null, reportName, serverName, null, "DATASECURITY PLUS", request);
        }
    }
}
