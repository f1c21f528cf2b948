package com.managenegine.datasecurityplus.endpoint.cache;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.incidents.DspProfileTypesHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cached lookups of the endpoint module: its profile types (in the current language) and the
 * profile type of each incident profile. They are read on first use and again when the language
 * or the file types change.
 */
public class EndpointCacheHandler {

    private static final Logger LOGGER = Logger.getLogger(EndpointCacheHandler.class.getName());

    private static volatile ArrayList<HashMap<String, Object>> profileTypesList;
    private static volatile HashMap<Long, String> profileTypesMap;
    private static volatile HashMap<Long, Long> incidentToProfileType = new HashMap<Long, Long>();

    public static synchronized void Initialize() throws Exception {
        if (profileTypesMap == null) {
            updateCacheMaps();
        }
    }

    public static synchronized void updateCacheMaps() {
        try {
            profileTypesList = DspProfileTypesHandler.getInstance().getProfileTypesAsHashMapList(EndpointConstants.MODULE_ID);
            profileTypesMap = new LinkedHashMap<Long, String>(DspProfileTypesHandler.getInstance().getProfileTypes(EndpointConstants.MODULE_ID));
            updateIncidentToProfileTypeObjectMap();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: profile types not loaded", ex);
        }
    }

    /** [{ProfileTypeId, ProfileTypeName, ProfileTypeDisplayName}] of the endpoint module. */
    public static ArrayList<HashMap<String, Object>> getProfileTypesList() throws Exception {
        Initialize();
        return profileTypesList == null ? new ArrayList<HashMap<String, Object>>() : profileTypesList;
    }

    /** Profile type id to its display name key. */
    public static HashMap<Long, String> getProfileTypesMap() throws Exception {
        Initialize();
        return profileTypesMap == null ? new HashMap<Long, String>() : profileTypesMap;
    }

    /** Reads the profile type of every incident profile again. */
    public static synchronized void updateIncidentToProfileTypeObjectMap() throws Exception {
        HashMap<Long, Long> map = new HashMap<Long, Long>();
        Iterator<?> rows = CommonUtil.getPersistence().get("DspIncidentProfiles", (Criteria) null).getRows("DspIncidentProfiles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            map.put((Long) row.get("INCIDENT_ID"), (Long) row.get("PROFILE_TYPE_ID"));
        }
        incidentToProfileType = map;
    }

    public static Long getProfileTypeOfIncident(Long incidentId) {
        return incidentToProfileType.get(incidentId);
    }
}
