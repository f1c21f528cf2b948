/*
 * Answers two schedule lookups for activity profiles through one POST endpoint. The TYPE in the
 * JSON "request" parameter picks either the details of one schedule, or the criteria fields
 * available for a PROVIDER_ID. A schedule is found by EXPORT_ID for the calling user, with their
 * locale and time zone. Results go into a JSON response under SCHEDULE_DETAILS or FIELDS.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.session;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This Servlet returns schedule details and schedule criteria fields of activity profiles.
 */
public class GetActivityScheduleInfo extends HttpServlet {
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject requestInfo = new JSONObject(request);
				// A missing TYPE gives null, which makes the switch throw. That exception is
				// caught below like any other.
				String type = requestInfo.optString("TYPE",null);
				switch(type) {
				case "GET_SCHEDULE_INFO":
					// The user ID, locale and time zone come from the request handler, not from
					// the JSON body.
					responseBuilder.addKeyPair("SCHEDULE_DETAILS", CorrelationUtil.getScheduleInfo(elarequestHandler.getUserID(), requestInfo.getLong("EXPORT_ID"),elarequestHandler.getLocale(),elarequestHandler.getTimeZone()));
					break;
				case "GET_SCHEDULE_CRITERIA_FIELDS":
					responseBuilder.addKeyPair("FIELDS", CorrelationUtil.getScheduleCriteriaFieldData(elarequestHandler.getLocale(), requestInfo.getLong("PROVIDER_ID")));
					break;	
				default:
					throw BaseStatusCode.getBaseStatusCode(7427);				
				}
			} catch(Exception ex) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}	
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs on every path, so the client always receives a JSON response with a locale-resolved
		// status message.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
