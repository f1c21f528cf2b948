/*
 * Builds, from IncidentToProfileMapping, a map from alert profile id to the set of ticketing tool
 * ids, and publishes it inside a one-entry map under DEFAULT_CONFIGURATION. refreshToolSettings
 * assembles the maps locally and swaps the volatile reference, so getToolConfigMap always returns
 * a complete map. A NOTIFY_ALL row is expanded to every NOTIFID of NotificationType. The map stays
 * empty until init or refreshToolSettings first runs.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which ticketing tools each alert profile raises tickets in, from IncidentToProfileMapping
 * (CONFIG_ID the tool, NOTIF_ID the profile, NOTIFY_ALL for every profile). The map
 * DEFAULT_CONFIGURATION of getToolConfigMap gives, by profile id, the ids of its tools.
 */
public class IncidentToolConstants {

    private static final Logger LOGGER = Logger.getLogger(IncidentToolConstants.class.getName());

    private static final IncidentToolConstants INSTANCE = new IncidentToolConstants();

    private volatile Map<String, Map<?, ?>> toolConfigMap = new HashMap<String, Map<?, ?>>();

    public static IncidentToolConstants getInstance() {
        return INSTANCE;
    }

    public void init() {
        refreshToolSettings();
    }

    /**
     * Reads the mapping again, after profiles or tools changed.
     */
    public synchronized void refreshToolSettings() {
        Map<Long, Set<Long>> profileVsTools = new HashMap<Long, Set<Long>>();
        try {
            // NotificationType is read only when the first NOTIFY_ALL row appears, and at most
            // once per refresh.
            Set<Long> allProfiles = null;
            Iterator<?> rows = PersistenceDBUtil.getPersistence().get("IncidentToProfileMapping", (Criteria) null).getRows("IncidentToProfileMapping");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long toolId = (Long) row.get("CONFIG_ID");
                // Boolean.TRUE.equals treats a null NOTIFY_ALL as false, so such a row falls
                // through to the NOTIF_ID branch.
                if (Boolean.TRUE.equals(row.get("NOTIFY_ALL"))) {
                    if (allProfiles == null) {
                        allProfiles = new HashSet<Long>();
                        Iterator<?> profiles = PersistenceDBUtil.getPersistence().get("NotificationType", (Criteria) null).getRows("NotificationType");
                        while (profiles.hasNext()) {
                            allProfiles.add((Long) ((Row) profiles.next()).get("NOTIFID"));
                        }
                    }
                    for (Long profileId : allProfiles) {
                        add(profileVsTools, profileId, toolId);
                    }
                } else if (row.get("NOTIF_ID") != null) {
                    add(profileVsTools, (Long) row.get("NOTIF_ID"), toolId);
                }
            }
        } catch (Exception e) {
            // No rethrow: the map published below holds the rows read before the failure.
            LOGGER.log(Level.SEVERE, "Ticketing tools of the alert profiles could not be read", e);
        }
        Map<String, Map<?, ?>> configMap = new HashMap<String, Map<?, ?>>();
        configMap.put("DEFAULT_CONFIGURATION", profileVsTools);
        toolConfigMap = configMap;
    }

    public Map<String, Map<?, ?>> getToolConfigMap() {
        return toolConfigMap;
    }

    private static void add(Map<Long, Set<Long>> profileVsTools, Long profileId, Long toolId) {
        // Tool ids are kept in a set, so tool 5 mapped both through NOTIFY_ALL and directly to
        // profile 2 appears once for profile 2.
        Set<Long> tools = profileVsTools.get(profileId);
        if (tools == null) {
            tools = new HashSet<Long>();
            profileVsTools.put(profileId, tools);
        }
        tools.add(toolId);
    }
}
