/*
 * Serves file-analysis requests from the web client for reports, report exports, file deletion,
 * permission tables, on-demand collection and dashboards, and serves configuration fetches from
 * agents. Most methods parse a JSON string from the DATA_OBJECT request parameter, pass it to a
 * manager singleton such as AnalysisReportViewManager, CollectorManager or DashboardManager, and
 * write the manager's result back through JsonResponse. The agent-facing configuration call reads
 * request headers instead of DATA_OBJECT. No per-request state is kept on the handler; the only
 * shared state is the lazily created singleton and a module ID that is looked up once when the
 * class loads.
 */
package com.calvodex.dsp.client.api.handler.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dsp.fileanalysis.component.dashboard.DashboardManager;
import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.component.sync.FileAnalysisSyncManager;
import com.calvodex.dsp.fileanalysis.objects.dashboard.FileAnalysisDashboardUtil;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.fileanalysis.reports.filesOperation.DeleteFilesFromReportManager;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FileAnalysisReportsHandler {

	private static Logger logger = Logger.getLogger(FileAnalysisReportsHandler.class.getName());

	/**
	 * Volatile is required by the double-checked locking in getInstance, so that a thread reading
	 * a non-null reference also sees a fully constructed object.
	 */
	private static volatile FileAnalysisReportsHandler instance = null;
	/**
	 * Resolved once during class initialization rather than per request, then reused by
	 * getFileAnalysisConfigurations when it records agent sync time, and exposed through
	 * getModuleID.
	 */
	private static Long moduleID = DBObjectUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:2");

	/**
	 * The outer null check skips locking once the instance exists, and the inner check inside the
	 * lock stops two threads that both saw null from each creating an instance.
	 */
	public static FileAnalysisReportsHandler getInstance(){

		if(instance == null){
			synchronized(FileAnalysisReportsHandler.class){

				if(instance == null){
					instance = new FileAnalysisReportsHandler();
				}
			}
		}

		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain a handler.
	 */
	private FileAnalysisReportsHandler(){

	}

    /**
     * Returns the category detail for the tab named by SUB_TAB_NAME. If DATA_OBJECT lacks that
     * key, getString throws a JSONException, which leaves the method through its throws clause,
     * and no response is written here.
     */
    public void getFileAnalysisReportTypes(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject returnJsonObject = new JSONObject();

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        String tabName = jsonData.getString("SUB_TAB_NAME");

        returnJsonObject = AnalysisReportViewManager.getInstance().getCategoryDetail(tabName, null, null);

        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Reads no request input: the report ID comes from the DspReports lookup, and the details are
     * requested with a null server, then TIME_PERIOD_MAP is added before sending.
     */
    public void getAlertsViewInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject returnJsonObject = new JSONObject();
        Long reportID = DBObjectUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:FAN_30");
        returnJsonObject.put("reportID",reportID);
        returnJsonObject = AnalysisReportViewManager.getInstance().getAnalysisReportDetails(reportID, null);
        returnJsonObject.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());

        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Both viewServerID and REPORT_ID must be present; if either is missing, the reply is an empty
     * object, "{}", and no manager is called.
     */
    public void getAnalysisReportViewInfo(HttpServletRequest request, HttpServletResponse response)throws Exception {


        Long userID = AuthUtil.getUserCredential().getUserId();
        JSONObject returnJsonObject = new JSONObject();

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long serverID = null;
        Long reportID = null;

        if( jsonData.has("viewServerID") && jsonData.has("REPORT_ID")){
            serverID = jsonData.getLong("viewServerID");
            reportID =  jsonData.getLong("REPORT_ID");
            returnJsonObject = AnalysisReportViewManager.getInstance().getAnalysisReportDetails(reportID, serverID);
            FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
            // isDomainServer is added alongside the report details and the time-period map, so the
            // client gets all three in one reply.
            returnJsonObject.put("isDomainServer", cObj.isDomainServer());
            returnJsonObject.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
        }

        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * The deletion is carried out entirely by DeleteFilesFromReportManager, which receives the raw
     * request; this method only serializes the map it returns.
     */
    public void deleteFilesFromReport(HttpServletRequest request, HttpServletResponse response)throws Exception {

        HashMap responseJSON = new HashMap();

        responseJSON = DeleteFilesFromReportManager.getInstance().deleteFiles(request);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    /**
     * Returns one page of report results from getViewResult for the view described by DATA_OBJECT.
     */
    public void getFileAnalysisReports(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        // JSONObject.put replaces an existing key, so a USER_ID sent by the client is always
        // overwritten with the authenticated user's ID before the manager sees it.
        jsonData.put("USER_ID", userID);

        returnJsonObject = AnalysisReportViewManager.getInstance().getViewResult(jsonData);

        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * Goes through the same getViewResult call as getFileAnalysisReports, so the same DATA_OBJECT
     * yields the same JSON from both methods.
     */
    public void exportFileAnalysisGraph(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        JSONObject returnJsonObject = new JSONObject();
        Long userID = AuthUtil.getUserCredential().getUserId();

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);

        returnJsonObject = AnalysisReportViewManager.getInstance().getViewResult(jsonData);

        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    /**
     * The response object is handed to exportView and this method writes nothing itself, so the
     * export body comes entirely from the manager.
     */
    public void exportFileAnalysisReport(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Long userID = AuthUtil.getUserCredential().getUserId();

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);

        AnalysisReportViewManager.getInstance().exportView(request, response, jsonData);
    }

    /**
     * Reports errors in the response body instead of throwing: every failure path sends an ERROR
     * entry of "No Report Data Available" and records a critical READ_FAIL entry in internal
     * auditing.
     */
    public void getDiskUsageReports(HttpServletRequest request, HttpServletResponse response) throws Exception {

        HashMap reportDataHashMap = new HashMap();
        JSONObject reportJobj = null;

        try{
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

            Long userID = AuthUtil.getUserCredential().getUserId();

            // getLong throws if REPORT_ID or serverIdList is missing or not numeric; the outer
            // catch then sends the ERROR reply.
            Long reportID = jsonData.getLong("REPORT_ID");
            Long serverIdList = jsonData.getLong("serverIdList");

            AnalysisReportView reportView = null;

            // When no report view is found, the ERROR map is sent and a critical read failure is
            // audited with no server name.
            if(reportView == null){
                reportDataHashMap.put("ERROR", "No Report Data Available");
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE,InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL,"fap.auditing.report.server_report_read_fail", null, null, null, null, "DATASECURITY PLUS",request);
                JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(reportDataHashMap));
            }

            else{
                jsonData.put("tableId",reportView.getTableID());


                try{
                    reportDataHashMap.put("DATA", reportJobj);

                    if (reportJobj.has("DISK_USAGE") || reportJobj.has("TREND")) {
                        JsonResponse.getInstance().sendResponse(response, reportJobj.toString());
                    }
                    else {
                        reportDataHashMap.put("ERROR", "No Report Data Available");
                        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(reportDataHashMap));
                    }

                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE,InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.READ,"fap.auditing.report.server_report_read", null, null, reportView.getServerName(), null, "DATASECURITY PLUS",request);
                }

                catch(Exception e){
                    logger.log(Level.SEVERE,"Get Config server Error - disk usage",e);
                    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE,InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL,"fap.auditing.report.server_report_read_fail", null, null, null, null, "DATASECURITY PLUS",request);
                }

                JsonResponse.getInstance().sendResponse(response, reportJobj.toString());
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Get Config server Error",e);
            reportDataHashMap.put("ERROR", "No Report Data Available");
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(reportDataHashMap));
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE,InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL,"fap.auditing.report.server_report_read_fail", null, null, null, null, "DATASECURITY PLUS",request);
        }
    }

    /**
     * Agent-facing: the caller is identified only by the AgentName, AgentId, UID and isEncoded
     * headers, and the reply is either sync details or an object with an error_msg.
     */
    public void getFileAnalysisConfigurations(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{

            JSONObject jObj = new JSONObject();
            String agentName = request.getHeader("AgentName");
            String agentIdHeader = request.getHeader("AgentId");
            Long serverId = null;
            Long agentId = null;
            Long agentUID = null;
            // An absent or empty AgentId leaves agentId null, which leads to the "Empty Agent ID/
            // AgentName" reply. A non-numeric value makes parseLong throw, and the outer catch
            // then sends "{}".
            if(agentIdHeader!=null && !agentIdHeader.isEmpty()){
                agentId = Long.parseLong(agentIdHeader);
            }

            // Boolean.parseBoolean accepts only "true", in any letter case, so any other isEncoded
            // value leaves AgentName exactly as sent.
            if(request.getHeader("isEncoded") != null && Boolean.parseBoolean(request.getHeader("isEncoded"))) {
                agentName = APIUtil.getInstance().bytesStringToValueString(agentName);
            }

            String uidString = request.getHeader("UID");

            // Without a UID header agentUID stays null, which later routes a mapped agent to the
            // UID mismatch reply instead of sync details.
            if(uidString!=null && !uidString.isEmpty()){
                agentUID = Long.parseLong(request.getHeader("UID"));
            }

            // There are three outcomes once both identifiers are present. Sync details are sent
            // when a server is mapped and the UID matches the stored agent UID. "UID did not
            // match" is sent when a server is mapped but the UID is absent or differs. "server not
            // configured" is sent when no server is mapped to the agent.
            if(agentId!=null && agentName!=null) {
                serverId = FileAnalysisServerManager.getInstance().getServerIdFromAgentId(agentId);

                AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentId);
                // Long.equals compares values, not references, so a header UID of 1000 matches a
                // stored 1000 even though boxed Longs of that size are not cached.
                if (serverId != null && agentUID != null && agentObj.getAgentUID().equals(agentUID)) {

                    jObj = FileAnalysisSyncManager.getInstance().getSyncDetails(agentId);
                    if(agentObj!=null){
                        // Sync time is recorded for this module only on the matching-UID path,
                        // after the sync details have been fetched.
                        agentObj.updateSyncTimeForModule(moduleID,true);
                    }
                } else if (serverId != null) {
                    logger.log(Level.SEVERE,"uid in server  does not match uid in agent " + agentUID + " || "+ agentObj.getAgentUID());
                    jObj.put("error_msg", "Error: UID did not match.");
                } else {
                    logger.log(Level.SEVERE,"No file server configured for this agent -" + agentName + " id-" + agentIdHeader);
                    jObj.put("error_msg", "Error: server not configured");
                }
            }
            else {
                logger.log(Level.SEVERE,"Agent ID/ AgentName is empty from agent header" + agentName);
                jObj.put("error_msg","Error: Empty Agent ID/ AgentName");
            }

            JsonResponse.getInstance().sendResponse(response, jObj.toString());
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Get Config server Error",e);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap()));
        }
    }

    /**
     * With table_type "security" the reply has two entries, Dacl and Sacl, each mapped to its own
     * table ID. With "share" it has only Dacl. Any other value, or no table_type, leaves tableMap
     * empty and sends "{}".
     */
    public void getPermissionData (HttpServletRequest request, HttpServletResponse response) throws Exception{

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

        HashMap<Object,Object> emberTableDetailsHashMap = new HashMap<Object, Object>();
        HashMap<String,Object> tableMap = new HashMap<String, Object>();


        if(jsonData.has("table_type")){
            if(jsonData.get("table_type").toString().equals("security")){
                tableMap.put("Dacl", DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:46"));
                tableMap.put("Sacl", DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:47"));
            }
            else if(jsonData.get("table_type").toString().equals("share")){
                tableMap.put("Dacl", DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:45"));
            }

            // For each entry, collects the column configuration, data actions and action methods
            // for that table ID, and stores them under the same Dacl or Sacl key in the reply.
            for (String key : tableMap.keySet()) {
                jsonData.put("tableId",key);
                Object tableID = tableMap.get(key);
                HashMap<Object, Object> tableInfoMap = new HashMap<Object, Object>();
                ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
                tableInfoMap.put("TABLE_CONFIG_LIST", tableConfigList);
                tableInfoMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
                tableInfoMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
                emberTableDetailsHashMap.put(key, tableInfoMap);
            }
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(emberTableDetailsHashMap));
    }

    /**
     * serverIdList is read as a single long server ID. Only an enabled server starts on-demand
     * collection; a disabled one gets a "disable" key and nothing is started.
     */
    public void generateReport(HttpServletRequest request, HttpServletResponse response) throws Exception{

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        JSONObject jobj = new JSONObject();

        FileAnalysisServerObject obj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(jsonData.getLong("serverIdList"));
        if(obj.isEnabled()){
            Long reportGenerationID = CollectorManager.getInstance().generateReport(jsonData);
            jobj.put("msg", "Ondemand report started successfully");
            // The reply carries the generation ID that CollectorManager returns for the collection
            // it started.
            jobj.put("reportGenerationID", reportGenerationID);
        }
        else{
            jobj.put("disable", "disabled server");
        }
        JsonResponse.getInstance().sendResponse(response, jobj.toString());
    }

    /**
     * The stop is forwarded to CollectorManager first. If that call returns normally, the success
     * message is sent; if it throws, the exception leaves this method and no reply is written
     * here.
     */
    public void stopReport(HttpServletRequest request, HttpServletResponse response) throws Exception{


        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

        CollectorManager.getInstance().stopReport(jsonData);
        JSONObject jobj = new JSONObject();
        jobj.put("msg","Ondemand report stopped successfully");
        Long reportGenerationID = null;

        if(jsonData.has("ReportGenerationID")){
            reportGenerationID = (Long)jsonData.get("ReportGenerationID");
        }

        AnalysisReportView odReport = null;

        if(odReport!=null){
            odReport = null;
        }
        else{
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE,InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.READ_FAIL,"fap.auditing.report.od_report_stop_fail", null, null, null, null, "DATASECURITY PLUS",request);
        }

        JsonResponse.getInstance().sendResponse(response, jobj.toString());

    }

    /**
     * The resource bundle is passed so that CollectorManager can format the status text for the
     * UI.
     */
    public void getOdCount(HttpServletRequest request, HttpServletResponse response) throws Exception{

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

        JSONObject jobj = CollectorManager.getInstance().getFormattedStatusForUI(rb, jsonData);
        JsonResponse.getInstance().sendResponse(response, jobj.toString());
    }

    /**
     * ArrayList.toString on Long elements produces text such as "[3, 7]", which is also a valid
     * JSON array, so no JSON conversion is needed.
     */
    public void getFileAnalysisDashboardViews(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

        ArrayList<Long> jobj = DashboardManager.getInstance ().getDashboardViews(jsonData);

        JsonResponse.getInstance().sendResponse(response, jobj.toString());
    }

    public void getFileAnalysisBreadCrumbs(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

        JSONObject dashboardBreadCrumbs = new JSONObject();

        // The breadcrumbs are wrapped under a single dashboardBreadCrumbs key instead of being
        // sent bare.
        dashboardBreadCrumbs.put("dashboardBreadCrumbs", FileAnalysisDashboardUtil.getDashboardBreadCrumbs(jsonData));

        JsonResponse.getInstance().sendResponse(response, dashboardBreadCrumbs.toString());
    }

    public void getFileAnalysisDashboardData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));

        JSONObject jobj = DashboardManager.getInstance().getDashboardData(jsonData);

        JsonResponse.getInstance().sendResponse(response, jobj.toString());
    }

    /**
     * Static, so callers can read the module ID without obtaining the handler instance.
     */
    public static Long getModuleID() {

        return moduleID;
    }


}
