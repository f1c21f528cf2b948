/*
 * Singleton servlet helper that answers two JSON queries about log collectors.
 * getConfiguredCollectors writes every Windows configured collector with its hosts under
 * "collectorData". setConfiguredCollectors parses the "request" parameter and works out which
 * collector, if any, to preselect for a set of devices, then writes STATUS, SELECTED and a title.
 * It tries its inputs in a fixed priority: domain id with device details, workgroup id, device
 * ids, then the first device name. The device-based paths share setAssignedCollectorStatus, which
 * groups devices by collector through ITSFLogCollectorUtil. Failures in either handler are logged
 * at SEVERE and no JSON body is written.
 */
package com.calvodex.itsf.common.settings.fim.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ConfiguredCollectorAPI.
 */
public class ConfiguredCollectorAPI {

    /** The Constant LOGGER. */
    private static final Logger LOGGER =
            Logger.getLogger(ConfiguredCollectorAPI.class.getName());

    /** The instance. */
    private static ConfiguredCollectorAPI instance = null;

    /**
     * Instantiates a new configured collector api.
     */
    private ConfiguredCollectorAPI() {

    }

    /**
     * Gets the single instance of ConfiguredCollectorAPI.
     * 
     * @return single instance of ConfiguredCollectorAPI
     */
    public static ConfiguredCollectorAPI getInstance() {

        // Creates the instance lazily on first call; later calls return the stored one.
        if (instance == null) {
            synchronized (ConfiguredCollectorAPI.class) {
                instance = new ConfiguredCollectorAPI();
            }
        }
        return instance;
    }

    /**
     * Gets the configured collectors.
     * 
     * @param req the req
     * @param resp the resp
     * @throws JSONException the JSON exception
     */
    public void getConfiguredCollectors(HttpServletRequest req,
            HttpServletResponse resp) throws JSONException {

        try {
            // Set before getWriter is used so that the type applies to the body written below.
            resp.setContentType("application/json");

            JSONObject data =
                    new JSONObject().put("collectorData",
                            ITSFLogCollectorUtil.getAllWinConfiguredCollectorsWithHosts());
            resp.getWriter().write(data.toString());
        }
        catch (Exception e) {
            // A failure in the collector lookup or the write is only logged; the method still
            // returns normally and the client gets no JSON.
            LOGGER.log(Level.SEVERE, "Exception in servlet for getting configured collectors"
                    + e);
        }
    }

    /**
     * Set the configured collectors.
     * 
     * @param req the req
     * @param resp the resp
     * @throws JSONException the JSON exception
     */
    public void setConfiguredCollectors(HttpServletRequest req,
            HttpServletResponse resp) throws JSONException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // The whole query arrives as one JSON string in the "request" parameter; when it is
        // absent, nothing is written to the response.
        String request = requestHandler.getRequestParameter("request");

