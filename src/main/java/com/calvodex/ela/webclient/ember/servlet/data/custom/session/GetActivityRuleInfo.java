/*
 * Returns the configured rule data of one activity provider. The JSON "request" parameter carries
 * TYPE "CONFIGURED_RULES" and a PROVIDER_ID, and the result is fetched for the caller's locale and
 * user ID. It is written as JSON under PROVIDER_DATA, and any exception, including bad JSON or a
 * missing TYPE, sets status 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.session;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * doPost() - Handles Session Rules
 */
public class GetActivityRuleInfo extends HttpServlet {

	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
		elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);

		String request = elaRequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject requestInfo = new JSONObject(request);
				String type = requestInfo.optString("TYPE", null);
				// Only one TYPE is handled and there is no default branch, so any other TYPE
				// leaves the response with no data and no status set.
				switch (type) {
				case "CONFIGURED_RULES":
					// The user ID is passed along with PROVIDER_ID and the locale, so the lookup
					// is tied to the calling user.
					responseBuilder.addKeyPair("PROVIDER_DATA", ActivityUtil.getConfiguredActivityProvider(requestInfo.getLong("PROVIDER_ID"),elaRequestHandler.getLocale(),elaRequestHandler.getUserID()));
				}
			} catch (Exception ex) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Written on every path, with the status message resolved in the caller's locale.
		elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
	}
}
