/*
 * Holds, in static fields, the incident profile names and four id-to-name lookups read from their
 * tables. They are filled once, by the first getInstance call. The accessors of cached data call
 * getInstance first, so the first use of any of them triggers the load. The lookups are not
 * reloaded after that, while the profile-name map is kept current by addIncidentMapEntry,
 * updateIncidentProfileCache and removeProfileIdFromCache. Refreshing profile names also passes
 * the affected endpoints to the device cache update.
 */
package com.managenegine.datasecurityplus.endpoint.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cached lookups of the incident (alert) profiles: their names, the response types, and the
 * choices of a profile's severity (DspIncidentSeverity: SEVERITY_ID, SEVERITY_NAME), threshold
 * source (DspIncidentSources: SOURCE_ID, SOURCE_NAME, SOURCE_DISPLAY_NAME) and mail time format
 * (DspIncidentTimeFormats: TIMEFORMAT_ID, TIMEFORMAT_NAME). Each lookup is {map: id to name,
 * list: [{OBJECT_ID, OBJECT_NAME}]}, the names in the current language.
 */
public class IncidentProfileCacheHandler {

    private static final Logger LOGGER = Logger.getLogger(IncidentProfileCacheHandler.class.getName());
    /**
     * Set once under the class lock; volatile so the double-checked null test sees a published
     * reference.
     */
    private static volatile IncidentProfileCacheHandler instance;

    /**
     * A concurrent map, since the public methods change it after the load. The lookup fields below
     * are replaced whole by load, not changed in place.
     */
    private static final Map<Long, String> INCIDENTS = new ConcurrentHashMap<Long, String>();
    private static HashMap<String, Object> severityObject;
    private static HashMap<String, Object> sourceObject;
    private static HashMap<String, Object> sourceDisplayObject;
    private static HashMap<String, Object> timeFormatObject;

    public static IncidentProfileCacheHandler getInstance() {
        if (instance == null) {
            synchronized (IncidentProfileCacheHandler.class) {
                if (instance == null) {
                    instance = new IncidentProfileCacheHandler();
                    // Runs only on the first call, inside the class lock, so the tables are read
                    // once.
                    load();
                }
            }
        }
        return instance;
    }

    private static synchronized void load() {
        try {
            INCIDENTS.clear();
            Iterator<?> rows = CommonUtil.getPersistence().get("DspIncidentProfiles", (Criteria) null).getRows("DspIncidentProfiles");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                INCIDENTS.put((Long) row.get("INCIDENT_ID"), String.valueOf(row.get("INCIDENT_NAME")));
            }
            // The sources table is read twice, once for SOURCE_NAME and once for
            // SOURCE_DISPLAY_NAME, giving two lookups with the same ids.
            severityObject = lookup("DspIncidentSeverity", "SEVERITY_ID", "SEVERITY_NAME");
            sourceObject = lookup("DspIncidentSources", "SOURCE_ID", "SOURCE_NAME");
            sourceDisplayObject = lookup("DspIncidentSources", "SOURCE_ID", "SOURCE_DISPLAY_NAME");
            timeFormatObject = lookup("DspIncidentTimeFormats", "TIMEFORMAT_ID", "TIMEFORMAT_NAME");
        } catch (Exception ex) {
            // A failure leaves each lookup not yet assigned as null, so its getter returns null.
            // INCIDENTS may be partly filled, and getInstance still returns the instance.
            LOGGER.log(Level.SEVERE, "Incident profile lookups not loaded", ex);
        }
    }

    /**
     * Builds {map, list} for one table. The map keeps the table's row order, and each id is paired
     * with its translated name. For example, a row (1, key) gives map entry 1 to text(key) and
     * list item {OBJECT_ID 1, OBJECT_NAME text(key)}. A null name becomes the string "null" before
     * translation. A repeated id keeps the last name in the map but appears twice in the list.
     */
    private static HashMap<String, Object> lookup(String table, String idColumn, String nameColumn) throws Exception {
        HashMap<Long, String> map = new LinkedHashMap<Long, String>();
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Iterator<?> rows = CommonUtil.getPersistence().get(table, (Criteria) null).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long id = (Long) row.get(idColumn);
            String name = text(String.valueOf(row.get(nameColumn)));
            map.put(id, name);
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("OBJECT_ID", id);
            item.put("OBJECT_NAME", name);
            list.add(item);
        }
        HashMap<String, Object> object = new HashMap<String, Object>();
        object.put("map", map);
        object.put("list", list);
        return object;
    }

    private static String text(String key) {
        try {
            // Translates a resource key through the i18n utility; any exception returns the key
            // itself, so an untranslatable name shows the raw key.
            return I18NUtils.getInstance().getString(key);
        } catch (Exception e) {
            return key;
        }
    }

    public static HashMap<String, Object> getSeverityObject() {
        getInstance();
        // Returns the shared map itself, so any change a caller makes is seen by every later
        // caller.
        return severityObject;
    }

    public static HashMap<String, Object> getSourceObject() {
        getInstance();
        return sourceObject;
    }

    public static HashMap<String, Object> getSourceDisplayObject() {
        getInstance();
        return sourceDisplayObject;
    }

    public static HashMap<String, Object> getTimeFormatObject() {
        getInstance();
        return timeFormatObject;
    }

    /** Incident profile id to its name. */
    public static Map<Long, String> getIncidentMap() {
        getInstance();
        return INCIDENTS;
    }

    public static void addIncidentMapEntry(Long incidentId, String incidentName) {
        getInstance();
        INCIDENTS.put(incidentId, incidentName);
    }

    /** The id of the response type of the name, or null. */
    public static Long getResponseTypeId(String responseTypeName) throws DataAccessException {
        // Read from the table on each call; response types are not part of the cache.
        Row row = CommonUtil.getPersistence().get("DspIncidentResponseTypes",
                new Criteria(Column.getColumn("DspIncidentResponseTypes", "RESPONSE_TYPE_NAME"), responseTypeName, QueryConstants.EQUAL)).getRow("DspIncidentResponseTypes");
        return row == null ? null : (Long) row.get("RESPONSE_TYPE_ID");
    }

    /** Reads the names of the incident profiles again. */
    public static void updateIncidentProfileCache(HashSet<Long> incidentIds) throws Exception {
        getInstance();
        // Only ids still in the table are re-put. An id whose row is gone keeps its old name here
        // until removeProfileIdFromCache drops it.
        Iterator<?> rows = CommonUtil.getPersistence().get("DspIncidentProfiles",
                new Criteria(Column.getColumn("DspIncidentProfiles", "INCIDENT_ID"), incidentIds.toArray(new Long[0]), QueryConstants.IN)).getRows("DspIncidentProfiles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            INCIDENTS.put((Long) row.get("INCIDENT_ID"), String.valueOf(row.get("INCIDENT_NAME")));
        }
        // After the names are refreshed, the endpoints whose policies take these profiles are
        // passed to the device cache update.
        DevicesCacheHandler.updateDevicesCache(getEndpointsForIncidentProfilesList(incidentIds));
    }

    public static void removeProfileIdFromCache(HashSet<Long> incidentIds) {
        getInstance();
        // Only drops names from memory; neither the table nor any endpoint is touched.
        for (Long incidentId : incidentIds) {
            INCIDENTS.remove(incidentId);
        }
    }

    /** The endpoints whose policies take any of the incident profiles. */
    public static HashSet<Long> getEndpointsForIncidentProfilesList(Collection<Long> incidentIds) throws Exception {
        // Delegates with the profile kind INCIDENT.
        return EndPointCommonUtil.getEndpointsForProfiles("INCIDENT", incidentIds);
    }
}
