/*
 * Caches the enabled threat servers as ID to display-name pairs, loaded once from the
 * ThreatServers table by whichever accessor runs first. updateThreatServersMap keeps the cache in
 * step when a server is enabled or disabled, then calls into ThreatStore or ThreatManagementAPI.
 * Other methods query the table directly for schedule ids and names, or update a feed's
 * FEED_STATUS in ThreatFeeds. getServerName reads the cache without triggering the load and falls
 * back to the database.
 */
package com.calvodex.ela.server.threat.util.taxii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.zoho.za.dae.database.DBManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mitre.taxii.messages.xml11.ServiceTypeEnum;

public class TAXIIServerUtils {

    private static final Logger LOGGER = Logger.getLogger(TAXIIServerUtils.class.getName());
    /**
     * Holds only IDs whose rows matched the IS_ENABLED criterion at load time, plus later updates.
     * Values may be null when a name lookup failed.
     */
    private static final HashMap<Long, String> ENABLED_THREAT_SERVERS = new HashMap<>();
    /**
     * getAndSet(true) flips the flag before loading, so only the first caller runs the load. The
     * flag is never reset, so later table changes reach the cache only through
     * updateThreatServersMap.
     */
    private static final AtomicBoolean IS_MAP_LOADED = new AtomicBoolean(false);

    /**
     * Add/Remove the server from the map when enabled/disabled is configured.
     *
     * @param serverID, threat server id
     * @param isEnable, TRUE when enabled else disabled state of server
     */
    public static void updateThreatServersMap(final long serverID, final boolean isEnable) {
        String serverName;

        // Loading first means a later lazy load cannot overwrite this enable or bring back a
        // removed entry.
        if (!IS_MAP_LOADED.getAndSet(true)) {
            loadEnabledThreatServersMap();
        }

        if (isEnable) {
            // The name comes from the database and may be null if the lookup fails. The entry is
            // stored even then.
            serverName = getServerNameFromDb(serverID);
            ENABLED_THREAT_SERVERS.put(serverID, serverName);

            if (!ENABLED_THREAT_SERVERS.containsKey(serverID)) {
                LOGGER.log(Level.SEVERE, "Failed to enable server: {0}", serverID);
            } else {
                LOGGER.log(Level.INFO, "{0}: Enabled", serverName);
                ThreatStore.getThreatStore().onOpen();
            }
        } else {
            // remove returns the previous name, or null when the ID was not cached. That null then
            // appears in the log message.
            serverName = ENABLED_THREAT_SERVERS.remove(serverID);

            if (ENABLED_THREAT_SERVERS.containsKey(serverID)) {
                LOGGER.log(Level.SEVERE, "Failed to disable server: {0}", serverID);
            } else {
                LOGGER.log(Level.INFO, "{0}: Disabled", serverName);
                ThreatManagementAPI.unloadTAXIITrees(serverID);
            }
        }
    }

    /**
     * Checks whether the serverID is present in map.
     *
     * @param serverID, threat server id
     * @return TRUE if serverID is present else FALSE
     */
    public static boolean isServerEnabled(final long serverID) {
        // Forces the one-time load, so the answer reflects the database on first call and cached
        // updates afterwards.
        if (!IS_MAP_LOADED.getAndSet(true)) {
            loadEnabledThreatServersMap();
        }

        return ENABLED_THREAT_SERVERS.containsKey(serverID);
    }

    /**
     * Returns the enabled servers.
     *
     * @return map of enabled server IDs to display names
     */
    public static HashMap<Long, String> getEnabledServers() {
        if (!IS_MAP_LOADED.getAndSet(true)) {
            loadEnabledThreatServersMap();
        }

        // Returns the shared cache itself, not a copy. Changes made by callers alter what every
        // other method sees.
        return ENABLED_THREAT_SERVERS;
    }

    /**
     * Updates FEED_STATUS on ThreatFeeds rows whose FEEDS_ID equals feedID. Unlike the query
     * methods here, database exceptions propagate to the caller.
     */
    public static void updateFeedStatus(final long feedID, final long status) throws Exception {
        final HashMap<String, Object> values = new HashMap<>();
        values.put("FEED_STATUS", status);

        final HashMap<String, Object> criteria = new HashMap<>();
        criteria.put("FEEDS_ID", feedID);

        DBManager.executeUPDATEQuery("ThreatFeeds", DBManager.formCriteriaMap(criteria), values);
    }

    /**
     * Returns the TAXII 1.1 library's string value for the collection management service type,
     * used where a plain string is needed.
     */
    public static String getServiceTypeCollectionManagementEnumValue() {
        return ServiceTypeEnum.COLLECTION_MANAGEMENT.value();
    }

