/*
 * Manages removable storage profiles and one global list of blocked devices. Each profile is read
 * and saved through EndPointCommonUtil. Because the blocked device list is not tied to any
 * profile, it is attached to every profile's configuration. After each change, the devices
 * configuration is pushed again to the endpoints the change affects: for a profile, the endpoints
 * that use it; for the device list, every endpoint held in EndpointManager.endpointAgentMap.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Removable storage (device control) of the endpoints: profiles (DspEndpointRSProfiles; the
 * request's profileName and description are columns, its configuration object the settings) and
 * the devices blocked everywhere (DspEndpointBlackListedDevices: DEVICE_ID, DEVICE_NAME,
 * ADDED_TIME).
 */
public class EndpointRSProfileManager {

    private static final Logger LOGGER = Logger.getLogger(EndpointRSProfileManager.class.getName());
    static final String TABLE = "DspEndpointRSProfiles";
    private static final String DEVICES = "DspEndpointBlackListedDevices";
    private static volatile EndpointRSProfileManager instance;

    public static EndpointRSProfileManager getInstance() {
        if (instance == null) {
            synchronized (EndpointRSProfileManager.class) {
                if (instance == null) {
                    instance = new EndpointRSProfileManager();
                }
            }
        }
        return instance;
    }

    /** The profile (none for a new one) with the blocked devices. */
    public JSONObject getRemovableStorageConfiguration(Long profileId) throws Exception {
        // The profile's fields are wrapped in a JSONObject. For a new profile, profileId is null.
        JSONObject configuration = new JSONObject(EndPointCommonUtil.getProfile(TABLE, profileId));
        JSONArray devices = new JSONArray();
        // All blocked devices are read with no criteria, so every profile's view shows the same
        // list.
        Iterator<?> rows = CommonUtil.getPersistence().get(DEVICES, (Criteria) null).getRows(DEVICES);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            devices.put(new JSONObject().put("DEVICE_ID", row.get("DEVICE_ID")).put("DEVICE_NAME", row.get("DEVICE_NAME")));
        }
        configuration.put("blackListedDevices", devices);
        return configuration;
    }

    /** status is "true", "false" or DUPLICATE (the name is taken). */
    public JSONObject saveRemovableStorageConfiguration(JSONObject request) {
        JSONObject result = new JSONObject();
        try {
            // getLong fails when an edit request lacks profileId. The catch below then returns
            // status "false".
            Long profileId = request.getBoolean("isNew") ? null : request.getLong("profileId");
            Long saved = EndPointCommonUtil.saveProfile(TABLE, profileId, request.getString("profileName"), request.optString("description", null),
                    null, request.optJSONObject("configuration"));
            // A null from saveProfile is the duplicate-name case. Nothing is pushed to any
            // endpoint then.
            if (saved == null) {
                return result.put("status", EndPointCommonUtil.DUPLICATE);
            }
            HashSet<Long> one = new HashSet<Long>();
            one.add(saved);
            // Only the endpoints whose policy uses this profile as REMOVABLE_STORAGE are sent the
            // devices configuration again.
            EndpointManager.getInstance().updateConfigurationInEndpoint(EndPointCommonUtil.getEndpointsForProfiles("REMOVABLE_STORAGE", one), ConfigurationType.DEVICES);
            result.put("profileId", saved);
            result.put("status", "true");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: removable storage profile not saved", ex);
            result.put("status", "false");
        }
        return result;
    }

    public Object operateOnRemovableStorageProfiles(JSONObject request) {
        // The endpoints are pushed the new configuration whatever the status; only the status
        // reaches the caller.
        HashMap<String, Object> result = EndPointCommonUtil.operateOnProfiles(TABLE, "REMOVABLE_STORAGE", request);
        @SuppressWarnings("unchecked")
        HashSet<Long> endpoints = (HashSet<Long>) result.get("endpointIDList");
        EndpointManager.getInstance().updateConfigurationInEndpoint(endpoints, ConfigurationType.DEVICES);
        return result.get("status");
    }

    /** Removes the selected devices (selectionList of DEVICE_ID) from the blocked list. */
    public Object operateOnRemovableStorageDevices(JSONObject request) {
        try {
            List<Long> ids = EndPointCommonUtil.toLongList(request.getJSONArray("selectionList"));
            // The selection is parsed before the operation is checked. Either failure ends in
            // "false".
            if (!"delete".equalsIgnoreCase(request.getString("operation"))) {
                throw new IllegalArgumentException("Unknown operation " + request.getString("operation"));
            }
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(DEVICES, "DEVICE_ID"), ids.toArray(new Long[0]), QueryConstants.IN));
            // The blocked list applies to every endpoint, so every endpoint in endpointAgentMap is
            // updated, not just those of a profile. The set is a copy of the map's keys.
            EndpointManager.getInstance().updateConfigurationInEndpoint(new HashSet<Long>(EndpointManager.endpointAgentMap.keySet()), ConfigurationType.DEVICES);
            return "true";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: blocked devices not removed", ex);
            return "false";
        }
    }

    /** "true", "false" or DUPLICATE (the device is blocked already). */
    public String addBlackListedDevices(String deviceName) {
        try {
            String name = EndPointCommonUtil.trimAdvanced(deviceName);
            // A name that is null or blank after trimming is refused before any lookup.
            if (name == null || name.isEmpty()) {
                return "false";
            }
            // A device name that is already blocked is not added again.
            if (!CommonUtil.getPersistence().get(DEVICES, new Criteria(Column.getColumn(DEVICES, "DEVICE_NAME"), name, QueryConstants.EQUAL, false)).isEmpty()) {
                return EndPointCommonUtil.DUPLICATE;
            }
            Row row = new Row(DEVICES);
            row.set("DEVICE_NAME", name);
            row.set("ADDED_TIME", System.currentTimeMillis());
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            EndpointManager.getInstance().updateConfigurationInEndpoint(new HashSet<Long>(EndpointManager.endpointAgentMap.keySet()), ConfigurationType.DEVICES);
            return "true";
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: device not blocked", ex);
            return "false";
        }
    }
}
