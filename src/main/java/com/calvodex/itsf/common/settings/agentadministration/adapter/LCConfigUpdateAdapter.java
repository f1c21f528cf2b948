/*
 * Single hook that receives an agent's configuration JSONObject for processing.
 */
package com.calvodex.itsf.common.settings.agentadministration.adapter;

import org.json.JSONObject;

public interface LCConfigUpdateAdapter 
{
	public void processAgentConfiguration(JSONObject agentObject);
}
