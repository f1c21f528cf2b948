/*
 * Lazily created singleton exporter for alert profiles whose init fills the shared dataInstance
 * with the user, the Alert tag name and flags asking for log types, host status and host tags but
 * not handling.
 */
package com.calvodex.ela.server.common.exportimporthandler.exportprofile.alert;

import com.calvodex.ela.server.common.exportimporthandler.exportprofile.ProfileExport;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertProfileExport extends ProfileExport {
	private static AlertProfileExport instance = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares one dataInstance.
	 */
	public static AlertProfileExport getInstance() {
		if (instance == null)
			instance = new AlertProfileExport();
		return instance;
	}

	@Override
	public void init(Long userID) throws JSONException {
		dataInstance.setUserId(userID);
		dataInstance.setTagName("Alert");
		JSONObject data = new JSONObject();
		data.put("isLogTypeNeeded", true);
		data.put("isHandlingNeeded", false);
		data.put("isEnableHostsStatusNeeded", true);
		data.put("isHostTagNeeded", true);
		dataInstance.setData(data);
	}

	@Override
	public JSONObject doExport(Long profileID, Map<String, Object> commonDataMap) throws Exception {
		return null;
	}

	@Override
	public Element handleFinalResult(JSONObject result, Document doc) {
		return null;
	}

}
