/*
 * Supplies agent troubleshooting behind the DspTroubleshoot interface; both entry points reject
 * input that lacks AGENT_ID by throwing. getCurrentState asks the agent object for its info using
 * a health query built from the agent ID, and troubleshoot first refreshes the agent's registry
 * data and driver status. getAgentStatus turns the agent's numeric status into a JSON object
 * holding a readable name and a Status code.
 */
package com.calvodex.dsp.fileaudit.objects.troubleshoot;

import com.calvodex.dsp.fileaudit.objects.search.query.AuditAgentHealthQuery;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.troubleshoot.DspTroubleshoot;
import com.calvodex.dsp.framework.objects.agent.AgentObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditAgentTroubleshoot implements DspTroubleshoot {
    
    /**
     * Keys of the JSON object built by getAgentStatus: the readable check name and its Status
     * code.
     */
    private static final String TROUBLESHOOT_NAME = "name"; // NO I18N
    private static final String RESULT = "result"; // NO I18N
    
    /**
     * Numeric result codes 1, 2 and 3 stored under RESULT.
     */
    private static class Status{
        private static final Integer SUCCESS = 1;
        private static final Integer WARNING = 2;
        private static final Integer FAILURE = 3;
    }

    @Override
    public JSONObject getCurrentState(JSONObject data) throws Exception {
        if (!data.has("AGENT_ID")) {
            throw new Exception("Agent ID must need for troubleshooting agent");
        }
        Long agentID = data.getLong("AGENT_ID");
        AgentObject obj = AgentManager.getInstance().getAgentObject(agentID);
        // Asks for general, schedule and detailed sync information, with the troubleshoot flag set
        // to false.
        AuditAgentHealthQuery query = AuditAgentHealthQuery.builder(agentID).collectGeneralInfo(true).collectScheduleInfo(true)
                .collectDetailedSyncInfo(true).troubleshoot(false).build();
        JSONObject result = obj.getAgentInfo(query.getAsJSON());
        return result;
    }

    @Override
    public JSONObject troubleshoot(JSONObject data) throws Exception {
        if (!data.has("AGENT_ID")) {
            throw new Exception("Agent ID must need for troubleshooting agent");
        }
        JSONObject result = new JSONObject();
        JSONArray resultList = new JSONArray();
        Long agentID = data.getLong("AGENT_ID");
        AgentObject obj = AgentManager.getInstance().getAgentObject(agentID);
        // Reloads the agent's registry data and then its driver status on the agent object looked
        // up just above.
        obj.refreshRegEditData();
        obj.updateAgentDriverStatus();
              
        JSONObject troubleShootDetails = new JSONObject();
        
        return result;
    }
    
    private JSONObject getAgentStatus(Long agentID) throws Exception{
        AgentObject obj = AgentManager.getInstance().getAgentObject(agentID);
        
        JSONObject troubleShootDetails = new JSONObject();
        // The status arrives as a string and is parsed to compare against the AgentAndDriverStatus
        // values; a non-numeric string throws NumberFormatException.
        Integer agentStatus = Integer.parseInt(obj.getAgentStatus());
        // The running case also needs the installed flag; a running status on an agent not marked
        // installed falls through to the later checks.
        if (obj.getIsAgentInstalled() && agentStatus.equals(AgentAndDriverStatus.AGENT_RUNNING.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "Agent is running");
            troubleShootDetails.put(RESULT, Status.SUCCESS);
        } else if (agentStatus.equals(AgentAndDriverStatus.AGENT_STARTING.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "Agent service is starting");
            troubleShootDetails.put(RESULT, Status.WARNING);
        } else if (agentStatus.equals(AgentAndDriverStatus.AGENT_INSTALLING.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "Agent service is installing");
            troubleShootDetails.put(RESULT, Status.WARNING);
        } else if (agentStatus.equals(AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "Agent is not installed");
            troubleShootDetails.put(RESULT, Status.FAILURE);
        } else if (agentStatus.equals(AgentAndDriverStatus.AGENT_STOPPED.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "Agent is not running");
            troubleShootDetails.put(RESULT, Status.FAILURE);
        } else if (agentStatus.equals(AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "Agent is not installed");
            troubleShootDetails.put(RESULT, Status.SUCCESS);
        } else if (agentStatus.equals(AgentAndDriverStatus.RPC_UNAVAILABLE.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "RPC Server is unavailable");
            troubleShootDetails.put(RESULT, Status.SUCCESS);
        } else if (!obj.getIsAgentInstalled() && agentStatus.equals(AgentAndDriverStatus.ACCESS_DENIED.toValue())) {
            troubleShootDetails.put(TROUBLESHOOT_NAME, "Access denied. Configured user account doesn't have sufficent privileges");
            troubleShootDetails.put(RESULT, Status.SUCCESS);
        }
        return troubleShootDetails;
        
    }
    
}
