/*
 * Supplies the agent administration adapter with fixed agent version strings and with server-side
 * settings. The version getters return constants. The other methods append name/value JSON objects
 * to arrays the caller owns, read SystemConfigurations, or compare a collector ID with the default
 * native collector.
 */
package com.calvodex.ela.server.logcollection.logcollector.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.security.server.EventlogpersUtil;
import com.calvodex.itsf.common.settings.agentadministration.adapter.AgentUtilAdapter;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPAgentUtilImpl implements AgentUtilAdapter {
	@Override
	public  String getNewWinAgentBaseVersion(){
		return "6.2"; //NO I18N
	}
	@Override
	public  String getNewLinAgentBaseVersion(){
		return "2.4"; //NO I18N
	}
	@Override
	public  String getWinAgentVersion(){
		return "6.2"; //NO I18N
	}
	@Override
	public  String getLinAgentVersion(){
		return "2.4"; //NO I18N
	}
	@Override
	public  String getWinAgentMinSupportedVersion(){
		return "5.8"; //NO I18N
	}

	@Override
	public void getKeyStorePassword(JSONArray  configArray) {
		// Appends one object with CONF_NAME and CONF_VALUE. The put into the caller's array comes
		// last, so if building the object throws JSONException, the array is left unchanged.
		try {
			JSONObject configJSON = new JSONObject();
			configJSON.put("CONF_NAME","ENCRYPT_KEYSTOREPASSWORD"); //NO I18N
			configJSON.put("CONF_VALUE", EventlogpersUtil.getKeystorePwd()); //NO I18N
			configArray.put(configJSON);
		}  catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void getAdditionalConfigNames(JSONArray configNamesArray) {
		// Only rows whose CONF_NAME is one of these three names are read. RLCDataUtil is given the
		// name and value columns along with the caller's array.
		String[] configNames = { "ELAED","liveULP","SYSLOGSERVER_ULPIFACILITY" };
		// 8 is the IN comparator
		Criteria crit = new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), configNames, 8); // No I18N
		RLCDataUtil.getConfig("SystemConfigurations", crit, "CONF_NAME", "CONF_VALUE", configNamesArray); // No I18N
	}
	
	@Override
	public boolean canSendSyslogDetails(Long collID) {
		// True only when the ID equals the default native collector ID; a null collID throws
		// NullPointerException.
		return (collID.equals(LCCommonDataProvider.getDefaultnativeCollectorID()));
	}
	@Override
	public String getCustomRegexMatchTimeout()
	{
		Object timeOutValue = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations","customRegexMatchTimeOut"); //No I18N
		// Returns null when the setting is absent; a stored value that is not a String fails the
		// cast.
		if(timeOutValue != null)
		{
			return (String)timeOutValue;
		}
		return null;
	}

}
