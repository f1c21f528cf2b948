/*
 * Adds, deletes and looks up servers of other applications. It reads a JSON string from the
 * "request" parameter and dispatches on OPERATION, or on lowercase "operation" when the uppercase
 * key is absent. Adding a server first registers the log source devices under a category chosen
 * from the request, then adds the format configuration. The resulting status depends on keys that
 * these adapter calls leave in the shared ResponseBuilder. A thrown BaseStatusCode keeps its own
 * status, JSON errors give 7427 and other exceptions give 7429. The reply is always written in the
 * caller's locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.application;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherApplicationServlet extends HttpServlet {

	public static final Logger LOGGER = Logger.getLogger(OtherApplicationServlet.class.getName());

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		JSONObject res;
		JSONArray jarr;
		try {
			if (request != null) {
				JSONObject reqJsonObject = new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject, new String[0]);
				String tab = reqJsonObject.optString("OPERATION", null);
				if(tab == null) {
					// optString without a default returns an empty string when neither key exists.
					// That matches no case and falls to default, giving 7427.
					tab = reqJsonObject.optString("operation");
				}
				res =  new JSONObject();
				jarr =  new JSONArray();
				switch(tab) {
				// Listed first, but only taken when no case label matches.
				default:
					throw BaseStatusCode.getBaseStatusCode(7427);
				case "ADDSERVER":
					String formatname = reqJsonObject.optString("APPTYPE", null);
					JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(reqJsonObject);
					// The parsed device details are put back into the request, where the adapter
					// calls below can read them as LOGSOURCE_INFO.
					reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
					reqJsonObject.put("PRE_DNS_VERIFICATION", Boolean.FALSE);
					// DEVICE_CATEGORY equal to the Windows name gives EXTENDED_APPL_WINDOWS, and
					// the Unix name gives EXTENDED_APPL_SYSLOG. Any other value keeps SYSLOG.
					// Without DEVICE_CATEGORY, SYSLOG is kept only when FORCE_CATEGORY is true;
					// otherwise the category is UNKNOWN.
					DeviceCategory deviceCategory = DeviceCategory.SYSLOG;
					if (!reqJsonObject.isNull("DEVICE_CATEGORY")) {
						if (reqJsonObject.optString("DEVICE_CATEGORY", null).equals(DeviceCategory.WINDOWS.getCategoryName())) {
							deviceCategory = DeviceCategory.EXTENDED_APPL_WINDOWS;
						}
						else if (reqJsonObject.optString("DEVICE_CATEGORY", null).equals(DeviceCategory.UNIX.getCategoryName())) {
							deviceCategory = DeviceCategory.EXTENDED_APPL_SYSLOG;
						}
					}
					else if (reqJsonObject.isNull("FORCE_CATEGORY") || !reqJsonObject.getBoolean("FORCE_CATEGORY")) {
						deviceCategory = DeviceCategory.UNKNOWN;
					}					
					boolean adddevicestsatus = DeviceAPIClientAdapter.addNewDevices(reqJsonObject, responseBuilder, deviceCategory, elarequestHandler.getUserID());
					// A failed device add stops with 7431 only when it clashes with an existing
					// configuration of the other platform. Any other failure still goes on to the
					// format configuration.
					if (!adddevicestsatus && deviceCategory.equals(DeviceCategory.EXTENDED_APPL_WINDOWS) && responseBuilder.hasKey("ALREADY_CONFIGURED_SYSLOG")) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
						break;
					}
					else if (!adddevicestsatus && deviceCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG) && responseBuilder.hasKey("ALREADY_CONFIGURED_WINDOWS") && !(LogFormats.getFormat(formatname).equals(LogFormats.PMP) || LogFormats.getFormat(formatname).equals(LogFormats.OPM) || LogFormats.getFormat(formatname).equals(LogFormats.SYSLOGAPP) || LogFormats.getFormat(formatname).equals(LogFormats.ADAP))) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
						break;
					}
					// Dropped before the format configuration runs, so the DUPLICATE_DEVICE entry
					// left by the device add does not reach the reply.
					responseBuilder.getResponseJson().remove("DUPLICATE_DEVICE");
					boolean status = DeviceAPIClientAdapter.addNewFormatConfig(reqJsonObject,responseBuilder, deviceCategory, formatname, elarequestHandler.getUserID());
					// UNKNOW_DEVICE takes precedence over the returned flag and gives 7940 even
					// when status is true.
					if(responseBuilder.hasKey("UNKNOW_DEVICE")) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7940));
					}
					else if(!status) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
					else {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						// The activity call is posted only after a successful add in the PMP
						// format.
						if(LogFormats.getFormat(formatname).equals(LogFormats.PMP)){
							ActivityUtil.postPMPApplicationAddCall();
						}
					}
					break;

				case "DELETESERVER":
					// Status and body come from the utility's result. A missing STATUS_CODE makes
					// getInt throw JSONException, which is answered with 7427.
					res = ApplicationMgmtUtils.deleteAppServer(reqJsonObject,new Long[] {elarequestHandler.getUserID()});
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(res.getInt("STATUS_CODE")));
					responseBuilder.setResponse(res.optString("RESPONSE", null));
					break;

				case "GETHOSTFROMID":
					JSONArray hostids = reqJsonObject.getJSONArray("HOST_ID");
					// The lookup runs only if DelegationUtil reports the given hosts as delegated
					// to the caller; otherwise 7426 is thrown before any lookup.
					boolean isDeviceDelegated = DelegationUtil.isDeviceDelegated(elarequestHandler, hostids);
					if (!isDeviceDelegated) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}
					jarr = ApplicationMgmtUtils.getAllHosts(reqJsonObject);
					responseBuilder.setResponse(jarr);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				}
			}
			else {
				// A missing request parameter is answered with 7427 without any parsing.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}
		catch(BaseStatusCode bse) {
			bse.printStackTrace();
			responseBuilder.setStatus(bse);
		}
		catch(JSONException e) {
			e.printStackTrace();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		catch(Exception e) {
			e.printStackTrace();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
