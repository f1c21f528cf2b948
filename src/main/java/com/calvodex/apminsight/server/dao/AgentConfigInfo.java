package com.calvodex.apminsight.server.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration an agent runs with: whether it traces transactions, the response time in
 * seconds from which a transaction is traced, and the agent specific settings by name.
 */
public class AgentConfigInfo {

    private boolean traceEnabled;
    private float traceThreshold;
    private Map<String, Object> agentSpecificConfig = new HashMap<String, Object>();

    private AgentConfigInfo() {
    }

    public AgentConfigInfo(boolean traceEnabled, float traceThreshold, Map<String, Object> agentSpecificConfig) {
        this.traceEnabled = traceEnabled;
        this.traceThreshold = traceThreshold;
        this.agentSpecificConfig = agentSpecificConfig;
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public float getTraceThreshold() {
        return traceThreshold;
    }

    public Map<String, Object> getAgentSpecificConfig() {
        return agentSpecificConfig;
    }
}
