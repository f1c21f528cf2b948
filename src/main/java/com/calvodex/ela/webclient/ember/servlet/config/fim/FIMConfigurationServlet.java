/*
 * Handles file integrity monitoring configuration requests. Each request arrives as a JSON
 * "request" parameter, and its OPERATION field decides the branch: listing file locations, reading
 * a device's configuration or credentials, adding or editing monitored devices, or enabling,
 * disabling or deleting monitoring. For every operation except GETLOCATION, any ID or IDS is first
 * turned into host IDs. The request is then rejected with status 7426 when
 * DelegationUtil.isDeviceDelegated reports false for them. Each branch fills a shared details
 * object and an optional status message key, which go into a status-0 response. A thrown status
 * code is sent as is, JSON errors become 7427 and any other exception becomes 7429.
 */
package com.calvodex.ela.webclient.ember.servlet.config.fim;

import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.agent.FimHandlerFactory;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.fim.config.FIMConfigHandler;
import com.calvodex.ela.server.fim.constants.FIMConstants;
import com.calvodex.ela.server.fim.manage.FIMStatusManager;
import com.calvodex.ela.server.fim.providers.FIMDataProvider;
import com.calvodex.ela.server.fim.providers.FIMDeviceDataProvider;
import com.calvodex.ela.server.fim.providers.FIMTemplateDataProvider;
import com.calvodex.ela.server.fim.util.FIMUtil;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMConfigurationServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(FIMConfigurationServlet.class.getName());

	/**
	 * Builds exactly one response per call: the branch sets the status, then the last line
	 * resolves the message for the request locale and writes it.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if(request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
				String operation = reqJsonObject.optString("OPERATION",null);
				JSONObject details = new JSONObject();
				JSONArray deviceList = null;
				// Starts true so that requests carrying neither ID nor IDS pass the delegation
				// check untouched.
				boolean isDeviceDelegated = true;
				String statusMessage = "";
				ArrayList<Long> deviceIdList = new ArrayList<Long>();
				if(!operation.equals("GETLOCATION")){
					if(reqJsonObject.has("ID")) {
						// A single ID is converted with getCollectorHostId for the check only;
						// CONFIGURATION and EDIT still read the raw ID from the request later.
						deviceIdList.add(ITSFLogCollectorUtil.getCollectorHostId(reqJsonObject.getLong("ID")));
					}
					else if(operation.equals("GETAUTH") && reqJsonObject.has("IDS")) {
						// For GETAUTH the IDS values are used directly as device IDs, while other
						// operations treat IDS as collector IDs and map them to host IDs below.
						deviceIdList = (ArrayList<Long>) JSONUtil.toLongList(reqJsonObject.getJSONArray("IDS"));
					}
					else if(reqJsonObject.has("IDS")) {
						Long[] collectorIDStr = JSONUtil.toLongArray(reqJsonObject.getJSONArray("IDS"));
						deviceIdList = LogCollectorUtil.getHostIDFromCollectorID(collectorIDStr);
					}
					if(reqJsonObject.has("ID") || reqJsonObject.has("IDS")) {
						// An empty resulting list skips the delegation lookup and counts as
						// delegated.
						isDeviceDelegated = deviceIdList.isEmpty()? true : DelegationUtil.isDeviceDelegated(elarequestHandler, deviceIdList.toArray(new Long[deviceIdList.size()]));
						if(!isDeviceDelegated) {
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
					}
				}
				switch (operation) {
					case "GETLOCATION" : {
						String platform = reqJsonObject.optString("PLATFORM",null);
						// A DEVICENAME array is reduced to its first element as a string; an empty
						// array gives an empty string.
						if(reqJsonObject.has("DEVICENAME") && reqJsonObject.get("DEVICENAME") instanceof JSONArray){
							reqJsonObject.put("DEVICENAME",reqJsonObject.getJSONArray("DEVICENAME").optString(0));
						}
						// The platform value selects the handler whose file browser produces the
						// location list.
						FimHandlerFactory fimHandlerFactory = new FimHandlerFactory(platform);
						details.put("FILES", fimHandlerFactory.fimHandler.fileBrowser.getLocation(reqJsonObject));
						break;
					}
					case "CONFIGURATION" : {
						// getLong throws JSONException when ID is missing, which the catch below
						// turns into status 7427.
						long slid = reqJsonObject.getLong("ID");
						String platform = reqJsonObject.optString("PLATFORM",null);
						details.put("AUTH", FIMDataProvider.getAuth(slid));
						details.put("TEMPLATES", FIMTemplateDataProvider.getTemplateLocationGroups(platform));
						details.put("SELECTEDTEMPLATES", FIMTemplateDataProvider.getLocationGroupIDs(slid));
						details.put("LOCATIONS", FIMDeviceDataProvider.getDirectLocations(slid));
						details.put("DEVICE",AgentUtil.getHostNameFromSLID(slid));
						break;
					}
					case "GETAUTH" : {
						// With a non-empty IDS, several devices get a placeholder credential of
						// USERNAME "*" and LOGON_TYPE 1, while exactly one device gets its stored
						// credential looked up by device ID.
						if(reqJsonObject.has("IDS") && reqJsonObject.optJSONArray("IDS").length() > 0){
							JSONObject responseAuth = new JSONObject();

							if(deviceIdList.size() > 1){
								responseAuth.put("USERNAME","*");
								responseAuth.put("LOGON_TYPE",Integer.valueOf(1));
								details.put("AUTH",responseAuth);
							}
							else{
								details.put("AUTH", com.calvodex.itsf.common.settings.fim.providers.FIMDataProvider.getAuthByDeviceId(deviceIdList.get(0)));
							}
						}
						else {

							// Without IDS, the credential is looked up from request fields;
							// numeric domain and workgroup strings become longs first, so "12" is
							// stored as 12L and a non-numeric value is left as a string.
							String domainIdString = reqJsonObject.optString("DOMAIN_ID",(String)null);
							String workGroupIdString = reqJsonObject.optString("WORKGROUP_ID",(String)null);

							if(domainIdString != null && StringUtil.isNumeric(domainIdString)){
								reqJsonObject.put("DOMAIN_ID",Long.parseLong(domainIdString));
							}
							if(workGroupIdString != null && StringUtil.isNumeric(workGroupIdString)){
								reqJsonObject.put("WORKGROUP_ID",Long.parseLong(workGroupIdString));
							}
							details.put("AUTH", FIMDataProvider.getAuth(reqJsonObject));
						}
						break;
					}
					case "ADD" : {
						String platform = reqJsonObject.optString("PLATFORM",null);
						JSONArray deviceDetails = null;
						String deviceDetailsJSONString = reqJsonObject.optString("DEVICE_DETAILS",null);
						String domainIdString = reqJsonObject.optString("DOMAIN_ID",null);

						if(reqJsonObject.has("DEVICENAME")) {
							JSONArray deviceNameJSON = reqJsonObject.getJSONArray("DEVICENAME");
							if(deviceDetailsJSONString != null) {
								deviceDetails = new JSONArray(deviceDetailsJSONString);
							}
							// Counts the requested names before filtering; this count is later
							// compared with the number of resulting IDs to detect partial adds.
							int deviceCount = deviceNameJSON.length();
							
							// Taken before any agent is added, so every ID already present here is
							// treated as a duplicate in the loop below.
							Set<Long> existingSLIDs = AgentUtil.getSLIdsForFIM();
							Set<Long> newSLIDs = null;
							Set<Long> duplicateIDs = new HashSet<>();
							Set<Long> newCollectorIDs = null;

							// When filtering leaves no device names, Linux requests fail with
							// 12315 and every other platform with 12314.
							JSONArray filteredDevices = FIMUtil.filterFIMDevices(deviceNameJSON, platform);

							if(filteredDevices.length() == 0){
								if(platform.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName())) {
									throw BaseStatusCode.getBaseStatusCode(12315);
								}
								throw BaseStatusCode.getBaseStatusCode(12314);
							}
							
							// Replaces DEVICENAME with the filtered names so the agent creation
							// below sees only those.
							reqJsonObject.put("DEVICENAME",filteredDevices);

							Set<Long> collectorIDs = new HashSet<>();
							// Devices given by ID that already map to an SLID are collected
							// directly. Every other ID gets a fresh details entry with host name
							// and domain read from its device record. This replaces any
							// DEVICE_DETAILS parsed from the request, and an ID with no record
							// fails with 7940.
							if(reqJsonObject.has("IDS") && reqJsonObject.optJSONArray("IDS").length() > 0) {
								JSONArray deviceIDs = reqJsonObject.optJSONArray("IDS");
								List<Object> deviceIDsList = deviceIDs.toList();
								Map<Long, Long> deviceIDtoSLIDmap = FIMUtil.getDeviceIDToSLIDMap(deviceIDsList);
								deviceDetails = new JSONArray();
								for(int i = 0;i < deviceIDs.length();i++){
									long deviceId = deviceIDs.getLong(i);
									if(deviceIDtoSLIDmap.containsKey(deviceId)){
										collectorIDs.add(deviceIDtoSLIDmap.get(deviceId));
									}

									else{
										DataObject obj = DeviceUtil.getDeviceDetailsDO(deviceId);
										if(obj == null) {
											throw BaseStatusCode.getBaseStatusCode(7940);
										}
										JSONObject deviceDetail = new JSONObject();
										String deviceName = (String)obj.getFirstValue("Hosts", "HOST_NAME");
										Long domainId = (Long)obj.getFirstValue("ELANetworkNodeInfo","DOMAIN_ID");
										deviceDetail.put("DEVICENAME", deviceName);
										deviceDetail.put("DOMAIN_ID", domainId);
										deviceDetails.put(deviceDetail);
									}
								}
							}
							
							if(deviceDetails != null && deviceDetails.length() > 0){
								long domainId = -1L;

								// "OTHERS" keeps -1, so each device keeps its own domain; any
								// other value must parse as a long and overrides every device's
								// domain. A value that does not parse throws NumberFormatException
								// and ends as 7429.
								if(!domainIdString.equalsIgnoreCase("OTHERS")) {
									domainId = Long.parseLong(domainIdString);
								}

								JSONArray updatedDeviceDetails = new JSONArray();

								for(int i = 0; i < deviceDetails.length(); i++){
									JSONObject deviceDetail = deviceDetails.getJSONObject(i);
									String deviceNameString = deviceDetail.getString("DEVICENAME");
									
									if(domainId != -1L) { //apply the requested domain to every device
										deviceDetail.put("DOMAIN_ID", domainId);
									}
									
									// Keeps a detail only when the single-name overload of
									// filterFIMDevices returns null for its name.
									if(FIMUtil.filterFIMDevices(deviceNameString, platform) == null) {
										updatedDeviceDetails.put(deviceDetail);
									}
								}
								
								deviceDetails = updatedDeviceDetails;
								reqJsonObject.put("DEVICE_DETAILS",deviceDetails);
							}
							
							newCollectorIDs = collectorIDs;
							newSLIDs = new HashSet<>();
							// Agents are created only when mapped IDs do not cover every requested
							// name; for example, 3 names with 1 mapped ID calls addAgents and
							// merges its result with that ID.
							if(newCollectorIDs.size() != deviceCount) {
								newSLIDs = FIMUtil.addAgents(reqJsonObject);
							}
							if(newCollectorIDs.size() > 0) {
								newSLIDs.addAll(newCollectorIDs);
							}
							
							// No usable IDs at all ends the add with status 20232.
							if(newSLIDs.isEmpty()) {
								throw BaseStatusCode.getBaseStatusCode(Long.valueOf(20232));
							}

							JSONObject fimData = new JSONObject();
							// The same fimData object is refilled identically for each ID. IDs not
							// seen before, other than the system event collector ID, get an ADD;
							// the rest count as duplicates.
							for(long id : newSLIDs){
								fimData.put("LOCATION_GROUPS",reqJsonObject.getJSONObject("DATA"));
								fimData.put("SELECTED_TEMPLATE_IDS",reqJsonObject.optJSONArray("SELECTED_TEMPLATE_IDS"));
								if(!existingSLIDs.contains(id) && id != ServerDetailsBean.getInstance().getSysEvtColID()) {
									FIMConfigHandler.handleAgentJSON(id, fimData, platform, FIMConstants.Operation.ADD);
								}else {
									duplicateIDs.add(id);
								}
							}
							// With 4 names, 3 IDs and 1 duplicate, the mixed branch runs and,
							// because 3 is not 4, reports partialinvalidduplicatefim. If all 3
							// were duplicates, the add fails with 20233, and with 20231 when the
							// ID count equals the name count.
							if(duplicateIDs.isEmpty()) {
								if(newSLIDs.size() < deviceCount) {
									statusMessage = "ela.statuscode.fim.partialinvalidaddfim";
								}else {
									statusMessage = "itsf.statuscode.fim.addfimsuccess";
								}
							} else if(duplicateIDs.size() == newSLIDs.size()){
								if(newSLIDs.size() == deviceCount) {
									throw BaseStatusCode.getBaseStatusCode(Long.valueOf(20231));
								}else {
									throw BaseStatusCode.getBaseStatusCode(Long.valueOf(20233));
								}
							} else {
								if(newSLIDs.size() == deviceCount) {
									statusMessage = "ela.statuscode.fim.partialduplicateaddfim";
								}else {
									statusMessage = "ela.statuscode.fim.partialinvalidduplicatefim";
								}
							}
						}else {
							// An ADD without DEVICENAME is rejected as a malformed request.
							throw BaseStatusCode.getBaseStatusCode(7427);
						}
						break;
					}
					case "EDIT" : {
						String platform = reqJsonObject.optString("PLATFORM",null);
						if(reqJsonObject.has("DEVICENAME")) {
							deviceList = reqJsonObject.getJSONArray("DEVICENAME");
							if(deviceList.length() != 0) {
								// EDIT works on a single device, so only the first name is kept,
								// and only when the array is non-empty.
								reqJsonObject.put("DEVICENAME",deviceList.optString(0,null));
							}
						}

						// A missing or zero ID skips the template and location update, but the
						// credential update below still runs.
						long slid = reqJsonObject.optLong("ID",0);
						if(slid != 0) {
							JSONObject fimData = new JSONObject();
							fimData.put("SELECTED_TEMPLATE_IDS",reqJsonObject.optJSONArray("SELECTED_TEMPLATE_IDS"));
							fimData.put("LOCATION_GROUPS",reqJsonObject.getJSONObject("DATA"));
							FIMConfigHandler.handleAgentJSON(slid, fimData, platform, FIMConstants.Operation.MODIFY);
						}
						AgentUtil.updateCredential(reqJsonObject);
						statusMessage = "itsf.statuscode.fim.updatefimsuccess";
						break;
					}
					case "DISABLE" : {
						// IDS is read as a string and reparsed, so both an array and its string
						// form are accepted. Without IDS nothing is changed, and the response is
						// status 0 with no custom message; ENABLE and DELETE behave the same way.
						String idJSONString = reqJsonObject.optString("IDS",null);
						JSONArray idJSONArray = null;
						if(idJSONString != null) {
							idJSONArray = new JSONArray(idJSONString);
							FIMStatusManager.disableFIM(idJSONArray, reqJsonObject.optString("PLATFORM",null));
							statusMessage = "itsf.statuscode.fim.disablefimsuccess";
						}
						break;
					}
					case "ENABLE" : {
						String idJSONString = reqJsonObject.optString("IDS",null);
						JSONArray idJSONArray = null;
						if(idJSONString != null) {
							idJSONArray = new JSONArray(idJSONString);
							FIMStatusManager.enableFIM(idJSONArray, reqJsonObject.optString("PLATFORM",null));
							statusMessage = "itsf.statuscode.fim.enablefimsuccess";
						}
						break;
					}
					case "DELETE" : {
						String idJSONString = reqJsonObject.optString("IDS",null);
						JSONArray idJSONArray = null;
						if(idJSONString != null) {
							idJSONArray = new JSONArray(idJSONString);
							FIMStatusManager.deleteFIM(idJSONArray, reqJsonObject.optString("PLATFORM",null));
							statusMessage = "itsf.statuscode.fim.deletefimsuccess";
						}
						break;
					}

					default : {
						// An unknown operation is reported through the JSON catch as status 7427.
						throw new JSONException("Invalid Operation");
					}
				}
				// Reached only when the branch finished; details may still be an empty object, as
				// it is for EDIT and the status-changing operations.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				if(!statusMessage.isEmpty()) {
					responseBuilder.setCustomStatusMsg(statusMessage);
				}
				responseBuilder.setResponse(details);
			}
			catch (BaseStatusCode e) {
				// A status code thrown anywhere above, including the delegation and add checks, is
				// sent unchanged.
				responseBuilder.setStatus(e);
			} catch (JSONException e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch (Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
				e.printStackTrace();
			}

		}else {
			// A missing "request" parameter is treated as malformed input.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
