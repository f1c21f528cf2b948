/*
 * Records an application log format against a host and reports it to the log-collector sync layer,
 * through one lazily created shared instance. includeConfigInfo reads the host from the Hosts row
 * of the log-source config DataObject, appends an AppResources row for that host and format to the
 * same DataObject, and queues an APPLICATION ADD request. postConfigureAction finds which
 * collector serves the format on the configured device and queues a REMOTE_APP_DEVICE ADD request
 * only when that collector is not the default native one and is associated with the device. Both
 * methods print and swallow any exception.
 */
package com.calvodex.ela.server.logsource.application.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.ITSFLogSourceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.AgentLogFormats;

import org.json.JSONObject;

public class ADAPAppConfigHandler extends BaseAppConfigHandler {
	
	private static ADAPAppConfigHandler instance = null;
	
	private ADAPAppConfigHandler() {
	}
	
	/**
	 * Creates the handler on the first call and hands back that same object on every later call.
	 */
	public static ADAPAppConfigHandler getInstance() {
		if (instance == null) {
			instance = new ADAPAppConfigHandler();
		}
		return instance;
	}

	@Override
	public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
		DataObject dataObject = info.getLogsourceConfigDO();
		try {
			// Any exception from here on is printed and swallowed, so the method returns true
			// whether or not the row and request were added.
			Row deviceInfo = dataObject.getRow("Hosts");
			Row appResourcesDetail = new Row("AppResources");
			appResourcesDetail.set("HOSTID", deviceInfo.get("HOST_ID"));
			appResourcesDetail.set("FORMATID", ITSFLogSourceUtil.getAppFormatId(info.getLogFormat()));
			appResourcesDetail.set("FGROUP", "ADAP");
			appResourcesDetail.set("TYPE", 2);
			dataObject.addRow(appResourcesDetail);
			// The sync request carries the fixed ADAP format id, while the row above stores the id
			// mapped from the log source's own format.
			LCUpdateRequestManager.getInstance().handleUpdateRequest(LCModifiedData.getLCModifiedData((Long) deviceInfo.get("HOST_ID"), LCModifiedCategory.APPLICATION, LCModifiedOperation.ADD, AgentLogFormats.ADAP.getFormatId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode {
		try {
			Long collectorId = RLCDataUtil.getCollectorIdForSysApp(info.getConfiguredDeviceID(), AgentLogFormats.ADAP.getFormatId());
			// A null id or the default native collector ends the method with nothing queued; only
			// other collectors go on to the association check.
			if((collectorId != null) && !collectorId.equals(LCCommonDataProvider.getDefaultnativeCollectorID())) {
				if(RLCDataUtil.isSysAppAssocaitedRemoteCollector(collectorId, info.getConfiguredDeviceID(), AgentLogFormats.ADAP.getFormatId())) {
					LCModifiedData modifiedDataRemote = new LCModifiedData(info.getConfiguredDeviceID(), LCModifiedCategory.REMOTE_APP_DEVICE, LCModifiedOperation.ADD);
					// The request names the default native collector, not the collector id found
					// above, and its format id is fixed to ADAP.
					modifiedDataRemote.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
					modifiedDataRemote.setFormatId(AgentLogFormats.ADAP.getFormatId());
					LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedDataRemote);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
