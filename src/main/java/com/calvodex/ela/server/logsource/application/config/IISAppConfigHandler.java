/*
 * Adds an ELAConfiguredLogFormats row to the log-source config DataObject, linking the host from
 * its Hosts row to the log source's format id. It then queues two sync requests, an APPLICATION
 * ADD for the IIS configuration format and a DEVICE UPDATE for the host. Callers share one lazily
 * created instance from getInstance.
 */
package com.calvodex.ela.server.logsource.application.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.ITSFLogSourceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.AgentLogFormats;

import org.json.JSONObject;

public class IISAppConfigHandler extends BaseAppConfigHandler {

    private static IISAppConfigHandler instance = null;

    private IISAppConfigHandler() {
    }

    public static IISAppConfigHandler getInstance() {
        if (instance == null) {
            instance = new IISAppConfigHandler();
        }
        return instance;
    }

    @Override
    public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
        DataObject dobj = info.getLogsourceConfigDO();
        try {
            Row deviceInfo = dobj.getRow("Hosts");
            Row appResourcesDetail = new Row("ELAConfiguredLogFormats");
            appResourcesDetail.set("DEVICE_ID", deviceInfo.get("HOST_ID"));
            appResourcesDetail.set("FORMAT_ID", ITSFLogSourceUtil.getAppFormatId(info.getLogFormat()));
            dobj.addRow(appResourcesDetail);
            // The APPLICATION ADD uses the fixed IIS configuration format id, while the row holds
            // the id mapped from the log source's format.
            LCUpdateRequestManager.getInstance().handleUpdateRequest(LCModifiedData.getLCModifiedData((Long) deviceInfo.get("HOST_ID"), LCModifiedCategory.APPLICATION, LCModifiedOperation.ADD, AgentLogFormats.IISCONFIGURATION.getFormatId()));
            LCUpdateRequestManager.getInstance().handleUpdateRequest((Long) deviceInfo.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
        } catch (Exception exp) {
            // A failure in reading the host, building the row or queuing either request is
            // rethrown as status code 7427 instead of being swallowed, so the caller sees it and
            // true is not returned.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return true;
    }
}
