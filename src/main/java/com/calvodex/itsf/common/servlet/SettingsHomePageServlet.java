/*
 * Handles settings POST requests by dispatching on the OPERATION field of a JSON "request"
 * parameter. The work goes to the SettingsManager implementation that ObjectFactory returns for
 * the key ITSF_SETTINGS_IMPL_CLASS. Only GET_HOME_PAGE_DETAILS is handled: the manager fills the
 * response builder and returns the status code to send. Every path ends in one written response.
 */
package com.calvodex.itsf.common.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.SettingsManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SettingsHomePageServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(SettingsHomePageServlet.class.getName()); 
	 
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, resp);
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = clientRequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// A missing parameter skips parsing and is answered directly with status 7427.
		if (request != null){
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				// getString throws when OPERATION is absent, and the generic catch turns that into
				// 7427.
				String operation = reqJsonObject.getString("OPERATION");
				SettingsManager settingsManager = (SettingsManager)ObjectFactory.getInstance().getImpl("ITSF_SETTINGS_IMPL_CLASS");
				// Starts at 7427 so any operation not matched below is answered with that status.
				int status = 7427;
				switch (operation) {
					case "GET_HOME_PAGE_DETAILS":
						// The int the manager returns is used directly as the status code; a
						// returned 0, for example, is sent as BaseStatusCode 0.
						status = settingsManager.getHomePageDetails(responseBuilder,clientRequestHandler.getLocale(),clientRequestHandler.getRequest());
						break;
					default:
						status = 7427;
						break;
				}
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} 
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		clientRequestHandler.writeResponse(
				responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	}

}
