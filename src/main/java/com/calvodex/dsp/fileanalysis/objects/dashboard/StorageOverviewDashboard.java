/*
 * Storage dashboard that adds JunkSummary and StorageSummary to the base data, but only when the
 * requested viewId equals the inherited storageViewId.
 */
package com.calvodex.dsp.fileanalysis.objects.dashboard;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StorageOverviewDashboard extends Dashboard {

	/**
	 * Static, so shared by all instances; each constructor call appends the four view names again.
	 */
	private static List<String> junkViewNames = new ArrayList<>();

	public StorageOverviewDashboard(Row dashboardRow) {
		super(dashboardRow);
		junkViewNames.add("JunkFilesJunkView");
		junkViewNames.add("JunkFilesDuplicateView");
		junkViewNames.add("JunkFilesNonBusinessView");
		junkViewNames.add("JunkFilesStaleView");
	}

	@Override
	public JSONObject getDashboardData(JSONObject jObj){
		JSONObject dashBoardData = super.getDashboardData(jObj);
		try{
			// A missing viewId throws and is printed; the base data is then returned without the
			// summaries.
			Long reportViewId = jObj.getLong("viewId");
			if(storageViewId.equals(reportViewId)) {
				JSONObject junkSummary = FileAnalysisDashboardUtil.getJunkCount(jObj);
				dashBoardData.put("JunkSummary", junkSummary);
				JSONObject storageSummary = FileAnalysisDashboardUtil.getStorageSummary(jObj);
				dashBoardData.put("StorageSummary", storageSummary);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return dashBoardData;
	}

}
