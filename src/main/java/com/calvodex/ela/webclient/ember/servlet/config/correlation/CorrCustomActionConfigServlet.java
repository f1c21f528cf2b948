/*
 * Handles JSON posts that check a correlation criteria string or create, reconfigure or delete a
 * custom correlation action. It reads the "request" form parameter, parses it, and dispatches on
 * its ACTION field to CorrelationConfigHandler. The ResponseBuilder starts with status 0; a branch
 * overwrites it only on a false result, a status thrown by the handler, or an exception. Every
 * path, including a missing parameter, ends in one writeResponse call that resolves the status
 * message for the caller's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.correlation;

import com.adventnet.la.util.ProductBundle;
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

public class CorrCustomActionConfigServlet extends HttpServlet 
{
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		ClientRequestHandler elarequestHandler=new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request=elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder=new ResponseBuilder();
		// A missing "request" parameter skips all parsing and is answered with status 7427 by the
		// else branch.
		if(request!=null)
		{
			try
			{
				JSONObject reqJsonObject=new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				// Status 0 is set only after parsing succeeds, so a branch that neither fails nor
				// sets a status reports 0.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				String action=reqJsonObject.optString("ACTION",null);
				// A request without ACTION gives null here, and switching on a null String throws
				// NullPointerException, which the generic catch turns into status 7427.
				switch (action) 
				{
					case "CHECKCRITERIA":
						
						// The outer catch records any status the check throws; if the check
						// returns normally, the case throws 7427 on the next line, and that status
						// is recorded the same way.
						CorrelationConfigHandler.checkCriteriaValidity(reqJsonObject.optString("CRITERIA",null));
						
						throw BaseStatusCode.getBaseStatusCode(7427);
						
					case "CREATEACTION":
						
						try 
						{
							// A true result keeps status 0 and adds the localized success message;
							// false sets status 7431.
							if (CorrelationConfigHandler.createCustomAction(reqJsonObject, elarequestHandler.getUserID(), elarequestHandler.getLocale(),responseBuilder)) 
							{
								responseBuilder.setCustomStatusMsg(ProductBundle.getInstance().getString(elarequestHandler.getLocale(),"Corr_action_created_successfully"));
							}
							else 
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
							}
						} 
						catch (BaseStatusCode statusCode) 
						{
							// "1f01" is reported as a criteria warning, "1451" is ignored
							if(statusCode.getStatusCode().equals("1f01"))
							{
								// The status is set before the custom message so both reach the
								// final resolveStatusMsg together.
								responseBuilder.setStatus(statusCode);
								responseBuilder.setCustomStatusMsg(ProductBundle.getInstance().getString(elarequestHandler.getLocale(),"Corr_action_criteria_warning"));
							}
							else if(!statusCode.getStatusCode().equals("1451"))
							{
								// A rethrown status leaves this inner catch and reaches the outer
								// catch(BaseStatusCode), which records it unchanged.
								throw statusCode;
							}
						} 
						break;
						
					case "RECONFIGUREACTION":
						
						try 
						{
							// Unlike create, reconfigure does not receive the user ID; false sets
							// status 7432.
							if (CorrelationConfigHandler.reconfigureCustomAction(reqJsonObject, elarequestHandler.getLocale(),responseBuilder)) 
							{
								responseBuilder.setCustomStatusMsg(ProductBundle.getInstance().getString(elarequestHandler.getLocale(),"Corr_action_updated_successfully"));
							}
							else
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
							}
						} 
						catch (BaseStatusCode statusCode) 
						{
							if(statusCode.getStatusCode().equals("1f01"))
							{
								responseBuilder.setStatus(statusCode);
								responseBuilder.setCustomStatusMsg(ProductBundle.getInstance().getString(elarequestHandler.getLocale(),"Corr_action_criteria_warning"));
							}
							else if(!statusCode.getStatusCode().equals("1451"))
							{
								throw statusCode;
							}
						} 
						
						break;
						
					case "DELETEACTION":
						
						// Only a false result changes the status, to 7939; success keeps 0 with no
						// custom message.
						if (!CorrelationConfigHandler.deleteCustomAction(reqJsonObject, elarequestHandler.getLocale())) 
						{
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7939));
						}
						break;
						
					default:
						
						throw BaseStatusCode.getBaseStatusCode(7427);
				}
			}
			catch(BaseStatusCode statusCode) 
			{
				responseBuilder.setStatus(statusCode);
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
