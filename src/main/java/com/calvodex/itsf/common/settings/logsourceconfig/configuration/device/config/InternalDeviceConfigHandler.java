/*
 * Creates devices of the INTERNAL category from a bare list of names, with no collection
 * configured for them. customizeInputData turns each input entry into a device request that reuses
 * NAME as display name, name and address, and flags the shared request to skip log store
 * configuration. includeConfigInfo adds a HostDetails row marked not monitored, persists the whole
 * DataObject at once, and records the new host id on the LogSourceInfo and the request.
 * finalizeResponse copies any DEVICE_ID array into the response before the base finalization.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalDeviceConfigHandler extends BaseConfigHandler {
	private static final Logger LOGGER = Logger.getLogger(InternalDeviceConfigHandler.class.getName());
	/**
	 * Shared instance, created lazily inside the synchronized getInstance so concurrent first
	 * calls build only one.
	 */
	private static InternalDeviceConfigHandler instance = null;
	
	public synchronized static InternalDeviceConfigHandler getInstance(){
	 	if(instance==null){
	 		instance = new InternalDeviceConfigHandler();
	 	}
	 	return instance;
	 }
	
	 /**
	  * Sets ignoreLogStoreConfig on the shared requested info, which affects the whole request,
	  * not one entry. Every entry must carry a string NAME, otherwise the JSONException is logged
	  * and rethrown as status 65535. An empty input array yields an empty result.
	  */
	 @Override
    public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray info, LogSourceInfo commonInfo) throws BaseStatusCode {
        
        JSONArray customizedDeviceInfos = new JSONArray();
        JSONObject customizedDeviceInfo;
        JSONObject deviceInfo;
        try{

        	
        	commonInfo.getRequestedInfo().put("ignoreLogStoreConfig", true);
        	
            for (int i = 0; i < info.length(); i++) {
                deviceInfo = info.getJSONObject(i);
                customizedDeviceInfo = new JSONObject();
                customizedDeviceInfo.put("DISPLAYNAME", deviceInfo.getString("NAME"));
                customizedDeviceInfo.put("NAME", deviceInfo.getString("NAME"));
                customizedDeviceInfo.put("IPADDRESS", deviceInfo.getString("NAME"));
                customizedDeviceInfo.put("FORCE_ADD_WITH_UNIQUE_NAME", true);
                customizedDeviceInfos.put(customizedDeviceInfo);
            }
            
            return customizedDeviceInfos;
        }catch(JSONException e){
            LOGGER.log(Level.SEVERE,"Error while adding breach host : ", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }
  

	/**
	 * Adds nothing, so the query runs unchanged.
	 */
	@Override
	public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode {
	}

	/**
	 * Never reports a duplicate; each entry asks for a forced unique-name add instead.
	 */
	@Override
	public boolean isAlreadyConfigured(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
		return false;
	}

	/**
	 * HostDetails takes HOST_ID from the first Hosts row, the default JDK collector and
	 * DEVICE_NOT_MONITORED status. The DataObject is saved right here and replaced by the object
	 * the add call returns.
	 */
	@Override
	public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
		JSONObject request = info.getRequestedInfo();
		try {
			DataObject dataObject = info.getLogsourceConfigDO();
			Row newDeviceDetails = new Row("HostDetails");
			newDeviceDetails.set("HOST_ID", dataObject.getFirstValue("Hosts", "HOST_ID"));
			newDeviceDetails.set("SLID", LCCommonDataProvider.getDefaultJDKCollectorID());
         	newDeviceDetails.set("TYPE", DeviceCategory.INTERNAL.getCategoryName());
         	newDeviceDetails.set("IMAGE", DeviceCategory.INTERNAL.getImage());
         	newDeviceDetails.set("LOG_COLLECTION_STATUS", LogCollectionStatus.DEVICE_NOT_MONITORED.getStatus());
         	newDeviceDetails.set("STATUS", 0);
         	dataObject.addRow(newDeviceDetails);
			info.setLogsourceConfigDO(DBHandler.getPersistenceObject().add(dataObject));
			// The host id is read from the returned object, not the one built above, then copied
			// as a string under hostId in the request.
			info.setConfiguredDeviceID((Long)info.getLogsourceConfigDO().getFirstValue("Hosts", "HOST_ID"));
			request.put("hostId", info.getConfiguredDeviceID().toString());
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while including config info : ",e);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * A DEVICE_ID that is present but not an array raises JSONException. That skips the base
	 * finalization, logs the error and returns false.
	 */
	@Override
	public boolean finalizeResponse(ResponseBuilder response, JSONObject processInfo) throws BaseStatusCode {
		try {
		    if (processInfo.has("DEVICE_ID")) {
		        response.appendValue("DEVICE_ID", processInfo.getJSONArray("DEVICE_ID"));
		    }
			return super.finalizeResponse(response, processInfo);
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception in setting hostId : {0}", e);
		}
		return false;
	}

}
