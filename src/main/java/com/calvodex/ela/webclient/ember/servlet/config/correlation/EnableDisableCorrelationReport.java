/*
 * Enables or disables correlation reports listed in a JSON post. It parses the "request" parameter
 * and passes the LIST array, a flag that is true only when STATUS is exactly "ENABLE", and the
 * user ID to CorrelationConfigHandler. A false result sets status 7432, any exception sets 7427,
 * and one response is written at the end.
 */
package com.calvodex.ela.webclient.ember.servlet.config.correlation;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.config.CorrelationConfigHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EnableDisableCorrelationReport extends HttpServlet
{
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		ClientRequestHandler elarequestHandler=new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request=elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder=new ResponseBuilder();
		if(request!=null)
		{
			try
			{
				JSONObject reqJsonObject=new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				// optJSONArray gives null when LIST is absent or not an array, and that null is
				// passed on; a missing STATUS throws and ends in status 7427.
				if(!CorrelationConfigHandler.enableDisableCorrelationReport(reqJsonObject.optJSONArray("LIST"), (reqJsonObject.optString("STATUS",null).equals("ENABLE")), elarequestHandler.getUserID()))
				{
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				}
			}
			catch(Exception e) 
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
		}
		else 
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
