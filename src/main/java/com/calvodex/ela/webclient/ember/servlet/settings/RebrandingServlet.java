/*
 * Applies or reverts rebranding details chosen by the OPERATION field of the JSON "request"
 * parameter. Encrypted fields are resolved first. Any run that does not throw is reported as
 * status 0, and one localized response is written.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.settings.client.RebrandingManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RebrandingServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(RebrandingServlet.class.getName());

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(request, response);
		// Unlike the sibling servlets, no content type is set on the handler before writing.
		String req = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if(req != null)
		{
			try
			{
				JSONObject reqJsonObject = new JSONObject(req);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				String operation = reqJsonObject.optString("OPERATION", null);
				if("UPDATE_REBRAND_DETAILS".equals(operation))
				{
					// Receives the raw servlet request as well as the parsed JSON.
					RebrandingManager.updateRebrandingDetails(reqJsonObject, request);
				}
				else if("REVERTCHANGES".equals(operation))
				{
					RebrandingManager.revertChanges();
				}
				// Reached for any OPERATION, including a missing or unrecognized one, so those
				// also report status 0.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			catch(BaseStatusCode statusCode)
			{
				responseBuilder.setStatus(statusCode);
			}
			catch(Exception e)
			{
				// Non-status failures become 7427, and the stack trace goes to standard error.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
		}else{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
