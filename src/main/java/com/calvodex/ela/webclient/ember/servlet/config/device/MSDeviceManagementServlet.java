/*
 * Accepts device changes posted as a JSON "request" parameter: add, delete, update, or conversion
 * between local and inherited devices. It passes the parsed fields to `MSDeviceManagementHandler`
 * and writes the handler's JSON back through `ClientRequestHandler`. After an operation finishes
 * without an exception, it starts an immediate managed-server sync tagged as device allocation.
 * Without an "operation" parameter nothing is dispatched, but an empty response is still written.
 */
package com.calvodex.ela.webclient.ember.servlet.config.device;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.ManagedServerSyncScheduler;
import com.calvodex.ela.server.distributed.device.MSDeviceManagementHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSDeviceManagementServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(MSDeviceManagementHandler.class.getName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
		elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String operation = elaRequestHandler.getRequestParameter("operation");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// This locale is only a default. A "locale" key inside the request JSON replaces it, and
		// the replacement is also used for the final status message.
		Locale locale = elaRequestHandler.getLocale();

		if (operation != null) {
			try{
				String requestStr = req.getParameter("request");
				// The "request" parameter must be a JSON object; a missing or malformed value
				// throws and ends with status 0xFFFF.
				JSONObject json = new JSONObject(requestStr);
				if(json.has("locale")){
					locale = I18NUtil.getLocale(json.optString("locale",null));
				}

				if (operation.equalsIgnoreCase("addDevice")) {

					String categoryType = json.optString("CATEGORY_TYPE",null);
					JSONObject categoryDetails = json.getJSONObject("CATEGORY_DETAILS");
					JSONArray deviceList = json.getJSONArray("DEVICE_LIST");
					JSONObject retJson = new JSONObject();
					// The add result is wrapped under DEVICE_SYNC_RESPONSE, whereas the other
					// operations return the handler's JSON unchanged.
					JSONObject responseJson = MSDeviceManagementHandler.addDevice(categoryType, categoryDetails, deviceList);
					retJson.put("DEVICE_SYNC_RESPONSE", responseJson);
					responseBuilder.setResponse(retJson);
				} else if (operation.equalsIgnoreCase("deleteDevice")) {

					// `optBoolean` yields false for absent keys, so deletion by id list is the
					// default path. CATEGORY_DETAILS is required only on the inherited-device
					// path, and the force flag is read only on the other path.
					boolean isInheritedDevices = json.optBoolean("IS_INHERITED_DEVICES");
					JSONArray deviceList = json.getJSONArray("DEVICE_LIST");
					boolean forceDeleteInheritedDevices = json.optBoolean("FORCE_DELETE_INHERITED_DEVICES");
					JSONObject responseJson;
					if (isInheritedDevices) {
						JSONObject domainDetails = json.getJSONObject("CATEGORY_DETAILS");
						responseJson = MSDeviceManagementHandler
							.deleteInheritedHost(json.optString("CATEGORY_TYPE",null), domainDetails,
								deviceList);
					} else {
						responseJson = MSDeviceManagementHandler
							.deleteDevices(JSONUtil.toLongArray(deviceList), forceDeleteInheritedDevices, locale);
					}
					responseBuilder.setResponse(responseJson);
				} else if (operation.equalsIgnoreCase("updateDevice")) {
					JSONObject remoteDeviceDetails = json.getJSONObject("REMOTE_DEVICE_DETAILS");
					JSONArray deviceList = json.getJSONArray("DEVICE_LIST");
					JSONObject responseJson = MSDeviceManagementHandler.updateDevices(deviceList, remoteDeviceDetails);
					responseBuilder.setResponse(responseJson);
				} else if (operation.equalsIgnoreCase("convertToInheritedDevice")) {
					JSONArray deviceList = json.getJSONArray("DEVICE_LIST");
					JSONObject responseJson = MSDeviceManagementHandler.convertDeviceToLocalOrInherited(deviceList);
					responseBuilder.setResponse(responseJson);
				}
				// Runs after whichever branch ran, including an operation that matched no branch.
				// It is skipped when any step above threw.
				ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DEVICE_ALLOCATION);
			}catch(BaseStatusCode bsc){
				// Handler status codes are kept and logged as warnings; every other exception
				// becomes 0xFFFF, with its stack trace printed.
				responseBuilder.setStatus(bsc);
				LOGGER.warning("MSDeviceManagementServlet:"+bsc.getMessage());
			}
			catch(Exception ex){
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0xFFFF));
				ex.printStackTrace();
			}
		}
		elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(locale).getResponse());
	}
}
