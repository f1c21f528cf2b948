/*
 * Updates or deletes alert records through AlertEditAndUpdateHandler after checks that each throw
 * status 7426. The first rejects UPDATEALERT or DELETEALERT in demo mode. The second rejects a
 * non-admin lacking MANAGE_ALERT_PROFILES. The third rejects a user without access to all alerts
 * who has no permitted profile ids. USER_ID and ALERT_PROFILE_IDS are added to the request JSON
 * before it is handed on, and the handler's boolean becomes status 0 or 1.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * servlet to delete or update the alert masters 
 **/

public class ManageAlertServlet extends HttpServlet
{
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);

		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

		String request = elarequestHandler.getRequestParameter("request");

		boolean isAdmin = elarequestHandler.isAdministrator();

		ResponseBuilder responseBuilder = new ResponseBuilder();

		if(request != null)
		{
			try
			{
				Long userId = elarequestHandler.getUserID();
				JSONObject reqJsonObject = new JSONObject(request);

				String operation = reqJsonObject.optString("OPERATION", null);

				// Only these two operations are refused in demo mode; any other OPERATION
				// continues to the permission check.
				if((operation.equals("UPDATEALERT") || operation.equals("DELETEALERT")) && CommonUtil.isDemo())
				{
					throw BaseStatusCode.getBaseStatusCode(7426);
				}

				// Admins skip the delegation lookup entirely.
				if(!isAdmin && !UserAccessResource.getUserAccessResource(userId).isValidAction("MANAGE_ALERT_PROFILES"))
				{
					throw BaseStatusCode.getBaseStatusCode(7426);
				}

				ArrayList<Long>	alertProfileIds = null;
				// alertProfileIds stays null for users with access to all alerts, so the handler
				// receives no id list; otherwise it gets the user's permitted ids, and an empty
				// list is refused.
				if (!AlertUtil.hasAllAlertsViewAccess(userId)) {
					alertProfileIds = AlertEditAndUpdateHandler.getAlertProfileIds(userId);
					if (alertProfileIds.size() == 0) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}
				}	

				reqJsonObject.put("USER_ID", userId);
				reqJsonObject.put("ALERT_PROFILE_IDS", alertProfileIds);

				// A true result from the handler maps to status 0 and false to status 1.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(AlertEditAndUpdateHandler.UpdateOrDeleteAlerts(reqJsonObject)?    0 : 1));

			} 
			catch (BaseStatusCode e)
			{
				// Status codes thrown by the checks above are set as-is, including 7426.
				responseBuilder.setStatus(e);
			} 
			catch (JSONException e)
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			}
		} 
		else
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse()); 
	}
}
