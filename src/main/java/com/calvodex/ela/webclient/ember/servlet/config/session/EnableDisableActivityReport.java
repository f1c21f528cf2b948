/*
 * Turns activity reports on or off for the names in the LIST array of the JSON "request"
 * parameter. There is a single operation with no action switch, and it is reported only through
 * the response status.
 */
package com.calvodex.ela.webclient.ember.servlet.config.session;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class EnableDisableActivityReport extends HttpServlet
{

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req,resp); 
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		if(request != null){
			try{
				JSONObject reqJsonObject = new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[]{});
				// Only a STATUS of exactly "ENABLE" means true; anything else means false. A
				// missing STATUS throws NullPointerException, which ends as 7427. optJSONArray
				// yields null when LIST is absent or is not an array, and that null is passed on.
				if(!ActivityConfigHandler.enableDisableActivityReport(reqJsonObject.optJSONArray("LIST"), (reqJsonObject.optString("STATUS", null).equals("ENABLE") ? true : false),elarequestHandler.getUserID()))
				{
					// Unlike the sibling servlets, no status is preset, so this is the only status
					// the success path can set.
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				}
			}
			catch(Exception e){
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
			
		}
		else{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}		
}
