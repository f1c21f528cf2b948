/*
 * Answers alert-related HTTP requests, each of which reads a JSON object from the DATA_OBJECT
 * parameter. Profile listing searches the alert profiles that apply to a server, both global and
 * local, and returns their configured details. Alert data and graph requests add the signed-in
 * user's ID. They resolve which alert profile IDs to use, either the one given or every profile
 * the server search returns, and pass the enriched JSON to the report view layer, whose result is
 * sent back as JSON. The threshold request passes the JSON straight to the view layer with only
 * the user and request added.
 */
package com.calvodex.fileauditplus.api.handler.alerts;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.reports.FileAuditReportViewManager;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.reports.alert.AlertReportView;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsAPIHandler {

    private static Logger logger = Logger.getLogger(AlertsAPIHandler.class.getName());
    private static volatile AlertsAPIHandler instance = null;

    /**
     * Double-checked locking over a volatile field builds the single instance once, even when
     * several threads call this at the same time.
     */
    public static AlertsAPIHandler getInstance() {
        if (instance == null) {
            synchronized (AlertsAPIHandler.class) {
                if (instance == null) {
                    instance = new AlertsAPIHandler();
                }
            }
        }
        return instance;
    }

    private AlertsAPIHandler() {
    }

    public void getAlertProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String serverID = null;
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        if (jsonData.has("SERVER_ID")) {
            // toString followed by Long.parseLong accepts SERVER_ID whether it arrives as a JSON
            // number or as a string.
            serverID = jsonData.get("SERVER_ID").toString();
        }
        HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
        // Filter on the IS_ENABLED column of DspReportProfileDetails against true, applied to the
        // profile search below.
        Criteria enabledCriteria = new Criteria(Column.getColumn("DspReportProfileDetails", "IS_ENABLED"), true, 0);
        // The search covers both server-global and server-local alert profiles and asks for
        // response details along with each profile.
        AuditProfileSearchQuery searchQuery = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_AND_LOCAL_PROFILE)
                .serverId(Long.parseLong(serverID)).profileType(AuditProfileType.ALERT_PROFILE).criteria(enabledCriteria)
                .addResponseDetail(Boolean.TRUE).build();
        ArrayList<ReportProfile> temp = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(searchQuery);
        ArrayList<HashMap<String, Object>> detail = new ArrayList<HashMap<String, Object>>();
        // Each profile's detail map is collected in the order the search returned the profiles.
        for (int index = 0; index < temp.size(); index++) {
            detail.add(temp.get(index).getReportProfileDetail());
        }
        returnListMap.put("alertProfiles", FrameworkTableUtil.getConfiguredAlertProfile(detail));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    public void getAlertData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnJsonObject = new JSONObject();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Long serverID = jsonData.getLong("SERVER_ID");
            Long userID = AuthUtil.getUserCredential().getUserId();
            // USER_ID is added before getReportview, because the view lookup receives the whole
            // JSON object.
            jsonData.put("USER_ID", userID);
            AlertReportView reportView = (AlertReportView) FileAuditReportViewManager.getInstance().getReportview(jsonData);
            // HTTP_REQUEST is added after the view lookup and is used by the internal auditing
            // call, together with the view's display name.
            jsonData.put("HTTP_REQUEST", request);
            FileAuditReportViewManager.getInstance().storeInternalAuditing(jsonData, reportView.getReportDisplayName());
            Long profileID = null;
            if (jsonData.has("PROFILE_ID")) {
                profileID = jsonData.getLong("PROFILE_ID");
                jsonData.put("PROFILE_ID", profileID);
            }
            ArrayList<HashMap<String, Object>> alertsCount = null;
            Object filterData = null;
            if (jsonData.has("FILTER_DATA")) {
                // FILTER_DATA is taken out so that the per-profile getAlertCount calls below
                // receive the JSON without it. It is put back before getViewData.
                filterData = jsonData.remove("FILTER_DATA");
            }
            ArrayList<Long> reportProfileIds = new ArrayList<Long>();
            // A missing PROFILE_ID or a PROFILE_ID of 0 means all profiles. For example, if the
            // search returns profiles 5 and 9, one count is made for [5] with that profile's
            // severity and one for [9], and the view then ends with profile list [5, 9].
            if(serverID != null && (profileID == null || profileID.equals(0l))) {
                alertsCount = new ArrayList<HashMap<String, Object>>();
                AuditProfileSearchQuery searchQuery = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_AND_LOCAL_PROFILE)
                        .profileType(AuditProfileType.ALERT_PROFILE).serverId(serverID)
                        .criteria(new Criteria(Column.getColumn("DspReportProfileDetails","IS_ENABLED"), true, 0))
                        .addResponseDetail(Boolean.TRUE).build();
                ArrayList<ReportProfile> reportDetailsList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(searchQuery);
                for(ReportProfile reportProfile : reportDetailsList ) {
                    Long profileIdForCount = (Long)reportProfile.getReportProfileId();
                    HashMap<String, Object> alertConfig = (HashMap<String, Object>)reportProfile.getResponseDetail();
                    ArrayList<Long> profileIdsForCount = new ArrayList<Long>();
                    profileIdsForCount.add(profileIdForCount);
                    // The same view object is reused for every profile, so its profile list and
                    // severity must be set before each getAlertCount call.
                    reportView.setProfileId(profileIdsForCount);                    
                    reportView.setServerityId((Integer)alertConfig.get("SEVERITY"));
                    alertsCount.add(reportView.getAlertCount(jsonData));
                    reportProfileIds.add(profileIdForCount);
                }
                // After the loop, the view's profile list is replaced by all the collected IDs,
                // overwriting the last single-profile setting.
                reportView.setProfileId(reportProfileIds);
            } else {
                // With a specific profile, only that ID is used and no per-profile counts are
                // made.
                reportProfileIds.add(profileID);
                reportView.setProfileId(reportProfileIds);
            }
            
            if(filterData != null) {
                jsonData.put("FILTER_DATA", filterData);
            }
            returnJsonObject = reportView.getViewData(jsonData);
            // alertsCount is filled only on the all-profiles path. Its entries follow the same
            // order as the searched profiles.
            if(alertsCount != null) {
                JSONArray jsonArray = APIUtil.getInstance().listToJSONArray(alertsCount);
                returnJsonObject.put("alertsCount", jsonArray);
            }
            JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        } catch (Exception e) {
            // Failures are logged here, and nothing is written to the response in this block.
            logger.log(Level.SEVERE, "Get Alert Data Error", e);
        }
    }

    public void getAlertGraph(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnJsonObject = new JSONObject();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Long profileID = null;
            Long userID = AuthUtil.getUserCredential().getUserId();
            Long serverID = jsonData.getLong("SERVER_ID");
            jsonData.put("USER_ID", userID);
            JSONArray profileIds = new JSONArray();
            // A given PROFILE_ID becomes a one-element array. Otherwise the server's global and
            // local alert profiles matching the IS_ENABLED filter are searched without response
            // details, because only their IDs are needed.
            if (jsonData.has("PROFILE_ID")) {
                profileID = jsonData.getLong("PROFILE_ID");
                profileIds.put(profileID);
            } else {
                AuditProfileSearchQuery searchQuery = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_AND_LOCAL_PROFILE)
                        .profileType(AuditProfileType.ALERT_PROFILE).serverId(serverID)
                        .criteria(new Criteria(Column.getColumn("DspReportProfileDetails","IS_ENABLED"), true, 0))
                        .build();
                ArrayList<ReportProfile> reportDetailsList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(searchQuery);
                for(ReportProfile reportProfile : reportDetailsList ) {
                    profileIds.put(reportProfile.getReportProfileId());
                }
            }
            // Unlike getAlertData, PROFILE_ID is always replaced here by a JSON array of IDs
            // before it is passed to the view layer.
            jsonData.put("PROFILE_ID", profileIds);
            jsonData.put("HTTP_REQUEST", request);
            returnJsonObject = FileAuditReportViewManager.getInstance().getViewResult(jsonData);
            JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get Alert Data Error", e);
        }
    }
    
    /**
     * No profile resolution happens here. The caller's JSON reaches getViewResult with only
     * USER_ID and HTTP_REQUEST added.
     */
    public void getThresholdedAlertData(HttpServletRequest request, HttpServletResponse response) {
        JSONObject returnJsonObject = new JSONObject();
        try {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            Long userID = AuthUtil.getUserCredential().getUserId();
            jsonData.put("USER_ID", userID);
            jsonData.put("HTTP_REQUEST", request);
            returnJsonObject = FileAuditReportViewManager.getInstance().getViewResult(jsonData);
            JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get Alert Data Error", e);
        }
    }
}
