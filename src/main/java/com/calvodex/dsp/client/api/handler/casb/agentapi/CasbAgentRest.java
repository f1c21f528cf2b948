/*
 * Handles HTTP calls from gateway agents: installation key checks, registration, pings, version
 * checks, configuration and file sync, analysis data and status reports. Most endpoints parse the
 * request into a name-to-value map and authenticate the agent through validateReq, which checks
 * the enc API key, alias, agent UID and version compatibility before the handler acts on the
 * returned WebGateway. The sync handlers compare the update time the agent reports for each
 * resource with the gateway's version record, then either stream the resource with its new time in
 * a header or answer not-modified. Replies go through sendResponse, which sets an AGENT_VERSION
 * header, and failures go through sendError as a 406 carrying a message. One shared instance is
 * served by a lazy holder, and the class keeps no mutable fields of its own.
 */
package com.calvodex.dsp.client.api.handler.casb.agentapi;

import com.calvodex.dsp.casb.component.common.CasbGatewayVersion;
import com.calvodex.dsp.casb.component.common.CasbSecureParams;
import com.calvodex.dsp.casb.component.config.ck.CKManager;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.config.src.WebGatewayUtil;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CPStatus;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbAnalysisDataType;
import com.calvodex.dsp.casb.constants.enumeration.CasbSyncType;
import com.calvodex.dsp.casb.exception.CasbException;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbHttpUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCasbTempProcessBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpNotificationBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpPolicyBase;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterFileStoreBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterPolicy2FileSyncBase;
import com.calvodex.dsp.framework.zcp.impl.utils.FileStoreManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbAgentRest {

    /**
     * Every outcome below, including authentication failures, is logged at INFO on this shared
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Initialization-on-demand holder: the JVM initializes this nested class, and so creates
     * INSTANCE, once, on the first getInstance call, with no explicit locking.
     */
    private static final class InstanceHolder {
        public static final CasbAgentRest INSTANCE = new CasbAgentRest();
    }

    public static final CasbAgentRest getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * This API is to validate the enc Api key for agent installation only
     */
    public void encApiCheck(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseJsn = new JSONObject();
        // Only looks the gateway up by key, without validateReq, so alias, UID and version are not
        // checked; any exception still answers with IS_ENC_API_KEY_VALID false rather than a 406.
        try {
            Map<String, String> parameters = parseParams(request, null);
            WebGateway gateway = WebGatewayManager.getObjByEncApiKey(parameters.get("encapiKey"));
            if (gateway != null) {
                responseJsn.put("IS_ENC_API_KEY_VALID", true);
            } else {
                responseJsn.put("IS_ENC_API_KEY_VALID", false);
            }
            sendResponse(response, responseJsn, null);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - Install - Exception : ", e);
            responseJsn.put("IS_ENC_API_KEY_VALID", false);
            sendResponse(response, responseJsn, null);
        }
    }

    /**
     * This API is to register the agent.
     */
    public void register(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseJsn = new JSONObject();
        WebGateway gateway = null;
        try {
            Map<String, String> parameters = parseParams(request, null);
            // isRegister is true, so the gateway is found by enc API key and its alias is taken
            // from config; the UID and init-sync checks are skipped, and checkVersion true makes
            // the reported agent version get stored.
            gateway = validateReq(parameters, response, Boolean.TRUE,Boolean.TRUE, Boolean.FALSE);
            responseJsn.put("AGENT_ALIAS", gateway.config().alias());
            // The value returned by register() is what the agent must send back as AGENT_UID on
            // later calls, since validateReq rejects any other UID for non-register requests.
            responseJsn.put("AGENT_UID", gateway.register());
            responseJsn.put("CA_KEY", CasbSecureParams.getCaKey());
            responseJsn.put("CK_KEY", CasbSecureParams.getCkKey());
            ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gateway);
            // A null gateway makes the AGENT_VERSION header carry the server's current version.
            sendResponse(response, responseJsn, null);
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(e.getMessage()));
            sendError(response, e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - register - Exception : ", e);
            sendError(response, e);
        }
    }

    /**
     * The API is to check whether the agent is
     * alive or not and also updating required information to check tcp connection
     */
    public void httpPing(HttpServletRequest request, HttpServletResponse response) {
        // Taken before parsing and validation, so the stored receive time reflects arrival rather
        // than the time spent checking the request.
        Long httpRcvdTime = System.currentTimeMillis();
        try {
            Map<String, String> parameters = parseParams(request, null);
            WebGateway gateway = validateReq(parameters, response, Boolean.FALSE,true, Boolean.FALSE);
            Boolean isTcpPingNeeded = Boolean.parseBoolean(parameters.get("IS_TCP_PING_NEEDED"));
            // A missing or non-numeric HTTP_PING throws NumberFormatException, which the generic
            // catch turns into a 406.
            Long httpPingTime = Long.parseLong(parameters.get("HTTP_PING"));
            String pingPongUniqueKey = parameters.get("PING_KEY");
            // createPing runs only when the agent asks for a TCP check, while httpPing records the
            // HTTP ping on every call and is told whether a TCP ping was requested.
            if (isTcpPingNeeded) {
                gateway.createPing("WG_Agent", httpPingTime, pingPongUniqueKey);
            }
            gateway.httpPing(isTcpPingNeeded, httpRcvdTime, pingPongUniqueKey);
            sendResponse(response, "Ping Received", null);
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(e.getMessage()));
            sendError(response, e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - httpPing - Exception : ", e);
            sendError(response, e);
        }
    }

    public void checkVersion(HttpServletRequest request, HttpServletResponse response) {
        try {
            Map<String, String> parameters = parseParams(request, null);
            // The last flag lets validateReq add the deletion header when the alias is unknown or
            // the gateway is deleted, before the auth exception is thrown.
            WebGateway gateway = validateReq(parameters, response, Boolean.FALSE,true, Boolean.TRUE);
            // Passing the gateway makes sendResponse echo the gateway's stored agent version in
            // AGENT_VERSION when that version can continue syncing.
            sendResponse(response, gateway.version().getModifiedList(parameters), gateway);
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(e.getMessage()));
            sendError(response, e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CasbAgent CheckVersion failed with {0} : {1}", new Object[]{e.getClass().getSimpleName(), e.getMessage()});
            LOGGER.log(Level.INFO, "CasbAgent CheckVersion Request Exception {0}", e);
            sendError(response, e);
        }
    }

    /**
     * This API serves the configuration or file the agent requests for the given sync type
     */
    public void sync(HttpServletRequest request, HttpServletResponse response) {
        CasbSyncType confType = null;
        try {
            Map<String, String> parameters = parseParams(request, null);
            // checkVersion is false, so the stored agent version is not updated here, but an
            // incompatible version still throws from checkVersionCompatible; the last flag allows
            // the deletion header for unknown or deleted agents.
            WebGateway gateway = validateReq(parameters, response, Boolean.FALSE,Boolean.FALSE, Boolean.TRUE);
            confType = CasbSyncType.getType(parameters.get("SYNC_TYPE"));
            LOGGER.log(Level.INFO, "CasbAgent GetConf for : {0}", new Object[]{confType});
            // Switching on an enum reference throws NullPointerException when getType yields null,
            // which the generic catch reports as a 406.
            switch (confType) {
                case GENERAL:
                    requestGeneralConf(gateway, parameters, response);
                    break;
                case CA_CONF:
                    requestCAConf(gateway, parameters, response);
                    break;
                case CA_FILE:
                    requestCAFile(gateway, parameters, response);
                    break;
                case CK:
                    requestCK(gateway, parameters, response);
                    break;
                case AA:
                    requestAA(gateway, parameters, response);
                    break;
                case AB:
                    requestAB(gateway, parameters, response);
                    break;
                case POLICY_1:
                    requestPolicy1File(gateway, parameters, response);
                    break;
                case POLICY_2:
                    requestPolicy2File(gateway, parameters, response);
                    break;
                default:
                    break;
            }
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(e.getMessage()));
            sendError(response, e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CasbAgent GetConf {0} failed with {1} : {2}", new Object[]{confType, e.getClass().getSimpleName(), e.getMessage()});
            LOGGER.log(Level.INFO, "CasbAgent GetConf Request Exception {0}", e);
            sendError(response, e);
        }
    }

    /**
     * Unlike the file sync types, no update time from the agent is compared: the full general
     * configuration is built and sent on every request. Request and response moments are both
     * recorded in sync status, and any failure is stored as the sync message and rethrown so
     * sync() logs it and answers 406.
     */
    public void requestGeneralConf(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        try {
            gateway.syncStatus().updateConfSyncReq();
            // Headers have to be added before sendResponse writes the body, or they would not
            // reach the agent.
            httpResponse.addHeader("GENERAL_CONF_UPDATE_TIME", gateway.version().generalConfUpdateTime().toString());
            JSONObject responseJsn = gateway.getGeneralConf();
            gateway.syncStatus().updateConfSyncResp();
            sendResponse(httpResponse, responseJsn, null);
        } catch (Exception e) {
            gateway.syncStatus().updateMsg(e.getMessage());
            throw e;
        }
    }

    /**
     * Records only the request side of the CA sync; the response side is recorded by requestCAFile
     * after the keystore file has been streamed.
     */
    public void requestCAConf(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        try {
            gateway.syncStatus().updateCASyncReq();
            httpResponse.addHeader("CA_UPDATE_TIME", gateway.version().caUpdateTime().toString());
            JSONObject responseJsn = gateway.getCAConf();
            sendResponse(httpResponse, responseJsn, null);
        } catch (Exception e) {
            gateway.syncStatus().updateMsg(e.getMessage());
            throw e;
        }
    }

    /**
     * Streams the CA keystore only when the agent's CA_UPDATE_TIME differs from the gateway's.
     * Example: agent 100 and gateway 100 gives not-modified, while agent 100 and gateway 120 sends
     * the file. Unlike the other file types, it sets no update-time header and records no request
     * moment.
     */
    public void requestCAFile(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        // A missing or non-numeric parameter throws NumberFormatException, which sync() reports as
        // a 406; the same holds for every update-time parsing below.
        Long caUpdateTime = Long.parseLong(parameters.get("CA_UPDATE_TIME"));
        if (caUpdateTime.longValue() != gateway.version().caUpdateTime().longValue()) {
            String fileName = gateway.getCAKeystoreFileName();
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            // The keystore is read from the keystore folder, with the full key being that folder
            // followed by the gateway's file name.
            CasbHttpUtils.sendFileInResponse(fileStore.getInputStream(CasbPath.keyStore, CasbPath.keyStore + fileName), fileName, null, httpResponse);
            gateway.syncStatus().updateCASyncResp();
        } else {
            CasbHttpUtils.sendNotModifiedResponse(httpResponse);
        }
    }

    /**
     * Same pattern as the CA file: the request is recorded first, and any difference in update
     * time, including an agent that is ahead, triggers a resend rather than only an older agent
     * time.
     */
    public void requestCK(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        gateway.syncStatus().updateCKSyncReq();
        Long ckUpdateTime = Long.parseLong(parameters.get("CK_UPDATE_TIME"));
        if (ckUpdateTime.longValue() != gateway.version().ckUpdateTime().longValue()) {
            httpResponse.addHeader("CK_UPDATE_TIME", gateway.version().ckUpdateTime().toString());
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            // The CK keystore location comes from CKManager, while the agent always receives it
            // under the fixed name CasbPath.ck_ks_name.
            CasbHttpUtils.sendFileInResponse(fileStore.getInputStream(CKManager.getCkKsPath(), CKManager.getCkKsFromFS()), CasbPath.ck_ks_name, null, httpResponse);
            gateway.syncStatus().updateCKSyncResp();
        } else {
            CasbHttpUtils.sendNotModifiedResponse(httpResponse);
        }
    }

    /**
     * Sends the authorized-services store zipped when the agent's AA_UPDATE_TIME differs from the
     * gateway's, with the new time in a header so the agent can send it next time.
     */
    public void requestAA(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        gateway.syncStatus().updateAASyncReq();
        Long aaUpdateTime = Long.parseLong(parameters.get("AA_UPDATE_TIME"));
        if (aaUpdateTime.longValue() != gateway.version().aaUpdateTime().longValue()) {
            httpResponse.addHeader("AA_UPDATE_TIME", gateway.version().aaUpdateTime().toString());
            // The stored file is versioned by update time; for example, time 42 reads
            // CASBAuthorizedServices_42.mapdb, while the zip entry uses a fixed name, so the
            // agent-side name never changes.
            String fileName = "CASBAuthorizedServices_" + gateway.version().aaUpdateTime() + ".mapdb";
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            CasbHttpUtils.sendFileinResponseAsZip(fileStore.getInputStream(CasbPath.appServicesMapDb, CasbPath.appServicesMapDb + fileName), "CASBAPPAUTHORIZEDSERVICES.mapdb", null, httpResponse);
            gateway.syncStatus().updateAASyncResp();
        } else {
            CasbHttpUtils.sendNotModifiedResponse(httpResponse);
        }
    }

    /**
     * Mirrors requestAA for the banned-services store: same time comparison and header, and a
     * fixed name for the zipped file.
     */
    public void requestAB(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        gateway.syncStatus().updateABSyncReq();
        Long abUpdateTime = Long.parseLong(parameters.get("AB_UPDATE_TIME"));
        if (abUpdateTime.longValue() != gateway.version().abUpdateTime().longValue()) {
            httpResponse.addHeader("AB_UPDATE_TIME", gateway.version().abUpdateTime().toString());
            String fileName = "CASBBannedServices_" + gateway.version().abUpdateTime() + ".mapdb";
            AdapterFileStoreBase fileStore = FileStoreManager.getFileStore();
            CasbHttpUtils.sendFileinResponseAsZip(fileStore.getInputStream(CasbPath.appServicesMapDb, CasbPath.appServicesMapDb + fileName), "CASBAPPBANNEDSERVICES.mapdb", null, httpResponse);
            gateway.syncStatus().updateABSyncResp();
        } else {
            CasbHttpUtils.sendNotModifiedResponse(httpResponse);
        }
    }

    /**
     * Policy 1 is not read from the file store: the policy adapter builds it fresh with createXml,
     * and it is sent as JSON text only when the agent's time differs from the gateway's.
     */
    public void requestPolicy1File(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        gateway.syncStatus().updatePolicy1SyncReq();
        Long policy1UpdateTime = Long.parseLong(parameters.get("POLICY_1_UPDATE_TIME"));
        if (policy1UpdateTime.longValue() != gateway.version().policy1UpdateTime().longValue()) {
            httpResponse.addHeader("POLICY_1_UPDATE_TIME", gateway.version().policy1UpdateTime().toString());
            JSONObject responseJsn = ((AdapterCpPolicyBase)ImplSwitcher.getInstance(AdapterCpPolicyBase.class)).createXml();
            sendResponse(httpResponse, responseJsn, null);
            gateway.syncStatus().updatePolicy1SyncResp();
        } else {
            CasbHttpUtils.sendNotModifiedResponse(httpResponse);
        }
    }

    /**
     * Policy 2 is written straight into the response as a zip by its adapter, after the
     * update-time header is added; the response moment is recorded only once that call returns.
     */
    public void requestPolicy2File(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        gateway.syncStatus().updatePolicy2SyncReq();
        Long policy2UpdateTime = Long.parseLong(parameters.get("POLICY_2_UPDATE_TIME"));
        if (policy2UpdateTime.longValue() != gateway.version().policy2UpdateTime().longValue()) {
            httpResponse.addHeader("POLICY_2_UPDATE_TIME", gateway.version().policy2UpdateTime().toString());
            ((AdapterPolicy2FileSyncBase)ImplSwitcher.getInstance(AdapterPolicy2FileSyncBase.class)).sendPolicy2AsZipFile(httpResponse);
            gateway.syncStatus().updatePolicy2SyncResp();
        } else {
            CasbHttpUtils.sendNotModifiedResponse(httpResponse);
        }
    }

    /**
     * This API is to match the version and trigger sync if needed
     */
    public void matchVersion(HttpServletRequest request, HttpServletResponse response) {
        // RESTART_SYNC is set to true first and set to false only after the agent config and
        // version matching succeed, so a failure in between sends the JSON with RESTART_SYNC true
        // as the 406 message.
        JSONObject responseJsn = new JSONObject();
        try {
            Map<String, String> parameters = parseParams(request, null);
            WebGateway gateway = validateReq(parameters, response, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            gateway.syncStatus().updateVersionSyncReq();
            responseJsn.put("RESTART_SYNC", Boolean.TRUE);
            gateway.setAgentConfig(parameters);
            gateway.version().matchVersion(parameters);
            responseJsn.put("RESTART_SYNC", Boolean.FALSE);
            gateway.syncStatus().updateVersionSyncResp();
            ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gateway);
            sendResponse(response, responseJsn, null);
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(e.getMessage()));
            sendError(response, e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CasbAgent matchVersion failed with {0} : {1}", new Object[]{e.getClass().getSimpleName(), e.getMessage()});
            LOGGER.log(Level.INFO, "CasbAgent matchVersion Request Exception {0}", e);
            // Sends the JSON text rather than the exception message; if validation failed before
            // any put, the message is just an empty JSON object.
            sendError(response, responseJsn);
        }
    }

    /**
     * This API is to get the Request data with analysis type
     */
    public void analysisData(HttpServletRequest request, HttpServletResponse response) {
        // Only PROCESS_MEMORY is handled; any other type throws, and the catch answers with a 406
        // naming the type.
        CasbAnalysisDataType analysisDataType = null;
        try {
            Map<String, String> parameters = parseParams(request, null);
            WebGateway gateway = validateReq(parameters, response, Boolean.FALSE,Boolean.FALSE, Boolean.FALSE);
            analysisDataType = CasbAnalysisDataType.getType(parameters.get("ANALYSIS_DATA_TYPE"));
            LOGGER.log(Level.INFO, "CasbAgent AnalysisData for : {0}", new Object[]{analysisDataType});
            switch (analysisDataType) {
                case PROCESS_MEMORY:
                    memoryDetail(gateway, parameters, response);
                    // After the memory update succeeds, response(true) writes the "Data recieved"
                    // acknowledgement.
                    response(response, Boolean.TRUE);
                    break;
                default:
                    throw new Exception("CasbAgent AnalysisData : " + analysisDataType + " : Handling Missing");
            }
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(e.getMessage()));
            sendError(response, e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "CasbAgent AnalysisData : {0} : failed with {1} : {2}", new Object[]{analysisDataType, e.getClass().getSimpleName(), e.getMessage()});
            LOGGER.log(Level.INFO, "CasbAgent AnalysisData Request Exception {0}", e);
            sendError(response, e);
        }
    }

    /**
     * The parameter named PROCESS_MEMORY holds JSON text; malformed text makes the JSONObject
     * constructor throw, which analysisData reports as a 406.
     */
    public void memoryDetail(WebGateway gateway, Map<String, String> parameters, HttpServletResponse httpResponse) throws Exception {
        String processMemoryStr = parameters.get(CasbAnalysisDataType.PROCESS_MEMORY.name());
        JSONObject processMemoryJsn = new JSONObject(processMemoryStr);
        gateway.updateMemoryUsage(processMemoryJsn);
    }
    
    /**
     * No validateReq runs here: authentication and the reply are left entirely to the temp-process
     * adapter.
     */
    public void proxyData(HttpServletRequest request, HttpServletResponse response) {
    	((AdapterCasbTempProcessBase)ImplSwitcher.getInstance(AdapterCasbTempProcessBase.class)).processProxyData(request, response);
    }

    /**
     * With params null, every request parameter is copied; otherwise only the listed names are
     * kept. Example: params [A] and a request A=1&B=2 gives {A=1}. For a repeated name,
     * getParameter yields only the first value. Every caller here passes null.
     */
    public static Map<String, String> parseParams(HttpServletRequest request, List<String> params) {
        Map<String, String> paramMap = new HashMap<String, String>();
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String name = parameterNames.nextElement();
            if (params != null && !params.contains(name)) {
                continue;
            }
            String value = request.getParameter(name);
            paramMap.put(name, value);
        }
        return paramMap;
    }

    /**
     * Compatibility is always enforced, while checkVersion decides whether the reported version is
     * stored and reported. When checkVersion is set, a version that differs from the stored one is
     * written and status persisted, a mismatch error message picks between the mismatch and
     * sync-blocked log codes, and the mismatch notification is refreshed. An incompatible version
     * then throws with the expected and received versions.
     */
    private static void checkVersionCompatible(String agent_version,WebGateway gateway,Boolean checkVersion ,String errText) throws Exception {
        // Agents that send no AGENT_VERSION are treated as version 1.0.0.0.
        agent_version = agent_version == null ? "1.0.0.0" : agent_version;
        Boolean isCompatible = new CasbGatewayVersion(agent_version).canSyncContinue();

        if(checkVersion) {
            if (gateway.version().agentVersion() == null || !gateway.version().agentVersion().equals(agent_version)) {
                gateway.updateGatewayServer("DspWgVersion", new String[]{"AGENT_VERSION"}, new Object[]{agent_version});
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gateway);
            }
            // The error message is computed from the gateway's stored version, read after the
            // possible update above.
            String versionDiffErrMessage = new CasbGatewayVersion(gateway.version().agentVersion()).getErrorMsg();
            if (versionDiffErrMessage != null) {
                if(isCompatible) {
                    ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(gateway,CasbAdsStatusCodes.GATEWAY_VERSION_MISMATCH.id());
                }else{
                    ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(gateway,CasbAdsStatusCodes.GATEWAY_VERSION_MISMATCH_SYNC_BLOCKED.id());
                }
            }
            ((AdapterCpNotificationBase)ImplSwitcher.getInstance(AdapterCpNotificationBase.class)).refreshCPNotification(CasbAdsStatusCodes.GATEWAY_VERSION_MISMATCH.id(), gateway);
        }
        if( ! isCompatible ){
            throw new Exception(errText +" :: ( Version Not Compatible ) :: Expected - "+ CasbGatewayVersion.latestVersion() +" : Agent Version - "+agent_version);
        }
    }


    /**
     * Non-register calls look the gateway up by AGENT_ALIAS; register calls look it up by enc API
     * key and take the alias from its config. An unknown or deleted gateway ends in
     * CasbAgentAuthException. A found gateway must match the enc API key exactly and pass the
     * version check, and for non-register calls it must also have finished initial sync and match
     * AGENT_UID. The gateway is returned only when all of these pass.
     */
    public static WebGateway validateReq(Map<String, String> parameters, HttpServletResponse response, boolean isRegister,boolean checkVersion, boolean isAgentDeletionAlloewd) throws Exception {
        String encApiKey = parameters.get("encapiKey");
        String agentAlias = parameters.get("AGENT_ALIAS");
        WebGateway gateway = null;
        if (isRegister) {
            gateway = WebGatewayManager.getObjByEncApiKey(encApiKey);
            if (gateway != null) {
                agentAlias = gateway.config().alias();
            }
        } else {
            gateway = WebGatewayManager.getWebGatewayObjectByAlias(agentAlias);
        }
        if (gateway != null && !gateway.isDeleted()) {
            String errText = "Invalid Request from Agent : " + agentAlias;
            // Checked before the version check, so a key mismatch throws
            // CasbAgentEncApiMismatchException before any version is stored.
            if (!gateway.config().encApiKey().equals(encApiKey)) {
                throw new CasbException.CasbAgentEncApiMismatchException(agentAlias,encApiKey);
            }
            String agent_version = parameters.get("AGENT_VERSION");
            checkVersionCompatible( agent_version, gateway,checkVersion,errText );
            // Until initial sync has succeeded, every non-register call is rejected, so a newly
            // registered agent can only complete the calls that set that flag.
            if (!isRegister && !gateway.syncStatus().isInitSyncSucceded()) {
                throw new Exception(errText + "Agent Not Registered");
            }
            if(!isRegister) {
                    // A missing AGENT_UID throws NumberFormatException, which callers report
                    // through their generic 406 path.
                    Long agentUid = Long.parseLong(parameters.get("AGENT_UID"));
                    if(agentUid.longValue() != gateway.config().agentUID().longValue()){
                        throw new Exception(errText+ " :: ( Agent UID Mismatch) : Recieved Agent UID - "+ agentUid);
                    }
            }
            return gateway;
        }

        // Only checkVersion and sync pass true for isAgentDeletionAlloewd, so only they add the
        // deletion header to the rejection.
        if(isAgentDeletionAlloewd) CasbHttpUtils.deleteHeader(response);
        throw new CasbException.CasbAgentAuthException(encApiKey);
    }

    public void versionMismatchCheck(HttpServletRequest request, HttpServletResponse response){
        try {
            Map<String, String> parameters = parseParams(request, null);
            String alias = parameters.get("AGENT_NAME");
            WebGateway gateway = WebGatewayManager.getWebGatewayObjectByAlias(alias);
            String agent_version = parameters.get("VERSION_NUM");
            checkVersionCompatible(agent_version,gateway,Boolean.TRUE,"Invalid Request from Agent : " + alias);
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Casb - versionMismatchCheck - Exception : ", e);
            sendError(response, e);
        }
    }
    
    /**
     * Each of the four status parameters is optional and handled on its own, in this order: disk
     * space, sync, agent and proxy. For each one that is present, the code is stored, status is
     * persisted and a server log entry is written. A non-numeric value throws
     * NumberFormatException, which is reported as a 406, and codes already applied before it stay
     * applied.
     */
    public void updateGatewayStatus(HttpServletRequest request, HttpServletResponse response) {
        try {
            Map<String, String> parameters = parseParams(request, null);
            WebGateway gateway = validateReq(parameters, response, Boolean.FALSE,Boolean.TRUE, Boolean.FALSE);
            String agent_status = parameters.get("AGENT_STATUS");
            String proxy_status = parameters.get("PROXY_STATUS");
            String disk_space_low_status = parameters.get("DISK_SPACE_LOW_STATUS");
            if(disk_space_low_status!=null){
                Long disk_space_status_long = Long.parseLong(disk_space_low_status);
                WebGatewayUtil.updateStatusCode(CPStatus.AGENT_DISK_SPACE_STATUS,disk_space_status_long,gateway.sourceID());
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gateway);
                ((AdapterCpNotificationBase)ImplSwitcher.getInstance(AdapterCpNotificationBase.class)).refreshCPNotification(disk_space_status_long, gateway);
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(gateway, disk_space_status_long);
            }
            String syncErrorStatus = parameters.get("SYNC_STATUS");
            if(syncErrorStatus!=null){
                WebGatewayUtil.updateStatusCode(CPStatus.SYNC_STATUS,Long.parseLong(syncErrorStatus),gateway.sourceID());
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gateway);
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(gateway,Long.parseLong(syncErrorStatus));
            }
            if(agent_status!=null){
                Long agent_status_long = Long.parseLong(agent_status);
                // Storing AGENT_STOPPED is skipped only when the stored code is
                // AGENT_TCP_PORT_UNAVAILABLE, which keeps that code. Example: stored
                // TCP_PORT_UNAVAILABLE and incoming AGENT_STOPPED makes all three tests false, so
                // nothing is stored, though status, notification and log still run below.
                if( gateway.config().agentStatusCode()==null || !gateway.config().agentStatusCode().equals(CasbAdsStatusCodes.AGENT_TCP_PORT_UNAVAILABLE.id()) || !agent_status_long.equals(CasbAdsStatusCodes.AGENT_STOPPED.id())) {
                    gateway.updateGatewayServer("DspWgServerConfig", new String[]{"AGENT_STATUS_CODE"}, new Object[]{agent_status_long});
                }
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gateway);
                ((AdapterCpNotificationBase)ImplSwitcher.getInstance(AdapterCpNotificationBase.class)).refreshCPNotification(agent_status_long, gateway);
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(gateway, agent_status_long);
            }
            if(proxy_status!=null){
                Long proxy_status_long = Long.parseLong(proxy_status);
                gateway.updateGatewayServer("DspWgServerConfig", new String[]{"PROXY_STATUS_CODE"}, new Object[]{proxy_status_long});
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gateway);
                ((AdapterCpServerUtilsBase)ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(gateway, proxy_status_long);
            }
        } catch (CasbException.CasbAgentAuthException | CasbException.CasbAgentEncApiMismatchException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(e.getMessage()));
            sendError(response, e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - updateGatewayStatus - Exception : ", e);
            sendError(response, e);
        }
    }

    /**
     * A true status acknowledges with "Data recieved" and the server's current version header;
     * false sends a 406 with an empty message.
     */
    public static void response(HttpServletResponse response, boolean status) {
        if (status) {
            sendResponse(response, "Data recieved", null);
        } else {
            sendError(response);
        }
    }

    /**
     * The AGENT_VERSION header echoes the gateway's stored agent version only when a gateway is
     * given and that version can continue syncing; otherwise it carries the server's current
     * version. The body is response.toString(), so a JSONObject goes out as JSON text and a String
     * as it is.
     */
    public static void sendResponse(HttpServletResponse httpResponse, Object response, WebGateway gateway) {
        if( gateway!=null && new CasbGatewayVersion(gateway.version().agentVersion()).canSyncContinue()){
            httpResponse.addHeader("AGENT_VERSION",gateway.version().agentVersion());
        }
        else{
            httpResponse.addHeader("AGENT_VERSION",CasbGatewayVersion.getCurrentVersion());
        }
        CasbCommonRest.getInstance().sendResponse(httpResponse, response.toString());
    }

    public static void sendError(HttpServletResponse httpResponse) {
        sendError(httpResponse, "");
    }

    public static void sendError(HttpServletResponse httpResponse, Exception ex) {
        // A null message is replaced so that the toString call in the Object overload never sees
        // null.
        String msg = ex.getMessage() == null ? "Un-Expected Error" : ex.getMessage();
        sendError(httpResponse, msg);
    }

    /**
     * Every error is a 406 carrying the server's current version header. An IOException from
     * sendError is only logged, so in that case the agent may get no error reply.
     */
    public static void sendError(HttpServletResponse httpResponse, Object msg) {
        try {
            httpResponse.addHeader("AGENT_VERSION",CasbGatewayVersion.getCurrentVersion());
            // 406 Not Acceptable
            httpResponse.sendError(406, msg.toString());
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Casb - unable to send error response - Exception : ", e);
        }
    }



}
