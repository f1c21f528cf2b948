/*
 * Serves the HTTP handlers that read, add, edit, delete, enable and disable FIM settings for
 * devices, and each one writes a JSON response through ClientRequestHandler instead of returning a
 * value. Each handler wraps the request and response, reads the request JSON through
 * FIMUtil.resolveDefaultEncryptedFields, and usually runs a delegation or access check. It then
 * delegates to FIMUtil, the data providers, FIMStatusManager or the implementation supplied by
 * ImplProvider, and sets a status on a ResponseBuilder. A thrown BaseStatusCode becomes the status
 * as is, and a JSONException becomes 7427. Any other exception becomes 7429, except in enableFIM
 * and disableFIM, which send HTTP 500 instead. The handlers keep all request data in locals, so
 * the shared instance carries no per-request state.
 */
package com.calvodex.itsf.common.settings.fim.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.fim.config.FIMConfigHandler;
import com.calvodex.itsf.common.settings.fim.constants.FIMConstants;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.fim.manage.FIMStatusManager;
import com.calvodex.itsf.common.settings.fim.providers.FIMDataProvider;
import com.calvodex.itsf.common.settings.fim.providers.FIMDeviceDataProvider;
import com.calvodex.itsf.common.settings.fim.providers.FIMTemplateDataProvider;
import com.calvodex.itsf.common.settings.fim.util.FIMDBUtil;
import com.calvodex.itsf.common.settings.fim.util.FIMUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler returns null, so callers get the outcome only from the response body written at
 * the end of each method.
 */
public class FIMConfigurationAPI {
	private static final Logger LOGGER = Logger.getLogger(FIMConfigurationAPI.class.getName());
	/**
	 * Created lazily by getInstance and held statically so all callers share one handler object.
	 */
	private static FIMConfigurationAPI instance = null;

	private FIMConfigurationAPI() {}

	/**
	 * Builds the instance on the first call that finds it null and returns that same object on
	 * later calls.
	 */
	public static FIMConfigurationAPI getInstance() {
		if (instance == null) {
			synchronized (FIMConfigurationAPI.class) {
				instance = new FIMConfigurationAPI();
			}
		}
		return instance;
	}

