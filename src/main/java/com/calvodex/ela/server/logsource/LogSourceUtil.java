/*
 * Handles a request to add an application log source: it loads the devices from the request,
 * registers them, and then adds the application's log format configuration for them. Every outcome
 * is reported through one ResponseBuilder, whose JSON is returned. Status codes depend on the
 * device add result, on keys the adapter left in the builder and on the format named by APPTYPE.
 * JSON errors and thrown BaseStatusCode values become statuses rather than propagating.
 */
package com.calvodex.ela.server.logsource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogSourceUtil {

	/**
	 * To add Application.
	 * 
	 * Adds the devices given in the request and then the application format configuration for them.
	 * 
	 * @return the response json.
	 */
	public static JSONObject addApplicationServer(JSONObject reqJsonObject) {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			try {
				String formatname = reqJsonObject.optString("APPTYPE", null);
				JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(reqJsonObject);
				// The loaded device list is stored under LOGSOURCE_INFO, and DNS pre-verification
				// is switched off before the request is passed to the adapter.
				reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
				reqJsonObject.put("PRE_DNS_VERIFICATION", Boolean.FALSE);
				DeviceCategory deviceCategory = DeviceCategory.SYSLOG;
				// A UNIX DEVICE_CATEGORY selects EXTENDED_APPL_SYSLOG; any other or missing value
				// keeps SYSLOG.
				if(DeviceCategory.UNIX.getCategoryName().equals(reqJsonObject.optString("DEVICE_CATEGORY", null))){
					deviceCategory = DeviceCategory.EXTENDED_APPL_SYSLOG;
				}
				boolean adddevicestsatus = DeviceAPIClientAdapter.addNewDevices(reqJsonObject, responseBuilder, deviceCategory);
				// A failed device add ends with status 7431 when the builder reports a conflicting
				// configuration. For the syslog category the ALREADY_CONFIGURED_WINDOWS conflict
				// is ignored for PMP, OPM, SYSLOGAPP and ADAP formats. Any other failed device add
				// still goes on to the format configuration.
				if(!adddevicestsatus && deviceCategory.equals(DeviceCategory.EXTENDED_APPL_WINDOWS) && responseBuilder.hasKey("ALREADY_CONFIGURED_SYSLOG")){
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
				} else if(!adddevicestsatus && deviceCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG) && responseBuilder.hasKey("ALREADY_CONFIGURED_WINDOWS") &&
						(!LogFormats.getFormat(formatname).equals(LogFormats.PMP) && !LogFormats.getFormat(formatname).equals(LogFormats.OPM) && !LogFormats.getFormat(formatname).equals(LogFormats.SYSLOGAPP) && !LogFormats.getFormat(formatname).equals(LogFormats.ADAP))){
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
				} else {
					boolean status = DeviceAPIClientAdapter.addNewFormatConfig(reqJsonObject, responseBuilder, deviceCategory, formatname, TechnicianUtil.getDefaultAdminUserID());
					// UNKNOW_DEVICE is checked first, so it gives 7940 even when the format
					// configuration returned true.
					if(responseBuilder.hasKey("UNKNOW_DEVICE")){
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7940));
					}else if(!status){
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
						}else{
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						// Only a successful PMP add triggers the activity post.
						if(LogFormats.getFormat(formatname).equals(LogFormats.PMP)){
						ActivityUtil.postPMPApplicationAddCall();
						}
					}
				}
			} catch (JSONException je) {
				// Rethrown as a status so the outer catch records it like any other
				// BaseStatusCode.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		} catch (BaseStatusCode bse) {
			responseBuilder.setStatus(bse);
		}
		return responseBuilder.getResponseJson();
	}
}