    /**
     * Rows are gathered in a local map before merging. If an exception occurs mid-iteration, it is
     * logged and the rows read so far are still merged at the end. The casts assume ID is a Long
     * and DISPLAY_NAME a String.
     */
    private static void loadEnabledThreatServersMap() {
        final HashMap<Long, String> servers = new HashMap<>();

        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "DISPLAY_NAME"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "IS_ENABLED"), true, 0));

            final Persistence persistence = DBManager.getPersistence();
            final DataObject dataObject = persistence.get(selectQuery);

            final Iterator<?> serverRows = dataObject.getRows("ThreatServers");
            Row serverRow;
            while (serverRows.hasNext()) {
                serverRow = (Row) serverRows.next();
                servers.put((Long) serverRow.get("ID"), (String) serverRow.get("DISPLAY_NAME"));
            }

            ENABLED_THREAT_SERVERS.putAll(servers);
        } catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while getting enabled servers list. Info:{0} ", exception.getMessage());
        }

        ENABLED_THREAT_SERVERS.putAll(servers);
    }

    /**
     * True when the cache, after the one-time load, holds no server at all.
     */
    public static boolean isAllServerDisabled() {
        if (!IS_MAP_LOADED.getAndSet(true)) {
            loadEnabledThreatServersMap();
        }
        return ENABLED_THREAT_SERVERS.isEmpty();
    }
    
    /**
     * Reads the table directly, bypassing the cache. It combines a criterion on
     * ThreatConstants.DEFAULT_SERVER_ID with the IS_ENABLED criterion. On an exception, the map
     * holds whatever rows were read before it, possibly none.
     */
    public static HashMap<Long, Long> getEnabledScheduleIDs() {
    	HashMap<Long, Long> serverIDScheduleIDMap = new HashMap<Long, Long>();
    	final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "SCHEDULE_ID"));

        final Criteria notDefaultServerCriteria = new Criteria(Column.getColumn("ThreatServers", "ID"), ThreatConstants.DEFAULT_SERVER_ID, 1);
        final Criteria enabledServerCriteria = new Criteria(Column.getColumn("ThreatServers", "IS_ENABLED"), true, 0);
        selectQuery.setCriteria(notDefaultServerCriteria.and(enabledServerCriteria));
        try {
            final Persistence persistence = DBManager.getPersistence();
            final DataObject dataObject = persistence.get(selectQuery);

            final Iterator<Row> rowIterator = dataObject.getRows("ThreatServers");
            Row serverRow;
            while (rowIterator.hasNext()) {
                serverRow = rowIterator.next();
                serverIDScheduleIDMap.put((Long) serverRow.get("ID"), (Long) serverRow.get("SCHEDULE_ID"));
            }

        } catch (Exception ex) {
        	LOGGER.log(Level.SEVERE, "Exception while getting Schedule ID. Info : ", ex);
        }
        return serverIDScheduleIDMap;
        
    }
    
    
    /**
     * Returns null when no row matches both the ID and IS_ENABLED criteria, or when the query
     * fails. A matching row with no schedule also yields null.
     */
    public static Long getScheduleID(final Long serverID) {
    	Long scheduleID = null;
    	final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "SCHEDULE_ID"));

        final Criteria serverIDCriteria = new Criteria(Column.getColumn("ThreatServers", "ID"), serverID, 0);
        final Criteria enabledServerCriteria = new Criteria(Column.getColumn("ThreatServers", "IS_ENABLED"), true, 0);
        selectQuery.setCriteria(serverIDCriteria.and(enabledServerCriteria));
        try {
            final Persistence persistence = DBManager.getPersistence();
            final DataObject dataObject = persistence.get(selectQuery);

            if(!dataObject.isEmpty()) {
                final Row serverRow = dataObject.getFirstRow("ThreatServers");
                scheduleID = (Long) serverRow.get("SCHEDULE_ID");
            }
        } catch (Exception ex) {
        	LOGGER.log(Level.SEVERE, "Exception while getting Schedule ID. Info : ", ex);
        }
        return scheduleID;
    }
    
    /**
     * Cache first, database second. Because this does not trigger the lazy load, calls before the
     * first load always query the database. A cached null name is returned as null without a
     * database fallback.
     */
    public static String getServerName(final Long serverId) {
        if (ENABLED_THREAT_SERVERS.containsKey(serverId)) {
            return ENABLED_THREAT_SERVERS.get(serverId);
        } else {
            return getServerNameFromDb(serverId);
        }
    }
    
    /**
     * Returns the first matching row's DISPLAY_NAME. Any exception while querying or reading the
     * row is logged at INFO and yields null.
     */
    public static String getServerNameFromDb(final Long serverId) {
        String serverName;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatServers", "DISPLAY_NAME"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, 0));
            final Persistence persistence = DBManager.getPersistence();
            final DataObject dataObject = persistence.get(selectQuery);
            final Row row = dataObject.getFirstRow("ThreatServers");
            serverName = (String) row.get("DISPLAY_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while fetching server name of the server ID: {0}. Cause: {1}", new Object[]{serverId, e.getMessage()});
            serverName = null;
        }
        return serverName;

    }
}
