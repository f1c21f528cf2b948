/*
 * Builds the JSON response for a database-backed dashboard widget. generate reads the SQL type and
 * the container, component and module ids from the data model, and copies the graph type and chart
 * color from the container options. It then fetches table data or graph data depending on the
 * module. On success the response names the client component to render; on a failure, or a table
 * with no rows, it names the error handler instead. generateRawData returns the raw report data
 * under RAW_DATA, or an empty object if anything fails.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.layout.ContainerOptions;
import com.calvodex.ela.server.dashboard.DashboardWidgetsCache;
import com.calvodex.ela.server.dashboard.constants.DashboardModules;
import com.calvodex.ela.server.dashboard.data.GetDashboardData;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DashboardDBBasedReportGenerator implements ELAComponentGenerator {
	
	private static final Logger LOGGER = Logger.getLogger(DashboardDBBasedReportGenerator.class.getName());

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... adsResourceBundles) throws Exception {
		
		int sqlType = dataModel.getInt("SQL_TYPE");
		Long containerId = dataModel.getLong("containerId");
		Long componentId = dataModel.getLong("COMP_ID");
		JSONObject conOptions = new ContainerOptions().getDataModel(containerId);
		Long moduleId = dataModel.getLong("MODULE_ID");
		DashboardModules module = DashboardModules.getModule(moduleId);  
		// Only the first key of the TYPE object is used. An empty TYPE object makes next() throw
		// before the try block, so the exception reaches the caller instead of producing the
		// error-handler response.
		Object priority = conOptions.getJSONObject("TYPE").keys().next();
		JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
		// Both values are written into dataModel before the fetch, so the data getters receive
		// them along with the ids.
		dataModel.put("GRAPH_TYPE", type.get("TYPE"));
		dataModel.put("CHART_COLOR", type.get("CHART_COLOR"));
		JSONObject responseJson = new JSONObject();
		JSONObject data;
		try{
			// Every module other than the two graph modules is handled as table data.
			if(!module.equals(DashboardModules.DASHBOARD_DB_BASED_GRAPH) && !module.equals(DashboardModules.DASHBOARD_DB_BASED_MATRIX_GRAPH_ONLY)){
				data = GetDashboardData.getInstance(sqlType).getTableData(dataModel);
				
				JSONObject dataJSON = new JSONObject();
				// Table results may arrive already wrapped under DATA or bare, and both shapes are
				// normalised so the client always reads DATA.DATA.
				JSONObject innerData = data.optJSONObject("DATA");
				if(innerData != null) {
					dataJSON.put("DATA", innerData);
				}
				else {
					dataJSON.put("DATA", data);
				}
				
				dataJSON.put("containerId", containerId);
				responseJson.put("DATA", dataJSON.put("isDashboard", true));
			}
			else{
				data = GetDashboardData.getInstance(sqlType).getGraphData(dataModel);
				responseJson.put("DATA", data.put("isDashboard", true));
			}
		}catch(BaseStatusCode e){
			
			// A status-code failure carries a message resolved for the LOCALE entry of the data
			// model, which must hold a Locale or the cast throws.
			responseJson.put("responseType", "JSON");
			JSONObject data1 = new JSONObject();
			data1.put("isDashboard", true);		
			data1.put("containerId", containerId);
			
			data1.put("STATUS_CODE", e.getStatusCode());
			data1.put("STATUS_MSG", e.resolveDisplayText((Locale) dataModel.get("LOCALE")).getDisplayText());
			responseJson.put("DATA", data1);
			responseJson.put("NAME", "dashboard/reports-error-handler");
			responseJson.put("responseType", "JSON");
			return responseJson;
		}
		catch(Exception e){
			
			// Any other failure is logged, and the client gets only NO_DATA_AVAILABLE with no
			// status message.
			LOGGER.log(Level.INFO, "Exception occurred while getting dashboard data", e);
			responseJson.put("responseType", "JSON");
			data = new JSONObject();
			data.put("isDashboard", true);
			data.put("containerId", containerId);
			
			responseJson.put("DATA", new JSONObject().put("NO_DATA_AVAILABLE", true));
			responseJson.put("NAME", "dashboard/reports-error-handler");
			responseJson.put("responseType", "JSON");
			return responseJson;
		}
		responseJson.put("HITS", dataModel.opt("HITS"));
		
		// Only a result with a nested DATA object is checked; that object must contain a ROWS
		// array. An empty array replaces the payload with NO_DATA_AVAILABLE, while a bare result
		// skips the check.
		JSONObject tableData = data.optJSONObject("DATA");
		if(tableData != null && tableData.getJSONArray("ROWS").length() == 0) {
			responseJson.put("DATA", new JSONObject().put("NO_DATA_AVAILABLE", true));
			responseJson.put("NAME", "dashboard/reports-error-handler");
		}
		else {
			// The client component name cached for the component id wins, and the module's default
			// name is the fallback.
			responseJson.put("NAME", DashboardWidgetsCache.getClientComponentName(componentId) != null ? DashboardWidgetsCache.getClientComponentName(componentId) : module.getDefaultClientComponentName());
		}
		
		responseJson.put("responseType", "JSON");
		
		return responseJson;
	}

	@Override
	public JSONObject generateRawData(JSONObject dataModel) throws Exception {
		JSONObject data = new JSONObject(); 
		
		try {
			int sqlType = dataModel.getInt("SQL_TYPE");
			JSONObject reportData = GetDashboardData.getInstance(sqlType).getRawData(dataModel);
			// Only the RAW_DATA member of the report is kept. On any exception the stack trace is
			// printed and the empty object is returned.
			return data.put("RAW_DATA", reportData.getJSONObject("RAW_DATA"));
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}

}
