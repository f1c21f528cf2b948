/*
 * Handles POST requests that configure an event-file source on a device or start event-file
 * discovery on it. The DEVICE_ID in the request JSON must pass both the delegation check for the
 * caller and the configurability check before the operation is dispatched; otherwise the request
 * is rejected with 7426. CONFIGURE_EVENT_FILE sets the status returned by configureRegistryKey and
 * may send a device update. DISCOVER_EVTFILES starts discovery. Errors are mapped to status codes,
 * and the result is written resolved in the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.evtfile;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.windows.evtfile.config.EvtFileConfigHandler;
import com.calvodex.ela.server.windows.evtfile.discovery.EvtFileDiscoveryHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EvtFileActionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	        throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				// Unlike the fixed bundle used by the domain servlet, this bundle follows the
				// request locale.
				ADSResourceBundle i18n = I18N.getInstance()
				        .getBundle(elarequestHandler.getLocale());
				JSONObject reqJsonObject = new JSONObject(request);
				String operation = reqJsonObject.optString("OPERATION", null);
				// Because of &&, configurability is checked only for a delegated device. A missing
				// DEVICE_ID throws from getLong and reaches the generic catch, giving 7427.
				if (DelegationUtil.isDeviceDelegated(elarequestHandler,
				    new Long[] { reqJsonObject.getLong("DEVICE_ID") })
				        && DeviceUtil.isEvtSourceConfigurable(
				            reqJsonObject.getLong("DEVICE_ID"))) {
					if (operation.equals("CONFIGURE_EVENT_FILE")) {
						BaseStatusCode statusCode = EvtFileConfigHandler.configureRegistryKey(
						    reqJsonObject);
						responseBuilder.setStatus(statusCode);
						// The success message replaces the default only for code 0; other codes
						// keep their own message.
						if (statusCode.getOrgStatusCode() == 0L) {
							responseBuilder.setCustomStatusMsg(i18n.getString("settings.logsource.evtsource.configure.success"));
						}
						// The update request is sent for real-time devices whether or not
						// configureRegistryKey returned 0.
						if (DeviceUtil
						    .isRealTimeDevice(reqJsonObject.getLong("DEVICE_ID"))) {
							ImplProvider.getLCUpdateImpl().handleUpdateRequest(
							    reqJsonObject.getLong("DEVICE_ID"),
							    LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
						}
					}
					else if (operation.equals("DISCOVER_EVTFILES")) {
						EvtFileDiscoveryHandler.startEvtFileDiscovery(
						    reqJsonObject.getLong("DEVICE_ID"), true);
						responseBuilder.setCustomStatusMsg(i18n.getString("settings.logsource.evtsource.discovery.start"));
					}
					else {
						throw BaseStatusCode.getBaseStatusCode(7427);
					}
				}
				else {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
			}
			catch (BaseStatusCode statusCode) {
				responseBuilder.setStatus(statusCode);
			}
			catch (Exception e) {
				// Every other failure, including malformed JSON and a missing DEVICE_ID, collapses
				// to 7427, and the exception message is dropped.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}
		else {
			// A request without the "request" parameter gets 7427 without any device check.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
