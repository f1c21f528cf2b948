/*
 * Keeps, in a cache map under one fixed key, the latest data time for each gateway alias. The
 * static entry point hands off to a single shared instance whose synchronized method does the
 * update. When a gateway's received-data time is still zero, it also records the time on the
 * gateway and saves its status to the database.
 */
package com.calvodex.dsp.casb.component.eventcollection;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbUpdateLastDataTime {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	
	private static final class InstanceHolder {
		/**
		 * Created when the holder class first loads, so the first getInstance call builds the
		 * single shared instance.
		 */
		public static volatile CasbUpdateLastDataTime instance = new CasbUpdateLastDataTime();
	}

	public static final CasbUpdateLastDataTime getInstance() {
		return InstanceHolder.instance;
	}
	
	public static void updateLastDataTime(WebGateway gatewayObj, Long dataTime) {
		getInstance().updateDataTime(gatewayObj, dataTime);
	}
	
	public synchronized void updateDataTime(WebGateway gatewayObj, Long dataTime) {
		Map<String, Long> sourceLastDataTime = (Map) CacheHandler.get("CasbUpdateLastDataTime");
		if (sourceLastDataTime == null) {
			sourceLastDataTime = new HashMap<>();
		}
		// A zero received-data time marks a gateway's first data, so only then is its status also
		// written to the database.
		if(gatewayObj.syncStatus().dataRcvdTime().longValue() == 0L){
			try {
				sourceLastDataTime.put(gatewayObj.config().alias(), dataTime);
				CacheHandler.put("CasbUpdateLastDataTime", sourceLastDataTime);
				gatewayObj.syncStatus().updateLastDataTime(dataTime);
				((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).setStatusToDB(gatewayObj);
			} catch (Exception e) {
				// Logged but not rethrown, so a failed save still lets the cache update below go
				// ahead.
				LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
			}
		}
		// Runs whether or not the first-data branch ran or failed, so the cache ends up with this
		// time for the alias.
		sourceLastDataTime.put(gatewayObj.config().alias(), dataTime);
		CacheHandler.put("CasbUpdateLastDataTime", sourceLastDataTime);
	}
}
