/*
 * Wraps one gateway's sync-status row and turns its stored timestamps and init-sync state into UI
 * JSON, a status string, a numeric severity and a status code, and writes new timestamps back. The
 * constructor loads the row by the gateway's source id, and every getter except dataRcvdTime reads
 * that loaded row; dataRcvdTime reads through a shared cache keyed by gateway alias. Writes go
 * through webGateway.updateGatewayServer on the DspWgSyncStatus table, and most timestamp writes
 * also stamp LAST_SYNC_TIME, which the 35- and 65-minute thresholds measure against.
 * getInitInstallInfo, setStatus and getUIString build the setup progress list that toString
 * reuses.
 */
package com.calvodex.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.component.common.CasbGatewayVersion;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;
import com.calvodex.dsp.casb.constants.enumeration.CPStatus;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodesSeverity;
import com.calvodex.dsp.casb.constants.enumeration.CasbSyncType;
import com.calvodex.dsp.casb.constants.enumeration.WGinitSyncState;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewaySyncStatus {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Elapsed time since LAST_SYNC_TIME is compared against these: 35 * 60 * 1000 = 2,100,000 ms
     * gives a warning and 65 * 60 * 1000 = 3,900,000 ms gives an error, in both
     * getLastSyncAndDataReceived and calculateStatusCode.
     */
    public static final int GATEWAY_COMMUNICATION_WARNING_TIME_MILLI = 35 * 60 * 1000;
    public static final int GATEWAY_COMMUNICATION_ERROR_TIME_MILLI = 65 * 60 * 1000;

    private WebGateway webGateway = null;
    /**
     * Loaded once in the constructor; the Long getters below cast its columns directly, so a
     * column that is not a Long would fail at the cast.
     */
    private Row syncStatusRow = null;
    public Boolean isPPMValuesInitialized = false;

    /**
     * The gateway must already have a config with a source id, because the row lookup runs here
     * and every later getter depends on it.
     */
    public GatewaySyncStatus(WebGateway webGateway) {
        this.webGateway = webGateway;
        this.syncStatusRow = WebGatewayUtil.getGatewaySyncStatusRow(this.webGateway.config().sourceID());
    }

    public Long id() {
        return (Long) this.syncStatusRow.get("UNIQUE_ID");
    }

    /**
     * The three key entries are added only for admin users, so non-admin callers get the URL, port
     * and id fields without any key material.
     */
    public JSONObject getInstallInfo(String versionErrMsg) throws Exception {
        JSONObject retObj = new JSONObject();
        JSONObject portProtocol = ImplSwitcher.getInstance(AdapterServerUtilsBase.class).getPortAndProtocol();
        if (ImplSwitcher.getInstance(AdapterIamBase.class).isAdminUser()) {
            // The same encrypted key is sent twice, once with every '=' turned into '#' and once
            // unchanged, so a consumer can use whichever form it needs.
            retObj.put("encApiKey", this.webGateway.config().encApiKey().replace('=', '#'));
            retObj.put("zapiKey", CasbSecureParams.getDSPKey());
            retObj.put("encApi",this.webGateway.config().encApiKey());
        }
        retObj.put("clientUrl", portProtocol.get("DSP_SERVER_URL"));
        retObj.put("zlogProjectId", ImplSwitcher.getInstance(AdapterIamBase.class).getZohoLogsAppId());
        retObj.put("zaaid", ImplSwitcher.getInstance(AdapterIamBase.class).getCurrentZaaid());
        retObj.put("clientPort", portProtocol.get("SERVER_PORT"));
        // Fixed TCP port reported to the gateway installer; it is not read from the port/protocol
        // lookup used for clientPort.
        retObj.put("gatewayTcpPort", 8888);
        return retObj;
    }

    /**
     * Builds the setup progress shown while a gateway is being brought up: STATE holds the stage,
     * uiStrings the step list from setStatus, and uiStringsLast the pending message that toString
     * reads back.
     */
    public JSONObject getInitInstallInfo(String versionErrMsg) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONObject initStatus = new JSONObject();
        WGinitSyncState state = initSync();
        initStatus.put("STATE", state.name());
        JSONArray uiStrings = new JSONArray();
        JSONArray uiStringsLast = new JSONArray();

        // A version error wins over every other branch: STATE is forced back to ADDED whatever
        // initSync returned, uiStrings stays empty and only the version message is shown.
        if (versionErrMsg != null) {
            uiStringsLast.put(getUIString(false, versionErrMsg, true));
            initStatus.put("STATE", WGinitSyncState.ADDED.name());
            initStatus.put("VERSION_MISMATCH", Boolean.TRUE);
            initStatus.put("CURRENT_VERSION", this.webGateway.version().agentVersion());
            initStatus.put("EXPECTED_VERSION", CasbGatewayVersion.getCurrentVersion());
        } else if (CasbAdsStatusCodes.isAgentUninstallCode(this.webGateway.config().agentStatusCode())) {
            initStatus.put("IS_AGENT_UNINSTALLED", Boolean.TRUE);
            uiStrings.put(getUIString(false, rb.getString("dsp.webgateway.status.agent_uninstalled"), false));
        } else if (state.equals(WGinitSyncState.ADDED)) {
            setStatus(WGinitSyncState.ADDED.ordinal(), uiStrings, rb);
            uiStringsLast.put(getUIString(false, rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_comm_from_gateway"), true));
        } else if (state.equals(WGinitSyncState.INIT_SYNC_REQ)) {
            setStatus(WGinitSyncState.INIT_SYNC_REQ.ordinal(), uiStrings, rb);
            uiStringsLast.put(getUIString(false, rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_comm_to_gateway"), true));
        } else if (state.equals(WGinitSyncState.INIT_SYNC_RESP)) {
            if (versionSyncResp() == 0) {
                setStatus(WGinitSyncState.INIT_SYNC_RESP.ordinal(), uiStrings, rb);
                uiStringsLast.put(getUIString(false, rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_config_sync"), true));
                initStatus.put("STATE", "INIT_SYNC_RESP_1");
            } else if (dataRcvdTime() == 0) {
                // Passing ordinal + 1 moves the active step one past the INIT_SYNC_RESP step, so
                // the config-sync step now shows as done and the HTTP-traffic step becomes the
                // pending one.
                setStatus(WGinitSyncState.INIT_SYNC_RESP.ordinal() + 1, uiStrings, rb);
                uiStringsLast.put(getUIString(false, rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_http_traffic"), true));
                initStatus.put("STATE", "INIT_SYNC_RESP_2");
            } else {
                initStatus.put("STATE", "INIT_SYNC_RESP_3");
            }
        }
        initStatus.put("uiStrings", uiStrings);
        initStatus.put("uiStringsLast", uiStringsLast);
        return initStatus;
    }

    /**
     * Fills uiStrings with one saved-details entry and four step entries driven by status: steps
     * below it are successes, the step equal to it is an enabled warning, and steps above it are
     * disabled warnings. With status 2 the list is saved, step 0 done, step 1 done, step 2
     * pending, step 3 disabled, five entries in all.
     */
    public void setStatus(int status, JSONArray uiStrings, AdapterI18NBase rb) throws Exception {
        String[] messages = {
            "dsp.webgateway.config.gateway_server.manage_gateway_server.gateway_to_dsp_success_comm",
            "dsp.webgateway.config.gateway_server.manage_gateway_server.dsp_to_gateway_success_comm",
            "dsp.webgateway.config.gateway_server.manage_gateway_server.settings_sync_success",
            "dsp.webgateway.config.gateway_server.manage_gateway_server.configure_success"
        };

        String[] warnings = {
            "dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_comm_from_gateway",
            "dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_comm_to_gateway",
            "dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_config_sync",
            "dsp.webgateway.config.gateway_server.manage_gateway_server.wait_for_http_traffic"
        };
        // This first entry is always a success and enabled, whatever status is passed.
        uiStrings.put(getUIString(true, rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.server_detaile_save"), false));
        // The bound 3 matches the four entries in each array; a status above 3 marks all four
        // steps as successes and a negative status leaves all four disabled.
        for (int i = 0; i <= 3; i++) {
            if (i < status) {
                uiStrings.put(getUIString(true, rb.getString(messages[i]), false));
            } else if (i == status) {
                uiStrings.put(getUIString(false, rb.getString(warnings[i]), false));
            } else {
                uiStrings.put(getUIString(false, rb.getString(warnings[i]), true));
            }
        }
    }

    /**
     * Builds one row per synced item with the last request time as value and a status flag that is
     * true only when the version the agent reported equals the update time held by
     * webGateway.version(); info shows both timestamps side by side.
     */
    public JSONArray getSyncStatusForUI() throws Exception {
        JSONArray jsonArr = new JSONArray();
        AdapterI18NBase rb = I18NUtils.getInstance();
        jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.aa_sync")).
                put("value", CasbCommonUtils.convertToDateStr(aaSyncReq())).
                put("status", aaAgentVersion().equals(this.webGateway.version().aaUpdateTime())).
                put("info", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.sync_status_info", new String[]{CasbCommonUtils.convertToDateStr(aaAgentVersion()), CasbCommonUtils.convertToDateStr(this.webGateway.version().aaUpdateTime())})));

        jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ab_sync")).
                put("value", CasbCommonUtils.convertToDateStr(abSyncReq())).
                put("status", abAgentVersion().equals(this.webGateway.version().abUpdateTime())).
                put("info", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.sync_status_info", new String[]{CasbCommonUtils.convertToDateStr(abAgentVersion()), CasbCommonUtils.convertToDateStr(this.webGateway.version().abUpdateTime())})));

        jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.ck_sync")).
                put("value", CasbCommonUtils.convertToDateStr(ckSyncReq())).
                put("status", ckAgentVersion().equals(this.webGateway.version().ckUpdateTime())).
                put("info", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.sync_status_info", new String[]{CasbCommonUtils.convertToDateStr(ckAgentVersion()), CasbCommonUtils.convertToDateStr(this.webGateway.version().ckUpdateTime())})));

        // The certificate row takes its request time from CERT_SYNC_REQ but compares the CA agent
        // version, the column that updateSyncStatus fills for CA_CONF.
        jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.cert_sync")).
                put("value", CasbCommonUtils.convertToDateStr(certSyncReq())).
                put("status", caAgentVersion().equals(this.webGateway.version().caUpdateTime())).
                put("info", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.sync_status_info", new String[]{CasbCommonUtils.convertToDateStr(caAgentVersion()), CasbCommonUtils.convertToDateStr(this.webGateway.version().caUpdateTime())})));


        jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.last_policy_1_sync")).
                put("value", CasbCommonUtils.convertToDateStr(policy1SyncReq())).
                put("status", policy1AgentVersion().equals(this.webGateway.version().policy1UpdateTime())).
                put("info", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.sync_status_info", new String[]{CasbCommonUtils.convertToDateStr(policy1AgentVersion()), CasbCommonUtils.convertToDateStr(this.webGateway.version().policy1UpdateTime())})));

        jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.last_policy_2_sync")).
                put("value", CasbCommonUtils.convertToDateStr(policy2SyncReq())).
                put("status", policy2AgentVersion().equals(this.webGateway.version().policy2UpdateTime())).
                put("info", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.sync_status_info", new String[]{CasbCommonUtils.convertToDateStr(policy2AgentVersion()), CasbCommonUtils.convertToDateStr(this.webGateway.version().policy2UpdateTime())})));
		
		Long agentStatusCode = this.webGateway.config().agentStatusCode();
        Long proxyStatusCode = this.webGateway.config().proxyStatusCode();
        // Agent and proxy rows are added only when a code is stored, so the array holds six to
        // eight entries; each is marked good only when its code equals the matching started code.
        if (agentStatusCode != null) {
            jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.agent_status")).
                    put("value", CasbAdsStatusCodes.getMessage(agentStatusCode)).
                    put("status", agentStatusCode.equals(CasbAdsStatusCodes.AGENT_STARTED.id())).put("info", ""));
        }
        if (proxyStatusCode != null) {
            jsonArr.put(new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.proxy_status")).
                    put("value", CasbAdsStatusCodes.getMessage(proxyStatusCode)).
                    put("status", proxyStatusCode.equals(CasbAdsStatusCodes.PROXY_SERVER_STARTED.id())).put("info", ""));
        }
        return jsonArr;
    }

    /**
     * Reports last sync and last data time with a status for each; a zero data time counts as very
     * old and always ends in WARNING.
     */
    public JSONObject getLastSyncAndDataReceived() throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("lastSync", new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.last_sync_time")).put("value", CasbCommonUtils.convertToDateStr(lastsyncTime())));
        jsonObj.put("lastData", new JSONObject().put("key", rb.getString("dsp.webgateway.config.gateway_server.manage_gateway_server.date_rcvd_time")).put("value", CasbCommonUtils.convertToDateStr(dataRcvdTime())));
        String lastSyncStatus;
        // With LAST_SYNC_TIME 40 minutes ago, 2,400,000 ms is below the error limit but at least
        // the warning limit, so the status is WARNING; at 70 minutes it is ERROR.
        if ((System.currentTimeMillis() - lastsyncTime()) >= GATEWAY_COMMUNICATION_ERROR_TIME_MILLI) {
            lastSyncStatus = "ERROR";
        } else if ((System.currentTimeMillis() - lastsyncTime()) >= GATEWAY_COMMUNICATION_WARNING_TIME_MILLI) {
            lastSyncStatus = "WARNING";
        } else {
            lastSyncStatus = "SUCCESS";
        }
        jsonObj.put("lastSyncStatus", lastSyncStatus);

        String lastDataStatus;
        // one day in milliseconds
        if ((System.currentTimeMillis() - dataRcvdTime()) >= 86400000L) {
            lastDataStatus = "WARNING";
        } else {
            lastDataStatus = "SUCCESS";
        }
        jsonObj.put("lastDataStatus", lastDataStatus);
        return jsonObj;
    }

    /**
     * Wraps one progress message as success/text/isDisabled for the UI lists built by setStatus
     * and getInitInstallInfo.
     */
    public JSONObject getUIString(Boolean success, String message, Boolean isDisabled) throws Exception {
        // When ZcpUtils.isZcp() is true, one product name inside the message is swapped for
        // another; replaceAll treats its first argument as a regular expression.
        if (ZcpUtils.isZcp() && message.contains("DataSecurity Plus")) {
            message = message.replaceAll("DataSecurity Plus", "Log360 Cloud");
        }
        JSONObject obj = new JSONObject();
        obj.put("success", success);
        obj.put("text", message);
        obj.put("isDisabled", isDisabled);
        return obj;
    }

    /**
     * True only for INIT_SYNC_RESP; ADDED, INIT_SYNC_REQ and an unmatched state all count as not
     * succeeded.
     */
    public boolean isInitSyncSucceded() {
        return this.initSync().equals(WGinitSyncState.INIT_SYNC_RESP);
    }

    /**
     * Matches the stored INIT_SYNC text against each constant name by exact, case-sensitive
     * comparison.
     */
    public WGinitSyncState initSync() {
        String initSyncStr = (String) this.syncStatusRow.get("INIT_SYNC");
        for (WGinitSyncState initEnum : WGinitSyncState.values()) {
            if (initSyncStr.equals(initEnum.name())) {
                return initEnum;
            }
        }
        // Reached when the stored text matches no constant name; callers that call equals on the
        // result would then throw.
        return null;
    }

    public Long lastsyncTime() {
        return (Long) this.syncStatusRow.get("LAST_SYNC_TIME");
    }

    public Long confSyncReq() {
        return (Long) this.syncStatusRow.get("CONF_SYNC_REQ");
    }

    public Long confSyncResp() {
        return (Long) this.syncStatusRow.get("CONF_SYNC_RESP");
    }

    public Long certSyncReq() {
        return (Long) this.syncStatusRow.get("CERT_SYNC_REQ");
    }

    public Long certSyncResp() {
        return (Long) this.syncStatusRow.get("CERT_SYNC_RESP");
    }

    public Long aaSyncReq() {
        return (Long) this.syncStatusRow.get("AA_SYNC_REQ");
    }

    public Long aaSyncResp() {
        return (Long) this.syncStatusRow.get("AA_SYNC_RESP");
    }

    public Long abSyncReq() {
        return (Long) this.syncStatusRow.get("AB_SYNC_REQ");
    }

    public Long abSyncResp() {
        return (Long) this.syncStatusRow.get("AB_SYNC_RESP");
    }

    public Long policy1SyncReq() {
        return (Long) this.syncStatusRow.get("POLICY_1_SYNC_REQ");
    }

    public Long policy1SyncResp() {
        return (Long) this.syncStatusRow.get("POLICY_1_SYNC_RESP");
    }

    public Long policy2SyncReq() {
        return (Long) this.syncStatusRow.get("POLICY_2_SYNC_REQ");
    }

    public Long policy2SyncResp() {
        return (Long) this.syncStatusRow.get("POLICY_2_SYNC_RESP");
    }

    public Long versionSyncReq() {
        return (Long) this.syncStatusRow.get("VERSION_SYNC_REQ");
    }

    public Long versionSyncResp() {
        return (Long) this.syncStatusRow.get("VERSION_SYNC_RESP");
    }

    public Long ckSyncReq() {
        return (Long) this.syncStatusRow.get("CK_SYNC_REQ");
    }

    public Long ckSyncResp() {
        return (Long) this.syncStatusRow.get("CK_SYNC_RESP");
    }

    public Long aaAgentVersion() {
        return (Long) this.syncStatusRow.get("AA_AGENT_VERSION");
    }

    public Long abAgentVersion() {
        return (Long) this.syncStatusRow.get("AB_AGENT_VERSION");
    }

    public Long caAgentVersion() {
        return (Long) this.syncStatusRow.get("CA_AGENT_VERSION");
    }

    public Long ckAgentVersion() {
        return (Long) this.syncStatusRow.get("CK_AGENT_VERSION");
    }

    public Long policy1AgentVersion() {
        return (Long) this.syncStatusRow.get("POLICY_1_AGENT_VERSION");
    }

    public Long policy2AgentVersion() {
        return (Long) this.syncStatusRow.get("POLICY_2_AGENT_VERSION");
    }

    /**
     * Reads the last data time through the shared cache map under CasbUpdateLastDataTime, keyed by
     * gateway alias, so every instance for the same alias sees one value.
     */
    public Long dataRcvdTime() {
        Map<String, Long> sourceLastDataTime = (Map<String, Long>) CacheHandler.get("CasbUpdateLastDataTime");
        if (sourceLastDataTime == null) {
            sourceLastDataTime = new HashMap();
        }
        Long dataRecvTime;
        // On a cache miss the row value is copied into the map and the whole map is written back;
        // from then on the cached value is returned, not the row column.
        if (!sourceLastDataTime.containsKey(this.webGateway.config().alias())) {
            dataRecvTime = (Long) this.syncStatusRow.get("DATA_RCVD_TIME");
            sourceLastDataTime.put(this.webGateway.config().alias(), dataRecvTime);
            CacheHandler.put("CasbUpdateLastDataTime", sourceLastDataTime);
        }
        // The value read here may be null when the row column itself was null when the cache was
        // seeded.
        dataRecvTime = sourceLastDataTime.get(this.webGateway.config().alias());
        return dataRecvTime;
    }

    public Long dummyDataRcvdTime() {
        Long dummyDataRcvdTime = (Long) this.syncStatusRow.get("DUMMY_DATA_RCVD_TIME");
        return dummyDataRcvdTime;
    }

    /**
     * A missing STATUS column value is shown as " - " rather than null.
     */
    public String msg() {
        Object msg = this.syncStatusRow.get("STATUS");
        return (msg == null) ? " - " : msg.toString();
    }

    public Row row() {
        return this.syncStatusRow;
    }

    /**
     * Puts the gateway back to ADDED, the first setup stage, and through updateSync also refreshes
     * LAST_SYNC_TIME.
     */
    public void resetInitState() throws Exception {
        LOGGER.log(Level.INFO, "Casb - Resetting Init State of Server {0} : alias {1}", new Object[]{this.webGateway.config().sourceID(), this.webGateway.config().alias()});
        updateSync("INIT_SYNC", WGinitSyncState.ADDED.name());
    }

    public void updateInitSync(WGinitSyncState status) throws Exception {
        updateSync("INIT_SYNC", status.name());
    }

    public void updateConfSyncReq() throws Exception {
        updateSync("CONF_SYNC_REQ", System.currentTimeMillis());
    }

    public void updateConfSyncResp() throws Exception {
        updateSync("CONF_SYNC_RESP", System.currentTimeMillis());
    }

    public void updateCASyncReq() throws Exception {
        updateSync("CERT_SYNC_REQ", System.currentTimeMillis());
    }

    public void updateCASyncResp() throws Exception {
        updateSync("CERT_SYNC_RESP", System.currentTimeMillis());
    }

    public void updateCKSyncReq() throws Exception {
        updateSync("CK_SYNC_REQ", System.currentTimeMillis());
    }

    public void updateCKSyncResp() throws Exception {
        updateSync("CK_SYNC_RESP", System.currentTimeMillis());
    }

    public void updateAASyncReq() throws Exception {
        updateSync("AA_SYNC_REQ", System.currentTimeMillis());
    }

    public void updateAASyncResp() throws Exception {
        updateSync("AA_SYNC_RESP", System.currentTimeMillis());
    }

    public void updateABSyncReq() throws Exception {
        updateSync("AB_SYNC_REQ", System.currentTimeMillis());
    }

    public void updateABSyncResp() throws Exception {
        updateSync("AB_SYNC_RESP", System.currentTimeMillis());
    }

    public void updatePolicy1SyncReq() throws Exception {
        updateSync("POLICY_1_SYNC_REQ", System.currentTimeMillis());
    }

    public void updatePolicy1SyncResp() throws Exception {
        updateSync("POLICY_1_SYNC_RESP", System.currentTimeMillis());
    }

    public void updatePolicy2SyncReq() throws Exception {
        updateSync("POLICY_2_SYNC_REQ", System.currentTimeMillis());
    }

    public void updatePolicy2SyncResp() throws Exception {
        updateSync("POLICY_2_SYNC_RESP", System.currentTimeMillis());
    }

    public void updateVersionSyncReq() throws Exception {
        updateSync("VERSION_SYNC_REQ", System.currentTimeMillis());
    }

    public void updateVersionSyncResp() throws Exception {
        updateSync("VERSION_SYNC_RESP", System.currentTimeMillis());
    }

    /**
     * Writes only STATUS; unlike updateSync it leaves LAST_SYNC_TIME as it was.
     */
    public void updateMsg(String msg) throws Exception {
        this.webGateway.updateGatewayServer("DspWgSyncStatus", new String[]{"STATUS"}, new Object[]{msg});
    }

    /**
     * Every request, response and init-state update goes through here, so each of them also counts
     * as communication and resets the 35/65-minute clock to the current time.
     */
    private void updateSync(String column, Object value) throws Exception {
        this.webGateway.updateGatewayServer("DspWgSyncStatus", new String[]{column, "LAST_SYNC_TIME"}, new Object[]{value, System.currentTimeMillis()});
    }

    /**
     * Stores the given time as is, without touching LAST_SYNC_TIME.
     */
    public void updateLastDataTime(Long cacheDataTime) throws Exception {
        this.webGateway.updateGatewayServer("DspWgSyncStatus", new String[]{"DATA_RCVD_TIME"}, new Object[]{cacheDataTime});
    }

    public void updateDummyDataTime(Long cacheDataTime) throws Exception {
        this.webGateway.updateGatewayServer("DspWgSyncStatus", new String[]{"DUMMY_DATA_RCVD_TIME"}, new Object[]{cacheDataTime});
    }

    /**
     * Records the version the agent reports for one sync type in that type's column; the CA_CONF
     * version is what getSyncStatusForUI compares for the certificate row.
     */
    public void updateSyncStatus(CasbSyncType syncType, Long version) throws Exception {
        String column;
        switch (syncType) {
            case CK:
                column = "CK_AGENT_VERSION";
                break;
            case AA:
                column = "AA_AGENT_VERSION";
                break;
            case AB:
                column = "AB_AGENT_VERSION";
                break;
            case CA_CONF:
                column = "CA_AGENT_VERSION";
                break;
            case GENERAL:
                column = "GENERAL_CONF_AGENT_VERSION";
                break;
            case POLICY_1:
                column = "POLICY_1_AGENT_VERSION";
                break;
            case POLICY_2:
                column = "POLICY_2_AGENT_VERSION";
                break;
            // Sync types with no column here are ignored and nothing is written.
            default:
                return;
        }
        this.webGateway.updateGatewayServer("DspWgSyncStatus", new String[]{column}, new Object[]{version});
    }

    /**
     * Returns 1 when setup is not finished, data or version response is missing, or versions
     * differ; otherwise 0 when the last version sync response is over 20 minutes old, and 2 when
     * it is recent.
     */
    public Integer severity() {
        Integer severity = 2;
        String versionDiffErrMessage = new CasbGatewayVersion().getErrorMsg();
        // A zero time counts as missing, so a gateway that finished init sync but never sent data
        // still gets 1.
        if (this.isInitSyncSucceded() == false || (versionSyncResp() == 0) || (dataRcvdTime() == 0) || (versionDiffErrMessage != null)) {
            severity = 1;
        } else {
            // 20 * 60 * 1000 = 1,200,000 ms; a version sync response 30 minutes old is before now
            // minus that, so severity becomes 0, while one 10 minutes old keeps 2.
            Long mins20 = 20L * 60L * 1000L;
            if (versionSyncResp() < (System.currentTimeMillis() - mins20)) {
                severity = 0;
            }
        }
        return severity;
    }
    
    /**
     * Uses the same condition as severity: when setup is incomplete it returns the pending message
     * text, otherwise an HTML string with the last data time, a <br>, and the last sync time.
     */
    @Override
    public String toString() {
        AdapterI18NBase rb = I18NUtils.getInstance();
        String versionDiffErrMessage = new CasbGatewayVersion(this.webGateway.version().agentVersion()).getErrorMsg();
        if (this.isInitSyncSucceded() == false || (versionSyncResp() == 0) || (dataRcvdTime() == 0) || (versionDiffErrMessage != null)) {
            String result = "";
            try {
                // Takes the first uiStringsLast entry; when that list is empty, such as the
                // uninstalled or INIT_SYNC_RESP_3 cases, the lookup throws, the exception is
                // logged and an empty string is returned.
                result = getInitInstallInfo(versionDiffErrMessage).getJSONArray("uiStringsLast").getJSONObject(0).get("text").toString();
            } catch (Exception e) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            }
            return result;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                stringBuilder.append(rb.getString("dsp.cp.config.last_comm_time") + " ").append(CasbCommonUtils.convertToDateStr(dataRcvdTime()));
                stringBuilder.append("<br> " + rb.getString("dsp.cp.config.last_sync_time") + " ").append(CasbCommonUtils.convertToDateStr(lastsyncTime()));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Picks one status code by a fixed precedence and returns at the first match: enabled-status
     * problem, regenerated key, version mismatch, setup stage, disk space, agent code, proxy code,
     * sync error, communication age, then missing data, ending in SUCCESS.
     */
    public Long calculateStatusCode() {
        // A non-success enabled status outranks everything else, including version and setup
        // state.
        CasbAdsStatusCodes enabledStatus = WebGatewayUtil.getStatusCode(CPStatus.AGENT_ENABLED_STATUS, webGateway.sourceID());
        if(enabledStatus != null && enabledStatus.severity() != CasbAdsStatusCodesSeverity.SUCCESS) {
            return enabledStatus.id();
        }
        // A stored state that matches no constant gives null here, and the equals calls below then
        // throw.
        WGinitSyncState state = initSync();
        // A regenerated installation key is reported as is, but only after init sync has
        // completed.
        if (webGateway.config().agentStatusCode() != null && state.equals(WGinitSyncState.INIT_SYNC_RESP)
                && webGateway.config().agentStatusCode().longValue() == CasbAdsStatusCodes.AGENT_INSTALLATION_KEY_REGENERATED.id().longValue()) {
            return webGateway.config().agentStatusCode();
        }
        // The mismatch code depends on canSyncContinue: a mismatch that still lets sync continue
        // gives GATEWAY_VERSION_MISMATCH, otherwise the sync-blocked code.
        String versionDiffErrMessage = new CasbGatewayVersion(this.webGateway.version().agentVersion()).getErrorMsg();
        if (versionDiffErrMessage != null) {
            if (new CasbGatewayVersion(this.webGateway.version().agentVersion()).canSyncContinue()) {
                return CasbAdsStatusCodes.GATEWAY_VERSION_MISMATCH.id();
            } else {
                return CasbAdsStatusCodes.GATEWAY_VERSION_MISMATCH_SYNC_BLOCKED.id();
            }
        } else if (state.equals(WGinitSyncState.ADDED)) {
            return CasbAdsStatusCodes.WAITING_FROM_GATEWAY.id();
        } else if (state.equals(WGinitSyncState.INIT_SYNC_REQ)) {
            return CasbAdsStatusCodes.WAITING_TO_GATEWAY.id();
        } else if (state.equals(WGinitSyncState.INIT_SYNC_RESP)) {
            // A completed init sync with a non-zero version response falls through to the runtime
            // checks below.
            if (versionSyncResp() == 0) {
                return CasbAdsStatusCodes.WAITING_FOR_INIT_SYNC.id();
            }
        }
        // From here the gateway is set up; disk space is checked first, then any agent or proxy
        // code that is not the started code is returned directly.
        CasbAdsStatusCodes statusCodeEnum = WebGatewayUtil.getStatusCode(CPStatus.AGENT_DISK_SPACE_STATUS, webGateway.sourceID());
        if (statusCodeEnum != null && statusCodeEnum.severity() != CasbAdsStatusCodesSeverity.SUCCESS) {
            return CasbAdsStatusCodes.DISK_SPACE_LOW.id();
        } else if (webGateway.config().agentStatusCode() != null && webGateway.config().agentStatusCode().longValue() != CasbAdsStatusCodes.AGENT_STARTED.id().longValue()) {
            return webGateway.config().agentStatusCode();
        } else if (webGateway.config().proxyStatusCode() != null && webGateway.config().proxyStatusCode().longValue() != CasbAdsStatusCodes.PROXY_SERVER_STARTED.id().longValue()) {
            return webGateway.config().proxyStatusCode();
        } else {
            // Only when no sync error status is found do communication age and data time decide;
            // for example a last sync 70 minutes ago returns the communication error code even if
            // data was received.
            CasbAdsStatusCodes syncErrorStatus = WebGatewayUtil.getStatusCode(CPStatus.SYNC_STATUS, webGateway.sourceID());
            if (syncErrorStatus != null && syncErrorStatus.severity() != CasbAdsStatusCodesSeverity.SUCCESS) {
                return syncErrorStatus.id();
            } else if ((System.currentTimeMillis() - lastsyncTime()) >= GATEWAY_COMMUNICATION_ERROR_TIME_MILLI) {
                return CasbAdsStatusCodes.GATEWAY_COMMUNICATION_FAILURE_ERROR.id();
            } else if ((System.currentTimeMillis() - lastsyncTime()) >= GATEWAY_COMMUNICATION_WARNING_TIME_MILLI) {
                return CasbAdsStatusCodes.GATEWAY_COMMUNICATION_FAILURE_WARNING.id();
            } else if (dataRcvdTime() == 0) {
                return CasbAdsStatusCodes.WAITING_FOR_HTTP_TRAFFIC.id();
            } else {
                return CasbAdsStatusCodes.SUCCESS.id();
            }
        }
    }

}
