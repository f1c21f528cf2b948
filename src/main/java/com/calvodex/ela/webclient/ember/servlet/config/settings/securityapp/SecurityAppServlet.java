/*
 * Adds and deletes security apps tied to hosts and lists the available app types, each answering
 * with a JSON status written through ClientRequestHandler. Add and delete first work out the
 * affected host IDs and ask DelegationUtil whether the caller may act on those devices. Only then
 * do they call SecurityAppManager, so a refused request reaches no manager call. The type listing
 * reads no request parameter. Every handler sets the JSON content type before reading input and
 * writes the locale-resolved response last.
 */
package com.calvodex.ela.webclient.ember.servlet.config.settings.securityapp;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.settings.securityapp.SecurityAppManager;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAppServlet {
	
	private static final Logger LOGGER=Logger.getLogger(SecurityAppServlet.class.getName());
	private static SecurityAppServlet instance=null;
	private SecurityAppServlet(){ }
	/**
	 * Lazily builds the shared instance; the inner null check under the class lock keeps two
	 * racing threads from creating two instances.
	 */
	public static SecurityAppServlet getInstance() {
		if(instance==null){
			synchronized (SecurityAppServlet.class) {
				if(instance==null){
					instance=new SecurityAppServlet();
				}
			}
		}
		return instance;
	}
	
	public void addSecurityApp(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		ClientRequestHandler clientRequestHandler=new ClientRequestHandler(request,response);
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request_param=clientRequestHandler.getRequestParameter("request");	
		int status=0;	
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if(request_param!=null) {
			try {
				JSONObject reqJsonObject=new JSONObject(request_param);
				// The host ID sits inside the nested SECURITYAPP_DETAILS object; for
				// {"SECURITYAPP_DETAILS":{"HOST_ID":5}} the delegation check receives the array
				// [5].
				Long hostId=reqJsonObject.getJSONObject("SECURITYAPP_DETAILS").getLong("HOST_ID");
				if(!DelegationUtil.isDeviceDelegated(clientRequestHandler, new Long[]{hostId})) {
					// Throwing the status object jumps to the BaseStatusCode catch below, which
					// puts this same object on the response.
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				if(SecurityAppManager.getInstance().addSecurityApp(reqJsonObject)) {
					status=0;
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));	
				}else {
					status=2000;
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));	
				}
			}catch (DataAccessException | JSONException | IllegalAccessException exception) {	
				LOGGER.log(Level.INFO, exception.getLocalizedMessage(), exception);
				status=1802;
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
			} catch(BaseStatusCode bse) {
				LOGGER.log(Level.SEVERE,bse.getLocalizedMessage(),bse);
				responseBuilder.setStatus(bse);
			}
		}else {
			status=7427;
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	}
	
	public void deleteSecurityApp(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException, BaseStatusCode {
		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request_param = clientRequestHandler.getRequestParameter("request");
		int status;
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request_param != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request_param);
				// SECURITYAPP_DETAILS here is an array of numeric app IDs, not an object as in
				// add; those IDs are mapped to their host IDs for the delegation check, while the
				// manager receives the whole request object.
				Long[] securityAppIds = JSONUtil.toLongArray(reqJsonObject.getJSONArray("SECURITYAPP_DETAILS"));
				JSONArray hostIds = SecurityAppManager.getHostIdFromSecurityAddonIds(securityAppIds);
				if(!DelegationUtil.isDeviceDelegated(clientRequestHandler, hostIds)) {
					// No catch in this method handles BaseStatusCode, so this throw leaves the
					// method through its throws clause and this method writes no response for it.
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				SecurityAppManager.getInstance().deleteSecurityApp(reqJsonObject);
				status = 0;
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
			} catch (DataAccessException | JSONException | IllegalAccessException exception) {
				LOGGER.log(Level.INFO, exception.getLocalizedMessage(), exception);
				status=1802;
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
			}
		} else {
			status = 7427;
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		}
		clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	}
	
	public void getSecurityAppTypes(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject responseJsonObject=new JSONObject();
			// The manager's result is wrapped under SECURITYAPP_TYPES and set as the response
			// body; on a database or JSON failure only status 1802 is sent.
			responseJsonObject.put("SECURITYAPP_TYPES", SecurityAppManager.getInstance().getSecurityAppTypes());
			responseBuilder.setResponse(responseJsonObject);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (DataAccessException | JSONException exception) {
			LOGGER.log(Level.INFO, exception.getLocalizedMessage(), exception);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1802));
		}
		clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	}
}
