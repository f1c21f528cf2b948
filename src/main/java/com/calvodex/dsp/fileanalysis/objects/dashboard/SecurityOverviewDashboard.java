/*
 * Security dashboard that adds nothing: it returns the base class's data unchanged.
 */
package com.calvodex.dsp.fileanalysis.objects.dashboard;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class SecurityOverviewDashboard extends Dashboard {

	public SecurityOverviewDashboard(Row dashboardRow) {
		super(dashboardRow);
	}
	
	@Override
	public JSONObject getDashboardData(JSONObject jObj){
		JSONObject dashBoardData = super.getDashboardData(jObj);
		return dashBoardData;
	}

}
