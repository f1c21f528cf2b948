/*
 * Builds the export rows for one threat-analysis widget from the COMPONENT_DATA held in
 * additionalData, choosing among getImage, getChartTableDetails and getTableData by the
 * WIDGET_TYPE value. The resource bundle is loaded lazily from the LOCALE entry on the first call
 * and then reused. After each call the total count equals the length of the returned array, and
 * the export params are reset to an empty object.
 */
package com.calvodex.itsf.common.incident.workbench.export.threat;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.itsf.common.incident.workbench.export.IncidentWorkbenchExportDataHandler;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IWThreatAnalysisExportDataList extends IncidentWorkbenchExportDataHandler {
	
	long totalCount=0l;
	
	@Override
	public long getTotalCount() {
		return totalCount;
	}

	@Override
	public void setTotalCount(long count) {
		totalCount=count;
	}
	

	@Override
	public JSONArray getNextList() throws Exception {
		
		// With no WIDGET_TYPE nothing is built, so the method returns an empty array and the count
		// becomes 0.
		String widgetType = additionalData.optString("WIDGET_TYPE", null);
		if(resourceBundle==null) {
			Locale locale=(Locale)additionalData.get("LOCALE");
			resourceBundle= I18N.getInstance().getBundle(locale);
		}
		JSONArray resultArray = new JSONArray();
		if (widgetType != null) {
			JSONObject response= additionalData.getJSONObject("COMPONENT_DATA");
			// A component flagged as having no data is skipped the same way, giving an empty
			// result.
			if(response.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA").getBoolean("IS_DATA_AVAILABLE")){
				if (widgetType.equals("ITEM_IMAGE")) {
					resultArray = getImage(response);
				} else if (widgetType.equals("TABLE") && (response.has("CHART_TYPE"))) {

					resultArray.put(getChartTableDetails(response));
				} else {
					// Reached for every type other than ITEM_IMAGE, including TABLE without
					// CHART_TYPE. A missing CUSTOM_ROW_SPAN_DATA gives null, and org.json drops a
					// key put with null.
					JSONObject tableData=getTableData(response.getJSONObject("ANALYSIS_TAB_COMPONENT_DATA"));
					tableData.put("CUSTOM_ROW_SPAN_DATA", additionalData.optJSONObject("CUSTOM_ROW_SPAN_DATA"));
					resultArray.put(tableData);
				}
			}
		}
		setTotalCount(resultArray.length());
		setExportParams(new JSONObject());
		return resultArray;
		
	}
}
