/*
 * Reshapes a widget request and fetches its data from a pluggable data source. getData pulls the
 * tab criteria out of compData, nests what remains as ANALYSIS_CRITERIA and adds time slice
 * criteria through WidgetUtil. It then hands the criteria to the ANALYSIS_DATA_SOURCE_HANDLER
 * implementation and formats the answer with WidgetUtil.processWidgetData.
 */
package com.calvodex.itsf.common.incident.workbench.tab.component.handler;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.incident.workbench.data.AnalysisDataSourceInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.AnalysisTabComponentDataInterface;
import com.calvodex.itsf.common.incident.workbench.tab.component.constants.WidgetConstants.Widgets;
import com.calvodex.itsf.common.incident.workbench.tab.component.util.WidgetUtil;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetDataHandler implements AnalysisTabComponentDataInterface {
	
	@Override
	public JSONObject getData(Long componentID, String componentName, JSONObject compData, String resourceKey, TimeZone timezone, Locale locale) throws Exception {
		JSONObject result = null;
		// valueOf throws IllegalArgumentException for a name outside Widgets, and the exception
		// propagates to the caller.
		Widgets widgets = Widgets.valueOf(componentName);
		
		// Tab Component Datas ; Handler takes care of it
		JSONObject tabCriteria = (JSONObject) compData.remove("ANALYSIS_TAB_CRITERIA");
		// compData is changed in place; these removals leave only the analysis criteria in it
		// before it is nested inside tabCriteria.
		JSONArray drillDownCriteria = (JSONArray) tabCriteria.remove("DRILL_DOWN_CRITERIA");
		compData.remove("TAB_CRITERIA_ID");
		compData.remove("LOG_UUID");
		
		tabCriteria.put("ANALYSIS_CRITERIA", compData);
		tabCriteria.put("DRILL_DOWN_CRITERIA", drillDownCriteria);
		WidgetUtil.getTimeSliceCriteria(tabCriteria, widgets);
		
		Class analysisDataSourceHandler = ObjectFactory.getClassImpl("ANALYSIS_DATA_SOURCE_HANDLER");
		// With no registered implementation, getData returns null.
		if(analysisDataSourceHandler != null){
			AnalysisDataSourceInterface analysisDataSource = (AnalysisDataSourceInterface) analysisDataSourceHandler.newInstance();
			
			JSONObject dsData = analysisDataSource.getData(widgets.isChartDisplay(), componentName, tabCriteria, timezone);
			result = WidgetUtil.processWidgetData(dsData, widgets, locale);
			// Chart widgets also get the drill-down array in the result, under ANALYSIS_CRITERIA.
			if(widgets.isChartDisplay()){
				result.put("ANALYSIS_CRITERIA", drillDownCriteria);
			}
			
		}
		return result;
	}
	
}
