/*
 * Serves application and IIS web-server lookups over POST. doPost parses the JSON "request"
 * parameter and gathers every device ID implied by DEVICE_ID, WEBSERVER_ID, SERVER_ID and
 * DEVICE_NAME. Unless the handler's delegation check passes for all of those IDs, the call is
 * rejected with status 7426. It then dispatches on OPERATION and fills a ResponseBuilder with
 * either a response body or a status. JSON, data-access and status failures become statuses, and
 * every path ends by writing the builder with its message resolved for the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.application;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetApplicationInfo extends HttpServlet
{

	private static final long	serialVersionUID	= 1L;

	public static final Logger	LOGGER				= Logger.getLogger(GetApplicationInfo.class.getName());

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, res);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// A missing "request" parameter skips all processing and answers with status 7427.
		if (request != null)
		{
			try
			{
				JSONObject requestJsonObject = new JSONObject(request);
				elarequestHandler.resolveDefaultEncytdFields(requestJsonObject);
				int operation = requestJsonObject.getInt("OPERATION");
				JSONObject response = new JSONObject();
				// Collects the IDs from every identifying field present, in the order checked
				// below, so one request can contribute several IDs and duplicates are kept.
				ArrayList<Long> deviceIdList = new ArrayList<Long>();
				if (requestJsonObject.has("DEVICE_ID"))
				{
					Long deviceId = requestJsonObject.getLong("DEVICE_ID");
					deviceIdList.add(deviceId);
				}
				if(requestJsonObject.has("WEBSERVER_ID")) 
				{
					String webServerIDString = requestJsonObject.getString("WEBSERVER_ID");
					// WEBSERVER_ID may hold a JSON array string such as "[3,4]", which maps each
					// web server to its device, or a single number such as "3".
					if(JSONUtil.isJSONValid(webServerIDString)) {
						Long[] webServerIdArray = com.calvodex.itsf.common.util.JSONUtil.toLongArray(new JSONArray(webServerIDString));
						deviceIdList.addAll(IISUtil.getDeviceIdArrayFromWebserverIdArray(webServerIdArray));
					}
					else {
						Long deviceId = IISUtil.getDeviceIdFromWebserverId(Long.parseLong(webServerIDString));
						deviceIdList.add(deviceId);	
					}
				}
				// SERVER_ID is read as a JSON array of web server IDs, and each one is mapped to
				// its device.
				if(requestJsonObject.has("SERVER_ID")) {
					if(requestJsonObject.getJSONArray("SERVER_ID") != null) {
						Long[] webServerIdArray = com.calvodex.itsf.common.util.JSONUtil.toLongArray(requestJsonObject.getJSONArray("SERVER_ID"));
						deviceIdList.addAll(IISUtil.getDeviceIdArrayFromWebserverIdArray(webServerIdArray));
					}
					else {
					Long deviceId = IISUtil.getDeviceIdFromWebserverId(requestJsonObject.getLong("SERVER_ID"));	
					deviceIdList.add(deviceId);
					}
				}
				if(requestJsonObject.has("DEVICE_NAME")) {
					// The name is resolved to a device ID, and only a non-null, positive ID is
					// added, so an unknown name contributes nothing.
					Long deviceId = DeviceUtil.getDeviceID(requestJsonObject.optString("DEVICE_NAME", null));
					if(deviceId != null && deviceId > 0l) {
					deviceIdList.add(deviceId);
					}
				}
				// An empty list skips the delegation check entirely, so operations sent with no
				// identifying field, such as the time-zone lookup, always proceed. The thrown 7426
				// is caught by the BaseStatusCode handler below and becomes the response status.
				boolean isDeviceDelegated = deviceIdList.isEmpty() || DelegationUtil.isDeviceDelegated(elarequestHandler, deviceIdList.toArray(new Long[deviceIdList.size()]));
				if(!isDeviceDelegated) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				// An OPERATION outside 1 to 7 sets neither a response nor a status, and the
				// builder is written as it stands.
				switch (operation)
				{
					// web server details
					case 1:
					{
						// Requires WEBSERVER_ID as a single number. An array string here makes
						// getLong throw JSONException, which ends with status 7427.
						Long scheduleId = requestJsonObject.getLong("WEBSERVER_ID");
						IISUtil.getServerDetails(scheduleId, responseBuilder);
						break;
					}
	
					// time zone info
					case 2:
					{
						JSONArray timeZoneListArray = TimeZoneUtil.getTimeZoneListJsonArray();
						response.put("TIME_ZONE_LIST", timeZoneListArray);
						// The default key is chosen from the same list that is returned, so the
						// two stay consistent.
						response.put("TIME_ZONE_KEY", TimeZoneUtil.getDefTimeZoneKey(timeZoneListArray));
						responseBuilder.setResponse(response);
						break;
					}
	
					// default logon credentials; LOGON_TYPE 2 = default, 1 = custom
					case 3:
					{
						// The fallback user is the account the server JVM runs under.
						String logOnUserName = System.getProperty("user.name");
						
						// With neither DEVICE_NAME nor DEVICENAME present, the answer is always
						// the process user with LOGON_TYPE 2.
						if ( !requestJsonObject.has("DEVICE_NAME") && !requestJsonObject.has("DEVICENAME")) {
				            
							response.put("WMI_USERNAME", logOnUserName);
							response.put("LOGON_TYPE", 2);
				        } else {
				        	Long domainId = null;
				        	Long deviceId = null;
				        	// Defaults to the extended Windows category unless the device's
				        	// HostDetails row supplies a TYPE.
				        	String deviceCategory = DeviceCategory.EXTENDED_APPL_WINDOWS.getCategoryName();
				        	String deviceName = requestJsonObject.has("DEVICE_NAME") ? requestJsonObject.optString("DEVICE_NAME", null) : requestJsonObject.optString("DEVICENAME", null);
				        	deviceId = DeviceUtil.getDeviceID(deviceName);
				        	DataObject dObj = DeviceUtil.getDeviceDetailsDO(deviceName);
				        	if(dObj != null && dObj.containsTable("HostDetails")) {
				        		deviceCategory = (String)dObj.getFirstValue("HostDetails", "TYPE");
				        	}
				        	response.put("DEVICE_CATEGORY", deviceCategory);
				        	if(dObj != null && dObj.containsTable("ELANetworkNodeInfo")) {
				        		domainId =(Long) dObj.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID");
				        	}
				        	HostCredential deviceCredential = null;
				        	HostCredential domainCredential = null;
				        	HostCredential credential = null;
				        	// The device credential is preferred. The domain credential is fetched
				        	// only when the device has none or it has no username, and it is
				        	// adopted only if it has a username itself. For example, a device
				        	// credential with a null username plus a domain credential for "svc"
				        	// yields "svc" with LOGON_TYPE 1.
				        	if(deviceId != null && deviceId > 0l) {
				        	deviceCredential = HostCredentialHandler.getDeviceCredential(deviceId);
				        	credential = deviceCredential;
				        	}
				        	if(deviceCredential == null || deviceCredential.getUserName() == null) {
				        		if(domainId != null) {
				        		domainCredential = HostCredentialHandler.getCredentialFromDomainID(domainId);
				        		if(domainCredential.getUserName() != null) { credential = domainCredential; }
				        		}
				        		
				        	}
				        	// isDeviceDelegated is always true at this point, because a false
				        	// value already threw above. So the fallback to the process user
				        	// happens only when no credential with a username was found.
				        	if(credential == null || credential.getUserName() == null || !isDeviceDelegated) {
								response.put("WMI_USERNAME", logOnUserName);
								response.put("LOGON_TYPE", 2);
							} else {
				        	response.put("WMI_USERNAME", credential.getUserName());
							response.put("LOGON_TYPE", 1);
							}
				        }
						
						responseBuilder.setResponse(response);
						break;
					}
	
					// web server summary
					case 4:
					{
						responseBuilder.setResponse(IISUtil.getSummaryInfo(requestJsonObject.getLong("WEBSERVER_ID")));
						break;
					}
					
					// server status
					case 5:
					{
						// Passes the whole request object, so the util reads whatever fields it
						// needs.
						responseBuilder.setResponse(IISUtil.getServerStatus(requestJsonObject));
						break;
					}
					

					// number of sites
					case 6:
					{
						Long numberOfSites = IISUtil.getNumberOfSites(requestJsonObject.getLong("WEBSERVER_ID"));
						response.put("NUMBER_OF_SITES", numberOfSites);
						// The count itself becomes the response; the NUMBER_OF_SITES entry in the
						// local response object is not sent.
						responseBuilder.setResponse(numberOfSites);
						break;
					}
					// discovery status
					case 7 : 
					{
						// The discovery result is set as the status, not as a response body.
						responseBuilder.setStatus(IISUtil.getDiscoveryStatus(requestJsonObject));
						break;
					}

				}
			}
			catch (JSONException e)
			{
				// Malformed JSON, a missing OPERATION or a mistyped field all end here with status
				// 7427.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				e.printStackTrace();
			} catch (DataAccessException e){
				// Persistence failures map to status 1.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
				e.printStackTrace();
			} catch (BaseStatusCode e) {
				// Status codes thrown directly, including the delegation refusal 7426, are used as
				// the status unchanged.
				responseBuilder.setStatus(e);
			}
		}
		else
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs on every path, so the client always receives a body whose status message is
		// localized to the request locale.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
}
