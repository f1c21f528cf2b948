/*
 * Configures IIS application log sources by registering the IIS configuration operational event
 * channel for the configured host, through the log source configuration implementation. Log store
 * details come unchanged from the base class. A single lazily created instance is shared by
 * callers.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IISAppConfigHandler extends BaseAppConfigHandler {
	
	private static IISAppConfigHandler instance = null;
	private IISAppConfigHandler(){
		
	}
	/**
	 * A one-entry list handed to confgAndUpdateRegKeys as the channels to configure; the empty
	 * list passed with it adds none.
	 */
	private static List<String> regKey = new ArrayList<String>() {{
		add("Microsoft-IIS-Configuration/Operational");
	}};
	public static IISAppConfigHandler getInstance(){
		if(instance==null){
			instance = new IISAppConfigHandler();
		}
		return instance;
	}
	@Override
	public boolean includeConfigInfo(JSONObject processResponse,
			LogSourceInfo logSourceInfo) throws BaseStatusCode {
		
		// The host comes from the configured device ID. Failures surface only as a thrown
		// BaseStatusCode; otherwise the result is always true.
		Long hostId = logSourceInfo.getConfiguredDeviceID();
		ImplProvider.getLSConfigImpl().confgAndUpdateRegKeys(hostId, regKey, new ArrayList<String>());
		return true;		
	}
	
	
	/**
	 * Adds no IIS-specific behaviour and keeps the base lookup as is.
	 */
	@Override
	protected LogStoreInfo getLogStoreInfo(JSONObject addedDevice, LogSourceInfo logSourceInfo) throws DataAccessException, BaseStatusCode {  
        return super.getLogStoreInfo(addedDevice, logSourceInfo);
	}
}
