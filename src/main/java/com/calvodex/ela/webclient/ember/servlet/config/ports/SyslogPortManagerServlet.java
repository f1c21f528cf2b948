/*
 * Applies syslog listener port changes. The OPERATION in the JSON "request" parameter picks which
 * ManageSyslogListenerPort method receives the whole request object. The client learns the outcome
 * only through the response status; no payload is set.
 */
package com.calvodex.ela.webclient.ember.servlet.config.ports;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings ("serial")
public class SyslogPortManagerServlet extends HttpServlet{
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);

		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);

		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		if (request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				String operation = reqJsonObject.optString("OPERATION", null);
				
				// A missing OPERATION makes this switch throw NullPointerException, which the last
				// catch maps to status 7429.
				switch (operation) {
					case "ADDPORT" : {
						ManageSyslogListenerPort.checkAndAddSyslogListenerPort(reqJsonObject);
						break;
					}
					case "DELETEPORT" : {
						ManageSyslogListenerPort.deleteSyslogListenerPort(reqJsonObject);
						break;
					}
					case "ENABLEPORT" : {
						ManageSyslogListenerPort.setSyslogListenerPortStatus(reqJsonObject, true);
						break;
					}
					case "DISABLEPORT" : {
						ManageSyslogListenerPort.setSyslogListenerPortStatus(reqJsonObject, false);
						break;
					}
					case "MODIFYPORT" : {
						ManageSyslogListenerPort.modifyPortSyslogListenerPort(reqJsonObject);
						break;
					}
					
					// An unknown operation is thrown as a JSONException, so it reports the same
					// status as malformed request JSON.
					default : throw new JSONException("Invalid Operation");
				}
				
				// This is reached only when the chosen port operation returns without throwing.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			} catch (BaseStatusCode e) {
				responseBuilder.setStatus(e);
			} catch (JSONException e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			}
		} else {	
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());	
	}
}
