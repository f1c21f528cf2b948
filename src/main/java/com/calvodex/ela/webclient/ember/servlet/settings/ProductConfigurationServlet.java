/*
 * Handles POSTs that read, save or reset the product configuration. The JSON "request" parameter
 * selects the operation. The caller's PRODUCT_SETTINGS_FULL_ACCESS right and the server's
 * operating system are passed to ProductConfigurationManager, which fills the response builder.
 * Failures become a status, and one localized JSON response is always written.
 */
package com.calvodex.ela.webclient.ember.servlet.settings;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.settings.client.ProductConfigurationManager;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductConfigurationServlet extends HttpServlet{

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler=new ClientRequestHandler(request,response);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String req = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Any server that is not Windows counts as Linux here.
		boolean isLinux = !ServerDetailsBean.getInstance().isWindows();
		if(req != null){
			try {
				// Checked inside the try, so a failure to read the access resource is mapped to a
				// status like any other error.
				boolean isAdministrator = elarequestHandler.getUserAccessResource().isValidAction("PRODUCT_SETTINGS_FULL_ACCESS");
				JSONObject reqJsonObject = new JSONObject(req);
				// With a null default, a missing OPERATION matches no branch below without
				// throwing. In that case no manager runs and no status is set here.
				String operation = reqJsonObject.optString("OPERATION", null);
				if("GET_PRODUCT_CONFIGURATION".equals(operation)) {
					ProductConfigurationManager.getProductConfiguration(responseBuilder, isAdministrator, isLinux);
				} else if("SAVE_PRODUCT_CONFIGURATION".equals(operation)) {
					ProductConfigurationManager.setProductConfiguration(responseBuilder, reqJsonObject, isAdministrator, isLinux, false);
				} else if("GET_RESET_PRODUCT_CONFIGURATION".equals(operation)) {
					// A reset reuses the save path with no request body and the final flag set to
					// true.
					ProductConfigurationManager.setProductConfiguration(responseBuilder, null, isAdministrator, isLinux, true);
				}
			}catch(BaseStatusCode statusCode) {
				responseBuilder.setStatus(statusCode);
			}catch(Exception e){
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}else{
			// A missing "request" parameter gets the same status, 7427, as a failed parse.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
