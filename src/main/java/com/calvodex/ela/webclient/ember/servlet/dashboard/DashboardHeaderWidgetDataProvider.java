/*
 * Builds the data model for a dashboard header widget by copying its cached detail row into the
 * caller's JSON. The widget id is read from componentId, and with no cached details
 * isDataAvailable is cleared and null is returned. Otherwise every column of the detail row is
 * copied, and the display name key is also resolved to localized text. The user id, time zone and
 * allowed groups are added last. JSON, data access and servlet errors are printed, and the partly
 * filled object is still returned.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ela.server.dashboard.DashboardWidgetsCache;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardHeaderWidgetDataProvider implements ComponentDataProvider
{
	/**
	 * Set to false only when no header details are cached; caught exceptions leave it unchanged.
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
			Long headerWidgetId = jsonObject.getLong("componentId");
			DataObject headerDetails = DashboardWidgetsCache.getHeaderDetails(headerWidgetId);
			if(headerDetails == null)
			{
				isDataAvailable = false;
				return null;
			}
			Row headerWidgetDetailsRow = headerDetails.getRow("DashboardHeaderWidgetDetails");
			for(Object column : headerWidgetDetailsRow.getColumns())
			{
				// DISPLAY_NAME_KEY ends up both as its raw key, through the copy below, and as
				// localized text under WIDGET_DISPLAY_NAME.
				if(column.toString().equals("DISPLAY_NAME_KEY")) {
					jsonObject.put("WIDGET_DISPLAY_NAME", ProductBundle.getInstance().getString((String) headerWidgetDetailsRow.get("DISPLAY_NAME_KEY")));
				}
				// Column names are cast to String and become JSON keys, overwriting any same-named
				// entry the caller supplied.
				jsonObject.put((String) column, headerWidgetDetailsRow.get((String) column));
			}
			
			jsonObject.put("HEADER_WIDGET_ID", headerWidgetId);
			ClientRequestHandler clientRequestHandler = new ClientRequestHandler(httpServletRequest, null);
			
			Long userId = clientRequestHandler.getUserID();
			TimeZone timeZone = clientRequestHandler.getTimeZone();
			jsonObject.put("TIME_ZONE", timeZone);
			jsonObject.put("USER_ID", userId);
			CommonUtil.getAllowedGroups(clientRequestHandler.getUserAccessResource(), clientRequestHandler.getSession(), jsonObject);
		}
		
		catch(JSONException | DataAccessException | ServletException e) 
		{
			e.printStackTrace();
		}
		
		return jsonObject;
	}

}