        try {

            JSONObject details = new JSONObject();
            // Defaults sent back when no branch finds a collector: status NONE and selection 0.
            details.put("STATUS", "NONE");
            details.put("SELECTED", 0l);
            details.put("SELECTEDTITLE", "");

            if (request != null) {
                long domainId = -1, workGroupId = -1;
                JSONObject reqJsonObject = new JSONObject(request);

                JSONArray deviceNameArray = reqJsonObject.optJSONArray("DEVICENAME");
                JSONArray deviceIdsArray = reqJsonObject.optJSONArray("IDS");
                // Ids are read as strings and parsed only after StringUtil.isNumeric accepts them,
                // so a non-numeric id just skips its branch.
                String domainIdString = reqJsonObject.optString("DOMAIN_ID", null);
                String workGroupIdString = reqJsonObject.optString("WORKGROUP_ID",null);
                String deviceDetailsJSONString = reqJsonObject.optString("DEVICE_DETAILS",null);

                // The domain path wins whenever DOMAIN_ID is numeric and DEVICE_DETAILS is
                // present, even if other keys are sent; if its device list is empty, no other path
                // is tried and the defaults are returned.
                if (domainIdString != null && StringUtil.isNumeric(domainIdString) && deviceDetailsJSONString != null) {
                    domainId = Long.parseLong(domainIdString);
                    // DEVICE_DETAILS is itself a JSON array string of objects whose "guid" is
                    // collected; a missing guid adds an empty string.
                    JSONArray deviceDetails = new JSONArray(deviceDetailsJSONString);
                    if (domainId != -1 && deviceDetails.length() > 0) {
                        List<String> objectGUIDArray = new ArrayList<>();
                        for (int i = 0; i < deviceDetails.length(); i++) {
                            objectGUIDArray.add(deviceDetails.getJSONObject(i).optString("guid"));
                        }
                        List<Long> deviceIdList = DeviceUtil.getDeviceIds(objectGUIDArray, domainId);
                        if (deviceIdList.size() > 0) {
                            setAssignedCollectorStatus(deviceIdList, details);
                        } else {
                            Long collectorID = ImplProvider.getFIMImpl().getCollectorIdWithDomainId(domainId);
                            LCDetails collectorInfo = ITSFLogCollectorUtil.getCollectorDetails(collectorID);
                            details.put("STATUS","ASSOCIATED_DEVICE");
                            details.put("SELECTED", collectorID);
                            // If the collector details or their device info are null, this throws
                            // and the outer catch logs it, so no body is written.
                            details.put("SELECTED_TITLE", collectorInfo.getDeviceInfo().getDisplayname());
                        }
                    }
                } else if (workGroupIdString != null && StringUtil.isNumeric(workGroupIdString)) {
                    // A workgroup has no device lookup, so its collector is reported as
                    // ASSOCIATED_DEVICE.
                    workGroupId = Long.parseLong(workGroupIdString);
                    if (workGroupId != -1) {
                        Long collectorID = ImplProvider.getFIMImpl().getCollectorIdWithWorkGroupId(workGroupId);
                        LCDetails collectorInfo = ITSFLogCollectorUtil.getCollectorDetails(collectorID);
                        details.put("STATUS","ASSOCIATED_DEVICE");
                        details.put("SELECTED", collectorID);
                        details.put("SELECTED_TITLE", collectorInfo.getDeviceInfo().getDisplayname());
                    }
                } else if (deviceIdsArray != null && deviceIdsArray.length() > 0) {
                    // IDS is passed as given; the helper converts it to longs.
                    setAssignedCollectorStatus(deviceIdsArray, details);
                } else if (deviceNameArray != null && deviceNameArray.length() > 0) {
                    // Only the first name is looked up; -1 means no device matched, which leaves
                    // the defaults.
                    long deviceId = DeviceUtil.getDeviceId(deviceNameArray.getString(0));
                    if (deviceId != -1) {
                        deviceIdsArray = new JSONArray();
                        deviceIdsArray.put(deviceId);
                        setAssignedCollectorStatus(deviceIdsArray, details);
                    }
                }
                // Written for every parsed request, whether or not a branch changed the defaults.
                resp.getWriter().write(details.toString());
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in servlet for getting configured collectors"
                    + e);
        } 
    }

    /**
     * Sets the assigned collector status.
     *
     * @param deviceIdsArray the device ids array
     * @param details the details to fill
     * @throws DataAccessException the data access exception
     * @throws JSONException the JSON exception
     */
    private void setAssignedCollectorStatus(JSONArray deviceIdsArray, JSONObject details) throws DataAccessException, JSONException {
        // Arrays.asList wraps the converted array in a fixed-size list so both overloads share one
        // lookup.
        List<Long> deviceIds = Arrays.asList(JSONUtil.toLongArray(deviceIdsArray));
        setAssignedCollectorStatus(deviceIds, details);
    }

    /**
     * Sets the assigned collector status.
     *
     * @param deviceIds the device ids
     * @param details the details to fill
     * @throws DataAccessException the data access exception
     * @throws JSONException the JSON exception
     */
    private void setAssignedCollectorStatus(List<Long> deviceIds, JSONObject details) throws DataAccessException, JSONException {
        // Maps each collector id to the requested devices it serves; a null result leaves details
        // at their defaults.
        Map<Long, List<Long>> colIDToDeviceIDs = ITSFLogCollectorUtil.getAssociatedRLCID(deviceIds);
        if (colIDToDeviceIDs != null) {
            // Devices split across collectors, e.g. devices 5 and 6 on collectors 1 and 2, give no
            // single choice, so selection is left to automatic assignment.
            if (colIDToDeviceIDs.keySet().size() > 1) {
                details.put("STATUS", "ASSIGN_AUTOMATICALLY");
            } else {
                // Exactly one collector is expected here; an empty map makes next() throw
                // NoSuchElementException, which the caller's catch only logs.
                Map.Entry<Long, List<Long>> entry = colIDToDeviceIDs.entrySet().iterator().next();
                Long colID = entry.getKey();
                List<Long> associatedDeviceIDs = entry.getValue();
                Long deviceID = ITSFLogCollectorUtil.getCollectorHostId(colID);
                LCDetails collectorInfo = ITSFLogCollectorUtil.getCollectorDetails(colID);
                // If the collector's own host is among the requested devices, the agent runs on a
                // target system: collector 1 on host 10 with devices [10, 11] gives AGENT_DEVICE,
                // while devices [11, 12] give ASSOCIATED_DEVICE.
                if (associatedDeviceIDs.contains(deviceID)) {
                    // Agent Installed target system 
                    details.put("STATUS","AGENT_DEVICE");
                    details.put("SELECTED", colID);
                    details.put("SELECTED_TITLE", collectorInfo.getDeviceInfo().getDisplayname());
                } else {
                    details.put("STATUS","ASSOCIATED_DEVICE");
                    details.put("SELECTED", colID);
                    details.put("SELECTED_TITLE", collectorInfo.getDeviceInfo().getDisplayname());
                }
            }
        }
    }
}
