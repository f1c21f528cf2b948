/*
 * Serves dashboard REST calls: it assembles graph, count, crunch-timing and time-zone data for one
 * dashboard page, returns the page tree, and triggers an on-demand dashboard task. Every handler
 * builds a JSONObject, catches and logs any exception at INFO, and then writes whatever JSON it
 * has through CasbCommonRest. getDashBoardGraph scopes the organisation time zone to the current
 * thread for the whole request and clears it afterwards. runCrunchNow always writes a technician
 * audit entry for the attempt, whether it succeeds or fails.
 */
package com.calvodex.dsp.client.api.handler.casb.dashboard;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchUtil;
import com.calvodex.dsp.casb.component.dashboard.CasbDashDemoData;
import com.calvodex.dsp.casb.component.dashboard.count.CasbDashCountManager;
import com.calvodex.dsp.casb.component.dashboard.graph.CasbDashGraphManager;
import com.calvodex.dsp.casb.component.time.CasbDateFormat;
import com.calvodex.dsp.casb.component.time.CasbOrgTimeZone;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbTimeUtil;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbDashboardRest {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialisation makes that creation thread-safe without locking.
     */
    private static final class InstanceHolder {

        public static final CasbDashboardRest INSTANCE = new CasbDashboardRest();
    }

    public static final CasbDashboardRest getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void getDashBoardGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnListMap = new JSONObject();
        try {
            // Later lines read this thread-local zone for the response fields and the date
            // strings; the finally block clears it so a pooled thread does not carry it into
            // another request.
            CasbOrgTimeZone.setInThreadLocal();
            JSONObject inputJson = CasbClientUtils.getJson(request);
            // optLong gives 0 when DASH_PAGE_ID is absent, so a missing page id reaches the
            // managers as 0 rather than null.
            Long dashPageId = inputJson.optLong("DASH_PAGE_ID");
            JSONObject serverIdJson = inputJson.optJSONObject("SERVER_ID_OBJ");
            List<WebGateway> serverLists = WebGatewayManager.getConfiguredServersList();
            // Default server: on ZCP it is the first configured gateway's source id, or 0 if none
            // are configured; elsewhere it is 0.
            Long serverId = 0L;
            if (ZcpUtils.isZcp()) {
                if (!serverLists.isEmpty()) {
                    serverId = (serverLists.get(0)).sourceID();
                }
            } else {
                serverId = 0L;
            }
            // A selector other than "all" overrides the default. A non-numeric value makes
            // parseLong throw, and a missing "value" key makes get throw; both go to the catch, so
            // the response carries no keys.
            if (serverIdJson != null) {
                String serverIdStr = serverIdJson.get("value").toString();
                if (!serverIdStr.equals("all")) {
                    serverId = Long.parseLong(serverIdStr);
                }
            }

            Long dashBoardID = null;
            // Unlike the page id, the dashboard id stays null when the key is absent.
            if (inputJson.has("DASHBOARD_ID")) {
                dashBoardID = inputJson.getLong("DASHBOARD_ID");
            }

            Long user_id = ((AdapterIamBase) ImplSwitcher.getInstance(AdapterIamBase.class)).getUserIdForDspReports();
            Long dashtaskRunTimeInMillis = ((AdapterScheduleBase) ImplSwitcher.getInstance(AdapterScheduleBase.class)).getTaskLastRunTime("CasbDashboardTaskDaily");

            // Integer division truncates, e.g. 90500 ms gives 90 s. A zero run time is kept at 0
            // instead of being passed to timeFloor; otherwise the floored seconds are scaled back
            // to millis.
            Long dashtaskRunTimeInSecs = (dashtaskRunTimeInMillis / 1000);
            Long graphTimeForUIInSecs = ((dashtaskRunTimeInMillis == 0) ? 0 : CasbCommonUtils.timeFloor(dashtaskRunTimeInSecs, Boolean.TRUE));
            Long graphTimeForUIInMillis = graphTimeForUIInSecs * 1000;

            // Stats are keyed by the DAILY type's fixed id as a string. getJSONObject and getLong
            // throw if the entry or minRunTime is missing, which skips every field below.
            JSONObject crunchRunTimeForUI = CasbUCrunchUtil.getcrunchRunTimeForUI(serverId);
            String ucTypeFixedIDSTR = String.valueOf(CasbUCType.DAILY.fixedID());
            JSONObject crunchRunTimeDataJSN = crunchRunTimeForUI.getJSONObject(ucTypeFixedIDSTR);
            Long crunchTimeForUIInSecs = crunchRunTimeDataJSN.getLong("minRunTime");
            // minRunTime is in seconds; the UI fields below expect millis.
            Long crunchRunTimeForUIInMillis = crunchTimeForUIInSecs * 1000;

            JSONObject dashData = CasbDashGraphManager.getDashPageInfo(dashPageId);
            // Each put happens in order, so an exception part-way leaves only the keys already
            // added in the response.
            returnListMap.put("servers", WebGatewayManager.getServerListForDashboard(serverIdJson, serverLists));
            returnListMap.put("dashData", dashData);
            returnListMap.put("graphData", CasbDashGraphManager.getDashGraphData(dashPageId, dashBoardID, serverId, user_id));
            returnListMap.put("dashCounts", CasbDashCountManager.getDashCountData(dashPageId, serverId));
            returnListMap.put("crunchStatus", CasbUCrunchUtil.getCrunchStatus());
            returnListMap.put("dashTimeZone", CasbOrgTimeZone.getFromThreadLocal());
            returnListMap.put("dashTimeZoneMessage", "Dasboard data are shown in " + CasbOrgTimeZone.getFromThreadLocal() + " timezone");

            returnListMap.put("dashtaskRunTime", dashtaskRunTimeInMillis);
            String dateStr = CasbTimeUtil.formatDate(dashtaskRunTimeInMillis, CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
            returnListMap.put("dashtaskRunTimeStr", dateStr);

            returnListMap.put("crunchRunTimeForSelectedServer", crunchRunTimeForUIInMillis);
            dateStr = CasbTimeUtil.formatDate(crunchRunTimeForUIInMillis, CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
            returnListMap.put("crunchRunTimeForSelectedServerStr", dateStr);
            // conflict is read from the same DAILY entry as minRunTime.
            returnListMap.put("crunchRunTimeDiffBtwnCrunch", crunchRunTimeDataJSN.getBoolean("conflict"));
            returnListMap.put("crunchRunTimeStats", crunchRunTimeForUI);

            dateStr = CasbTimeUtil.formatDate(graphTimeForUIInMillis, CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
            returnListMap.put("graphRunTime", graphTimeForUIInMillis);
            returnListMap.put("graphRunTimeStr", dateStr);

            // In demo mode the real graph and count data are still computed first and then
            // replaced by demo data chosen by the page's DASH_PAGE_NAME_ORIG. getString throws if
            // dashData lacks that key.
            if (ServerUtils.isDemo()) {
                returnListMap.put("graphData", CasbDashDemoData.getDemoDashGraphData(dashData.getString("DASH_PAGE_NAME_ORIG")));
                returnListMap.put("dashCounts", CasbDashDemoData.getDemoDashCountData(dashData.getString("DASH_PAGE_NAME_ORIG")));

            }
        } catch (Exception ex) {
            // Failures are only logged, and the caller still gets a normal response with the
            // partial JSON.
            LOGGER.log(Level.INFO, "Casb - getDashBoardGraph - Exception : ", ex);
        } finally {
            CasbOrgTimeZone.clearFromThreadLocal();
        }
        // This runs outside the try, so a response is sent on both success and failure.
        CasbCommonRest.getInstance().sendResponse(response, returnListMap.toString());
    }

    public void getLeftTree(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        try {
            // On failure the reply is an empty JSON object instead of an error.
            resultJson.put("dashPages", CasbDashGraphManager.getLeftTree());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - getLeftTree - Exception : ", ex);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void runCrunchNow(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        // Created before the try so that both the success and failure paths can fill it before the
        // finally block records it.
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Dashboard", "RunCrunchNow", "Modification");
        try {
            if (ServerUtils.isDemo()) {
                // Throwing here routes demo requests through the failure path, giving a failure
                // alert and a Failure audit entry instead of running the task.
                throw new Exception("DEMO_BLOCKED");
            }

            ((AdapterScheduleBase) ImplSwitcher.getInstance(AdapterScheduleBase.class)).doScheduledTask("CasbDashboardTaskOT");
            // The success alert is built only after doScheduledTask returns without throwing.
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.reloadAfterSomeTime(rb));

            String auditMsg = rb.getString("dsp.cp.dashboard.refresh_success");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");

        } catch (Exception ex) {
            // Any exception, including the demo block, replaces the result with a failure alert
            // built from that exception.
            String auditMsg = rb.getString("dsp.cp.dashboard.refresh_failure");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - runCrunchNow - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            // Runs on every path, so each attempt is audited with the status and message set
            // above.
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

}
