/*
 * Implements the log-source configuration adapter by passing device-type detection to
 * ELADeviceUtil and registry-key updates to EvtFileConfigHandler.
 */
package com.calvodex.ela.server.logsource.impl;

import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.windows.evtfile.config.EvtFileConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.LSConfigAdapter;

import java.util.List;

public class LSConfigImpl implements LSConfigAdapter{

	@Override
	public int findDeviceType(String deviceName, String username, String password) {
		return ELADeviceUtil.findDeviceType(deviceName, username, password);
	}

	@Override
	public void confgAndUpdateRegKeys(long deviceId, List<String> addKeyList, List<String> deleteKeyList) {
		// The update runs on a new thread, so this returns before any key is configured and the
		// caller never sees its failures. The lists are shared with that thread.
		new Thread(() -> EvtFileConfigHandler.confgAndUpdateRegKeys(deviceId, addKeyList, deleteKeyList)).start();
	}

}
