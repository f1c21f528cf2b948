/*
 * Sets up the single Darkweb threat log source. customizeInputData returns one fixed device entry
 * and assigns the default threat group. includeConfigInfo adds a HostDetails row for the Hosts row
 * already in the configuration data object, persists the object and records the resulting host ID
 * in the request. postDeleteAction deletes the listed devices. The duplicate check and the query
 * hook do nothing, and getInstance hands out one shared instance, so its fields are shared by
 * every caller.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.threat;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatBreachDeviceConfigHandler extends BaseConfigHandler {

	private static final Logger LOGGER = Logger.getLogger(ThreatBreachDeviceConfigHandler.class.getName());
	
	protected LogFormats logFormat = LogFormats.DARKWEB;
	protected DeviceCategory device = DeviceCategory.THREAT;
	/**
	 * Built lazily on the first getInstance call; getInstance is synchronized, so concurrent first
	 * calls cannot create two instances.
	 */
	private static ThreatBreachDeviceConfigHandler instance = null;
	
	protected ThreatBreachDeviceConfigHandler() {
	}
	
	public static synchronized ThreatBreachDeviceConfigHandler getInstance() {
		if (instance == null) {
			instance = new ThreatBreachDeviceConfigHandler();
		}
		return instance;
	}

	/**
	 * Ignores its request arguments and returns a one-element array whose NAME is the lowercased
	 * literal, "darkweb". A JSONException is logged and rethrown as status 65535.
	 */
	@Override
	public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode {
		JSONObject deviceInfo = new JSONObject();
		try {
			deviceInfo.put("DISPLAYNAME", "Darkweb");
			deviceInfo.put("NAME", "Darkweb".toLowerCase());
			deviceInfo.put("IPADDRESS", "Darkweb");
			commonInfo.setLogsourceGroup(DeviceGroupUtil.getDefaultThreatGroupID());
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Error while adding breach host : ", e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return new JSONArray().put(deviceInfo);
	}
	
	/**
	 * Returns false for every input, so no configuration is ever reported as existing.
	 */
	@Override
	public boolean isAlreadyConfigured(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
		return false;
	}

	/**
	 * Precondition: the configuration data object already holds a Hosts row, and its HOST_ID
	 * becomes the new HostDetails row's HOST_ID. Any exception is logged and rethrown as status
	 * 7427.
	 */
	@Override
	public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
		JSONObject request = info.getRequestedInfo();
		try {
			DataObject dataObject = info.getLogsourceConfigDO();
			Row newDeviceDetails = new Row("HostDetails");
			newDeviceDetails.set("HOST_ID", dataObject.getFirstValue("Hosts","HOST_ID"));
			newDeviceDetails.set("SLID", LCCommonDataProvider.getDefaultJDKCollectorID());
			newDeviceDetails.set("TYPE", DeviceCategory.THREAT.getCategoryName());
			newDeviceDetails.set("IMAGE", DeviceCategory.THREAT.getImage());
			newDeviceDetails.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
			newDeviceDetails.set("STATUS", 0);
			dataObject.addRow(newDeviceDetails);
			// The data object returned by add replaces the stored one, and the host ID on the next
			// line is read from that returned object, not from the object built here.
			info.setLogsourceConfigDO(DBHandler.getPersistenceObject().add(dataObject));
			info.setConfiguredDeviceID((Long)info.getLogsourceConfigDO().getFirstValue("Hosts","HOST_ID"));
			// Uses the ID just set on info, so this must follow the previous line; it is written
			// as a string into the request object held by info.
			request.put("hostId", info.getConfiguredDeviceID().toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while including config info : ", e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return true;
	}
	
	/**
	 * Adds nothing to the query for this source.
	 */
	@Override
	public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode {
	}
	
	/**
	 * The status flag is not consulted. A missing hostIds key makes getJSONArray throw, which is
	 * rethrown as status 7433; an empty array skips deletion.
	 */
	@Override
	public void postDeleteAction(boolean status, JSONObject customInfo) throws BaseStatusCode {
		try {
			if(! JSONUtil.isNullOrEmpty(customInfo.getJSONArray("hostIds"))) {
				List<Long> deviceIds = JSONUtil.getArrayListFromJson((JSONArray) customInfo.getJSONArray("hostIds"));
				DeviceAPI.deleteDevice(deviceIds.toArray(new Long[deviceIds.size()]) , null, true);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting the account", e);
			throw BaseStatusCode.getBaseStatusCode(7433);
		}
	}
	
}
