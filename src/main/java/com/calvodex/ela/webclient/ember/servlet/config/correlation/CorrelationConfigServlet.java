/*
 * Serves JSON posts that manage correlation rules: create, reconfigure, enable or disable selected
 * or all rules and their notifications, update rule info, delete, and validate rules for export.
 * It parses the "request" parameter and looks up the user's access resource for the current view.
 * Only OPERATION "MANAGERULE" is dispatched, on ACTION, to CorrelationConfigHandler or
 * CorrelationUtil. Status 0 is preset and replaced only on a false or null result, a denied
 * ownership check, a thrown status or an exception. The response is written once at the end.
 */
package com.calvodex.ela.webclient.ember.servlet.config.correlation;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.config.CorrelationConfigHandler;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CorrelationConfigServlet extends HttpServlet 
{
	private static final long serialVersionUID = 1L;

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
				
				String operation=reqJsonObject.optString("OPERATION", null);
				
				// The access resource is looked up for every request but passed on only when a
				// rule is created.
				UserAccessResource accessControl=UserAccessResource.getUserAccessResource(elarequestHandler.getUserID(),elarequestHandler.getViewID());
				
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				
				// A missing OPERATION makes this a null dereference and yields status 7427; any
				// operation other than MANAGERULE returns status 0 with no work done.
				if(operation.equalsIgnoreCase("MANAGERULE"))
				{
					String action=reqJsonObject.optString("ACTION",null);
					switch (action) 
					{
						case "CREATERULE":
							
							// getJSONObject throws when RULE is missing, which ends in status
							// 7427.
							if(!CorrelationConfigHandler.addNewCorrelationRule(reqJsonObject.getJSONObject("RULE"), accessControl, elarequestHandler.getLocale())) 
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
							}
							
							break;
							
						case "RECONFIGURERULE":
							
							// only administrators or the rule owner may reconfigure
							if(!elarequestHandler.isAdministrator() && !CorrelationUtil.isOwner(elarequestHandler.getUserID(),reqJsonObject.getJSONObject("RULE").getLong("RULE_ID"))) 
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
							}
							else if(CorrelationConfigHandler.reConfigureCorrelationRule(reqJsonObject.getJSONObject("RULE"), elarequestHandler.getLocale(), elarequestHandler.getUserID(),false)==null) 
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
							}
							
							break;
							
						case "ENABLEDISABLE":
							
							// Any STATUS other than exactly "ENABLE" disables the listed rules; a
							// missing STATUS throws and yields 7427.
							if(reqJsonObject.optString("STATUS",null).equals("ENABLE"))
							{
								if(!CorrelationConfigHandler.enableDisableCorrelationRule(reqJsonObject.getJSONArray("RULE_LIST"), CorrelationStatus.ENABLE,false, elarequestHandler.getLocale()))
								{
									responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
								}
							}
							else
							{
								if(!CorrelationConfigHandler.enableDisableCorrelationRule(reqJsonObject.getJSONArray("RULE_LIST"), CorrelationStatus.DISABLE,false, elarequestHandler.getLocale()))
								{
									responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
								}
							}
							
							break;
							
						case "ENABLEDISABLE_ALL":
							
							if(reqJsonObject.optString("STATUS",null).equals("ENABLE"))
							{
								// A null rule list is passed here, unlike the RULE_LIST array in
								// ENABLEDISABLE.
								if(!CorrelationConfigHandler.enableDisableCorrelationRule(null, CorrelationStatus.ENABLE,false, elarequestHandler.getLocale()))
								{
									responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
								}
							}
							else
							{
								if(!CorrelationConfigHandler.enableDisableCorrelationRule(null, CorrelationStatus.DISABLE,false, elarequestHandler.getLocale()))
								{
									responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
								}
							}
							
							break;
							
						case "ENABLEDISABLENOTIFICATION":
							
							// The boolean is true only for STATUS "ENABLE", so for example
							// "enable" in lower case disables notifications.
							if(!CorrelationConfigHandler.enableDisableCorrelationNotification(reqJsonObject.getJSONArray("RULE_LIST"),(reqJsonObject.optString("STATUS",null).equals("ENABLE")),elarequestHandler.getLocale()))
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
							}
						
							break;
							
						case "UPDATERULEINFO":
							
							if(!CorrelationConfigHandler.updateCorrelationInfo(reqJsonObject, elarequestHandler.getLocale(), elarequestHandler.getUserID()))
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
							}
							
							break;
						case "DELETE":
							
							// RULE_ID is read from the top level of the request here, while
							// RECONFIGURERULE reads it inside the RULE object; a non-owner who is
							// not an administrator gets 7426 and nothing is deleted.
							if(!elarequestHandler.isAdministrator() && !CorrelationUtil.isOwner(elarequestHandler.getUserID(),reqJsonObject.getLong("RULE_ID"))) 
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
							}
							else if(!CorrelationConfigHandler.deleteCorrelationRule(reqJsonObject.getLong("RULE_ID"),false))
							{
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7939));
							}
						
							break;
							
						case "GET_EXPORT_INFO":
							
							// The validation result is returned under the RESULT key while the
							// status stays 0.
							responseBuilder.addKeyPair("RESULT", CorrelationUtil.validateCorrRules(reqJsonObject.getJSONArray("RULE_IDS")));
						
							break;
							
						default: 
							
							throw BaseStatusCode.getBaseStatusCode(7427);
							
					}
						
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
