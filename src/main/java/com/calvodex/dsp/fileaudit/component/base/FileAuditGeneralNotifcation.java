/*
 * Gives the notification framework this module's ID and display key, and a JSON list of disabled
 * servers taken from the DspServerConfig table. The module ID is also used by
 * FileAuditLicenseNotifier when it builds license details.
 */
package com.calvodex.dsp.fileaudit.component.base;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.framework.component.notification.NotificationListener;
import com.calvodex.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAuditGeneralNotifcation implements NotificationListener{
	private static volatile FileAuditGeneralNotifcation instance = null;
	
	public static FileAuditGeneralNotifcation getInstance() {
		if(instance == null) {
			synchronized (FileAuditGeneralNotifcation.class) {
				if (instance == null) {
					instance = new FileAuditGeneralNotifcation();
				}
			}
		}
		return instance;
	}
	
	@Override
	public JSONObject getDisbaledServerDetails() throws Exception {
		// Rows are filtered on MACHINE_TYPE against 5 with comparator 1, then ANDed with
		// IS_ENABLED compared to false, so only disabled servers of the chosen machine types are
		// listed.
		Criteria criteria = new Criteria(Column.getColumn("DspServerConfig", "MACHINE_TYPE"), 5, 1);
		criteria = criteria.and(Column.getColumn("DspServerConfig", "IS_ENABLED"), Boolean.FALSE, 0);
		ArrayList<HashMap<String, Object>> serverList = CommonDBUtils.getTableValues("DspServerConfig", criteria);
		JSONArray serverArray = new JSONArray();
		// No matching rows gives an empty SERVER_LIST array, not a missing key.
		for (HashMap<String, Object> serverMap : serverList) {
			JSONObject serverObj = new JSONObject();
			// Each row's SERVER_NAME and FILE_SERVER_ID are copied into the agentName and agentID
			// keys the framework reads.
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
		// Module ID 1 is what FileAuditLicenseNotifier passes to LicenseDetails, so the two must
		// stay the same.
		return 1l;
	}

	@Override
	public String getModuleName() {
		return "fap.FAPTotalTabs.FileAudit";
	}

}
