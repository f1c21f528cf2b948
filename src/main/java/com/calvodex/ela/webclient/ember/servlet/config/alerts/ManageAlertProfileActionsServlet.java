/*
 * Dispatches alert-profile POST actions named by OPERATION to AlertProfileActionHandler, which
 * writes its results into the ResponseBuilder passed in. Save and edit go straight to saveAlert,
 * while delete and enable/disable first require either an admin or AlertUtil accepting the LIST
 * entries for the operator; otherwise status 7426 is thrown. CHECKBEFOREEXPORT is answered here
 * from AlertUtil lookups. A thrown BaseStatusCode becomes the response status unless it equals
 * 5201. A missing request parameter yields 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.config.alerts;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This servlet performs various actions on the alert profiles like save, edit, delete etc...
 *
 */
public class ManageAlertProfileActionsServlet extends HttpServlet
{
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

		String request = elarequestHandler.getRequestParameter("request");

		ResponseBuilder responseBuilder = new ResponseBuilder();

		boolean isAdmin = elarequestHandler.isAdministrator();

		if (request != null) {
			try
			{
				JSONObject reqJsonObject = new JSONObject(request);
				Long userId = elarequestHandler.getUserID();
				String operation = reqJsonObject.optString("OPERATION", null);

				// An OPERATION that matches no case leaves the builder untouched, so an empty
				// response is written.
				switch (operation)
				{
					case "SAVEALERT":
					{
						AlertProfileActionHandler.getInstance().saveAlert(reqJsonObject,responseBuilder,userId,isAdmin,
								elarequestHandler.getLocale());
						break;
					}
					case "DELETEALERT":
					{
						// Admins short-circuit the check; otherwise every LIST entry, as strings,
						// is checked against the user id before deleting.
						if (isAdmin || AlertUtil.checkIsValidAlertForOperator(JSONUtil.toStringArray(reqJsonObject.getJSONArray("LIST")),
								userId)) {
							AlertProfileActionHandler.getInstance().deleteAlert(reqJsonObject,responseBuilder,userId,isAdmin);
						}
						else	{
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						break;
					}
					// EDITALERT makes the same saveAlert call as SAVEALERT; any difference between
					// them comes only from the request JSON passed through.
					case "EDITALERT":
					{
						AlertProfileActionHandler.getInstance().saveAlert(reqJsonObject,responseBuilder,userId,isAdmin,
								elarequestHandler.getLocale());
						break;
					}
					case "ENABLEORDISABLEALERT":
					{
						if (isAdmin || AlertUtil.checkIsValidAlertForOperator(JSONUtil.toStringArray(reqJsonObject.getJSONArray("LIST")),
								userId)) {
							AlertProfileActionHandler.getInstance().enableOrDisableAlert(reqJsonObject,responseBuilder,userId,isAdmin,
									elarequestHandler.getLocale());
						}
						else	{
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						break;
					}
					case "CHECKBEFOREEXPORT":
					{
						JSONObject resultObject = new JSONObject();
						// The loop stops at the first missing profile or at the first default or
						// correlation profile, so resultObject carries that profile's flags. For
						// example, with [5, 7] where 5 is default, 7 is never checked. When no
						// profile stops the loop, it holds the last profile's flags. When PROFILES
						// is empty, only isProfileExists true is sent.
						boolean isProfileExists = true;
						JSONArray profiles = reqJsonObject.getJSONArray("PROFILES");
						for (int i = 0; i < profiles.length(); i++) {
							if (!AlertUtil.checkAlertProfileExists(profiles.getLong(i))) {
								isProfileExists = false;
								break;
							}
							resultObject = AlertUtil.isDefaultProfile(profiles.getLong(i));
							if (resultObject.getBoolean("isDefault") || resultObject.getBoolean("isCorrelation")) {
								break;
							}
						}
						// A missing profile sets 7427, yet the object with isProfileExists false
						// is still returned as the response.
						if (!isProfileExists) {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
						}
						resultObject.put("isProfileExists", isProfileExists);

						responseBuilder.setResponse(resultObject);
						break;
					}
				}
			}
			catch (BaseStatusCode statusCode)
			{
				// Status 5201 is not copied onto the builder, which keeps whatever status the
				// handler already set.
				if(!statusCode.equals(BaseStatusCode.getBaseStatusCode(5201)))
				{
					responseBuilder.setStatus(statusCode);
				}
			}
			catch (JSONException e){
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} 
			catch (Exception e){
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			}
		}
		else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
