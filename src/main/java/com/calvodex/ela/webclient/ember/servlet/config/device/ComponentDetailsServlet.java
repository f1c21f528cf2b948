/*
 * Serves component-detail requests passed between distributed servers and writes each result as
 * JSON through a ClientRequestHandler and ResponseBuilder. GET takes requestId and startID,
 * fetches a request object from the managed server, and uses its "operation" field to choose
 * between a remote device count and a switch between local and inherited hosts. POST looks up
 * device details for an integer requestId.
 */
package com.calvodex.ela.webclient.ember.servlet.config.device;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.device.Log360DeviceManagementUtil;
import com.calvodex.ela.server.distributed.device.MSDeviceManagementHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ComponentDetailsServlet extends HttpServlet {

	/**
	 * Any exception from fetching or from either branch becomes status 7427. The response is still
	 * written after the try block, so the client always gets a body.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
		ClientRequestHandler elaRequestHandler = new ClientRequestHandler(request,response, false);
		elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try{
			String requestId = elaRequestHandler.getRequestParameter("requestId");
			String startID = elaRequestHandler.getRequestParameter("startID");
			JSONObject reqJsonObject = DistributedSystemServletHandler.getComponentDetailsFromManagedServer(requestId, startID);
			// remove both reads and strips "operation", so the handlers never see it. If the key
			// is absent, String.valueOf(null) gives "null", neither branch matches, and an empty
			// response with the builder's default status is sent.
			String operation = String.valueOf(reqJsonObject.remove("operation"));
			if(operation.equalsIgnoreCase("getRemoteDeviceDetails")){
				JSONObject responseJson = Log360DeviceManagementUtil.getRemoteDeviceCount(reqJsonObject);
				responseBuilder.setResponse(responseJson);
			}else if(operation.equalsIgnoreCase("switchLocalAndInheritedDevices")){
				JSONObject responseJson = new JSONObject();
				// Absent fields reach switchHostAndInheritedHost as the optString and optInt
				// defaults: empty strings and 0.
				responseJson.put("STATUS",InheritedDeviceHandler.switchHostAndInheritedHost(reqJsonObject.optString("DEVICE_NAME"), reqJsonObject.optString("DOMAIN_NAME"), reqJsonObject.optString("SOURCE_PRODUCT"),reqJsonObject.optString("ISINHERITED"),reqJsonObject.optInt("DEVICE_TYPE"),reqJsonObject.optInt("DEVICE_STATUS")));
				responseBuilder.setResponse(responseJson);
			}
		} catch (Exception ex){
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			ex.printStackTrace();
		}
		elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req,resp, false);
		elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Integer.parseInt needs a decimal integer. This method has no try block, so a non-numeric
		// or missing requestId throws out of doPost and nothing is written.
		int requestId = Integer.parseInt(elaRequestHandler.getRequestParameter("requestId"));
		responseBuilder.setResponse(MSDeviceManagementHandler.getDeviceDetails(requestId));
		elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
	}
}
