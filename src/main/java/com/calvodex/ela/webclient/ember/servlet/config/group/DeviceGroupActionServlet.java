/*
 * Handles device-group requests sent as a JSON string in the "request" parameter, choosing the
 * action from its OPERATION value case-insensitively. ADD, CHECK_AVAILABILITY and GETFILTER run
 * without a group list. The other operations need a non-empty GROUP_ID array that passes the
 * delegation check, and then they collect details, update or delete a group, or change a setting
 * on every device in the listed groups. A thrown BaseStatusCode becomes the response status, and
 * any other exception becomes 7427. Update and delete trigger a host synchronization, and the
 * built response is written with its status message resolved for the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.upload.UploadFilterImpl;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.devicegroup.actions.AddOrUpdateDeviceGroup;
import com.calvodex.itsf.common.settings.devicegroup.actions.ITSFExtendedDeviceActions;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceGroupActionServlet extends HttpServlet {

	/**
	 * Instance field shared by all requests, used only to look up localized success messages.
	 */
	ProductBundle i18n= ProductBundle.getInstance();
	private static final long serialVersionUID = -7440310529536783559L;
	private static final Logger LOGGER = Logger.getLogger(DeviceGroupActionServlet.class.getName());

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ClientRequestHandler elarequestHandler= new ClientRequestHandler(req,resp);
		elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = elarequestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder= new ResponseBuilder();

		try {
			// A missing parameter is rejected with 7427 before any JSON parsing.
			if (request == null) {
				throw BaseStatusCode.getBaseStatusCode(7427);	
			}
			JSONObject reqJsonObject = new JSONObject(request);
			// With no OPERATION key this is null, so the first equalsIgnoreCase call throws; the
			// generic catch turns that into status 7427.
			String operation = reqJsonObject.optString("OPERATION", null);
			if (operation.equalsIgnoreCase("ADD")) {

				JSONArray array = reqJsonObject.getJSONArray("DEVICE_ID");
				// Every device ID in the array must be delegated to the requesting user, otherwise
				// 7426 is returned before the group is added.
				if ( !DelegationUtil.isDeviceDelegated(elarequestHandler, array) ) {
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				UserAccessResource resource = elarequestHandler.getUserAccessResource();
				if (AddOrUpdateDeviceGroup.addNewGroup(resource, reqJsonObject )) {
					// getBoolean needs MAX_DEVICE_COUNT to be present; when it is true, the new
					// group is read back by GROUP_NAME and returned under GROUP_DETAILS.
					if (reqJsonObject.getBoolean("MAX_DEVICE_COUNT")) {
						responseBuilder.addKeyPair("GROUP_DETAILS", getGroupDetailsByName(reqJsonObject.getString("GROUP_NAME")));
					}
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					responseBuilder.setCustomStatusMsg(i18n.getString("settings.devicegroup.add.success"));
				}
				else {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
				}

			} 
			else if (operation.equalsIgnoreCase("CHECK_AVAILABILITY")) {
				boolean status = false;
				// isNull is true both for a missing key and for an explicit JSON null, and in
				// either case only the name is checked.
				if (reqJsonObject.isNull("GROUP_ID")) {
					status =  AddOrUpdateDeviceGroup.checkAvailability(reqJsonObject.optString("GROUP_NAME", null));
				}else{
					status =  AddOrUpdateDeviceGroup.checkAvailability(reqJsonObject.optString("GROUP_NAME", null), reqJsonObject.getJSONArray("GROUP_ID"));
				}
				// A true result from checkAvailability maps to status 7938, and false maps to 0.
				if(status){
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7938));
				}else{
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				}
			} 
			else if (operation.equalsIgnoreCase("GETFILTER")) {
				JSONObject filters = new JSONObject();
				filters.put("TYPE", DBUtil.getDistinctValuesAsJSONArray("HostDetails", "TYPE", true));
				responseBuilder.setResponse(filters);
			}
			else {
				JSONArray groupID = reqJsonObject.getJSONArray("GROUP_ID");
				boolean status = true;
				// An empty GROUP_ID array gives 7427 for every operation in this branch, including
				// unknown ones.
				if (groupID.length() > 0 ) {
					if (!DelegationUtil.isGroupDelegated(elarequestHandler, groupID)) {
						throw BaseStatusCode.getBaseStatusCode(7426);
					}
					if (operation.equalsIgnoreCase("COLLECT_DETAILS")) {
						// COLLECT_DETAILS and UPDATE act only on the first group ID, while
						// delegation was checked for all of them.
						responseBuilder.setResponse(  DeviceGroupUtil.collectGroupDetails(groupID.getLong(0)));
					}else if(operation.equalsIgnoreCase("UPDATE") || operation.equalsIgnoreCase("DELETE")){
						if (operation.equalsIgnoreCase("DELETE")) {
							UserAccessResource resource = elarequestHandler.getUserAccessResource();
							// deleteGroup is given the response builder and locale directly, and
							// its result supplies both the status flag and the DEFAULT_GROUP flag
							// added here.
							JSONObject res =  AddOrUpdateDeviceGroup.deleteGroup(resource, reqJsonObject, responseBuilder, elarequestHandler.getLocale());
							status= res.getBoolean("status");
							responseBuilder.addKeyPair("DEFAULT_GROUP", Boolean.valueOf(res.getBoolean("defaultGroup")));
							// Synchronization runs after both delete and update, whatever status
							// they returned.
							HostDBHandler.synchronizeNow("Device Group Deleted");
						}
						else {
							status = AddOrUpdateDeviceGroup.updateGroup(groupID.getLong(0), reqJsonObject);
							HostDBHandler.synchronizeNow("Device Group Updated");
						}
					}
					else if (operation.equalsIgnoreCase("DEVICE_UPDATE")) {
						// The device list spans all given groups. Only the first non-null key
						// among MONITOR_INTERVAL, LOGCOLLECTIONMODE, SYSLOGPORT and USERNAME, in
						// that order, is applied, and any others are ignored.
						Long [] deviceList = DeviceGroupUtil.collectDeviceIDList(groupID);
						if (!reqJsonObject.isNull("MONITOR_INTERVAL")) {
							ITSFExtendedDeviceActions.updateMonitorInterval(deviceList,reqJsonObject.getInt("MONITOR_INTERVAL"));
							// Setting a monitor interval also switches the devices' event
							// collection mode to WMI.
							LogStoreUtil.updateEventCollectionMode(LCCommonDataProvider.EventCollectionMode.WMI, deviceList);
							responseBuilder.setCustomStatusMsg(i18n.getString("settings.devicegroup.monitorinterval.update.success"));
						} 
						else if (!reqJsonObject.isNull("LOGCOLLECTIONMODE")) {
							String mode = reqJsonObject.getString("LOGCOLLECTIONMODE");
							// Only the REALTIME mode changes anything. Any other mode value, or a
							// rejected realtime request, still ends with status 0 because status
							// stays true.
							if(mode.equalsIgnoreCase(LCCommonDataProvider.EventCollectionMode.REALTIME.getName())) {
								boolean realTimeLCAllowed = DeviceUtil.IsNumOfRealTimeDevicesInLimit(deviceList);
								LOGGER.info("Realtime mode is allowed "+realTimeLCAllowed);
								// The flag is written into the response JSON so the client can
								// tell a realtime request that was not applied from one that was.
								responseBuilder.getResponseJson().put("IS_REALTIME_LC_ALLOWED", realTimeLCAllowed);
								if(realTimeLCAllowed) {
									LogStoreUtil.updateEventCollectionMode(LCCommonDataProvider.EventCollectionMode.REALTIME, deviceList);
									ITSFExtendedDeviceActions.updateLogCollectionMode(deviceList);
								}
							}
						}
						else if (!reqJsonObject.isNull("SYSLOGPORT")) {
							ITSFExtendedDeviceActions.updateSysLogPort(deviceList, reqJsonObject.getInt("SYSLOGPORT"));
							responseBuilder.setCustomStatusMsg(i18n.getString("settings.devicegroup.syslogport.update.success"));
						}
						else if (!reqJsonObject.isNull("USERNAME")) {
							// This runs on reqJsonObject before the credential is built from it,
							// so it must stay ahead of getCustomCredential.
							elarequestHandler.resolveDefaultEncytdFields(reqJsonObject);
							HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
							HostCredential crd = (HostCredential) hostCredentialHandler.getCustomCredential(reqJsonObject);
							crd.resolveDomainAndUserName();
							ITSFExtendedDeviceActions.updateCredential(deviceList, crd);
							responseBuilder.setCustomStatusMsg(i18n.getString("settings.devicegroup.credential.update.success"));
						}
						else {
							throw BaseStatusCode.getBaseStatusCode(7427); 
						}
					}
					else {
						throw BaseStatusCode.getBaseStatusCode(7427); 
					}
				}
				else {
					throw BaseStatusCode.getBaseStatusCode(7427);	
				}

				// status is false only after a failed update or delete, which gives 7432.
				// DEVICE_UPDATE and COLLECT_DETAILS always reach status 0 here, and
				// DEVICE_UPDATE's message was set earlier.
				if (status) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					if (operation.equalsIgnoreCase("UPDATE")) {
						responseBuilder.setCustomStatusMsg(i18n.getString("settings.devicegroup.update.success"));
					} 
					else if (operation.equalsIgnoreCase("DELETE")) {
						responseBuilder.setCustomStatusMsg(i18n.getString("settings.devicegroup.delete.success"));
					}
				}
				else {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				}
			}
			// This flag is added only when no exception occurred before this point.
			responseBuilder.addKeyPair("FilterAlertRequired", Boolean.valueOf(UploadFilterImpl.getInstance().isAlertRequired()));
		}catch (BaseStatusCode status) {
			responseBuilder.setStatus(status);
		}catch (Exception exp) {
			exp.printStackTrace();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
	}

	/**
	 * Reads the first HostGroup row whose NAME matches and copies its ID, NAME and DESCRIPTION
	 * into a new JSON object.
	 */
	private JSONObject getGroupDetailsByName (String groupName) throws DataAccessException{
		JSONObject groupDetails = new JSONObject();
		Persistence persistence = PersistenceDBUtil.getPersistence();
		Criteria criteria = new Criteria(Column.getColumn("HostGroup", "NAME"), groupName,0); //No I18N
		DataObject dObj = persistence.get("HostGroup",criteria); //No I18N
		Row row = dObj.getFirstRow("HostGroup"); //No I18N
		groupDetails.put("ID", row.get("ID"));
		groupDetails.put("NAME", row.get("NAME"));
		groupDetails.put("DESCRIPTION", row.get("DESCRIPTION"));

		return groupDetails;
	}
}
