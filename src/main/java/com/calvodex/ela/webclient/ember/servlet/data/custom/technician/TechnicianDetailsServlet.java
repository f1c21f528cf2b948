/*
 * Answers a POST carrying a JSON request with either one technician's details or the external
 * authentication details, chosen by REQUESTED_INFO, and always writes one JSON response.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.technician;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.authentication.AuthenticationUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TechnicianDetailsServlet extends HttpServlet {

	private static final long serialVersionUID = 7487943221875192602L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();

		if(request != null) {
			try{
				JSONObject reqJsonObject = new JSONObject(request);
				// Without REQUESTED_INFO, info is null and equals throws; the generic catch below
				// turns that into status 7427.
				String info = reqJsonObject.optString("REQUESTED_INFO", null);
				if (info.equals("TECHNICIAN_INFO")) {
					// getLong throws when TECHNICIAN_ID is missing or not numeric, which also ends
					// in status 7427.
					Long userID = reqJsonObject.getLong("TECHNICIAN_ID");
					responseBuilder.setResponse(TechnicianUtil.getTechinicianDetailsJSON(userID));
				} else if(info.equals("EXTERNAL_AUTH_INFO")){
					responseBuilder.setResponse(AuthenticationUtil.getExternalAuthDetails());
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			} catch(BaseStatusCode e) {
				responseBuilder.setStatus(e);
			} catch(Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}

}
