/*
 * Sends two collection-related settings to the client when the JSON in the "request" parameter
 * asks for the operation "COLLECT", in any letter case. The reply carries PAGEVIEW, read from the
 * EC_range system property, and ISLINUX, taken from the cached server details. Every other case
 * sends a response without these keys.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.global;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServerSpecificData extends HttpServlet {
	private static final long serialVersionUID = 51391337126735532L;
	private static final Logger LOGGER = Logger.getLogger(ServerSpecificData.class.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = new JSONObject(request);
			// With no OPERATION key this is null, so the call below throws and control goes to the
			// catch.
			String operation = reqJsonObject.optString("OPERATION", null);
			if (operation.equalsIgnoreCase("COLLECT")) {
				ServerDetailsBean details = ServerDetailsBean.getInstance();
				// The value stays a string, and it is "10" when the property is unset.
				responseBuilder.addKeyPair("PAGEVIEW", System.getProperty("EC_range","10"));
				// ISLINUX is true whenever the server is not Windows, so any non-Windows platform
				// counts as Linux here.
				responseBuilder.addKeyPair("ISLINUX", !details.isWindows());
			}
		} catch (Exception exp) {
			// The exception is logged at FINE, so a malformed request leaves no trace at the
			// default INFO log level.
			LOGGER.log(Level.FINE, "Exception in Get global data ", exp);
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale())
				.getResponse());
	}
}
