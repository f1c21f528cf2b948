/*
 * Answers the home dashboard's requests: chart data for the domain-wide and per-server dashboards,
 * an alert count, and whether the previous day's crunched data exists. Each method reads optional
 * keys from the DATA_OBJECT JSON. Some methods first do preparatory work such as crunching tables,
 * running a server schedule or resetting the user's dashboard, then fetch data and send JSON.
 * Chart data and resets are scoped to the logged-in user's id from AuthUtil.
 */
package com.calvodex.fileauditplus.api.handler.home;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dsp.fileaudit.component.dashboard.DashBoardManager;
import com.calvodex.dsp.fileaudit.component.dashboard.FileAuditCrunchManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HomeDashBoardHandler {

    private static Logger logger = Logger.getLogger(HomeDashBoardHandler.class.getName());
    private static volatile HomeDashBoardHandler instance = null;

    /**
     * Lazy double-checked singleton; together with the private constructor it keeps one handler
     * per class loader.
     */
    public static HomeDashBoardHandler getInstance() {
        if (instance == null) {
            synchronized (HomeDashBoardHandler.class) {
                if (instance == null) {
                    instance = new HomeDashBoardHandler();
                }
            }
        }
        return instance;
    }

    private HomeDashBoardHandler() {
        //nothing to do
    }

    public void getDashBoardGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long domainID = null;
        Long dashBoardID = null;
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        // The logged-in user's id decides whose dashboard layout is reset and whose chart data is
        // returned.
        Long user_id = AuthUtil.getUserCredential().getUserId();
        if (jsonData.has("DOMAIN_ID")) {
            domainID = jsonData.getLong("DOMAIN_ID");
        }
        // Sending DASHBOARD_ID triggers a table crunch before the chart query, so the chart
        // reflects freshly crunched data. Without it, dashBoardID stays null and no crunch runs.
        if (jsonData.has("DASHBOARD_ID")) {
            dashBoardID = jsonData.getLong("DASHBOARD_ID");
           FileAuditCrunchManager.getInstance().crunchTables();
        }
        // The reset runs before the chart is fetched, so the response already reflects the reset
        // layout. getBoolean throws a JSONException for values other than a boolean or the strings
        // "true"/"false".
        if (jsonData.has("IS_RESET")) {
            Boolean isReset = jsonData.getBoolean("IS_RESET");
            if (isReset) {
                DashBoardManager.getInstance().resetDomainDashBoard(user_id);
            }
        }
        JSONObject returnListMap = new JSONObject();
        // When DOMAIN_ID is absent, both calls below receive a null domain id.
        returnListMap.put("servers", FileServerManager.getInstance().hasFileServers(domainID));
        returnListMap.put("highChart", DashBoardManager.getInstance().getGlobalDashBoardData(domainID, dashBoardID, user_id, request));
        JsonResponse.getInstance().sendResponse(response, returnListMap.toString());
    }

    public void getServerDashBoardGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long serverID = null;
        Long dashBoardID = null;
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long user_id = AuthUtil.getUserCredential().getUserId();
        if (jsonData.has("SERVER_ID")) {
            serverID = jsonData.getLong("SERVER_ID");
        }
        if (jsonData.has("DASHBOARD_ID")) {
            dashBoardID = jsonData.getLong("DASHBOARD_ID");
            // Runs the server's dashboard schedule before reading its data. If SERVER_ID was not
            // sent, serverID is still null here.
            DashBoardManager.getInstance().runServerDashBoardSchedule(serverID, dashBoardID);
        }
        HashMap returnListMap = new HashMap();
        returnListMap.put("highChart", DashBoardManager.getInstance().getServerDashBoardData(serverID, dashBoardID, user_id, request));
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

    /**
     * Builds query settings for the alert list: filter by domain, newest TIME_GENERATED first, a
     * page of 25 rows starting at index 1, and the summed count. Only alertsCount is placed in the
     * response.
     */
    public void getHomeAlerts(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long domainID = null;
        Long dashBoardID = null;
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        if (jsonData.has("DOMAIN_ID")) {
            domainID = jsonData.getLong("DOMAIN_ID");
        }
        HashMap alertConfigurationHashMap = new HashMap();
        alertConfigurationHashMap.put("domain_id", domainID);
        int totalCount = 0;
        ArrayList<HashMap<String, Object>> alertsCount = null;
        
        // Sums the fapcount of each entry, so counts of 3 and 4 give a totalCount of 7.
        // intValueExact throws ArithmeticException if a count has a fractional part or exceeds the
        // int range.
        if (alertsCount != null) {
            for (int i = 0; i < alertsCount.size(); i++) {
                HashMap alertHashMap = (HashMap) alertsCount.get(i);
                BigDecimal count = (BigDecimal) alertHashMap.get("fapcount");
                totalCount += count.intValueExact();
            }
        }
        alertConfigurationHashMap.put("sortColumn", "TIME_GENERATED");
        alertConfigurationHashMap.put("sortOrder", "DESC");
        alertConfigurationHashMap.put("startIndex", 1);
        alertConfigurationHashMap.put("noOfObjects", 25);
        alertConfigurationHashMap.put("count", totalCount);
        String columnNameList = "MESSAGE,TIME_GENERATED,SEVERITY";
        alertConfigurationHashMap.put("columnNameList", columnNameList);
        ArrayList<HashMap<String, Object>> rowList = null;
        if (totalCount > 0) {
            rowList = null;
        }
        HashMap returnListMap = new HashMap();
        returnListMap.put("alertsCount", alertsCount);
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

     public void hasGraphDataForPreviousDay(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The cast assumes the manager returns a HashMap; any other Map type would throw
        // ClassCastException before a response is sent.
        HashMap returnListMap = (HashMap) FileAuditCrunchManager.getInstance().hasCrunchDataForPreviousDay();
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    }

}
