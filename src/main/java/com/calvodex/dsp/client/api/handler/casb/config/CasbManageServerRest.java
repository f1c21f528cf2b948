/*
 * Serves the manage-server view for one gateway server and the actions taken from it: loading its
 * status data, resetting its initial state, running a ping test, regenerating the access key and
 * requesting a sync. Each handler parses the server id from the request, looks the server up
 * through WebGatewayManager and writes a JSON string back through CasbCommonRest. The page load
 * and the action handler put the technician's TIME_ZONE into a thread-local before working and
 * clear it in finally, so the value does not carry over to the next request served by that thread.
 * The ping action and key regeneration build a TechnicianAuditLog and record it in finally.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.common.CasbGatewayVersion;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpAgentUtilBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbManageServerRest {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CasbManageServerRest instance;
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static CasbManageServerRest getInstance() {
        if (instance == null) {
            synchronized (CasbManageServerRest.class) {
                if (instance == null) {
                    instance = new CasbManageServerRest();
                }
            }
        }
        return instance;
    }

    /**
     * Outside Zcp the agent download is checked before anything else and its status is reported at
     * the end; the download link is added in both modes.
     */
    public void manageGatewayServer(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        try {
            if (!ZcpUtils.isZcp()) {
                ImplSwitcher.getInstance(AdapterCpAgentUtilBase.class).checkAndDownloadAgent();
            }
            JSONObject inputJson = CasbClientUtils.getJson(request);
            String serverIDStr = inputJson.get("server_id").toString();
            // server_id may arrive as a string or a number; going through toString and parseLong
            // accepts both, and a non-numeric value throws.
            Long serverID = Long.parseLong(serverIDStr);
            // optString gives an empty string when TIME_ZONE is absent, so some value is always
            // set for this thread.
            CasbTechnicianTimeZone.setInThreadLocal(inputJson.optString("TIME_ZONE"));
            WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(serverID);

            resultJson.put("serverData", gatewayObj.getServerInfoAsJSON());
            resultJson.put("agentProps", gatewayObj.getAgentServerInfo());
            // The agent version's error message is passed into both install-info builders so both
            // can reflect a version problem.
            String versionErrMsg = new CasbGatewayVersion(gatewayObj.version().agentVersion()).getErrorMsg();
            resultJson.put("initStatus", gatewayObj.syncStatus().getInitInstallInfo(versionErrMsg));
            resultJson.put("installInfo", gatewayObj.syncStatus().getInstallInfo(versionErrMsg));
            resultJson.put("commData", gatewayObj.syncStatus().getSyncStatusForUI());
            resultJson.put("lastSyncAndData", gatewayObj.syncStatus().getLastSyncAndDataReceived());
            resultJson.put("gatewayServersList", WebGatewayManager.getServerListForManageserver(WebGatewayManager.getConfiguredServersList(), gatewayObj));

            // A server with no recorded ping gets only a pingStatus whose INITIATED_TIME is "-"
            // and no pingData key.
            Map<String, Object> pingData = gatewayObj.getLastPingData();
            if (pingData != null) {
                JSONArray pingJsonArr = (JSONArray) pingData.get("pingData");
                resultJson.put("pingData", pingJsonArr);
                resultJson.put("pingStatus", (JSONObject) pingData.get("pingStatus"));
            } else {
                resultJson.put("pingStatus", new JSONObject().put("INITIATED_TIME", "-"));
            }

            if (!ZcpUtils.isZcp()) {
                resultJson.put("agentDownloadStatus", ImplSwitcher.getInstance(AdapterCpAgentUtilBase.class).downloadStatus());
            }
            resultJson.put("agentDownloadLink", ImplSwitcher.getInstance(AdapterCpAgentUtilBase.class).getDownloadUrl());

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - manageGatewayServer - Exception : ", ex);
        } finally {
            CasbTechnicianTimeZone.clearFromThreadLocal();
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void resetInitState(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        try {
            AdapterI18NBase rb = I18NUtils.getInstance();
            JSONObject inputJson = CasbClientUtils.getJson(request);
            String serverIDStr = inputJson.get("server_id").toString();
            Long serverID = Long.parseLong(serverIDStr);
            // This reset writes no audit entry and has no demo check.
            WebGatewayManager.resetInitState(serverID);
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.initReset(rb));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - resetInitState - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void manageGatewayServerAction(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Gateway Server Action", "Modification");
        try {
            // The body is parsed directly from the jsonData request parameter rather than through
            // CasbClientUtils.getJson.
            String jsonData = request.getParameter("jsonData");
            JSONObject jsonObj = new JSONObject(jsonData);
            CasbTechnicianTimeZone.setInThreadLocal(jsonObj.optString("TIME_ZONE"));
            Long serverID = Long.parseLong(jsonObj.get("server_id").toString());
            String action = jsonObj.get("action").toString();
            WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(serverID);

            // Only runPingTest is handled; any other action sends an empty object and an audit
            // entry whose status was never set.
            switch (action) {
                case "runPingTest": {

                    try {

                        // The key joins the start time and the handling thread's id, so time 1000
                        // on thread 42 gives "1000_42". Tests started in the same millisecond on
                        // different threads therefore still get distinct keys.
                        Long initiatedTime = System.currentTimeMillis();
                        String pingPongUniqueKey = initiatedTime + "_" + Thread.currentThread().getId();
                        // The order matters: the ping is created under the key, the TCP ping is
                        // sent for that key, and the status is then read back by the same key.
                        gatewayObj.createPing("DspServer", initiatedTime, pingPongUniqueKey);
                        gatewayObj.tcpPing(true, pingPongUniqueKey);

                        Map<String, Object> pingData = gatewayObj.getPingPongStatus(pingPongUniqueKey);
                        JSONArray pingJsonArr = (JSONArray) pingData.get("pingData");
                        resultJson.put("pingData", pingJsonArr);
                        resultJson.put("pingStatus", (JSONObject) pingData.get("pingStatus"));

                        String auditMsg = rb.getString("dsp.cp.manageserver.ping_test_success");
                        auditLog.setMessage(auditMsg);
                        auditLog.setStatus("Success");

                    } catch (Exception ex) {
                        String auditMsg = rb.getString("dsp.cp.manageserver.ping_test_failure");
                        auditLog.setMessage(auditMsg);
                        auditLog.setStatus("Failure");
                        LOGGER.log(Level.INFO, "Casb - manageGatewayServerAction - runPingTest - Exception : ", ex);
                    }

                }
                break;

            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - manageGatewayServerAction - Exception : ", ex);
        } finally {
            CasbTechnicianTimeZone.clearFromThreadLocal();
            // The thread-local is cleared and the audit written whether the action succeeded or
            // the request could not even be parsed.
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }
        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void regenerateAccessKey(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Gateway Server AccessKey Regenerate", "Modification");

        try {
            // The admin check comes before the demo check, so a non-admin on a demo server gets
            // ACCESS_DENIED.
            if (!ImplSwitcher.getInstance(AdapterIamBase.class).isAdminUser()) {
                throw new Exception("ACCESS_DENIED");
            }

            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }

            JSONObject inputJson = CasbClientUtils.getJson(request);
            String oldAccessKey = inputJson.get("OLD_ACCESS_TOKEN").toString();

            // Regeneration takes the old access token supplied by the client.
            String newAccessKey = CasbSecureParams.regenerateDSPKey(oldAccessKey);

            //Updating encryption key for every agent
            WebGatewayUtil.updateAllAgentsEncApiKey();

            // If updating the agents throws, the key has already been regenerated, but the client
            // gets a failure alert that does not include the new key.
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.accessKeyRegenerated(rb));
            // The new key is returned under newzapiKey so the client receives it in the same
            // response as the success alert.
            resultJson.put("newzapiKey", newAccessKey);

            String auditMsg = rb.getString("dsp.cp.manageserver.regenerate_success");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");

        } catch (Exception ex) {
            String auditMsg = rb.getString("dsp.cp.manageserver.regenerate_failure");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - regenerateAccessKey - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        } finally {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }

    public void requestSync(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();

        try {
            // Demo servers are rejected as in the other handlers; unlike them, a sync request
            // writes no audit entry.
            if (ServerUtils.isDemo()) {
                throw new Exception("DEMO_BLOCKED");
            }
            String jsonData = request.getParameter("jsonData");
            JSONObject jsonObj = new JSONObject(jsonData);
            // The id goes through toString and parseLong, so a string or numeric server_id is
            // accepted and a non-numeric one ends in a failure alert.
            Long serverID = Long.parseLong(jsonObj.get("server_id").toString());
            WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(serverID);
            gatewayObj.requestSync();
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.syncReqSuccess(rb));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - requestSync - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
    }
}
