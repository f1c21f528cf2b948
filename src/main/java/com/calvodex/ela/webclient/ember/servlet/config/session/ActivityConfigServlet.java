/*
 * Dispatches configuration actions for activity providers, profiles and custom columns. The ACTION
 * field of the JSON "request" parameter picks the case. The status is preset to 0 before dispatch.
 * It is overwritten when a handler returns false (7431, or 7432 for column changes) or when
 * anything throws. The single response is written at the end with a locale-resolved message.
 */
package com.calvodex.ela.webclient.ember.servlet.config.session;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.session.auditdata.ActivityCustomDataHandler;
import com.calvodex.ela.server.correlation.session.config.ActivityConfigHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class ActivityConfigServlet extends HttpServlet {


	private static final long serialVersionUID = 10001L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {	
		
		ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req,resp); 
		
		 elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		
		String request = elaRequestHandler.getRequestParameter("request");
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		if(request != null){
			try{
				JSONObject reqJsonObject = new JSONObject(request);
				// This runs on the parsed object, with an empty extra-field array, before any
				// field is read, so every case below sees the object after this step.
				elaRequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[]{});
				// This is computed from the user and view IDs for every action, although only
				// CREATE_PROVIDER passes it on.
				UserAccessResource accessControl = UserAccessResource.getUserAccessResource(elaRequestHandler.getUserID(), elaRequestHandler.getViewID());
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				String action = reqJsonObject.optString("ACTION", null);
				
				// A missing ACTION makes this switch throw NullPointerException, which the generic
				// catch maps to 7427, the same status an unknown action gets.
				switch(action)
				{
				case "CREATE_PROVIDER":
					if(!ActivityConfigHandler.addNewActivityProvider(reqJsonObject.getJSONObject("PROVIDER_CONFIG_INFO"), accessControl,elaRequestHandler.getLocale()))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
					break;
				case "DELETE_PROVIDER":
					if(!ActivityConfigHandler.deleteProvider(reqJsonObject))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
					break;
				case "ENABLE_DISABLE_PROVIDER":
					CorrelationStatus status = null;
					// A missing STATUS returns null here, and the call on it throws into the
					// generic catch, so 7427 is reported.
					if(reqJsonObject.optString("STATUS", null).equalsIgnoreCase("ENABLE"))
					{
						status = CorrelationStatus.ENABLE;
					}
					else if(reqJsonObject.optString("STATUS", null).equalsIgnoreCase("DISABLE"))
					{
						status = CorrelationStatus.DISABLE;
					}
					else
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(16387));
					}
					// resolveArray converts the PROVIDERS JSON array before it is handed over.
					// getJSONArray throws if PROVIDERS is absent.
					if(!ActivityConfigHandler.enableDisableProviders(ActivityConfigHandler.resolveArray(reqJsonObject.getJSONArray("PROVIDERS")), status,elaRequestHandler.getLocale()))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
					break;
				case "EDIT_PROVIDER":
					if(!ActivityConfigHandler.reconfigureActivityProvider(reqJsonObject.getJSONObject("PROVIDER_CONFIG_INFO"),elaRequestHandler.getLocale(), elaRequestHandler.getUserID()))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
					break;
				case "CREATE_PROFILE":
					if(!ActivityConfigHandler.addNewActivityProfile(reqJsonObject.getJSONObject("PROFILE_INFO")))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
					break;
				case "UPDATE_SEARCH_SHARED_FIELDS":
					if(!ActivityConfigHandler.updateSearchLinkedFields(reqJsonObject.getJSONObject("REQUEST_INFO")))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
					break;
				case "ADD_REM_COLUMN":
					if(!ActivityCustomDataHandler.addRemColumn(reqJsonObject,elaRequestHandler.getLocale()))
					{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
					}
					break;	
				default :
					// BaseStatusCode is throwable, so throwing it here is caught just below and
					// becomes the response status.
					throw BaseStatusCode.getBaseStatusCode(7427);
				}	
				
			}
			catch (BaseStatusCode statusCode) {
				responseBuilder.setStatus(statusCode);
			}
			catch(Exception e){
				// This covers malformed JSON and missing keys read through getJSONObject, as well
				// as the null-value failures above.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			}
			
		}
		else{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		
		elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
	}	
}
