/*
 * Builds dashboard data through the base class, then adds junk and storage summaries from
 * FileAnalysisDashboardUtil, but only when the requested view is the storage view.
 */
package com.calvodex.dsp.fileanalysis.objects.dashboard;

import com.adventnet.persistence.Row;

import java.util.logging.Level;

import org.json.JSONObject;

public class AllOverviewDashboard extends Dashboard {

	public AllOverviewDashboard(Row dashboardRow) {
		super(dashboardRow);
	}

	@Override
	public JSONObject getDashboardData(JSONObject jsonObject) {
		JSONObject dashboardData = new JSONObject();
		try {
			dashboardData = super.getDashboardData(jsonObject);
			Long reportViewId = jsonObject.getLong("viewId");
			// For any other viewId the result is just the base data.
			if (storageViewId.equals(reportViewId)) {
				JSONObject junkSummary = FileAnalysisDashboardUtil.getJunkCount(jsonObject);
				dashboardData.put("JunkSummary", junkSummary);
				JSONObject storageSummary = FileAnalysisDashboardUtil.getStorageSummary(jsonObject);
				dashboardData.put("StorageSummary", storageSummary);
			}
		}
		catch (Exception e) {
			// On failure the caller gets whatever was built so far, possibly the base data without
			// summaries.
			logger.log(Level.SEVERE, "Cannot load dashboard", e);
		}
		return dashboardData;
	}
}
