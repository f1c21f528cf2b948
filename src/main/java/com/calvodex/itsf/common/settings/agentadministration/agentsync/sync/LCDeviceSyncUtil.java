/*
 * Builds the JSON payloads that describe a modification. Each has TARGET set to a category name
 * and OPERATION set to an operation name, and for the handled operations it also has a VALUE
 * object. Device payloads are assembled from RLCDataUtil lookups of the device identity, its
 * configured collections and its filters. Add-on and application payloads combine LCModifiedData
 * fields with RLCDataUtil lookups. All three methods catch any exception, log it and return the
 * object as built so far, so callers may get a partial payload rather than an error.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.sync;

import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LCDeviceSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(LCDeviceSyncUtil.class.getName());

    /**
     * For ADD, UPDATE, RESTART and MODIFY, VALUE nests the details under DEVICE with the device ID
     * as a string key. For the other four operations VALUE is just DEVICE_ID. For example, device
     * 42 with DELETE gives {"TARGET":"DEVICE","OPERATION":"DELETE","VALUE":{"DEVICE_ID":42}}.
     */
    public static JSONObject getDeviceUpdates(Long deviceId, Long colId, LCModifiedOperation lcModifiedOperation) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("TARGET", LCModifiedCategory.DEVICE.getName());
            resultJson.put("OPERATION", lcModifiedOperation.getName());
            switch (lcModifiedOperation) {
                case ADD:
                case UPDATE:
                case RESTART:
                case MODIFY:
                    JSONObject json = RLCDataUtil.getDeviceDetails(deviceId);
                    JSONObject value = new JSONObject();
                    // Each part is added only when non-empty, so the device ID may map to an empty
                    // object.
                    if (!JSONUtil.isEmpty(json)) {
                        value.put("DEVICEIDENTITY", json);
                    }
                    json = RLCDataUtil.getLogColDetails(colId, deviceId);
                    if (!JSONUtil.isEmpty(json)) {
                        value.put("CONFIGUREDCOLLECTIONS", json);
                        // Filters are fetched only when collection details exist, so a device
                        // without configured collections never gets a FILTERS key.
                        JSONArray array = RLCDataUtil.getFilterForDevice(deviceId);
                        if (!JSONUtil.isEmpty(array)) {
                            value.put("FILTERS", array);
                        }
                    }
                    resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(deviceId.toString(), value)));
                    break;
                case DELETE:
                case DISABLE:
                case ENABLE:
                case SCAN_NOW:
                    resultJson.put("VALUE", new JSONObject().put("DEVICE_ID", deviceId));
                    break;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return resultJson;
    }

    /**
     * For ADD, VALUE nests the RLCDataUtil add-on array under DEVICE, then the device ID, then
     * CONFIGUREDCOLLECTIONS, then ADDON. For DELETE, VALUE sends the format ID as SECURITYID under
     * the device ID. A null device ID on either path throws inside the try and yields a partial
     * object.
     */
    public static JSONObject getAddonDetails(LCModifiedData modifiedData) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("TARGET", modifiedData.getCategory().getName());
            resultJson.put("OPERATION", modifiedData.getOperation().getName());
            LCModifiedOperation operation = modifiedData.getOperation();
            switch (operation) {
                case ADD:
                    JSONArray addonDetails = RLCDataUtil.getSyslogAddonDetail(modifiedData.getCollectorId(), modifiedData.getDeviceId(), modifiedData.getFormatId());
                    resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(modifiedData.getDeviceId().toString(), new JSONObject().put("CONFIGUREDCOLLECTIONS",
                                                                                            new JSONObject().put("ADDON", addonDetails)))));
                    break;
                case DELETE:
                    resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(modifiedData.getDeviceId().toString(), new JSONObject().put("SECURITYID", modifiedData.getFormatId()))));
                    break;
                // Other operations produce only TARGET and OPERATION.
                default:
                    break;
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error while fetching addon sync details {0}", exp.getMessage());
        }
        return resultJson;
    }

    /**
     * Has the same shape as getAddonDetails, but ADD nests the RLCDataUtil array under APPLICATION
     * and DELETE sends the format ID as FORMAT_ID.
     */
    public static JSONObject getApplicationDetails(LCModifiedData modifiedData) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("TARGET", modifiedData.getCategory().getName());
            resultJson.put("OPERATION", modifiedData.getOperation().getName());
            LCModifiedOperation operation = modifiedData.getOperation();
            switch (operation) {
                case ADD:
                    JSONArray applicationDetails = RLCDataUtil.getApplicationDetails(modifiedData.getCollectorId(), modifiedData.getDeviceId(), modifiedData.getFormatId());
                    resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(modifiedData.getDeviceId().toString(), new JSONObject().put("CONFIGUREDCOLLECTIONS",
                                                                                            new JSONObject().put("APPLICATION", applicationDetails)))));
                    break;
                case DELETE:
                    // org.json's put removes the key when the value is null, so a null format ID
                    // leaves an empty object under the device ID.
                    resultJson.put("VALUE", new JSONObject().put("DEVICE", new JSONObject().put(modifiedData.getDeviceId().toString(), new JSONObject().put("FORMAT_ID", modifiedData.getFormatId()))));
                    break;
                default:
                    break;
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error while fetching addon sync details {0}", exp.getMessage());
        }
        return resultJson;
    }

}
