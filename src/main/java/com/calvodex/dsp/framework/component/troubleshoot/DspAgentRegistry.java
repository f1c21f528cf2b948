/*
 * Troubleshoot that reports an agent's registry information. It looks the agent up by the
 * request's AGENT_ID and asks for agent info with the "registry" flag set. A request without
 * AGENT_ID is rejected, and troubleshoot always throws.
 */
package com.calvodex.dsp.framework.component.troubleshoot;

import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;

import org.json.JSONObject;

public final class DspAgentRegistry implements DspTroubleshoot {

    @Override
    public JSONObject getCurrentState(JSONObject data) throws Exception {
        if (!data.has("AGENT_ID")) {
            throw new Exception("Agent ID must need for troubleshooting agent");
        }
        Long agentID = data.getLong("AGENT_ID");
        AgentObject obj = AgentManager.getInstance().getAgentObject(agentID);
        JSONObject searchobj = new JSONObject();
        searchobj.put("registry", Boolean.TRUE);
        JSONObject result = obj.getAgentInfo(searchobj);
        return result;
    }

    @Override
    public JSONObject troubleshoot(JSONObject data) throws Exception {
        throw new Exception("Troubleshoot not implemented");
    }

}
