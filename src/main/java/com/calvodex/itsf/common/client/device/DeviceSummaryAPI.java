/*
 * A single shared instance serves two servlet endpoints that read a JSON "request" parameter, work
 * out which devices the caller may see, and write a JSON reply. Each endpoint builds an anonymous
 * subclass of the inner handler. The handler's constructor parses the request and loads the user's
 * access scope into fields. getResult then runs the subclass's execute, turns its outcome into a
 * status code and writes the body. Users without full data access carry a set of allowed device
 * ids, which the endpoints use to filter or gate what they return.
 */
package com.calvodex.itsf.common.client.device;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.device.handler.DeviceSummaryDataHandler;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSummaryAPI {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger(DeviceSummaryAPI.class.getName());
	/**
	 * Marked volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance to another thread.
	 */
	private static volatile DeviceSummaryAPI instance = null;

	private DeviceSummaryAPI() {
	}

	public static DeviceSummaryAPI getInstance() {
		if (instance == null) {
			synchronized (DeviceSummaryAPI.class) {
				if (instance == null) {
					instance = new DeviceSummaryAPI();
				}
			}
		}
		return instance;
	}

	abstract class DeviceSummaryRequestHandler {

		ClientRequestHandler requestHandler;
		ResponseBuilder responseBuilder;
		JSONObject requestJSONObject;
		JSONObject responseJson;
		/**
		 * Stays null for full-access users; it is filled only when the access check says access is
		 * restricted.
		 */
		Set<Long> allowedDevices = null;
		Boolean userHasFullDataAccess;

		DeviceSummaryRequestHandler(HttpServletRequest req, HttpServletResponse res) {
			requestHandler = new ClientRequestHandler(req, res);
			responseBuilder = new ResponseBuilder();
			// Any failure here is only logged, so requestJSONObject, userHasFullDataAccess or
			// allowedDevices can stay null. A later execute that touches them then throws, and
			// getResult reports that as the generic status code.
			try {
				String request = requestHandler.getRequestParameter("request");
				if (request != null) {
					requestJSONObject = new JSONObject(request);
				}
				UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(requestHandler.getUserID(), null);
				userHasFullDataAccess = userAccessResource.checkItHasFullDataAccess();
				if (!userHasFullDataAccess) {
					allowedDevices = userAccessResource.getAllAllowedDevices();
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while getting request param", e); // No I18N
			}
		}

		abstract void execute() throws Exception;

		/**
		 * The reply is written straight to the servlet response, and the method always returns
		 * null. A BaseStatusCode thrown by execute is sent as it is, a JSONException becomes code
		 * 7427, and any other exception becomes 65535.
		 */
		public String getResult() throws IOException {
			try {
				execute();
				if (responseJson != null) {
					responseBuilder.setResponse(responseJson);
				}
				// Reached only when execute returns normally, so code 0 is set after any response
				// body has been attached.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			catch (BaseStatusCode bsc) {
				responseBuilder.setStatus(bsc);
			}
			catch (org.json.JSONException e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			}
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			// The status message is resolved with the request locale just before writing.
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			return null;
		}
	}

	public String getAllDeviceDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new DeviceSummaryRequestHandler(request, response) {

			@Override
			void execute() throws Exception {
				String displayName = requestJSONObject.optString("DISPLAY_NAME", null);
				// allowedDevices is null for full-access users, and DISPLAY_NAME is optional, so
				// null is passed when it is absent.
				JSONArray deviceData = DeviceSummaryDataHandler.getAllDeviceData(allowedDevices, displayName);
				if (deviceData.length() > 0) {
					responseJson = new JSONObject();
					responseJson.put("ALL_DEVICE_DETAILS", deviceData); // No I18N
				}
				else {
					// An empty device list is reported as status 7940 instead of an empty
					// ALL_DEVICE_DETAILS array.
					throw BaseStatusCode.getBaseStatusCode(7940);
				}
			}
		}.getResult();
	}

	public String getLayoutTabDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new DeviceSummaryRequestHandler(request, response) {

			@Override
			void execute() throws Exception {
				// getLong throws a JSONException when HOST_ID is missing or not numeric, which
				// getResult maps to 7427.
				Long selectedHostId = requestJSONObject.getLong("HOST_ID");
				// When a restricted user asks for a host outside their set, responseJson stays
				// null, so the reply carries status 0 with no TAB_DETAILS.
				if (userHasFullDataAccess || (allowedDevices.contains(selectedHostId))) {
					JSONArray tabDetails = DeviceSummaryDataHandler.getLayoutTabDetails(selectedHostId);
					responseJson = new JSONObject();
					responseJson.put("TAB_DETAILS", tabDetails); // No I18N
				}
			}
		}.getResult();
	}
}
