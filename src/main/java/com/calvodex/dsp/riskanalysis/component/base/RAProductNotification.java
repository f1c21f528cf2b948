/*
 * Gives the notification framework the risk analysis module details: a fixed module id and name,
 * and the list of file servers whose configuration is disabled. RALicenseNotifier uses the module
 * id returned here as the id on every LicenseDetails it builds.
 */
package com.calvodex.dsp.riskanalysis.component.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.dsp.framework.component.notification.NotificationListener;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RAProductNotification implements NotificationListener {
	/**
	 * Created lazily in getInstance; being volatile, it lets the double-checked locking publish
	 * the finished object to other threads.
	 */
	private static volatile RAProductNotification instance = null;

	public static RAProductNotification getInstance() {
		if (instance == null) {
			synchronized (RAProductNotification.class) {
				if (instance == null) {
					instance = new RAProductNotification();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds {"SERVER_LIST": [{"agentName": SERVER_NAME, "agentID": FILE_SERVER_ID}, ...]} from
	 * the RASERVERCONFIG rows whose IS_ENABLED is false; when there are no such rows, the array is
	 * present but empty.
	 */
	@Override
	public JSONObject getDisbaledServerDetails() throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RASERVERCONFIG", "IS_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL);
		ArrayList<HashMap<String, Object>> serverList = CommonDBUtils.getTableValues("RASERVERCONFIG", criteria);
		JSONArray serverArray = new JSONArray();
		for (HashMap<String, Object> serverMap : serverList) {
			JSONObject serverObj = new JSONObject();
			serverObj.put("agentName", serverMap.get("SERVER_NAME"));
			serverObj.put("agentID", serverMap.get("FILE_SERVER_ID"));
			serverArray.put(serverObj);
		}
		JSONObject result = new JSONObject();
		result.put("SERVER_LIST", serverArray);
		return result;
	}

	@Override
	public Long getModuleId() {
		return 3L;
	}

	@Override
	public String getModuleName() {
		return "fap.FAPTotalTabs.RiskAnalysis";
	}
}
