/*
 * Serves GET requests whose "request" parameter holds a JSON object with an OPERATION field. It
 * sends that object either to report-ID lookup or to working-hour details, and always replies with
 * JSON built through a ResponseBuilder. A missing parameter or malformed JSON sets status 7427,
 * and other failures set 7429. A CancellationException is only logged at INFO, so the builder's
 * status is left as it was. The status message is resolved in the caller's locale before the
 * response is written.
 */
package com.calvodex.ela.webclient.ember.servlet.common;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.settings.client.WorkingHourManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtilServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(CommonUtilServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				// An absent OPERATION yields null, and switching on null throws
				// NullPointerException, which the generic catch turns into status 7429; an
				// unrecognised operation matches no case and the builder is written unchanged.
				String operation = reqJsonObject.optString("OPERATION", null);
				switch (operation) {
                    case "GET_REPORTID": {
                        responseBuilder.setResponse(new JSONObject().put("REPORT_ID", ELAReportsUtil.getReportID(reqJsonObject)));
                        break;
                    }
					case "GET_WORKINHOUR_DETAILS":
						// This branch passes the builder in for WorkingHourManager to fill,
						// instead of setting a result here.
						WorkingHourManager.getWorkingHourDetails(reqJsonObject,responseBuilder);
						break;
					}
			} catch(JSONException e) {
					e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (CancellationException e) {
				LOGGER.log(Level.INFO, e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Reached on every path, including the caught exceptions, so each request gets a JSON
		// reply.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
