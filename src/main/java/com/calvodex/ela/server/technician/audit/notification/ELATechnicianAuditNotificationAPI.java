/*
 * Serves the HTTP endpoints that read and save technician audit notification configurations,
 * passing the parsed "request" JSON to ELATechnicianAuditNotificationHandler. The JSON is parsed
 * before the try, so malformed or missing input throws to the caller instead of becoming a status.
 * The handler reports expected failures by throwing a BaseStatusCode, which becomes the response
 * status as it is.
 */
package com.calvodex.ela.server.technician.audit.notification;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.technician.audit.handler.ELATechnicianAuditNotificationHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ELATechnicianAuditNotificationAPI {
	private ELATechnicianAuditNotificationAPI() {
		// private constructor to disallow instantiation
	}

	private static class ELATechnicianAuditNotificationAPIInstanceProvider {
		private static final ELATechnicianAuditNotificationAPI API_INSTANCE = new ELATechnicianAuditNotificationAPI();
	}

	public static ELATechnicianAuditNotificationAPI getInstance() {
		return ELATechnicianAuditNotificationAPIInstanceProvider.API_INSTANCE;
	}

	public void getConfigurations(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();

		String requestString = request.getParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);

		try {
			JSONObject responseJson = ELATechnicianAuditNotificationHandler.getConfigurations(requestJSON);
			responseBuilder.setResponse(responseJson);
			// Status zero marks success.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (BaseStatusCode e) {
			responseBuilder.setStatus(e);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	public void saveConfigurations(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();

		String requestString = request.getParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);
		// A JSON array under AUDIT_MODULES makes this a save. An absent key, or a value that is
		// not an array, makes it a disable. {"AUDIT_MODULES":[]} still counts as a save.
		boolean isSaveReq = (requestJSON.optJSONArray("AUDIT_MODULES") != null);
		
		try {
			ELATechnicianAuditNotificationHandler.saveConfigurations(requestJSON,isSaveReq);
			if(isSaveReq) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0, "ember.useraudit.notification.save.success"));
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0, "ember.useraudit.notification.disable.success"));
			}	
		} catch (BaseStatusCode e) {
			responseBuilder.setStatus(e);
		} catch (DataAccessException e) {
			// Persistence failures map to the fixed code 7429, while other runtime exceptions
			// propagate.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
