/*
 * Applies an agent's FIM settings from a JSON request. On ADD it first registers the node as a FIM
 * log source through the device API adapter and audits it. It then looks up the device's
 * collection config ID and replaces that config's template mappings and monitored locations
 * through FIMTemplateConfigHandler and FIMDeviceConfigHandler. Finally it may queue an enable
 * update for the collector. Template requests are passed straight to FIMTemplateConfigHandler.
 */
package com.calvodex.itsf.common.settings.fim.config;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.fim.constants.FIMConstants;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;
import com.calvodex.itsf.common.settings.fim.manage.FIMStatusManager;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FIMConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(FIMConfigHandler.class.getName());

    /**
     * Only BaseStatusCode reaches the caller. Any other exception is logged at INFO and swallowed,
     * so the caller sees success even when later steps did not run. On ADD, addFIM and its audit
     * run before the config ID lookup, and they stay in effect if a later step fails.
     */
    public static void handleAgentJSON(Long slid, Long deviceId, Long nodeInfoId, JSONObject locationData, String platform, FIMConstants.Operation operation) throws BaseStatusCode {
        JSONArray locations = new JSONArray();
        // Read with opt, so a missing key gives null. A missing key is handled like an empty
        // array: every template request row of the config is deleted.
        JSONArray selectedTemplateIDS = locationData.optJSONArray("SELECTED_TEMPLATE_IDS");
        try {
            NetworkNodeInfo nodeInfo = NodeCacheHandler.getNetworkNodeInfo(nodeInfoId);
            if(operation == FIMConstants.Operation.ADD) {
                addFIM(nodeInfo, FIMPlatforms.getPlatform(platform), slid, deviceId);                
                ImplProvider.getAuditImpl().fimAddAudit(nodeInfo.getDisplayname());
            }
            long configId = ITSFLogCollectorUtil.getAssociatedConfigID(deviceId);
            // getJSONObject and getJSONArray throw when LOCATION_GROUPS or its locations key is
            // absent. That lands in the generic catch below, so neither the templates nor the
            // locations are touched.
            JSONObject locationGroup = locationData.getJSONObject("LOCATION_GROUPS");
            locations = locationGroup.getJSONArray("locations");
            if (selectedTemplateIDS == null || selectedTemplateIDS.length() == 0) {
                FIMTemplateConfigHandler.deleteAllTemplateRequestRow(configId);
            } else {
                FIMTemplateConfigHandler.handleAgentTemplateMapping(configId, selectedTemplateIDS);
            }
            // An empty array removes every agent location row of the config. Otherwise
            // handleLocations replaces them with the given entries.
            if(locations.length()==0){
                FIMDeviceConfigHandler.deleteAllAgentRow(configId);
            } else {
                FIMDeviceConfigHandler.handleLocations(configId, locations, platform);
            }
            // && binds tighter than ||, so this reads as ADD, or MODIFY with a nonzero status. For
            // example, a MODIFY while the status is 0 stores the new locations and writes the
            // modify audit but queues no ENABLE update.
            if (operation == FIMConstants.Operation.MODIFY && FIMStatusManager.getStatus(slid, deviceId) != 0 || operation == FIMConstants.Operation.ADD) {
                LCModifiedData modifiedData = new LCModifiedData(deviceId, LCModifiedCategory.FIM, LCModifiedOperation.ENABLE);
                modifiedData.setCollectorId(slid); 
                ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData);
            }
            if(operation == FIMConstants.Operation.MODIFY) {
                ImplProvider.getAuditImpl().fimModifyAudit(nodeInfo.getDisplayname());
            }
        } catch(BaseStatusCode e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "FIMConfigHandler::HandleAgentJSON::Exception while handling agent JSON "+e+" Received Object::" + locationData);
        }
    }

    public static void handleTemplateJSON(FIMConstants.Operation operation, JSONObject template) throws BaseStatusCode, DataAccessException {
        FIMTemplateConfigHandler.handleTemplateLocations(operation, template);
    }

    /**
     * Builds a one-device request naming the node by name, site and serial ID and sends it as the
     * default admin user. WINDOWS maps to the WINDOWS device category; every other platform value
     * maps to EXTENDED_APPL_SYSLOG. Exceptions are logged at SEVERE and not rethrown, so
     * handleAgentJSON goes on to audit and store locations even when registration failed.
     */
    private static void addFIM(NetworkNodeInfo nodeInfo, FIMPlatforms platform, Long associatedCollectorId, Long deviceId) {
        try {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            JSONObject reqJsonObject = new JSONObject();
            Long userID = ImplProvider.getUserAccessImpl().getDefaultAdminUserID();
            JSONArray deviceDetails = new JSONArray();
            JSONObject device = new JSONObject();
            device.put("NAME", nodeInfo.getName());
            device.put("SITE_ID", nodeInfo.getSiteID());
            device.put("NODE_INFO_ID", nodeInfo.getSerialID());
            device.put("PRE_DNS_VERIFICATION",false);
            deviceDetails.put(device);
            reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);
            reqJsonObject.put("LOG_FORMAT", LogFormats.FIM.getFormatName());
            reqJsonObject.put("ASSOCIATED_COLLECTOR_ID", associatedCollectorId);
            DeviceAPIClientAdapter.addNewFormatConfig(reqJsonObject, responseBuilder, platform == FIMPlatforms.WINDOWS ? DeviceCategory.WINDOWS : DeviceCategory.EXTENDED_APPL_SYSLOG, LogFormats.FIM.getFormatName(), userID);
            ImplProvider.getNotificationImpl().addHostToProfileBasedOnDeviceType(LogFormats.FIM.getFormatName(), deviceId);
        } catch (Exception e) {
             LOGGER.log(Level.SEVERE, "Exception in FIMConfigHandler addFIM: "+e);
        }
    }

}
