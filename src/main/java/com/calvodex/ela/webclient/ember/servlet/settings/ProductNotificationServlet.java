/*
 * Handles POSTs that read or save product notification settings, chosen by the OPERATION field of
 * the JSON "request" parameter. The caller's PRODUCT_SETTINGS_FULL_ACCESS right and whether this
 * is the admin server are passed to ProductNotificationManager. Encrypted fields are resolved
 * before dispatch, and errors become a status on the single JSON response.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductNotificationServlet extends HttpServlet {

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler=new ClientRequestHandler(request,response);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String req = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Read before the null check, so it is evaluated even when the request is rejected.
		boolean isAdminServer = ServerDetailsBean.getInstance().isAdminServer();
		if(req != null){
			try {
				boolean isAdministrator = elarequestHandler.getUserAccessResource().isValidAction("PRODUCT_SETTINGS_FULL_ACCESS");
				JSONObject reqJsonObject = new JSONObject(req);
				// Resolves encrypted fields on the whole top-level object before the save handler
				// reads it.
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				String operation = reqJsonObject.optString("OPERATION", null);
				if("GET_PRODUCT_NOTIFICATION".equals(operation)) {
					ProductNotificationManager.getProductNotification(responseBuilder, isAdministrator, isAdminServer);
				} else if("SAVE_PRODUCT_NOTIFICATION".equals(operation)) {
					// Unlike the read branch, no response builder is passed. A save therefore
					// reports failure only by throwing a BaseStatusCode or another exception.
					ProductNotificationManager.setProductNotification(reqJsonObject, isAdministrator, isAdminServer);
				}
			}catch(BaseStatusCode statusCode) {
				responseBuilder.setStatus(statusCode);
			}catch(Exception e){
				// Malformed JSON and any other non-status exception both become 7427.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}else{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
