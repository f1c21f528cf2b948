/*
 * Turns a table widget's fetched response into a client rendering response and flattens it into
 * raw rows. generate copies display settings and picks the client component cached for the
 * component id. If the first response entry names a CLASS, that class is loaded as a
 * ComponentDataFormater, and its transform output becomes DATA. A missing response switches to the
 * error handler, and any other response is passed through unchanged. generateRawData lists the
 * MESSAGE, SUB_MESSAGE and INDICATOR_CLASS of each entry under fixed table columns.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ela.server.dashboard.DashboardWidgetsCache;
import com.calvodex.ela.server.dashboard.constants.DashboardConstants;
import com.calvodex.ela.server.devices.snapshot.data.query.formatter.ComponentDataFormater;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardEmberTableComponentGenerator implements ELAComponentGenerator
{
	@Override
	public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) throws Exception 
	{
		JSONObject responseJson = new JSONObject();
		Long containerId = jsonObject.getLong("containerId");
		Long componentId = jsonObject.getLong("COMP_ID");
		
		responseJson.put("NAME", DashboardWidgetsCache.getClientComponentName(componentId));
		responseJson.put("responseType", "JSON");
		responseJson.put("CONTAINER_ID", containerId);
		responseJson.put("showLastUpdatedTime", jsonObject.optBoolean("showLastUpdatedTime"));
		responseJson.put("containerClass", jsonObject.optString("containerClass"));
		
		// getJSONObject(0) throws on an empty response array, so a present response needs at least
		// one entry.
		if (jsonObject.getJSONObject("DATA").has("response") && jsonObject.getJSONObject("DATA").getJSONArray("response").getJSONObject(0).has("CLASS"))
		{
			String className = (String) jsonObject.getJSONObject("DATA").getJSONArray("response").getJSONObject(0).get("CLASS");
			WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
			// The class name comes from the data itself, and loading goes through the whitelist
			// handler with ComponentDataFormater as the expected type before newInstance and the
			// cast.
			ruleAnalyzerClassHandler.forName(className, "", ComponentDataFormater.class.getName());
			ComponentDataFormater queryHandler = (ComponentDataFormater) ruleAnalyzerClassHandler.newInstance();
			responseJson.put("DATA", queryHandler.transform(jsonObject.getJSONObject("DATA")));
		}
		else if(!jsonObject.getJSONObject("DATA").has("response")) 
		{
			JSONObject data = jsonObject.getJSONObject("DATA");
			// The caller's DATA object is flagged in place, so the input jsonObject also carries
			// NO_DATA_AVAILABLE afterwards.
			data.put("NO_DATA_AVAILABLE", true);
			responseJson.put("NAME", "dashboard/reports-error-handler");
			responseJson.put("DATA", data);
		}
		else {
			responseJson.put("DATA", jsonObject.get("DATA"));
		}
		
		return responseJson;
	}

	@Override
	public JSONObject generateRawData(JSONObject dataModel) throws Exception 
	{
		JSONObject data = new JSONObject(); 
		try {
			JSONArray dataArray = dataModel.getJSONObject("DATA").optJSONArray("response");
			JSONArray rows = new JSONArray();
			JSONArray columns = DashboardConstants.EMBER_TABLE_COLUMNS;
			JSONObject rawData = new JSONObject();
			
			if(dataArray != null) 
			{
				// Each entry becomes one three-cell row in column order, with missing fields
				// turned into empty strings by optString. With no response array, ROWS stays empty
				// but COLUMNS is still set.
				for(int x = 0; x < dataArray.length(); x++) 
				{
					JSONArray row = new JSONArray();
					JSONObject alertRow = dataArray.getJSONObject(x);
					
					row.put(alertRow.optString("MESSAGE"));
					row.put(alertRow.optString("SUB_MESSAGE"));
					row.put(alertRow.optString("INDICATOR_CLASS"));
					
					rows.put(row);
				}
			}
			
			rawData.put("ROWS", rows);
			rawData.put("COLUMNS", columns);
			
			return data.put("RAW_DATA", rawData);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}
}
