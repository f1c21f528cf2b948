/*
 * Supplies host (device) details for incident participant rows. getValuesFromDataStore collects
 * every HOSTID in the tab rows and fetches image and type data for all of them in a single batch
 * call, returning a map keyed by host ID. formatParticipantData reads that map when it is passed
 * back as valuesFromDataStore. For a row whose host ID is positive, it adds a dropdown component
 * and an image path and tooltip to the participant data, falling back to the unknown device
 * category when no match exists.
 */
package com.calvodex.ela.server.incident.data.actor;

import com.calvodex.ads.fw.common.incident.adapter.IncidentParticipantAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.device.constants.DeviceSummaryConstants;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostNameAdapter implements IncidentParticipantAdapter {

    private static final Logger LOGGER = Logger.getLogger(HostNameAdapter.class.getName());

    @Override
    public Object getValuesFromDataStore(Long userId, JSONArray tabDataArray, String fieldName) {

        // Stays null when no row carries a host ID, so callers get null rather than an empty map.
        HashMap<Long, JSONObject> hostIdMap = null;
        ArrayList<Long> hostIdArrayList = new ArrayList();

        for (int i = 0; i < tabDataArray.length(); i++) {
            JSONObject tabData = null;
            try {
                tabData = tabDataArray.getJSONObject(i);
                // A row without HOSTID yields the default -1 and is skipped, so a missing ID never
                // reaches the lookup.
                Long hostId = tabData.optLong("HOSTID", -1);
                if (hostId != -1) {
                    hostIdArrayList.add(hostId);
                }
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, "Exception while getting tabdata for participant data : ", e);
            }
        }
        if (!hostIdArrayList.isEmpty()) {
            // The IDs are turned into an array so that all hosts are fetched in one call instead
            // of one call per row.
            Long[] hostIdArray = new Long[hostIdArrayList.size()];
            hostIdArray = hostIdArrayList.toArray(hostIdArray);
            hostIdMap = ELADeviceUtil.getDeviceImageAndTypeMap(hostIdArray);
        }
        return hostIdMap;
    }

    @Override
    public Object formatParticipantData(Long userId, Locale locale, String fieldName, Object fieldValue, JSONObject participantData, JSONObject tabData, Object valuesFromDataStore) throws BaseStatusCode {
        Long hostId = tabData.optLong("HOSTID", -1);
        // Formatting needs a positive host ID and a HashMap from the data store; otherwise
        // participantData is left untouched.
        if (hostId > 0 && (valuesFromDataStore != null && valuesFromDataStore instanceof HashMap)) {
            try {
                HashMap<Long, JSONObject> deviceIdMap = (HashMap<Long, JSONObject>) valuesFromDataStore;
                JSONObject deviceObject = deviceIdMap.get(hostId);
                JSONArray addDropdown = new JSONArray();
                addDropdown.put(DeviceSummaryConstants.getDeviceSummaryDropdownContent());

                participantData.put("COMPONENT", AnalysisFieldDropdownUtil.getComponentData(fieldName, (String) fieldValue, false, ".fw [data-page-id='alerts-tab'][data-tab-id='incident-view']", null, addDropdown));

                // A host missing from the map, or one mapped to an empty object, gets the unknown
                // category's image and name.
                if (deviceObject != null && deviceObject.length() > 0) {
                    participantData.put("IMG_PATH", deviceObject.optString("IMAGE", DeviceCategory.UNKNOWN.getImage()));
                    participantData.put("IMG_TOOLTIP", deviceObject.optString("TYPE", DeviceCategory.UNKNOWN.getCategoryName()));
                } else {
                    participantData.put("IMG_PATH", DeviceCategory.UNKNOWN.getImage());
                    participantData.put("IMG_TOOLTIP", DeviceCategory.UNKNOWN.getCategoryName());
                }
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, "Exception while setting image in participant data object : ", e);
            }
        }
        // The field value is returned as given; the only output of this method is what it writes
        // into participantData.
        return fieldValue;
    }
}
