/*
 * Registers the Sysmon operational event channel for the host being configured as an application
 * log source, through the log source configuration implementation. The host ID is read from the
 * Hosts row of the configuration DataObject rather than from the configured device ID. Any failure
 * is logged and turned into status code 7427.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.application.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SysmonAppConfigHandler extends BaseAppConfigHandler {

	private static SysmonAppConfigHandler instance = null;
	private static final Logger LOGGER = Logger.getLogger(SysmonAppConfigHandler.class.getName());
	private SysmonAppConfigHandler() {

	}

	/**
	 * A single channel name passed as the keys to configure; the empty list beside it in the call
	 * adds nothing.
	 */
	private static List<String> regKey = new ArrayList<String>() {{
		add("Microsoft-Windows-Sysmon/Operational");
	}};

	public static SysmonAppConfigHandler getInstance() {
		if (instance == null) {
			instance = new SysmonAppConfigHandler();
		}
		return instance;
	}

	@Override
	public boolean includeConfigInfo(JSONObject processResponseInfo, LogSourceInfo logSourceInfo) throws BaseStatusCode {
		DataObject dobj = logSourceInfo.getLogsourceConfigDO();
		try{

			// The Hosts row must already be present in the configuration DataObject. Its HOST_ID
			// is cast to Long, so a value of another type fails into the catch below.
			Row deviceInfo = dobj.getRow("Hosts");
			ImplProvider.getLSConfigImpl().confgAndUpdateRegKeys((Long)deviceInfo.get("HOST_ID"), regKey, new  ArrayList<String>());

			return true;
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE,"Exception while includeConfigInfo()",exp);
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
}