	/**
	 * Looks up locations by passing the request JSON and its PLATFORM (null when absent) to the
	 * FIM implementation from ImplProvider. That result must carry a BaseStatusCode under STATUS
	 * and may carry a DATA object for the response body.
	 */
	public String getLocation(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject response = new JSONObject();
			// Only a positive COLLECTOR_ID is checked; an absent value defaults to 0 and, like a
			// negative one, skips the check. The return value is ignored, so only an exception
			// from the check can change the outcome.
			long collectorID = reqJsonObject.optLong("COLLECTOR_ID", 0L);
			if (collectorID > 0L) {
				ITSFLogCollectorUtil.isCollectorLive(collectorID);
			}
			// The delegation check runs only when the request names devices by ID or IDS; a
			// request with neither key goes ahead without it.
			if (reqJsonObject.has("ID") || reqJsonObject.has("IDS")) {
				FIMUtil.deviceDelegationCheck(requestHandler, reqJsonObject);
			}
			// DEVICENAME arrives as an array but is replaced by its first element as a scalar,
			// e.g. ["hostA","hostB"] becomes "hostA"; an empty array is left unchanged.
			if (reqJsonObject.has("DEVICENAME") && reqJsonObject.getJSONArray("DEVICENAME").length() > 0) {
				reqJsonObject.put("DEVICENAME", reqJsonObject.getJSONArray("DEVICENAME").get(0));
			}
			response =
					ImplProvider.getFIMImpl().getLocation(reqJsonObject, reqJsonObject.optString("PLATFORM", null));
			// The cast needs STATUS to hold a BaseStatusCode; any other value raises
			// ClassCastException, which the generic catch reports as 7429.
			responseBuilder.setStatus((BaseStatusCode) response.get("STATUS"));
			responseBuilder.setResponse(response.optJSONObject("DATA"));
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		// Runs after the try on every path, so a failure still produces a body; the status text is
		// resolved for the request's locale before writing.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Collects what the settings view for one device needs: its authentication, the template
	 * location groups for the platform, the groups already selected for the device, its direct
	 * locations, its name and its associated collector ID.
	 */
	public String fimConfiguration(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject details = new JSONObject();
			if (reqJsonObject.has("ID") || reqJsonObject.has("IDS")) {
				FIMUtil.deviceDelegationCheck(requestHandler, reqJsonObject);
			}
			// ID is required here; getLong throws JSONException when it is missing or not a
			// number, giving status 7427.
			long deviceId = reqJsonObject.getLong("ID");
			String deviceName = DeviceUtil.getDeviceName(deviceId);
			// The collector comes from the device's association, not from the request.
			long collectorID = ITSFLogCollectorUtil.getAssociatedRLCID(deviceId);
			String platform = reqJsonObject.optString("PLATFORM", null);
			details.put("AUTH", FIMDataProvider.getAuthByDeviceId(deviceId));
			// Templates are listed for the request's PLATFORM, which is null when absent, while
			// SELECTEDTEMPLATES and LOCATIONS are looked up per device.
			details.put("TEMPLATES", FIMTemplateDataProvider.getTemplateLocationGroups(platform));
			details.put("SELECTEDTEMPLATES", FIMTemplateDataProvider.getLocationGroupIDs(deviceId));
			details.put("LOCATIONS", FIMDeviceDataProvider.getDirectLocations(deviceId));
			details.put("DEVICE", deviceName);
			details.put("COLLECTORID", collectorID);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			responseBuilder.setResponse(details);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	public String getAuth(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject details = new JSONObject();

			// Several devices get a wildcard auth; a single device gets its own auth
			if (reqJsonObject.has("IDS") && reqJsonObject.optJSONArray("IDS").length() > 0) {
				FIMUtil.deviceDelegationCheck(requestHandler, reqJsonObject);
				JSONArray deviceIds = reqJsonObject.optJSONArray("IDS");
				JSONObject responseAuth = new JSONObject();
				// The placeholder pairs the "*" user name with LOGON_TYPE 1 and reads no stored
				// device data; with exactly one ID, that device's stored auth is fetched.
				if (deviceIds.length() > 1) {
					responseAuth.put("USERNAME", "*");
					responseAuth.put("LOGON_TYPE", 1);
					details.put("AUTH", responseAuth);
				} else {
					details.put("AUTH", FIMDataProvider.getAuthByDeviceId(deviceIds.getLong(0)));
				}
			} else {
				// DOMAIN_ID and WORKGROUP_ID may come as numeric strings and are replaced in place
				// by longs, e.g. "12" becomes 12L, before FIMDataProvider.getAuth reads them.
				// Values StringUtil.isNumeric rejects stay as they were. If it accepts a value too
				// large for a long, parseLong throws and the generic catch reports 7429.
				String domainIdString = reqJsonObject.optString("DOMAIN_ID", null);
				String workGroupIdString = reqJsonObject.optString("WORKGROUP_ID", null);
				if (domainIdString != null && StringUtil.isNumeric(domainIdString)) {
					reqJsonObject.put("DOMAIN_ID", Long.parseLong(domainIdString));
				}
				if (workGroupIdString != null && StringUtil.isNumeric(workGroupIdString)) {
					reqJsonObject.put("WORKGROUP_ID", Long.parseLong(workGroupIdString));
				}
				details.put("AUTH", FIMDataProvider.getAuth(reqJsonObject));
			}
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			responseBuilder.setResponse(details);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Adds FIM to a batch of devices. It filters the requested devices, then either installs
	 * agents or associates the devices with collectors, and pushes the agent configuration for
	 * each device. The final status depends on how many devices were mapped and how many already
	 * had FIM.
	 */
	public String addFIM(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject details = new JSONObject();
			// This handler checks access with userAccessCheck on every call instead of the
			// conditional delegation check, and a false result becomes status 7426.
			if (!FIMUtil.userAccessCheck(requestHandler, reqJsonObject)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			String statusMessage = "";
			// Filled by installAgents or addAndAssociateWithAgents with device ID to SLID pairs;
			// afterwards it is only read.
			Map<Long, Long> deviceIDToSLIDMap = new ConcurrentHashMap<>();

			String deviceDetailsJSONString = reqJsonObject.optString("DEVICE_DETAILS", null);
			String platform = reqJsonObject.optString("PLATFORM", null);
			FIMPlatforms fimPlatform = FIMPlatforms.getPlatform(platform);

			long collectorID = reqJsonObject.optLong("COLLECTOR_ID", 0L);
			if (collectorID > 0L) {
				ITSFLogCollectorUtil.isCollectorLive(collectorID);
			}
			// False when the key is missing or JSON null; a value getBoolean cannot read as a
			// boolean throws JSONException, giving 7427.
			boolean useDefaultAuthentication = reqJsonObject.isNull("USE_DEFAULT_AUTHENTICATION") ? false
					: reqJsonObject.getBoolean("USE_DEFAULT_AUTHENTICATION");

			// Counted from DEVICENAME as sent, before filtering, so the checks below compare
			// mapped devices against the number requested. A missing DEVICENAME throws
			// JSONException (7427).
			int deviceCount = reqJsonObject.getJSONArray("DEVICENAME").length();

			// Taken before any device is added, so the loop below can tell devices that already
			// had FIM from the ones added now.
			Set<Long> existingDeviceIDs = FIMDBUtil.getDeviceIdsForFIM();
			Set<Long> duplicateIDs = new HashSet<>();
			// With IDS present the devices are not filtered; the put writes back the same
			// DEVICENAME array.
			if (reqJsonObject.has("IDS") && reqJsonObject.optJSONArray("IDS").length() > 0) {
				reqJsonObject.put("DEVICENAME", reqJsonObject.getJSONArray("DEVICENAME"));
			} else {
				JSONArray filteredDevices = new JSONArray();
				// Each DEVICE_DETAILS entry is kept only when filterFIMDevices returns null for
				// its name. DEVICENAME and DEVICE_DETAILS are both rewritten from the kept entries
				// so the two stay aligned.
				if (deviceDetailsJSONString != null) {
					JSONArray deviceDetails = new JSONArray(deviceDetailsJSONString);
					JSONArray updatedDeviceDetails = new JSONArray();

					for (int i = 0; i < deviceDetails.length(); i++) {
						JSONObject deviceDetail = deviceDetails.getJSONObject(i);
						String deviceNameString = deviceDetail.getString("DEVICENAME");
						if (FIMUtil.filterFIMDevices(deviceNameString, platform) == null) {
							updatedDeviceDetails.put(deviceDetail);
							filteredDevices.put(deviceNameString);
						}
					}
					reqJsonObject.put("DEVICENAME", filteredDevices);
					reqJsonObject.put("DEVICE_DETAILS", updatedDeviceDetails);
				} else {
					// Without details, the array form of filterFIMDevices returns the kept names
					// directly.
					filteredDevices = FIMUtil.filterFIMDevices(reqJsonObject.getJSONArray("DEVICENAME"), platform);
					reqJsonObject.put("DEVICENAME", filteredDevices);
				}
				// When filtering leaves nothing, the request fails with 1004011 on the Linux
				// platform and 1004010 otherwise; this comparison needs a non-null PLATFORM.
				if (filteredDevices.length() == 0) {
					if (platform.equalsIgnoreCase(FIMPlatforms.LINUX.getPlatFormName())) {
						throw BaseStatusCode.getBaseStatusCode(1004011);
					} else {
						throw BaseStatusCode.getBaseStatusCode(1004010);
					}
				}
			}

			// COLLECTOR_ID selects the mode: 0 or absent means agents must be installed, a
			// negative value asks for the device's associated collector, and a positive value
			// names a collector. For example, -1 gives NEED_AGENT false and
			// ASSIGN_ASSOCIATED_COLLECTOR true.
			reqJsonObject.put("NEED_AGENT", collectorID == 0L);
			reqJsonObject.put("ASSIGN_ASSOCIATED_COLLECTOR", collectorID < 0L);
			reqJsonObject.put("PLATFORM_ID", fimPlatform.getPlatformId());
			reqJsonObject.put("PLATFORM", fimPlatform.getPlatFormName());
			// The three credential flags follow one input: with default authentication they are
			// false, false, true, and without it true, true, false.
			reqJsonObject.put("IS_CUSTOMCREDENTIAL", !useDefaultAuthentication);
			reqJsonObject.put("IS_AUTH_REQUIRED", !useDefaultAuthentication);
			reqJsonObject.put("DEFAULT_CREDENTIAL", useDefaultAuthentication);
			reqJsonObject.put("PRE_DNS_VERIFICATION", ImplProvider.getFIMImpl().isPreDNSVerification());

			// NEED_AGENT was set just above from COLLECTOR_ID, so this branch is taken exactly
			// when collectorID is 0.
			if (reqJsonObject.optBoolean("NEED_AGENT", false)) {
				FIMUtil.installAgents(reqJsonObject, deviceIDToSLIDMap);
			} else {
				FIMUtil.addAndAssociateWithAgents(reqJsonObject, deviceIDToSLIDMap, requestHandler.getUserID(),
						fimPlatform);
			}
			// If no device was mapped to a collector, nothing was added, and the request fails
			// with 1004019.
			if (deviceIDToSLIDMap.isEmpty()) {
				throw BaseStatusCode.getBaseStatusCode(1004019L);
			}
			// Each mapped device that already had FIM is recorded as a duplicate and skipped. The
			// others get the request's SELECTED_TEMPLATE_IDS and DATA location groups pushed as an
			// ADD. An exception for one device, including a missing DATA, is logged and does not
			// stop the loop or change the final status.
			deviceIDToSLIDMap.forEach((deviceID, slid) -> {
				if (existingDeviceIDs.contains(deviceID)) {
					duplicateIDs.add(deviceID);
				} else {
					JSONObject fimData = new JSONObject();
					long nodeInfoId = 0L;
					try {
						fimData.put("SELECTED_TEMPLATE_IDS", reqJsonObject.optJSONArray("SELECTED_TEMPLATE_IDS"));
						nodeInfoId = ITSFLogCollectorUtil.getNodeInfoIdFromHostId(deviceID);
						fimData.put("LOCATION_GROUPS", reqJsonObject.getJSONObject("DATA"));
						FIMConfigHandler.handleAgentJSON(slid, deviceID, nodeInfoId, fimData, platform,
								FIMConstants.Operation.ADD);
					} catch (DataAccessException | BaseStatusCode | JSONException e) {
						LOGGER.log(Level.SEVERE,
								"Exception in FIMConfigurationServlet for handling FIMDeviceJSON: " + e);
					}
				}
			});
			// With deviceCount = 3: all 3 mapped and all duplicates gives 1004018, and 2 mapped
			// with both duplicates gives 1004020. 3 mapped with 1 duplicate gives 1004025, and 2
			// mapped with 1 duplicate gives 1004026. Devices that were not duplicates are already
			// configured by now, so these statuses can follow partial work.
			if (!duplicateIDs.isEmpty()) {
				if (duplicateIDs.size() == deviceIDToSLIDMap.size()) {
					if (deviceIDToSLIDMap.size() == deviceCount) {
						throw BaseStatusCode.getBaseStatusCode(1004018L);
					}
					throw BaseStatusCode.getBaseStatusCode(1004020L);
				}
				if (deviceIDToSLIDMap.size() == deviceCount) {
					throw BaseStatusCode.getBaseStatusCode(1004025L);
				}
				throw BaseStatusCode.getBaseStatusCode(1004026L);
			}
			// With no duplicates, fewer mapped devices than requested, e.g. 2 of 3, gives 1004024;
			// only a full mapping reaches success.
			if (deviceIDToSLIDMap.size() < deviceCount) {
				throw BaseStatusCode.getBaseStatusCode(1004024L);
			}
			// The custom message key replaces the text that status 0 would otherwise resolve to.
			statusMessage = "itsf.statuscode.fim.addfimsuccess";
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			if (!statusMessage.isEmpty()) {
				responseBuilder.setCustomStatusMsg(statusMessage);
			}
			responseBuilder.setResponse(details);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Updates FIM for one device named by ID. It may install an agent or associate the device with
	 * a collector, and then pushes the new templates and location groups as a MODIFY.
	 */
	public String editFIM(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		Map<Long, Long> deviceIDToSLIDMap = new ConcurrentHashMap<>();

		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject details = new JSONObject();

			String statusMessage = "";

			if (reqJsonObject.has("ID") || reqJsonObject.has("IDS")) {
				FIMUtil.deviceDelegationCheck(requestHandler, reqJsonObject);
			}
			// Reassigned below from whatever COLLECTOR_ID the agent or association step leaves in
			// the request.
			Long collectorID = reqJsonObject.optLong("COLLECTOR_ID", 0L);
			if (collectorID > 0L) {
				ITSFLogCollectorUtil.isCollectorLive(collectorID);
			}
			String platform = reqJsonObject.optString("PLATFORM", null);
			// ID defaults to 0, and a 0 device ID skips the configuration push below.
			long deviceId = reqJsonObject.optLong("ID", 0L);
			boolean useDefaultAuthentication = reqJsonObject.isNull("USE_DEFAULT_AUTHENTICATION") ? false
					: reqJsonObject.getBoolean("USE_DEFAULT_AUTHENTICATION");

			FIMPlatforms fimPlatform = FIMPlatforms.getPlatform(platform);
			reqJsonObject.put("PLATFORM_ID", fimPlatform.getPlatformId());
			reqJsonObject.put("PLATFORM", fimPlatform.getPlatFormName());
			reqJsonObject.put("NEED_AGENT", collectorID.longValue() == 0L);
			reqJsonObject.put("ASSIGN_ASSOCIATED_COLLECTOR", collectorID.longValue() < 0L);
			reqJsonObject.put("DEVICE_ID", deviceId);
			reqJsonObject.put("IS_CUSTOMCREDENTIAL", !useDefaultAuthentication);
			reqJsonObject.put("IS_AUTH_REQUIRED", !useDefaultAuthentication);
			reqJsonObject.put("DEFAULT_CREDENTIAL", useDefaultAuthentication);
			reqJsonObject.put("PRE_DNS_VERIFICATION", ImplProvider.getFIMImpl().isPreDNSVerification());

			// After installAgents, each mapped SLID is written to COLLECTOR_ID in turn, so with
			// several entries the last one iterated wins. That value is then read back as the
			// collector to configure.
			if (reqJsonObject.optBoolean("NEED_AGENT", false)) {
				FIMUtil.installAgents(reqJsonObject, deviceIDToSLIDMap);
				deviceIDToSLIDMap.forEach((deviceID, slid) -> {
					try {
						reqJsonObject.put("COLLECTOR_ID", slid);
					} catch (JSONException e) {
						LOGGER.log(Level.SEVERE,
								"Exception in FIMConfigurationServlet for handling FIMDeviceJSON: " + e);
					}
				});
				collectorID = reqJsonObject.optLong("COLLECTOR_ID");
			} else {
				// The device record is updated from the first DEVICENAME entry when there is one.
				// DEVICENAME itself is required here, and a missing key throws JSONException
				// (7427).
				JSONArray deviceList = reqJsonObject.getJSONArray("DEVICENAME");
				if (deviceList.length() != 0) {
					FIMUtil.updateDevice(reqJsonObject, deviceId, deviceList.optString(0, null));
				}
				// collectorID is re-read from the request after associateWithAgent, which receives
				// the same request object.
				FIMUtil.associateWithAgent(reqJsonObject, deviceId, fimPlatform);
				collectorID = reqJsonObject.optLong("COLLECTOR_ID");
			}
			// The push needs both a device and a collector. For example, COLLECTOR_ID 0 with an
			// install that maps nothing keeps 0 and returns success without a MODIFY. DATA must be
			// present or getJSONObject throws, giving 7427.
			if (deviceId != 0L && collectorID.longValue() != 0L) {
				JSONObject fimData = new JSONObject();
				long nodeInfoId = ITSFLogCollectorUtil.getNodeInfoIdFromHostId(deviceId);
				fimData.put("SELECTED_TEMPLATE_IDS", reqJsonObject.optJSONArray("SELECTED_TEMPLATE_IDS"));
				fimData.put("LOCATION_GROUPS", reqJsonObject.getJSONObject("DATA"));
				FIMConfigHandler.handleAgentJSON(collectorID, deviceId, nodeInfoId, fimData,
						reqJsonObject.optString("PLATFORM", null), FIMConstants.Operation.MODIFY);
			}
			// Reached after the push, or after skipping it; the custom key overrides the text for
			// status 0.
			statusMessage = "itsf.statuscode.fim.updatefimsuccess";
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			if (!statusMessage.isEmpty()) {
				responseBuilder.setCustomStatusMsg(statusMessage);
			}
			responseBuilder.setResponse(details);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Passes the whole request JSON to FIMStatusManager.deleteFIM after the conditional delegation
	 * check; any status the manager throws is returned unchanged.
	 */
	public String deleteFIM(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject details = new JSONObject();
			String statusMessage = "";
			if (reqJsonObject.has("ID") || reqJsonObject.has("IDS")) {
				FIMUtil.deviceDelegationCheck(requestHandler, reqJsonObject);
			}
			FIMStatusManager.deleteFIM(reqJsonObject);
			statusMessage = "itsf.statuscode.fim.deletefimsuccess";
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			if (!statusMessage.isEmpty()) {
				responseBuilder.setCustomStatusMsg(statusMessage);
			}
			responseBuilder.setResponse(details);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Same flow as deleteFIM but calls FIMStatusManager.enableFIM.
	 */
	public String enableFIM(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject details = new JSONObject();
			String statusMessage = "";
			if (reqJsonObject.has("ID") || reqJsonObject.has("IDS")) {
				FIMUtil.deviceDelegationCheck(requestHandler, reqJsonObject);
			}
			FIMStatusManager.enableFIM(reqJsonObject);
			statusMessage = "itsf.statuscode.fim.enablefimsuccess";
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			if (!statusMessage.isEmpty()) {
				responseBuilder.setCustomStatusMsg(statusMessage);
			}
			responseBuilder.setResponse(details);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			// An unexpected exception here is answered with HTTP 500 through sendError rather than
			// with status 7429.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Same flow as enableFIM but calls FIMStatusManager.disableFIM, also answering unexpected
	 * exceptions with HTTP 500.
	 */
	public String disableFIM(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJsonObject = FIMUtil.resolveDefaultEncryptedFields(requestHandler);
			JSONObject details = new JSONObject();
			String statusMessage = "";
			if (reqJsonObject.has("ID") || reqJsonObject.has("IDS")) {
				FIMUtil.deviceDelegationCheck(requestHandler, reqJsonObject);
			}
			FIMStatusManager.disableFIM(reqJsonObject);
			statusMessage = "itsf.statuscode.fim.disablefimsuccess";
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			if (!statusMessage.isEmpty()) {
				responseBuilder.setCustomStatusMsg(statusMessage);
			}
			responseBuilder.setResponse(details);
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + baseStatusCode);
		} catch (JSONException jsonException) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + jsonException);
		} catch (Exception exception) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			LOGGER.log(Level.SEVERE, "Exception in FIMConfigurationServlet: " + exception);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
}
