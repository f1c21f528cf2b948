/*
 * Shows the folder dashboard. It copies SERVER_ID into serverId when missing, changing the
 * caller's object, before the base dashboard reads it. Failures are logged and yield an empty
 * object.
 */
package com.calvodex.dsp.fileanalysis.objects.dashboard;

import com.adventnet.persistence.Row;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderOverviewDashboard extends Dashboard {

	public FolderOverviewDashboard(Row dashboardRow) {
		super(dashboardRow);
	}
	@Override
	public JSONObject getDashboardData(JSONObject jsonObject){
		JSONObject dashboardData = new JSONObject();
		try {
			JSONArray selectedTableViewIdList = new JSONArray();
			if(!jsonObject.has("serverId")){
				jsonObject.put("serverId",jsonObject.get("SERVER_ID"));
			}
			dashboardData = super.getDashboardData(jsonObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Cannot load Dashboard",e);
		}
		return dashboardData;
	}
}
