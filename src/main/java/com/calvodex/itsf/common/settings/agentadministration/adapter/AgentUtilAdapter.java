/*
 * Declares the platform hooks that supply Windows and Linux agent version strings, keystore and
 * configuration-name data through a caller's JSONArray, per-collector syslog eligibility and a
 * regex timeout.
 */
package com.calvodex.itsf.common.settings.agentadministration.adapter;

import org.json.JSONArray;

public interface AgentUtilAdapter
{
	public String getNewWinAgentBaseVersion();

	public String getNewLinAgentBaseVersion();

	public String getWinAgentVersion();

	public String getLinAgentVersion();

	public String getWinAgentMinSupportedVersion();

	public void getKeyStorePassword(JSONArray result);
	
	public void getAdditionalConfigNames(JSONArray result);

	public boolean canSendSyslogDetails(Long collectorId);

	public String getCustomRegexMatchTimeout();
	
}
