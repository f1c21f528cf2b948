/*
 * Saves a client's chosen activity-table columns. The POST parameter "request" is parsed as JSON
 * and passed, with the caller's locale, to ActivityConfigHandler.updateSelectedCols. A JSON
 * response whose status reflects the outcome is then written.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.session;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ActivityTableConfigServlet extends HttpServlet{

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
		// The content type is set on the handler before any response is written.
		elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elaRequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				ActivityConfigHandler.updateSelectedCols(reqJsonObject,elaRequestHandler.getLocale());
			} catch (BaseStatusCode baseStatusCode) {
				responseBuilder.setStatus(baseStatusCode);
			} catch (Exception exp) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs on every path, so a response is always written, with its status message resolved in
		// the caller's locale.
		elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
	
		
	}

}
