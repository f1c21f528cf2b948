/*
 * Adds an AppResources row to the log-source config DataObject for the host from its Hosts row,
 * tagged with the Sysmon group and the log source's format id. It then queues an APPLICATION ADD
 * for the Sysmon format and a DEVICE UPDATE for the host. Last, it starts a separate thread that
 * passes the host id and a fixed event-log channel list to EvtFileConfigHandler, so that call does
 * not hold up the return. Failures before the thread starts are printed and rethrown as status
 * code 7427.
 */
package com.calvodex.ela.server.logsource.application.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.windows.evtfile.config.EvtFileConfigHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.ITSFLogSourceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseAppConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.AgentLogFormats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SysmonAppConfigHandler extends BaseAppConfigHandler {

    private static SysmonAppConfigHandler instance = null;

    /**
     * Holds the single event-log channel passed on every call to confgAndUpdateRegKeys; all calls
     * share this one list and nothing here changes it.
     */
    private static List<String> regKey = new ArrayList<String>() {
        {
            add("Microsoft-Windows-Sysmon/Operational");
        }
    };

    private SysmonAppConfigHandler() {
    }

    public static SysmonAppConfigHandler getInstance() {
        if (instance == null) {
            instance = new SysmonAppConfigHandler();
        }
        return instance;
    }

    @Override
    public boolean includeConfigInfo(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
        DataObject dobj = info.getLogsourceConfigDO();
        try {
            Row deviceInfo = dobj.getRow("Hosts");
            Row appResourcesDetail = new Row("AppResources");
            appResourcesDetail.set("HOSTID", deviceInfo.get("HOST_ID"));
            appResourcesDetail.set("FORMATID", ITSFLogSourceUtil.getAppFormatId(info.getLogFormat()));
            appResourcesDetail.set("FGROUP", "Sysmon");
            appResourcesDetail.set("TYPE", 1);
            dobj.addRow(appResourcesDetail);
            LCUpdateRequestManager.getInstance().handleUpdateRequest(LCModifiedData.getLCModifiedData((Long) deviceInfo.get("HOST_ID"), LCModifiedCategory.APPLICATION, LCModifiedOperation.ADD, AgentLogFormats.SYSMON.getFormatId()));
            LCUpdateRequestManager.getInstance().handleUpdateRequest((Long) deviceInfo.get("HOST_ID"), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
            // The thread's result is not awaited, so an exception inside it never reaches the
            // catch below, and true is returned as soon as the thread starts.
            new Thread(() -> {
                EvtFileConfigHandler.confgAndUpdateRegKeys((Long) deviceInfo.get("HOST_ID"), regKey, new ArrayList<>());
            }).start();
        } catch (Exception exp) {
            exp.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return true;
    }
}
