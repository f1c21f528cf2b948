/*
 * Contract for threat-analytics actions, each taking a JSON request and returning a JSON result:
 * fetching analysis data, configuring an analytics server and reading its configuration.
 */
package com.calvodex.itsf.common.threat.analytics;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

public interface ThreatAnalyticsActionInterface {

	JSONObject getThreatAnalysisData(JSONObject requestInfo) throws BaseStatusCode;

	JSONObject configureThreatAnalyticsServer(JSONObject request) throws Exception;
	
	JSONObject getThreatAnalyticsServerConfigData(JSONObject request) throws BaseStatusCode;

}
