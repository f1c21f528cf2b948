package com.zoho.log360.agent.threat;

/**
 * The agent's name for the threat analytics constants: the charset of the intermediate files and
 * the URIs derived from the threat access key. The logic lives in
 * com.calvodex.ela.server.threat.action.ThreatAnalyticsAgentConstants, which already locks on this
 * class; the static members are reached through this name.
 */
public class ThreatAnalyticsAgentConstants extends com.calvodex.ela.server.threat.action.ThreatAnalyticsAgentConstants {
}
