/*
 * Builds the sync payload for one agent. It looks up the agent's file analysis server object and
 * fetches that server's stored info map. It then combines both with collector, schedule, incident,
 * report-profile and business-hour settings pulled from other singleton managers into one JSON
 * object. Each call reads fresh data, and the class keeps no state beyond its lazily created
 * singleton.
 */
package com.calvodex.dsp.fileanalysis.component.sync;

import com.calvodex.dsp.fileanalysis.component.datacollection.CollectorManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.agent.schedule.AgentScheduleManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.dsp.framework.objects.agent.SyncConfiguration;
import com.calvodex.fap.common.server.AgentReportProfileActionEnum;
import com.calvodex.fap.common.server.ServerUtil;
import com.calvodex.fap.common.server.admin.BusinessServerSettings;

import java.util.HashMap;

import org.json.JSONObject;

public class FileAnalysisSyncManager implements SyncConfiguration {

    private static volatile FileAnalysisSyncManager instance = null;

    /**
     * Double-checked locking: the volatile field lets threads that skip the lock see a fully built
     * instance, and the second null check stops two threads that both passed the first check from
     * each creating one.
     */
    public static FileAnalysisSyncManager getInstance() {
        if (instance == null) {
            synchronized (FileAnalysisSyncManager.class) {
                if (instance == null) {
                    instance = new FileAnalysisSyncManager();
                }
            }
        }
        return instance;
    }

    @Override
    public JSONObject getSyncDetails(Long agentID) throws Exception {
        JSONObject jobj = new JSONObject();
        FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisServerObjectFromAgentId(agentID);
        // When no server object matches the agent ID, the method returns an empty JSON object with
        // no error key.
        if (cObj != null) {
            HashMap<String, Object> returnListMap = FileAnalysisServerManager.getServerInfo(cObj.getServerID());
            if (returnListMap != null && cObj != null) {
                JSONObject serverObject = new JSONObject();
                serverObject.put("AGENT_ID", cObj.getAgentID());
                serverObject.put("DOMAIN_ID", returnListMap.get("DOMAIN_ID"));
                serverObject.put("IsFAnEnabled", (Boolean)returnListMap.get("IS_ENABLED"));
                serverObject.put("AGENT_UID", (Long)returnListMap.get("AGENT_UID"));
                // AGENT_UID is written twice, once at the top level and once inside serverInfo.
                jobj.put("AGENT_UID", (Long)returnListMap.get("AGENT_UID"));
                jobj.put("serverInfo", serverObject);
                jobj.put("ConfiguredDrives", ServerUtil.getInstance().listToJSONArray(cObj.getConfiguredDrives()));
                // Collectors are looked up by the server name together with the DOMAIN_ID taken
                // from the server info map.
                jobj.put("CollectorsInfo", CollectorManager.getInstance().getColletorsInfo(cObj.getServerName(), returnListMap.get("DOMAIN_ID")));
                jobj.put("SchedulesInfo", AgentScheduleManager.getInstance().getAgentSchedulesInfo(cObj.getAgentID()));
                jobj.put("IncidentsValue", DspIncidentsHandler.getInstance().getIncidentConfigurationForAgent(2L));
                jobj.put("REPORT_PROFILE_ACTION", AgentReportProfileActionEnum.UPDATE_ALL.ordinal());
                jobj.put("BUSINESS_HOURS_SETTINGS", ServerUtil.getInstance().mapToJSONString(BusinessServerSettings.getBusinessHourSettings()));
            } else {
                jobj.put("error_msg", "Error: Invalid Agent Name");
            }
        }
        return jobj;
    }
}
