/*
 * Provides developer tooling over POST, restricted to administrators. The OPERATION field of a
 * JSON "request" parameter selects a DBUpdateManager action: listing modules, applying a patch
 * diff, or reading or updating the ES archive retention. A non-administrator gets 7426 before the
 * parameter is looked at. A missing parameter or a JSONException gives 7427, and any other
 * exception gives 7429.
 */
package com.calvodex.ela.webclient.ember.servlet.devtools;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.patch.DBUpdateManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DevToolsServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(DevToolsServlet.class.getName());
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// The administrator check comes before the parameter check, so a caller without rights
		// never gets request validation feedback.
		if (elarequestHandler.isAdministrator()) {
			if (request!=null) {
				try {
					JSONObject reqJsonObject = new JSONObject(request);
					String operation = reqJsonObject.optString("OPERATION", null);
					switch (operation) {
						case "GET_MODULES":
							// The two read operations place their result in the response body
							// through setResponse.
							responseBuilder.setResponse(DBUpdateManager.getModules());
							break;
						case "UPDATE_PATCH_DIFF":
							// The builder is handed to DBUpdateManager, so this call fills in the
							// response itself.
							DBUpdateManager.update(reqJsonObject, responseBuilder);
							break;
						case "GET_ES_RETENTION":
							responseBuilder.setResponse(DBUpdateManager.getESArchiveRetention());
							break;
						case "UPDATE_ES_RETENTION":
							// Nothing is set on the builder here, so the response carries only
							// what the builder holds by default.
							DBUpdateManager.updateESArchiveRetention(reqJsonObject);
							break;
					}
				} catch(JSONException e) {
					e.printStackTrace();
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				} catch(Exception e) {
					e.printStackTrace();
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
				}
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
