/*
 * Handles POST requests whose "request" parameter is a JSON object carrying a numeric OPERATION,
 * and runs IIS web server configuration, site, schedule and discovery actions through
 * IISConfigHandler, IISUtil and IISDiscoveryHandler. The request first resolves its WMI credential
 * fields. It then turns whichever server identifier it carries into device ids and checks
 * delegation for them. Next it rejects write operations in demo mode and dispatches on OPERATION.
 * Every handler reports through one shared ResponseBuilder, whose status is localised and written
 * once at the end. Thrown BaseStatusCode values become the response status, and any other
 * exception becomes status 1.
 */
package com.calvodex.ela.webclient.ember.servlet.config.application;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.application.webserver.iis.VerifyIISLogin;
import com.calvodex.ela.server.application.webserver.iis.config.IISConfigHandler;
import com.calvodex.ela.server.application.webserver.iis.discovery.IISDiscoveryHandler;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.common.schedule.application.webserver.IISScheduler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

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

public class WebServerConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final Logger LOGGER = Logger.getLogger(WebServerConfigServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		// One handler wraps both request and response and is used throughout for parameters, user
		// and view ids, delegation, locale and the final write.
		ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				UserAccessResource accessControl = UserAccessResource.getUserAccessResource(elarequestHandler.getUserID(), elarequestHandler.getViewID());
				JSONObject requestJsonObject = new JSONObject(request);
				String[] encryptedFields = {"WMI_USERNAME","WMI_PASSWORD"};
				// The two listed credential field names are handed to the handler so it can
				// resolve them on the parsed object before any operation reads it.
				elarequestHandler.resolveDefaultEncytdFields(requestJsonObject,encryptedFields);
				
				//Delegation
				ArrayList<Long> deviceIdList=new ArrayList<Long>();
				// Only the first key found, in the order DEVICE_ID, WEBSERVER_ID, SERVER_ID,
				// DEVICE_NAME, feeds the delegation list. The others are ignored even when
				// present.
				if (requestJsonObject.has("DEVICE_ID")) {
					Long deviceId = requestJsonObject.getLong("DEVICE_ID");
					deviceIdList.add(deviceId);
				}
				else if (requestJsonObject.has("WEBSERVER_ID")) {
					String webServerIDString=requestJsonObject.getString("WEBSERVER_ID");
					JSONArray webServerIDArray=null;
					boolean isJSONArray;
					try {
						// WEBSERVER_ID may be array text or a single id. For "[3,5]" the parse
						// succeeds and both web server ids are mapped to device ids. For "3" the
						// parse throws, so Long.parseLong gives 3.
						webServerIDArray=new JSONArray(webServerIDString);
						isJSONArray=true;
					}catch(JSONException e) {
						isJSONArray=false;
					}
					if(isJSONArray)
					{
						Long[] webServerIdArray=JSONUtil.toLongArray(webServerIDArray);
						// The list built above is replaced by whatever the utility returns for the
						// whole array.
						deviceIdList=IISUtil.getDeviceIdArrayFromWebserverIdArray(webServerIdArray);
					}
					else {
						Long deviceId = IISUtil.getDeviceIdFromWebserverId(Long.parseLong(webServerIDString));
						deviceIdList.add(deviceId);
					}
					
				} 
				else if(requestJsonObject.has("SERVER_ID")) {
					// SERVER_ID takes the same array-or-single path and is looked up as a web
					// server id. The has check above means the null default is not reached.
					String serverIDString=requestJsonObject.optString("SERVER_ID",null);
					JSONArray serverIDArray=null;
					boolean isJSONArray;
					try {
						serverIDArray=new JSONArray(serverIDString);
						isJSONArray=true;
					}catch(JSONException e) {
						isJSONArray=false;
					}
					if(isJSONArray)
					{
						Long[] webServerIdArray=JSONUtil.toLongArray(serverIDArray);
						deviceIdList=IISUtil.getDeviceIdArrayFromWebserverIdArray(webServerIdArray);
					}
					else {
						Long deviceId=IISUtil.getDeviceIdFromWebserverId(Long.parseLong(serverIDString));
						deviceIdList.add(deviceId);
					}
				}
				else if (requestJsonObject.has("DEVICE_NAME")) {
					Long deviceId = DeviceUtil.getDeviceID(requestJsonObject.optString("DEVICE_NAME",null));
					// A name that resolves to null or a non-positive id adds nothing, which leaves
					// the list empty.
					if(deviceId!=null && deviceId>0) {
						deviceIdList.add(deviceId);
					}
				} 
				
				// An empty list short-circuits to true, so requests naming no device, or naming
				// one that did not resolve, skip the delegation lookup.
				boolean isDeviceDelegated =  deviceIdList.isEmpty() || DelegationUtil.isDeviceDelegated(elarequestHandler, deviceIdList.toArray(new Long[deviceIdList.size()]));

				if(!isDeviceDelegated) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				//Delegation

				int operation = requestJsonObject.getInt("OPERATION");
				// This runs before the switch, so a blocked operation throws before any handler
				// has side effects.
				checkDemoPrivilege(operation);
				switch (operation) {
				case 1:
					Long status = IISUtil.getDiscoveryStatus(requestJsonObject.optString("DEVICE_NAME",null));
					// Status 0 or 16146 answers 16131. Status 16145 queues a discovery. Any other
					// value answers 16130.
					if (status != 0 && status != 16146) {
						if (status == 16145) {
							IISDiscoveryHandler iisDiscoveryHandler = new IISDiscoveryHandler();
							iisDiscoveryHandler.addToDiscoveryQueue(requestJsonObject);
							// The status is read again after queueing, so the response reflects
							// the state after the enqueue and not the value checked above.
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(IISUtil.getDiscoveryStatus(requestJsonObject.optString("DEVICE_NAME",null))));
						}else {
							responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(16130L)));
						}
					} else {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(16131L)));
					}
					break;
				case 2: // delete
					// Unlike the delegation step, this needs WEBSERVER_ID as array text. A plain
					// "3" makes the JSONArray constructor throw, and the request answers status 1.
					IISConfigHandler.deleteIISServer(new JSONArray(requestJsonObject.getString("WEBSERVER_ID")),
							responseBuilder,accessControl);
					break;
				case 3://Update
					IISConfigHandler.updateIISServer(requestJsonObject, responseBuilder,accessControl);
					break;
				case 4://New Server addition
					IISConfigHandler.addNewIISServer(requestJsonObject, responseBuilder,accessControl);
					break;
				case 5: //Add Sites
					Long webserverId=requestJsonObject.getLong("WEBSERVER_ID");
					// An app id is obtained for the web server before its sites are configured
					// with it.
					Long appId=IISUtil.addAndGetIISUniqueId(webserverId);
					IISConfigHandler.configureSitesInfo(requestJsonObject, responseBuilder,appId,webserverId,false);
					break;
				case 6:
					IISUtil.updateMonitorInterval(requestJsonObject,responseBuilder);
					break;
				case 7:
					IISConfigHandler.deleteSite(requestJsonObject.getLong("SITE_ID"), requestJsonObject.getLong("WEBSERVER_ID"), responseBuilder);
					break;
				case 8://Discovery
					IISDiscoveryHandler iisDiscoveryHandler = new IISDiscoveryHandler();
					// Unlike case 1, this queues without checking the current discovery status.
					iisDiscoveryHandler.addToDiscoveryQueue(requestJsonObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(IISUtil.getDiscoveryStatus(requestJsonObject.optString("DEVICE_NAME",null))));
					break;
				case 9:
					IISConfigHandler.enableOrdisableIISServer(new JSONArray(requestJsonObject.getString("WEBSERVER_ID")),responseBuilder,requestJsonObject.getBoolean("STATUS"),accessControl);
					break;
				case 10://updateSiteDetails
					IISConfigHandler.updateSiteDetails(requestJsonObject,responseBuilder);
					break;
				case 11://DiscoverSites
					IISConfigHandler.addDiscoveredSites(requestJsonObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case 12: //execute schedule
					// The default argument is evaluated before optLong runs, so WEBSERVER_ID must
					// be present even when SCHEDULE_ID is supplied. Without it a JSONException
					// gives status 1.
					Long scheduleId = requestJsonObject.optLong("SCHEDULE_ID",IISUtil.getScheduleIdFromWebServerId(Long.valueOf(requestJsonObject.getLong("WEBSERVER_ID"))));
					new IISScheduler().executeSchedule(scheduleId);
					break;
				case 13: //Stop Discovery
					IISUtil.updateDiscoveryStatus(16130l, requestJsonObject);
					break;
				case 14:VerifyIISLogin.verfiyLogin(requestJsonObject,responseBuilder); break;
				case 15:
					IISConfigHandler.enableConfigurationLog(requestJsonObject, responseBuilder,accessControl);
					break;
				}
			} catch (JSONException e) {
				// Malformed JSON and unexpected exceptions both answer status 1, while a thrown
				// BaseStatusCode keeps its own code.
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
			}
			catch (BaseStatusCode e) {
				responseBuilder.setStatus(e);
			}catch (Exception e) {
				e.printStackTrace();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Every path ends here. An OPERATION matching no case writes the builder without a status
		// set in this method.
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}
	
	/**
	 * In demo mode, operations 2–7 and 9–11 throw 7426, while 1, 8 and 12–15 continue.
	 */
	private void checkDemoPrivilege(int operation) throws BaseStatusCode {
		switch( operation ) {
		case 2://Delete
		case 3://Update
		case 4://Add Native Server
		case 5://Add Sites
		case 6://Edit monitor
		case 7://Remove Sites
		case 9://Enable or Disable Server
		case 10://Update Sites
		case 11://Discover Sites
			if( CommonUtil.isDemo() ){
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			break;
		}
	}
}
