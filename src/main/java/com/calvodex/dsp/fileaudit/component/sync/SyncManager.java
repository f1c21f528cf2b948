/*
 * A stateless singleton, reached through the SyncConfiguration interface, that builds the JSON
 * configuration payloads for agents. getSyncDetails asks the server's audit object for a full sync
 * with all five sections requested. The two getSyncDetailsForNonConfiguredServer overloads build
 * disabled, empty payloads without touching any audit object. One has every section plus an error
 * message, and the other holds only the sections a sync request asks for.
 */
package com.calvodex.dsp.fileaudit.component.sync;

import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditConfigurationSyncQuery;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.objects.agent.SyncConfiguration;
import com.calvodex.fap.common.server.AgentReportProfileActionEnum;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager implements SyncConfiguration {

    private static volatile SyncManager instance = null;

    public static SyncManager getInstance() {
        if (instance == null) {
            synchronized (SyncManager.class) {
                if (instance == null) {
                    instance = new SyncManager();
                }
            }
        }
        return instance;
    }

    @Override
    public JSONObject getSyncDetails(Long serverID) throws Exception {
        // The looked-up object is used without a null check, so the server id must already be
        // configured.
        AuditServerObject auditObject = FileServerManager.getInstance().getAuditComputerObject(serverID);
        // All five section flags are set, so the audit object is asked for the complete
        // configuration.
        AuditConfigurationSyncQuery query = AuditConfigurationSyncQuery.builder(serverID).alertProfile(Boolean.TRUE).
                auditProfile(Boolean.TRUE).excludeConfiguration(Boolean.TRUE).shareList(Boolean.TRUE).serverInfo(Boolean.TRUE).build();
        return auditObject.getSyncConfiguration(query);
    }

    /**
     * Every section key is present with an empty array, serverInfo is marked not enabled, and the
     * profile action is DISABLE; the caller's message is carried in fileaudit_error_msg.
     */
    public JSONObject getSyncDetailsForNonConfiguredServer(String errorMsg) throws Exception {
        JSONObject serverInfo = new JSONObject();
        serverInfo.put("IS_ENABLED",Boolean.FALSE);
        serverInfo.put("ReportInfo",new JSONArray());
        JSONObject fileAuditOverAllSync = new JSONObject();
        fileAuditOverAllSync.put("ALL_CONFIGURED_SHARES", new JSONArray());
        fileAuditOverAllSync.put("serverInfo",serverInfo);
        fileAuditOverAllSync.put("clusterConf",new JSONArray());
        fileAuditOverAllSync.put("alertProfiles",new JSONArray());
        // The enum's ordinal is sent, so the number depends on the declaration order of
        // AgentReportProfileActionEnum.
        fileAuditOverAllSync.put("REPORT_PROFILE_ACTION",AgentReportProfileActionEnum.DISABLE.ordinal());
        fileAuditOverAllSync.put("auditProfiles",new JSONArray());
        fileAuditOverAllSync.put("EXCLUDE_CONFIGURATION",new JSONArray());
        fileAuditOverAllSync.put("fileaudit_error_msg", errorMsg);
        return fileAuditOverAllSync;
    }

    /**
     * Adds keys only for the flags set in the request; with only shareList set, the result is
     * {"ALL_CONFIGURED_SHARES": []}, and with no flags set it is an empty object.
     */
    public JSONObject getSyncDetailsForNonConfiguredServer(AuditConfigurationSyncQuery syncInfo) throws Exception {
        JSONObject syncDetails = new JSONObject();
        if(syncInfo.getAuditProfile()){
            syncDetails.put("auditProfiles",new JSONArray());          
            syncDetails.put("REPORT_PROFILE_ACTION",AgentReportProfileActionEnum.DISABLE.ordinal());
        }
        if(syncInfo.getAlertProfile()){
            syncDetails.put("alertProfiles",new JSONArray());
            // Either profile flag writes the same DISABLE action, so setting both flags still
            // yields one key with one value.
            syncDetails.put("REPORT_PROFILE_ACTION",AgentReportProfileActionEnum.DISABLE.ordinal());
        }
        if(syncInfo.getExcludeConfiguration()){
             syncDetails.put("EXCLUDE_CONFIGURATION",new JSONArray());
        }
        if(syncInfo.getServerInfo()){
            JSONObject serverInfo = new JSONObject();
            serverInfo.put("IS_ENABLED",Boolean.FALSE);
            serverInfo.put("ReportInfo",new JSONArray());
            syncDetails.put("serverInfo",serverInfo);
        }
        if(syncInfo.getShareList()){
             syncDetails.put("ALL_CONFIGURED_SHARES", new JSONArray());
        }
        return syncDetails;
    }

}
