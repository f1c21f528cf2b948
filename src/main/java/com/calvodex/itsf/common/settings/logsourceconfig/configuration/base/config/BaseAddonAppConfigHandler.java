/*
 * After an add-on format is configured on a device, this handler queues collector update requests
 * through the LC update implementation. It first queues an ADDON ADD request for the device and
 * format. When the add-on is mapped to a collector other than the default native one, and
 * DeviceUtil reports no collector handling is needed, it also queues a REMOTE_ADDON_DEVICE ADD
 * request. A single instance is created lazily by getInstance.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseAddonAppConfigHandler extends BaseAppConfigHandler
{
   private static final Logger LOGGER = Logger.getLogger(BaseAddonAppConfigHandler.class.getName());
	/**
	 * Static fields are not inherited, so this instance is separate from the one held in
	 * BaseAppConfigHandler.
	 */
	private static BaseAddonAppConfigHandler instance = null;

	/**
	 * The first call creates the instance and later calls return that same object; it hides the
	 * parent's static getInstance rather than overriding it.
	 */
	public static BaseAddonAppConfigHandler getInstance()
	{
		if (instance == null)
		{
			instance = new BaseAddonAppConfigHandler();
		}
		return instance;
	}
	
	/**
	 * Replaces the parent's version without calling super, so the parent's APPLICATION request is
	 * never queued for add-ons; the status argument is not read.
	 */
	@Override
	public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode 
	{
		try 
		{
			// The add-on id set here is the configured log format's format id, and the request is
			// keyed by the configured device id.
			LCModifiedData modifiedData = new LCModifiedData(info.getConfiguredDeviceID(), LCModifiedCategory.ADDON, LCModifiedOperation.ADD)
														.setAddOnId(info.getLogFormat().getFormatID());
			ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData);
			
			// The collector lookup uses the device and add-on format ids, and it runs after the
			// first request has already been handed off.
			Long remoteCollectorID = RLCDataUtil.getCollectorIdForAddon(info.getConfiguredDeviceID(), info.getLogFormat().getFormatID());
			// A null id, or one equal to the default native collector id, skips the second
			// request; for example a mapped id of 5 against a default of 1 queues it, as long as
			// collector handling is not required.
			if(remoteCollectorID != null &&!remoteCollectorID.equals(LCCommonDataProvider.getDefaultnativeCollectorID()) && !DeviceUtil.isCollectorHandlingRequired()){
				LCModifiedData remoteAppAdditionData = new LCModifiedData(info.getConfiguredDeviceID(), LCModifiedCategory.REMOTE_ADDON_DEVICE, LCModifiedOperation.ADD);
				remoteAppAdditionData.setAddOnId(info.getLogFormat().getFormatID());
				// The collector id sent is the default native one, not the remote id found above.
				remoteAppAdditionData.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
				ImplProvider.getLCUpdateImpl().handleUpdateRequest(remoteAppAdditionData);
			}
		}
		catch (Exception e) 
		{
			// Every exception, including one from the first request, is logged by message and
			// swallowed, so a failure there also skips the remote request and the caller sees a
			// normal return.
			LOGGER.log(Level.WARNING,"postConfigureAction failed {0}",e.getMessage());
		}
	}

}
