/*
 * Handles HTTP requests for report and alert profiles: listing them, loading an edit form or
 * template, creating, updating, deleting and syncing them, plus alert email settings and alert
 * script lists. Each public method parses a JSON string from one request parameter, calls the
 * profile or server managers, and writes a JSON body through JsonResponse. Create, delete and sync
 * look up ReportProfile objects and pass them to syncDetailsToServers. Change operations then add
 * an internal audit entry. The handler keeps no per-request state, so the one instance from
 * getInstance serves all callers.
 */
package com.calvodex.fileauditplus.api.handler.profile;

import com.calvodex.dsp.fileaudit.component.profile.AlertProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ReportProfileConfigurationHandler {

    private static Logger logger = Logger.getLogger(ReportProfileConfigurationHandler.class.getName());

    /**
     * Volatile is needed for the double-checked locking below, so that a thread reading a non-null
     * value sees a fully built object.
     */
    private static volatile ReportProfileConfigurationHandler instance = null;

    public static ReportProfileConfigurationHandler getInstance()
    {

        // The outer check avoids taking the lock once the instance exists; the inner check stops
        // two threads that both saw null from each building one.
        if(instance == null) {
            synchronized (ReportProfileConfigurationHandler.class) {
                if(instance == null) {
                    instance = new ReportProfileConfigurationHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private ReportProfileConfigurationHandler() {

    }

    /**
     * Reads DATA_OBJECT, requires ALERTPROFILE_ID as a number (getLong throws JSONException when
     * it is missing), and passes the whole JSON to the alert manager; the returned boolean is sent
     * back as PROFILE_STATUS.
     */
    public void updateAlertEmailNotification(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        // Fails early when the flag is missing or not a boolean
        jsonData.getBoolean("IS_EMAIL_NOTIFY");
        Long alertProfileId = jsonData.getLong("ALERTPROFILE_ID");
        boolean status;
        JSONObject jobj = new JSONObject();
        status = AlertProfileConfigurationManager.getInstance().updateEmailNotification(alertProfileId, jsonData);
        jobj.put( "PROFILE_STATUS", status);
        String profileName = null;
        if (alertProfileId != null) {
            // The alert profile id is looked up as a report profile id; the first match supplies
            // the name for the audit entry, and if nothing matches the name stays null.
            AuditProfileSearchQuery query = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SELECTED_PROFILE).reportProfileId(alertProfileId).build();
            ArrayList<ReportProfile> profileList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(query);
            if (profileList != null && profileList.size() > 0) {
                ReportProfile profile = profileList.get(0);
                profileName = profile.getName();
            }
        }
        // The audit entry is written with ATTENTION severity and UPDATE action whatever the status
        // returned above.
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.UPDATE,"fap.auditing.alerts.update_mail",null, profileName, null, null, "DATASECURITY PLUS",request );
        JsonResponse.getInstance().sendResponse(response, jobj.toString());
    }

    /**
     * Takes nothing from the request; it bundles five lookup lists from the alert manager for the
     * email notification form.
     */
    public void getAlertEmailNotificationParameters(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject jobj = new JSONObject();

        jobj.put("mailIdParameters", AlertProfileConfigurationManager.getInstance().getMailIdParameters());
        jobj.put("priorityList", AlertProfileConfigurationManager.getInstance().getPriorityList());
        jobj.put("flagList", AlertProfileConfigurationManager.getInstance().getFlagList());
        jobj.put("messageParameters", AlertProfileConfigurationManager.getInstance().getMessageParameters());
        // The cast makes the compiler pick put(String, Object) rather than a more specific
        // JSONObject.put overload.
        jobj.put("timePeriodList", (Object) AlertProfileConfigurationManager.getInstance().getTimePeriodList());

        JsonResponse.getInstance().sendResponse(response, jobj.toString());
    }

    /**
     * Chooses three table ids by the is_alert flag, then builds either the server-view pair of
     * tables or the single global table from the same request JSON.
     */
    public void getReportProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject jsonData = new JSONObject(request.getParameter("SERVER_DATA"));

        Boolean isAlertProfile = Boolean.FALSE;
        Long serverProfileTableID, inheritedGlobalProfiles, globalProfileTableID;
        // A missing is_alert key means report profiles; a key that is present but not boolean
        // makes getBoolean throw.
        if(jsonData.has("is_alert"))
            isAlertProfile = jsonData.getBoolean("is_alert");

        if(isAlertProfile){
            serverProfileTableID = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:FAU_13");
            inheritedGlobalProfiles = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:FAU_14");
            globalProfileTableID = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:FAU_15");
        }
        else{
            serverProfileTableID = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:FAU_10");
            inheritedGlobalProfiles = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:FAU_11");
            globalProfileTableID = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:FAU_12");
        }

        HashMap<Object,Object> returnListMap = new HashMap<>();


        // The match is exact and case-sensitive, so "serverView" gives the two-table view while
        // "ServerView", any other value or no key gives the global table.
        if(jsonData.has("viewType") && (jsonData.getString("viewType").equals("serverView"))){

            // Both tables receive the same request JSON as their second argument.
            EmberTable serverProfileTable = new EmberTable(serverProfileTableID,jsonData);
            EmberTable inheritedProfileTable = new EmberTable(inheritedGlobalProfiles,jsonData);

            returnListMap.put("SERVER_PROFILES", serverProfileTable.getEmberTableDataFormat());
            returnListMap.put("INHERITED_PROFILES", inheritedProfileTable.getEmberTableDataFormat());
        }
        else{
            EmberTable globalProfileTable = new EmberTable(globalProfileTableID,jsonData);
            returnListMap.put("GLOBAL_PROFILES",globalProfileTable.getEmberTableDataFormat());
        }

        // The body holds either SERVER_PROFILES and INHERITED_PROFILES, or GLOBAL_PROFILES alone.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

    }
    /**
     * An addType of "save" in any case means a new profile; any other value is treated as an edit
     * of reportprofile_id. Profiles are gathered before and after the change so that
     * syncDetailsToServers gets both states.
     */
    public void addReportConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject reportObject = new JSONObject(request.getParameter("REPORT_PROFILE_OBJECT"));
        JSONObject responseJSON = new JSONObject();

        ArrayList<ReportProfile> reportDetailsList = new ArrayList<>();

        String addType = reportObject.getString("addType");

        // For example, addType "update" with reportprofile_id 42 adds profile 42 as it is before
        // the write; if PROFILE_STATUS later carries id 42, the list holds two entries for it.
        if (!addType.equalsIgnoreCase("save")) {
            long reportprofile_id = reportObject.getLong("reportprofile_id");

            AuditProfileSearchQuery query = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SELECTED_PROFILE).reportProfileId(reportprofile_id).build();
            ArrayList<ReportProfile> profileList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(query);
            if (profileList != null && (profileList.size() > 0)) {
                reportDetailsList.add(profileList.get(0));
            }
        }

        // The manager's result replaces the empty object built above and becomes the response body
        // as returned.
        responseJSON = ReportProfileConfigurationManager.getInstance().createOrUpdateAccessProfile(reportObject);

        // A missing PROFILE_STATUS becomes an empty object, so no after-change profile is added;
        // the status check below reads its status key.
        JSONObject profile_status = responseJSON.has("PROFILE_STATUS") ? responseJSON.getJSONObject("PROFILE_STATUS") : new JSONObject();
        if (profile_status.has("reportprofile_id")) {
            Long reportprofile_id = profile_status.getLong("reportprofile_id");
            AuditProfileSearchQuery query = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SELECTED_PROFILE).reportProfileId(reportprofile_id).build();
            ArrayList<ReportProfile> profileList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(query);
            if (profileList != null && (profileList.size() > 0)) {
                reportDetailsList.add(profileList.get(0));
            }
        }

        // Syncing runs before the response is written, so the client waits for it.
        ReportProfileConfigurationManager.syncDetailsToServers(reportDetailsList);

        // The response is sent before ReportName, isAlertProfile, isGlobal and SERVER_ID are read,
        // so a missing audit field throws only after the client has its answer.
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());

        String reportName = reportObject.get("ReportName").toString();
        Boolean isUpdate = Boolean.TRUE;
        Long severity = InternalAuditing.SEVERITY_ATTENTION;
        Long actionType = TechnicianActionsConstants.CREATE;
        String auditMessage = "";
        String serverName = null;
        boolean isAlertProfile = reportObject.getBoolean("isAlertProfile");
        boolean isGlobalProfile = reportObject.getBoolean("isGlobal");
        String subTarget = isAlertProfile ? "Alert" : "Audit";
        if(addType != null && addType.equalsIgnoreCase("save"))
            isUpdate = Boolean.FALSE;
        // Server-level profiles need SERVER_ID; if no server object is found, the server name in
        // the audit entry stays null.
        if(!isGlobalProfile){
            Long serverID = reportObject.getLong("SERVER_ID");
            AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(serverID);
            if(auditServerObj != null)
                serverName = auditServerObj.getAuditServerName();
        }
        // A status of 1 counts as success; any other value logs CRITICAL with the *_FAIL action.
        // Example: isGlobal false, addType "save", status 0 gives CREATE_FAIL and
        // "fap.auditing.server.report_config_create_fail".
        if (profile_status !=  null  &  1 == profile_status.getInt("status")) {
            severity = InternalAuditing.SEVERITY_ATTENTION;
            actionType = isUpdate ? TechnicianActionsConstants.UPDATE : TechnicianActionsConstants.CREATE ;
            if(isGlobalProfile)
                auditMessage = isUpdate ? "dsp.fileaudit.auditing.global_report_profile_update.success" : "dsp.fileaudit.auditing.global_report_profile_create.success";
            else
                auditMessage = isUpdate ? "fap.auditing.server.report_config_update" : "fap.auditing.server.report_config_create";
        }else{
            severity = InternalAuditing.SEVERITY_CRITICAL;
            actionType = isUpdate ? TechnicianActionsConstants.UPDATE_FAIL : TechnicianActionsConstants.CREATE_FAIL;
            if(isGlobalProfile)
                auditMessage = isUpdate ? "dsp.fileaudit.auditing.global_report_profile_update.fail" : "dsp.fileaudit.auditing.global_report_profile_create.fail";
            else
                auditMessage = isUpdate ? "fap.auditing.server.report_config_update_fail" : "fap.auditing.server.report_config_create_fail";
        }
        // The sub-target is "Alert" or "Audit" from isAlertProfile, and the target is the
        // submitted ReportName, not the stored name.
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,severity,actionType,auditMessage,subTarget, reportName,serverName, null, "DATASECURITY PLUS",request );
    }

    /**
     * Profiles are fetched before the delete so that their names, global flags and server ids are
     * still available for the sync and the per-profile audit entries that follow.
     */
    public void deleteReportProfile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject reportprofileobject = new JSONObject(request.getParameter("DATA_OBJECT"));

        HashMap<String, Object> configObject = new HashMap<>();

        // SELECTED_LIST is split on commas with no trimming, for example "3,7" gives ["3","7"],
        // while an empty string gives one empty element.
        List<String> reportProfileIds = Arrays.asList(reportprofileobject.get("SELECTED_LIST").toString().split(","));

        configObject.put("SELECTED_LIST", reportProfileIds);
        configObject.put("PROFILE_TYPE",reportprofileobject.get("PROFILE_TYPE"));

        String subTarget = "Audit";
        // equals(2) compares against an Integer, so only an integer 2 in the JSON selects "Alert";
        // a string "2" or any other value leaves "Audit".
        if(reportprofileobject.get("PROFILE_TYPE") != null && reportprofileobject.get("PROFILE_TYPE").equals(2))
            subTarget = "Alert";

        ArrayList<Long> profileIdsLit = ReportProfileConfigurationManager.convertProfileIdToLong(reportProfileIds);
        AuditProfileSearchQuery.AuditProfileSearchQueryBuilder builder = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SELECTED_PROFILE).reportProfileIds(profileIdsLit);


        // This lookup must come before deleteReportProfile, since deleted rows could no longer be
        // found.
        ArrayList<ReportProfile> reportDetail = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(builder.build());

        JSONObject responseJSON = new JSONObject();

        // The manager receives the raw string id list and the PROFILE_TYPE value; its int result
        // is returned unchanged as PROFILE_DELETE_STATUS.
        int status = ReportProfileConfigurationManager.getInstance().deleteReportProfile(configObject);

        responseJSON.put("PROFILE_DELETE_STATUS",status);

        // The pre-delete list is what is synced.
        ReportProfileConfigurationManager.syncDetailsToServers(reportDetail);

        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());

        // One DELETE audit entry is written per fetched profile, each choosing the global or
        // server message from its own flag, while all share the sub-target from PROFILE_TYPE.
        for (ReportProfile profile: reportDetail){
            String serverName = null;
            if(!profile.getIsGlobalProfile()){
                AuditServerObject auditServerObj = FileServerManager.getInstance().getAuditComputerObject(profile.getServerID());
                if(auditServerObj != null)
                    serverName = auditServerObj.getAuditServerName();
            }
            String auditMessage = profile.getIsGlobalProfile() ? "dsp.fileaudit.auditing.global_report_profile_delete" : "fap.auditing.server.report_config_delete";
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE,InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.DELETE,auditMessage,subTarget, profile.getName(),serverName, null, "DATASECURITY PLUS",request );
        }
    }

    /**
     * Syncs the profiles named in the comma-separated PROFILE_ARRAY and returns SYNC_STATUS;
     * is_alert is required and only chooses the audit messages.
     */
    public void syncProfile(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));

        List<String> reportProfileIds = Arrays.asList(configurationObject.get("PROFILE_ARRAY").toString().split(","));

        ArrayList<Long> idsList = ReportProfileConfigurationManager.convertProfileIdToLong(reportProfileIds);
        AuditProfileSearchQuery query = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SELECTED_PROFILE).reportProfileIds(idsList).build();

        ArrayList<ReportProfile> reportDetail = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(query);
        JSONObject jobj = new JSONObject();


        // The Boolean result is unboxed in the checks below, and the same value is reported to the
        // client.
        Boolean status = ReportProfileConfigurationManager.syncDetailsToServers(reportDetail);

        jobj.put("SYNC_STATUS",status);
        if(configurationObject.getBoolean("is_alert")) {
            // Success logs ATTENTION with RPC and failure logs CRITICAL with RPC_FAIL, under the
            // "Alert" or "Audit" sub-target.
            if(status)
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.RPC,"fap.auditing.server.report_config_alert_sync","Alert", null, null, null, "DATASECURITY PLUS", request);
            else
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL,TechnicianActionsConstants.RPC_FAIL,"fap.auditing.server.report_config_alert_sync_fail","Alert", null, null, null, "DATASECURITY PLUS", request);
        }
        else {
            if(status)
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_ATTENTION,TechnicianActionsConstants.RPC,"fap.auditing.server.report_config_audit_sync","Audit", null, null, null, "DATASECURITY PLUS", request);
            else
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.FILE_AUDIT_MODULE, InternalAuditing.SEVERITY_CRITICAL,TechnicianActionsConstants.RPC_FAIL,"fap.auditing.server.report_config_audit_sync_fail","Audit", null, null, null, "DATASECURITY PLUS", request);
        }

        JsonResponse.getInstance().sendResponse(response, jobj.toString());
    }

    /**
     * With REPORTPROFILE_ID it returns the stored profile detail including responses and filters;
     * without it, it returns a blank creation template.
     */
    public void editReportConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject reportprofileobject = new JSONObject(request.getParameter("REPORT_PROFILE_OBJECT"));
        JSONObject responseJSON = new JSONObject();

        if (reportprofileobject.has("REPORTPROFILE_ID")) {

            String reportid = reportprofileobject.get("REPORTPROFILE_ID").toString();
            // The id goes through toString and parseLong, so both a JSON number and a numeric
            // string work, while other text throws NumberFormatException.
            AuditProfileSearchQuery query = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SELECTED_PROFILE).reportProfileId(Long.parseLong(reportid)).addResponseDetail(Boolean.TRUE).addFilterDetail(Boolean.TRUE).build();

            ArrayList<ReportProfile> profileList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(query);

            ReportProfile result = null;

            // If no profile matches, the response is the empty JSON object built above.
            if (profileList.size() > 0) {
                result = profileList.get(0);
            }

            responseJSON = result != null ? ServerUtil.getInstance().HashMapToJSONObject(result.getReportProfileDetail()) : responseJSON;
        }
        else{
            // IS_GLOBAL defaults to false when absent, so the template is for a server-level
            // profile.
            Boolean isGlobal = reportprofileobject.has("IS_GLOBAL") ? reportprofileobject.getBoolean("IS_GLOBAL") : Boolean.FALSE;
            responseJSON = ReportProfileConfigurationManager.getInstance().getProfileCreateTemplate(isGlobal);
        }

        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    /**
     * Builds the single alert script table from DATA_OBJECT and returns its data.
     */
    public void getAlertScripts(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject alertScriptJsonObject = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long alertScriptTableID = DBObjectUtil.getUVHValues("DspEmberTableDetails","DspEmberTableDetails:EmberTableID:FAU_18");

        EmberTable alertScriptTable = new EmberTable(alertScriptTableID, alertScriptJsonObject);

        HashMap<Object, Object> responseMap = alertScriptTable.getEmberTableDataFormat();


        // The map is converted with HashMapToJSONObject here, while getReportProfiles uses
        // mapToJSONString for the same kind of map.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }


}
