/*
 * Fetches the data for a dashboard table widget and returns it in the caller's JSON under DATA.
 * getDataModel builds a table request from the widget's configured request parameters. It then
 * passes that request through the user's allowed groups and runs the EmberTableModel found for it.
 * Finally it adds the configured response parameters to every entry of the response array. Any
 * exception clears isDataAvailable and yields null.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.client.structure.TableUniqueIdentifier;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTarget;
import com.calvodex.ela.server.dashboard.constants.DashboardWidgetParamTypes;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.util.DashboardClientUtil;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.EmberTableModel;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.EmberTableModelContainer;

import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DashboardEmberTableDataProvider implements ComponentDataProvider
{
	/**
	 * Starts true and is only ever set to false, so once a fetch fails on this instance, later
	 * calls keep reporting no data.
	 */
	private boolean isDataAvailable = true;
	
	@Override
	public boolean isDataAvailable() 
	{
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject jsonObject) 
	{
		try
		{
			JSONObject request = new JSONObject();
			// componentId becomes the TABLE_ID of the request, while COMP_ID separately selects
			// the widget's parameter rows.
			request.put("TABLE_ID", jsonObject.get("componentId"));
			Long componentId = jsonObject.getLong("COMP_ID");
			// The session attribute clientTimeZoneID must be a String, or the cast throws and the
			// fetch fails.
			TimeZone timeZone = CommonUtil.getTimezoneFromOffset((String) httpServletRequest.getSession().getAttribute("clientTimeZoneID"));
			jsonObject.put("TIME_ZONE", timeZone);
			
			// Each REQUEST row names a parameter and a type, and its value is resolved from the
			// HTTP request and the incoming JSON. A later row with the same name overwrites an
			// earlier one.
			DataObject widgetRequestParamsDO = DashboardUtils.getDashboardWidgetParamDetails(componentId, DashboardWidgetParamTarget.REQUEST);
			
			Iterator<?> widgetRequestParamsRows = widgetRequestParamsDO.getRows("DashboardWidgetVsParams");
			
			while(widgetRequestParamsRows.hasNext()) 
			{
				Row widgetParamsRow = (Row) widgetRequestParamsRows.next();
				String paramName = (String) widgetParamsRow.get("PARAM_NAME");
				
				DashboardWidgetParamTypes type = DashboardWidgetParamTypes.getType((Integer) widgetParamsRow.get("PARAM_TYPE"));
				
				request.put(paramName, DashboardClientUtil.getParamValue(type, widgetParamsRow, httpServletRequest, jsonObject));
			}
			
			ClientRequestHandler clientRequestHandler = new ClientRequestHandler(httpServletRequest, null);
			// Runs after the configured parameters are added, so the request is complete with the
			// user's access resource and session applied.
			CommonUtil.getAllowedGroups(clientRequestHandler.getUserAccessResource(), clientRequestHandler.getSession(), request);
			
			ResponseBuilder responseBuilder = new ResponseBuilder();
			TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(request, clientRequestHandler.getLocale());
			// The model is looked up by an identifier built from the finished request and the
			// client locale, so every request parameter must be set first.
			EmberTableModel model = EmberTableModelContainer.getInstance().getModel(tableUniqueIdentifier);
			model.execute(clientRequestHandler, request, responseBuilder);
			
			JSONObject response = responseBuilder.getResponseJson();
			// When the status message is the no-disk-space key, the localized text for that key is
			// added as DRIVE_SPACE.
			if(response.optString("STATUS_MSG", "").equals("ela.statuscode.displaytext.nodiskspace"))
			{
				ProductBundle rb = ProductBundle.getInstance();	
				response.put("DRIVE_SPACE", rb.getString("ela.statuscode.displaytext.nodiskspace"));
			}
			
			DataObject widgetResponseParamsDO = DashboardUtils.getDashboardWidgetParamDetails(componentId, DashboardWidgetParamTarget.RESPONSE);
			
			if (widgetResponseParamsDO.containsTable("DashboardWidgetVsParams") && response.has("response"))
			{
				for (int i=0; i<response.getJSONArray("response").length(); i++)
				{
					// A fresh iterator is needed for each entry because an iterator is consumed
					// after one pass; reusing one would fill only the first entry.
					Iterator<?> widgetResponseParamsRows = widgetResponseParamsDO.getRows("DashboardWidgetVsParams");
					
					JSONObject temp = response.getJSONArray("response").getJSONObject(i);
					
					while(widgetResponseParamsRows.hasNext()) 
					{
						Row widgetParamsRow = (Row) widgetResponseParamsRows.next();
						String paramName = (String) widgetParamsRow.get("PARAM_NAME");
						
						DashboardWidgetParamTypes type = DashboardWidgetParamTypes.getType((Integer) widgetParamsRow.get("PARAM_TYPE"));
						
						// Response parameters are resolved against the entry itself, so a value
						// can depend on that entry's own fields.
						temp.put(paramName, DashboardClientUtil.getParamValue(type, widgetParamsRow, httpServletRequest, temp));
					}
				}
			}
			
			jsonObject.put("DATA", response);
			return jsonObject;
		}
		catch(Exception e) 
		{
			isDataAvailable = false;
			e.printStackTrace();
		}
		
		return null;
	}
}
