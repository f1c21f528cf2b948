/*
 * Runs device management commands sent as a JSON "request" parameter whose OPERATION field picks
 * the action. ADDDEVICE and ADDAPPLICATION work out a device category, check the user's permission
 * for it, and add the devices. Every other operation first parses the comma-separated DEVICE_ID
 * list and checks that those devices are delegated to the user. It then checks per-operation
 * permissions and runs the delete, status, update, ping, monitoring, credential or IP change.
 * Outcomes are recorded as statuses on one ResponseBuilder. A thrown BaseStatusCode becomes the
 * status as it is, and the builder is written once at the end.
 */
package com.calvodex.ela.webclient.ember.servlet.config.device;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.lc.upload.UploadFilterImpl;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.devicegroup.actions.ITSFExtendedDeviceActions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.AddOrUpdateSyslogDevice;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOperationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();

		// A missing "request" parameter skips all processing and answers with status 7427.
		if (request != null) {
			try {
				ADSResourceBundle i18n = I18N.getInstance().getBundle(elarequestHandler.getLocale());
				UserAccessResource accessControl = UserAccessResource.getUserAccessResource(elarequestHandler.getUserID(),
						elarequestHandler.getViewID());
				JSONObject reqJsonObject = new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);

				// With no OPERATION key this is null, so the equalsIgnoreCase below throws a
				// NullPointerException that the generic handler turns into status 7429.
				String operation = reqJsonObject.optString("OPERATION", null);

				if (operation.equalsIgnoreCase("ADDDEVICE")) {
					boolean status = true;
					DeviceCategory deviceCategory = findDeviceCategory(reqJsonObject);

					// Only four category groups are checked here. Any other category, such as
					// SYSLOG or UNKNOWN, passes. Syslog sources 9 and 10 get their own
					// SYSLOG_DEVICES check in the switch below.
					if ( (deviceCategory.equals(DeviceCategory.EXTENDED_APPL_WINDOWS) && !accessControl.isValidAction("SQL_SERVERS")) || (deviceCategory.equals(DeviceCategory.WINDOWS) && !accessControl.isValidAction("WINDOWS_DEVICES")) || ((deviceCategory.equals(DeviceCategory.AS400)||deviceCategory.equals(DeviceCategory.ESXI)) && !accessControl.isValidAction("OTHER_DEVICES")) ||(deviceCategory.equals(DeviceCategory.EXTENDED_APPL_SYSLOG) && !accessControl.isValidAction("SECURITY_APPS")) ) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}
					JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(reqJsonObject);
					// The parsed details are stored back into the request under LOGSOURCE_INFO,
					// because the adapter calls receive only reqJsonObject and not the array.
					reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
					// A null or absent DEVICE_SOURCE_ID becomes 100, which matches no case label
					// and goes to default.
					int source = reqJsonObject.isNull("DEVICE_SOURCE_ID") ? 100: reqJsonObject.getInt("DEVICE_SOURCE_ID");

					// Label order matters only through fall-through. Sources 9 and 10 add syslog
					// hosts with and without discovery. Sources 3, 4, 5, 6 and 8 add with
					// PRE_DNS_VERIFICATION set. Every other value, including the 100 fallback,
					// adds without that flag.
					switch (source) {
					case 9:
						if (!accessControl.isValidAction("SYSLOG_DEVICES")) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						status = AddOrUpdateSyslogDevice.addSysLogHostAfterDiscovery(deviceDetails,reqJsonObject, responseBuilder, accessControl);
						break;
					case 10:
						if (!accessControl.isValidAction("SYSLOG_DEVICES")) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						status = AddOrUpdateSyslogDevice.addSysLogHostWithoutDiscovery(deviceDetails,reqJsonObject, responseBuilder, accessControl);
						break;
					case 3:
						// There is no break here, so source 3 sets the flag and then runs the
						// default add.
						reqJsonObject.put("PRE_DNS_VERIFICATION", true);

					default:
						status = DeviceAPIClientAdapter.addNewDevices(reqJsonObject, responseBuilder, deviceCategory, elarequestHandler.getUserID());
						break;
					case 4: case 5: case 6: case 8:
						reqJsonObject.put("PRE_DNS_VERIFICATION", true);
						status = DeviceAPIClientAdapter.addNewDevices(reqJsonObject, responseBuilder, deviceCategory, elarequestHandler.getUserID());
						break;
					}

					// The add calls report problems as keys on responseBuilder. These keys take
					// precedence over the boolean result: a duplicate or already-configured key
					// gives 7942 even when status is true, then UNKNOW_DEVICE gives 7940, then a
					// false status gives 7431.
					if (responseBuilder.hasKey("DUPLICATE_DEVICE") || responseBuilder.hasKey("ALREADY_CONFIGURED_SYSLOG") || responseBuilder.hasKey("ALREADY_CONFIGURED_WINDOWS")) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7942));
					} else if (responseBuilder.hasKey("UNKNOW_DEVICE")) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7940));
					} else if (!status) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					} else {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						responseBuilder.setCustomStatusMsg(i18n.getString("settings.logsource.device.added.success"));
					}
				} else if (operation.equalsIgnoreCase("ADDAPPLICATION")) {
					boolean status = true;
					DeviceCategory deviceCategory = findDeviceCategory(reqJsonObject);
					// APPTYPE may be null when absent. It is passed unchecked to
					// addNewFormatConfig.
					String apptype = reqJsonObject.optString("APPTYPE", null);
					JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(reqJsonObject);
					reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
					reqJsonObject.put("PRE_DNS_VERIFICATION", true);
					// The boolean from addNewDevices is discarded, so only the format-config
					// result sets status. Keys that either call writes to responseBuilder still
					// decide the status first.
					DeviceAPIClientAdapter.addNewDevices(reqJsonObject, responseBuilder, deviceCategory, elarequestHandler.getUserID());
					status = DeviceAPIClientAdapter.addNewFormatConfig(reqJsonObject, responseBuilder, deviceCategory, apptype,elarequestHandler.getUserID());
					// Only DUPLICATE_DEVICE is checked for applications. The ALREADY_CONFIGURED_*
					// keys used for ADDDEVICE are not consulted.
					if (responseBuilder.hasKey("DUPLICATE_DEVICE")) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7942));
					} else if (responseBuilder.hasKey("UNKNOW_DEVICE")) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7940));
					} else if (!status) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					} else {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					}

				} else {
					// For example, "12,15" becomes {12, 15}.
					Long[] deviceIds = StringUtil.stringToLongArray(reqJsonObject.optString("DEVICE_ID",null), ",");
					Long[] nodeInfoIds = null;
					// For UPDATEIPADDRESS the incoming ids are node-info ids. They are copied
					// before deviceIds is replaced by the matching host ids. Delegation is then
					// checked on hosts, while the IP update later uses the untouched originals.
					if (operation.equals("UPDATEIPADDRESS")) {
						nodeInfoIds = Arrays.copyOf(deviceIds, deviceIds.length);
						deviceIds = DeviceOperations.getHostId(nodeInfoIds);
					}
					// This delegation check covers every id before any operation runs.
					if (!DelegationUtil.isDeviceDelegated(elarequestHandler,deviceIds)) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}

					// A String switch is case-sensitive, unlike the equalsIgnoreCase tests above.
					// A lower-case "deletedevice" falls to default and gets status 7427.
					switch (operation) {
					case "DELETEDEVICE": {
						checkSourceForAuthorization(reqJsonObject.optString("OS_TYPE", null), accessControl);
						// Only ids under "device" are deleted. Ids under "apps" are not deleted
						// and are reported back to the client.
						Map<String, List<Long>> splitIDs = ApplicationUtil.splitAppsFromDevices(deviceIds);
						List<Long> devices = splitIDs.get("device");
						deviceIds =  devices.toArray(new Long[devices.size()]);
						// The raw DEVICE_ID string is used here, so log forwarding is checked for
						// every requested id, including application ids removed from deviceIds
						// above.
						String[] device_id= reqJsonObject.optString("DEVICE_ID",null).split(",");
						ELADeviceUtil.checkAndDisableLogForwarding(device_id);
						if (!DeviceAPI.deleteDevice(deviceIds,elarequestHandler.getUserID())) {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7939));
						} else {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
							responseBuilder.setCustomStatusMsg(i18n.getString("settings.logsource.device.deleted.success"));
							List<Long> appHosts = splitIDs.get("apps");
							if (appHosts != null) {
								// Names are gathered by iterating the map's keys, so
								// appdevicenames follows the map's order and appdeviceids follows
								// the list's order.
								Map<Long,String> nameMap = DeviceUtil.getDeviceNamesFromDeviceIDs(appHosts.toArray(new Long[appHosts.size()]));
								List<String> deviceNames= new ArrayList<String>();
								for (Long temp:nameMap.keySet()) {
									deviceNames.add(nameMap.get(temp));
								}
								// When application hosts were excluded, status 473 replaces the 0
								// set just above.
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(473));
								responseBuilder.addKeyPair("appdevicenames", new JSONArray(deviceNames));
								responseBuilder.addKeyPair("appdeviceids", new JSONArray(appHosts));
							}	
						}
					}
					break;
					case "UPDATESTATUS": {
						// A STATUS_TYPE of 2 needs any one of three device permissions. Any other
						// value is checked by OS_TYPE. A success message is set only for 1
						// (enabled) and 0 (disabled), so 2 succeeds with status 0 and no custom
						// message.
						int status = reqJsonObject.getInt("STATUS_TYPE");
						if (status == 2 ) {
							if (!accessControl.isValidAction("WINDOWS_DEVICES") && !accessControl.isValidAction("SYSLOG_DEVICES") && !accessControl.isValidAction("OTHER_DEVICES") ) {
								throw BaseStatusCode.getBaseStatusCode(7426);
							} 
						} else {
							checkSourceForAuthorization(reqJsonObject.optString("OS_TYPE", null), accessControl); 
						}
						// The category comes from the HostDetails TYPE of the first id only, and
						// it is applied to the whole batch. An empty DEVICE_ID list fails at
						// deviceIds[0].
						JSONObject responseStatus = DeviceOperations.enableOrDisableDevice(deviceIds, status, elarequestHandler.getLocale(),DeviceCategory.getCategory((String)DeviceUtil.getDeviceDetailsDO(deviceIds[0]).getFirstValue("HostDetails", "TYPE")));
						if (!responseStatus.getBoolean("STATUS")) {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
							responseBuilder.setCustomStatusMsg(responseStatus.optString("STATUS_MESSAGE",null));
						} else {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
							if (status == 1) {
								responseBuilder.setCustomStatusMsg(i18n.getString("settings.logsource.device.enabled.success"));
							} else if (status == 0) {
								responseBuilder.setCustomStatusMsg(i18n.getString("settings.logsource.device.disabled.success"));
							}
						}
					}
					break;
					case "UPDATEDEVICE": {
						Long userId = accessControl.getUserID();
						// The acting user's id is injected so that the update calls, which receive
						// only reqJsonObject, know who made the change.
						reqJsonObject.put("USER_ID", userId);
						String syslogIps = reqJsonObject.isNull("syslogIps") ? null: reqJsonObject.optString("syslogIps", null);
						if (syslogIps != null) {
							if (!accessControl.isValidAction("SYSLOG_DEVICES")) {
								throw BaseStatusCode.getBaseStatusCode(7426);
							} else if (AddOrUpdateSyslogDevice.updateSysLogHostList(reqJsonObject, responseBuilder)) {

							} else {
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
							}
						} else {
							// getLong reads DEVICE_ID as one number. This path therefore handles a
							// single device: "12" works, while "12,15" throws a JSONException and
							// gets status 7427.
							DeviceCategory oldCategory = DeviceCache.getInstance().getDeviceProperties(reqJsonObject.getLong("DEVICE_ID")).getDeviceCategory();
							DeviceCategory newCategory = findDeviceCategory(reqJsonObject);
							// Most checks use the category the device already has. The SQL_SERVERS
							// check uses the requested new category, so changing a device into a
							// SQL server needs that permission.
							if (((oldCategory.equals(DeviceCategory.AS400)||oldCategory.equals(DeviceCategory.ESXI)) && !accessControl.isValidAction("OTHER_DEVICES")) ||( DeviceCategory.isSyslogDevice(oldCategory) && !accessControl.isValidAction("SYSLOG_DEVICES")) || ((oldCategory.equals(DeviceCategory.UNKNOWN) || oldCategory.equals(DeviceCategory.UNKNOWNCATEGORY)) && !accessControl.isValidAction("OTHER_APPS") && !accessControl.isValidAction("OTHER_DEVICES")) || ( newCategory.equals(DeviceCategory.EXTENDED_APPL_WINDOWS) && !accessControl.isValidAction("SQL_SERVERS")) || ( oldCategory.equals(DeviceCategory.WINDOWS)  && !accessControl.isValidAction("WINDOWS_DEVICES") && !accessControl.isValidAction("OTHER_APPS")) ) {
								throw BaseStatusCode.getBaseStatusCode(7426);
							}
							// The setting defaults to "false". Unless it is set to true,
							// OBJECT_GUID is dropped from the request, because org.json's put with
							// a null value removes the key.
							if (!Boolean.parseBoolean((String)CommonUtil.optSysConfiguration("IS_GUID_EDITABLE", "false"))) {
								reqJsonObject.put("OBJECT_GUID", (Object) null);
							}
							// The category for the update is read from DEVICE_CATEGORY directly,
							// not from the findDeviceCategory result used for the permission
							// check.
							if (!DeviceAPIClientAdapter.updateDevice(reqJsonObject, responseBuilder, DeviceCategory.getCategory(reqJsonObject.optString("DEVICE_CATEGORY", null)))) {
								responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
							} else {
								// The cache is refreshed only after a successful update, so later
								// lookups such as the category read above see the new values.
								DeviceCache.getInstance().updateDevice(reqJsonObject.getLong("DEVICE_ID"));
								responseBuilder.setCustomStatusMsg(i18n.getString("settings.logsource.device.updated.success"));
							}
						}
					}
					break;
					case "PINGNOW":
						if (!accessControl.isValidAction("WINDOWS_DEVICES") && !accessControl.isValidAction("SYSLOG_DEVICES") && !accessControl.isValidAction("OTHER_DEVICES") ) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						} 
						DeviceOperations.pingDevices(deviceIds);
						break;

					case "UPDATEMONINT": 
						if (!accessControl.isValidAction("WINDOWS_DEVICES")) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						} 
						// When MON_INTERVAL is present, the devices get that interval and WMI
						// collection. Otherwise only a LOGCOLLECTIONMODE of REALTIME does
						// anything, and any other mode leaves the devices unchanged.
						if (!reqJsonObject.isNull("MON_INTERVAL")) {
							long interval = reqJsonObject.getLong("MON_INTERVAL");
							DeviceOperations.updateMonitorInterval(deviceIds, interval);
							LogStoreUtil.updateEventCollectionMode(LCCommonDataProvider.EventCollectionMode.WMI, deviceIds);
							ITSFExtendedDeviceActions.updateLogCollectionMode(deviceIds);
						} else {
							String mode = reqJsonObject.getString("LOGCOLLECTIONMODE");
							if (mode.equalsIgnoreCase(LCCommonDataProvider.EventCollectionMode.REALTIME.getName())) {
								boolean realTimeLCAllowed =  DeviceUtil.IsNumOfRealTimeDevicesInLimit(deviceIds);
								// The limit check result goes into the response either way, so the
								// client can tell that a real-time request was refused.
								responseBuilder.getResponseJson().put("IS_REALTIME_LC_ALLOWED" , realTimeLCAllowed);
								if (realTimeLCAllowed) {
									LogStoreUtil.updateEventCollectionMode(LCCommonDataProvider.EventCollectionMode.REALTIME, deviceIds);
									ITSFExtendedDeviceActions.updateLogCollectionMode(deviceIds);
								}
							}
						}
						break;
					case "UPDATE_CREDENTIAL":
						if (!accessControl.isValidAction("WINDOWS_DEVICES")) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
						JSONObject responseJSON = DeviceOperations.updateCredential(deviceIds,reqJsonObject);
						// setResponse replaces the response body with the credential result.
						responseBuilder.setResponse(responseJSON);
						break;
					case "UPDATEIPADDRESS" :
						if (!accessControl.isValidAction("WINDOWS_DEVICES")) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						// getBoolean throws a JSONException when "async" is missing, which gives
						// status 7427. REFRESH_ENABLED instead defaults to true.
						boolean async = reqJsonObject.getBoolean("async");
						boolean isRefreshEnable = reqJsonObject.optBoolean("REFRESH_ENABLED",true);
						// The refresh flag is stored on the node-info ids before the update runs,
						// so updateIpAddress works on the new setting.
						DeviceOperations.updateisDeviceIpRefresh(nodeInfoIds, isRefreshEnable);
						responseJSON = DeviceOperations.updateIpAddress(nodeInfoIds,async,isRefreshEnable);
						responseBuilder.setResponse(responseJSON);
						break;
					default:
						throw BaseStatusCode.getBaseStatusCode(7427);
					}
				}
				// This key is added only when no exception was thrown, because the catch blocks
				// skip it.
				responseBuilder.addKeyPair("FilterAlertRequired", UploadFilterImpl.getInstance().isAlertRequired());
			} catch (BaseStatusCode e) {
				// The permission and validation failures above throw their BaseStatusCode, which
				// is used as the status unchanged.
				responseBuilder.setStatus(e);
			} catch (JSONException e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (Exception e) {
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		// Every path reaches this write, including the missing-request and exception paths.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}

	/** Returns the device category depending on parameters in the obected
	 * @param reqJsonObject : JSONObject from which the data should be retrieved
	 * @return DeviceCategory for the devices
	 * @throws JSONException
	 */
	private DeviceCategory findDeviceCategory(JSONObject reqJsonObject)
			throws JSONException {
		// DEVICE_CATEGORY wins when present. Without it, the result stays SYSLOG only if
		// FORCE_CATEGORY is true, and otherwise becomes UNKNOWN. For example,
		// {"FORCE_CATEGORY":true} gives SYSLOG, and {} gives UNKNOWN.
		DeviceCategory cat = DeviceCategory.SYSLOG;
		if (!reqJsonObject.isNull("DEVICE_CATEGORY")) {
			cat = DeviceCategory.getCategory(reqJsonObject.optString("DEVICE_CATEGORY", null));
		} else if (reqJsonObject.isNull("FORCE_CATEGORY") || !reqJsonObject.getBoolean("FORCE_CATEGORY")) {
			cat = DeviceCategory.UNKNOWN;
		}
		return cat;
	}

	/**
	 * Maps OS_TYPE to one required permission and throws 7426 when the user lacks it. Matching is
	 * case-insensitive through toUpperCase. Any other OS type is rejected outright, and a null
	 * osType throws a NullPointerException, which the caller's generic handler reports as 7429.
	 */
	private void checkSourceForAuthorization(String osType,
			UserAccessResource accessControl) throws BaseStatusCode,
	DataAccessException {

		switch (osType.toUpperCase()) {
		case "WINDOWS":
			if (!accessControl.isValidAction("WINDOWS_DEVICES")) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			break;
		case "SYSLOG":
			if (!accessControl.isValidAction("SYSLOG_DEVICES")) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			break;
		case "OTHERS":
			if (!accessControl.isValidAction("OTHER_DEVICES")) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			break;
		default:
			throw BaseStatusCode.getBaseStatusCode(7426);
		}

	}
}
