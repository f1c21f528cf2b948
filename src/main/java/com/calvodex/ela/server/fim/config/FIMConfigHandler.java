/*
 * Applies a log collector agent's file-integrity settings sent as JSON. Template selections and
 * watched locations are written first, then the collector is queued for an update, and on an add
 * the agent's host is registered as a log source. Templates go through FIMTemplateConfigHandler
 * and locations through FIMDeviceConfigHandler, with collector and node details looked up from the
 * agent id (slid). Each call ends with a technician audit entry: ADD for an add and UPDATE for
 * every other operation.
 */
package com.calvodex.ela.server.fim.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.fim.constants.FIMConstants;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMConfigHandler {
    private static final Logger LOGGER = Logger.getLogger(FIMConfigHandler.class.getName());

    /*
     * Applies the agent's template mappings and locations, then notifies the collector and records an audit entry
     */
    public static void handleAgentJSON(long slid, JSONObject allLocations, String platform, FIMConstants.Operation operation) throws BaseStatusCode {
        JSONArray locations = new JSONArray();
        JSONArray recoveredLocations = new JSONArray();
        try {
            JSONArray selectedTemplateIDS = allLocations.optJSONArray("SELECTED_TEMPLATE_IDS");
            // Collector details, the cached node and LOCATION_GROUPS are read before any write, so
            // a failed lookup or a missing key lands in the generic catch with nothing changed.
            LCDetails lcDetails = ITSFLogCollectorUtil.getCollectorDetails(slid);
            NetworkNodeInfo nodeInfo = NodeCacheHandler.getNetworkNodeInfo(lcDetails.getDeviceInfo().getSerialID());
            JSONObject locationGroup = allLocations.getJSONObject("LOCATION_GROUPS");
            locations = locationGroup.getJSONArray("locations");
            // A missing or empty SELECTED_TEMPLATE_IDS array falls to deleteAllTemplateRequestRow
            // instead of keeping the previous mapping.
            if (selectedTemplateIDS != null && selectedTemplateIDS.length() != 0) {
                FIMTemplateConfigHandler.handleAgentTemplateMapping(slid, selectedTemplateIDS);
            } else {
                FIMTemplateConfigHandler.deleteAllTemplateRequestRow(slid);
            }
            // Likewise, an empty locations array removes every FIM_AgentRequest row for the agent,
            // while a missing "locations" key has already thrown above.
            if (locations.length() != 0) {
                FIMDeviceConfigHandler.handleLocations(slid, locations, platform);
            } else {
                FIMDeviceConfigHandler.deleteAllAgentRow(slid);
            }
            // Only ADD and MODIFY queue an FIM ENABLE change for the collector's host; other
            // operations still write templates and locations but send no update request.
            if (operation == FIMConstants.Operation.MODIFY || operation == FIMConstants.Operation.ADD) {
                Long fimDeviceId = ITSFLogCollectorUtil.getCollectorHostId(slid);
                LCModifiedData modifiedData = new LCModifiedData(fimDeviceId, LCModifiedCategory.FIM, LCModifiedOperation.ENABLE);
                modifiedData.setCollectorId(slid);
                LCUpdateRequestManager.getInstance().handleUpdateRequest(modifiedData);
            }
            // addFIM catches its own exceptions, so the ADD audit entry is committed even when
            // registering the log source failed.
            if (operation == FIMConstants.Operation.ADD) {
                addFIM(nodeInfo, LCPlatforms.getPlatform(lcDetails.getPlatForm()), slid);
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_FIM", nodeInfo.getDisplayname(), "ads.technician_audit.success.message").commitEntry();
            } else {
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.FIM, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_FIM", nodeInfo.getDisplayname(), "ads.technician_audit.success.message").commitEntry();
            }
        } catch (BaseStatusCode bs) {
            throw bs;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "FIMConfigHandler::HandleAgentJSON::Exception while handling agent JSON" + e.getMessage() + " Received Object::" + allLocations);
        }
    }

    /**
     * Delegates unchanged to FIMTemplateConfigHandler.handleTemplateLocations, letting both
     * checked exceptions pass through.
     */
    public static void handleTemplateJSON(FIMConstants.Operation operation, JSONObject template) throws BaseStatusCode, DataAccessException {
        FIMTemplateConfigHandler.handleTemplateLocations(operation, template);
    }

    /**
     * Registers the node as a log source in the FIM format, bound to the given collector, by
     * building the request JSON for DeviceAPIClientAdapter.addNewFormatConfig, then adds the new
     * device to notification profiles.
     */
    private static void addFIM(NetworkNodeInfo nodeInfo, LCPlatforms platform, Long associatedCollectorId) {
        try {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            JSONObject reqJsonObject = new JSONObject();
            Long userID = TechnicianUtil.getDefaultAdminUserID();
            // LOGSOURCE_INFO is an array carrying one device, the node identified by its serial id
            // and site.
            JSONArray deviceDetails = new JSONArray();
            JSONObject device = new JSONObject();
            device.put("NAME", nodeInfo.getName());
            device.put("SITE_ID", nodeInfo.getSiteID());
            device.put("NODE_INFO_ID", nodeInfo.getSerialID());
            deviceDetails.put(device);
            reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
            reqJsonObject.put("LOG_FORMAT", LogFormats.FIM.getFormatName());
            reqJsonObject.put("PRE_DNS_VERIFICATION", Boolean.FALSE);
            reqJsonObject.put("ASSOCIATED_COLLECTOR_ID", associatedCollectorId);
            // Windows collectors register under the WINDOWS category; any other platform,
            // including a null from LCPlatforms.getPlatform, uses EXTENDED_APPL_SYSLOG.
            DeviceAPIClientAdapter.addNewFormatConfig(reqJsonObject, responseBuilder, platform == LCPlatforms.WINDOWS ? DeviceCategory.WINDOWS : DeviceCategory.EXTENDED_APPL_SYSLOG, LogFormats.FIM.getFormatName(), userID);
            // The device id is read back by node serial id and FIM format after the add, then used
            // to attach the device to notification profiles.
            Long deviceId = DeviceUtil.getDeviceId(nodeInfo.getSerialID(), LogFormats.FIM);
            NotificationManager.getInstance().addHostToProfileBasedOnDeviceType(LogFormats.FIM.getFormatName(), deviceId);
        } catch (Exception e) {
            // Failures are printed and not rethrown, so a log source added but not placed in a
            // profile is not reported to the caller.
            e.printStackTrace();
        }
    }

}
