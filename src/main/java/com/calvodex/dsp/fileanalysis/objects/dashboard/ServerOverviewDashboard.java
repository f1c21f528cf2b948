/*
 * Server dashboard that fills serverId from FILE_SERVER_ID when missing, then takes the base
 * dashboard data.
 */
package com.calvodex.dsp.fileanalysis.objects.dashboard;

import com.adventnet.persistence.Row;

import java.util.logging.Level;

import org.json.JSONObject;

public class ServerOverviewDashboard extends Dashboard {

	public ServerOverviewDashboard(Row dashboardRow) {
		super(dashboardRow);
	}

	@Override
	public JSONObject getDashboardData(JSONObject jsonObject){
		JSONObject dashboardData = new JSONObject();
		try {

			if(!jsonObject.has("serverId")){
				jsonObject.put("serverId",jsonObject.get("FILE_SERVER_ID"));
			}

			dashboardData = super.getDashboardData(jsonObject);
			
	
			// A missing viewId throws here; the exception is logged and the base data is still
			// returned. When the view is the inherited storageViewId, junk and storage summaries
			// filtered by serverId are added.
			Long reportViewId = jsonObject.getLong("viewId");
		if(storageViewId.equals(reportViewId)) {
			JSONObject junkSummary = FileAnalysisDashboardUtil.getJunkCount(jsonObject);
			dashboardData.put("JunkSummary", junkSummary);
			JSONObject storageSummary = FileAnalysisDashboardUtil.getStorageSummary(jsonObject);
			dashboardData.put("StorageSummary", storageSummary);
		}
		
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Cannot load dashboard",e);
		}
		return dashboardData;
	}
}
