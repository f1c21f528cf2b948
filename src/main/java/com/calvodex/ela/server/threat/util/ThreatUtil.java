/*
 * Sets up the threat-analytics runtime state and provides helpers for whitelisted sources, file
 * classification and readable sizes, times and memory figures. init must run first: it loads the
 * provider id from the database, picks the active IP and URL trees from the threat store
 * properties, derives the inactive trees, touches the stores, then may reinitialise them and
 * import pending files. Adding a whitelisted source writes to the in-memory store first and then
 * to the database, removing the store entry again if the database write fails. Deleting goes the
 * other way: database rows, then store entry, then a technician audit entry.
 */
package com.calvodex.ela.server.threat.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.tray.MemoryConfig;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.settings.util.ServerInfoUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.data.AbstractThreatStore;
import com.calvodex.ela.server.threat.data.DataStore;
import com.calvodex.ela.server.threat.data.MapDB;
import com.calvodex.ela.server.threat.data.StoreSwitchHandler;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.importfile.FileImportTask;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.database.DBManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ThreatUtil {

    /**
     * Set by init from the analytics server row, or to -1 when that lookup fails for any reason.
     */
    public static Long providerId;
    /**
     * Read once when the class loads; getJVMMemoryInfo compares it with 2048.
     */
    public static Long totalMemory = MemoryConfig.getExistingMaxMemory();
    /**
     * The current trees hold the active choice; each new tree is SECONDARY_TREE when its current
     * tree is PRIMARY_TREE, otherwise PRIMARY_TREE.
     */
    public static MapName currentIPDataTree, newIPDataTree, currentURLDataTree, newURLDataTree;

    private static final Logger LOGGER = Logger.getLogger(ThreatUtil.class.getName());

    /**
     * createDirectories also creates missing parents and does not fail if the folder already
     * exists; an IOException is only logged, so callers cannot tell the folder is missing.
     */
    public static void checkAndCreateThreatFolders(final String folderPath) {
        try {
            Files.createDirectories(Paths.get(folderPath));
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while creating the folder for the patch" + folderPath, e);
        }
    }

    /**
     * Store reload and file import run after the try block, so they happen even when the provider
     * lookup failed and providerId is -1.
     */
    public static void init() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
            selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_FEED_SERVER_ID"}, 1));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));

            Persistence persistence = DBManager.getPersistence();
            DataObject dataObject = persistence.get(selectQuery);
            // Throwing here jumps to the outer catch, so the tree fields keep whatever values they
            // held before, which are null on a first call.
            if (dataObject.isEmpty()) {
                throw new Exception("Database is empty");
            }
            Row analyticsServersRow = dataObject.getFirstRow("ThreatAnalyticsServers");
            providerId = (Long) analyticsServersRow.get("ANALYTICS_SERVER_PROVIDER_ID");
            try {
                // valueOf fails on a missing or unknown property value; the fallback then uses
                // PRIMARY_TREE for both trees and writes it back, so the next start reads a valid
                // name.
                currentIPDataTree = MapName.valueOf(PropertiesHandler.getPropertyValue(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.ip.active.tree"));
                currentURLDataTree = MapName.valueOf(PropertiesHandler.getPropertyValue(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.url.active.tree"));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception during active tree init from threatstore.properties file. Falling back to default values.", e);
                currentIPDataTree = MapName.PRIMARY_TREE;
                currentURLDataTree = MapName.PRIMARY_TREE;
                PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.ip.active.tree", currentIPDataTree.toString());
                PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.url.active.tree", currentURLDataTree.toString());
            } finally {
                // Placed in finally so the inactive tree is derived on both the normal and the
                // fallback path.
                newIPDataTree = currentIPDataTree == MapName.PRIMARY_TREE ? MapName.SECONDARY_TREE : MapName.PRIMARY_TREE;
                newURLDataTree = currentURLDataTree == MapName.PRIMARY_TREE ? MapName.SECONDARY_TREE : MapName.PRIMARY_TREE;
            }
            // Called only for its side effect; the returned store is discarded here.
            ThreatStore.getThreatStore();
            // The data store is touched only when the L3C analytics server is enabled.
            if (L3CThreatAnalyticsUtils.isServerEnabled()) {
                DataStore.getDataStore();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching tree version data", e);
            providerId = -1L;
        }
        checkAndReloadThreatStores();
        FileImportTask.checkAndImportTheFiles();
    }

    /**
     * Reloads when threat.reinitStore is "true", or when the configured data class is
     * OffHeapDataStore and MapDB has flagged its content for reload. After reinitialising, it
     * restores the backed-up imported feeds and then clears both flags so the reload is not
     * repeated on the next start.
     */
    private static void checkAndReloadThreatStores() {
        String shouldTriggerThreatSync = PropertiesHandler.getPropertyValue(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.reinitStore");
        if ("true".equals(shouldTriggerThreatSync) || (ObjectFactory.getImplClass("THREAT_DATA_CLASS").equals("com.calvodex.ela.server.threat.data.OffHeapDataStore") && MapDB.shouldReloadThreatContent)) {
            StoreSwitchHandler storeSwitchHandler = new StoreSwitchHandler();
            storeSwitchHandler.reinitialiseStore();
            FileImportTask.loadTheBackUpImportedThreatFeeds();
            PropertiesHandler.updateProperties(ThreatConstants.THREAT_STORE_PROPERTIES_FILE_PATH, "threat.reinitStore", "false");
            MapDB.shouldReloadThreatContent = false;
        }
    }

    public static JSONObject addWhitelistedSource(ThreatSourceValue threatSourceValue, String description, String userName) throws Exception {
        ThreatSourceValue threatSourceValue1 = new ThreatSourceValue(threatSourceValue.threatValue.contains("-") && threatSourceValue.threatFeedType.equals(ThreatFeedType.IP) ? ThreatFeedType.CIDR : threatSourceValue.threatFeedType, threatSourceValue.threatValue);
        JSONObject responseJson = ((AbstractThreatStore) ThreatStore.getThreatStore()).mapAddWhitelistedSource(threatSourceValue1, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
        if (responseJson.getString("STATUS").equalsIgnoreCase("Success")) {
            addWhitelistedSourcetoDB(threatSourceValue, description, userName, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
        } else if (responseJson.has("OVERLAPPED_RANGES") && responseJson.getInt("OVERLAP_RANGE_TYPE") == 2) {
            addWhitelistedSourcetoDB(threatSourceValue, description, userName, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
        }
        return responseJson;
    }

    /**
     * Any failure while building or saving the row removes the entry from the store map named by
     * mapName and rethrows, so the store and the database do not disagree about an added source.
     */
    private static void addWhitelistedSourcetoDB(final ThreatSourceValue threatSourceValue, String description, String userName, MapName mapName) throws Exception {
        try {
            final DataObject dataObject = new WritableDataObject();
            final Row row = new Row("WhiteListedSources");
            row.set("WHITELISTED_SOURCE", threatSourceValue.threatValue);
            row.set("WHITELISTED_DESCRIPTION", description);
            row.set("WHITELISTED_SOURCE_TYPE", threatSourceValue.threatFeedType);
            // Stored as epoch milliseconds.
            row.set("WHITELISTED_TIME", System.currentTimeMillis());
            row.set("WHITELISTED_BY", userName);
            dataObject.addRow(row);
            final Persistence persistence = DBManager.getPersistence();
            persistence.add(dataObject);
        } catch (Exception e) {
            ((AbstractThreatStore) ThreatStore.getThreatStore()).mapRemoveWhitelistedSource(threatSourceValue, mapName);
            throw e;
        }
    }

    /**
     * The delete matches on the source value alone, so rows with that value are removed whatever
     * their type. If the database delete throws, the store entry is kept and no audit entry is
     * written. The same "-" to CIDR rule as in addWhitelistedSource picks the store map.
     */
    public static void deleteWhitelistedSources(ThreatSourceValue threatSourceValue) throws Exception {
        final Persistence persistence = DBManager.getPersistence();
        DeleteQuery deleteQuery = new DeleteQueryImpl("WhiteListedSources");
        Criteria criteria = new Criteria(Column.getColumn("WhiteListedSources", "WHITELISTED_SOURCE"), threatSourceValue.threatValue, 0);
        deleteQuery.setCriteria(criteria);
        persistence.delete(deleteQuery);
        ThreatSourceValue threatSourceValue1 = new ThreatSourceValue(threatSourceValue.threatValue.contains("-") && threatSourceValue.threatFeedType.equals(ThreatFeedType.IP) ? ThreatFeedType.CIDR : threatSourceValue.threatFeedType, threatSourceValue.threatValue);
        ((AbstractThreatStore) ThreatStore.getThreatStore()).mapRemoveWhitelistedSource(threatSourceValue1, MapName.valueOf("WHITELISTED_" + threatSourceValue1.threatFeedType));
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.WHITELIST_SOURCE, ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_WHITELIST_SOURCE", threatSourceValue.threatValue, "ads.technician_audit.success.message").commitEntry();
    }

    /**
     * Matches on WHITELISTED_SOURCE_ID, not on the source value, then reads that row's
     * WHITELISTED_SOURCE so the audit entry names the source rather than its id.
     */
    public static void updateDescription(String source, String data) throws Exception {
        final Persistence persistence = DBManager.getPersistence();
        UpdateQuery uq = new UpdateQueryImpl("WhiteListedSources");
        Criteria crt = new Criteria(Column.getColumn("WhiteListedSources", "WHITELISTED_SOURCE_ID"), source, 0);
        uq.setCriteria(crt);
        uq.setUpdateColumn("WHITELISTED_DESCRIPTION", data);
        persistence.update(uq);
        HashMap<String, Object> columnValues = new HashMap<>();
        columnValues.put("WHITELISTED_SOURCE_ID", source);
        String whitelistedSourceValue = DBManager.getSingleStringResult("WhiteListedSources", new String[]{"WHITELISTED_SOURCE_ID", "WHITELISTED_SOURCE"}, DBManager.formCriteriaMap(columnValues), null, "WHITELISTED_SOURCE");
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.WHITELIST_SOURCE, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_WHITELIST_SOURCE", whitelistedSourceValue, "ads.technician_audit.success.message").commitEntry();
    }

    /**
     * To get file type based on name: "ip" gives IP, "sub" gives IP_RANGE, anything else URL
     *
     * @return the map type for the file
     */
    public static MapName getFileType(String fileName) {
        // The "ip" test comes first, so a name containing both wins as IP; for example
        // "subnet_ips.csv" gives IP, and so does any name with "ip" inside a longer word, such as
        // "feed.zip".
        if (fileName.toLowerCase().contains("ip")) {
            return MapName.IP;
        } else if (fileName.toLowerCase().contains("sub")) {
            return MapName.IP_RANGE;
        } else {
            return MapName.URL;
        }
    }


    /**
     * Uses binary units and float division, with two decimals. For example, 1536 bytes gives "1.50
     * KB" and 500 bytes gives "0.49 KB". Sizes of one terabyte or more match no branch and return
     * null.
     */
    public static String prettyPrintFileSize(long sizeInBytes){
        String size = null;
        DecimalFormat df = new DecimalFormat("0.00");
        float sizeKB = 1024.0F;
        float sizeMB = sizeKB * sizeKB;
        float sizeGB = sizeMB * sizeKB;
        float sizeTB = sizeGB * sizeKB;

        if(sizeInBytes < sizeMB)
            size = df.format(sizeInBytes / sizeKB)+ " KB";
        else if(sizeInBytes < sizeGB)
            size = df.format(sizeInBytes / sizeMB) + " MB";
        else if(sizeInBytes < sizeTB)
            size = df.format(sizeInBytes / sizeGB) + " GB";

        return size;
    }

    /**
     * Nanoseconds are truncated to whole seconds, and each unit is taken from that total. For
     * example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second, printed as "1d 1h 1m 1s".
     * A null argument throws on unboxing.
     */
    public static String prettyPrintTime(Long nanos){
        long tempSec = nanos / (1000*1000*1000);
        long sec = tempSec % 60;
        long min = (tempSec / 60) % 60;
        long hour = (tempSec / (60*60)) % 24;
        long day = (tempSec / (24*60*60)) % 24;
        return String.format("%dd %dh %dm %ds", day,hour,min,sec);
    }

    public static JSONObject getJVMMemoryInfo() {
        // optLong yields 0 when FREEMEMORY is absent, which makes the sufficiency check false.
        long freeMemory = ServerInfoUtil.getJVMMemoryInfo().optLong("FREEMEMORY");
        JSONObject response = new JSONObject();
        response.put("TOTAL_MEMORY", ThreatUtil.totalMemory);
        response.put("FREE_MEMORY", freeMemory);
        // Sufficient only when the total is at least 2048 and the free amount at least 512, in the
        // units the two sources report.
        response.put("IS_SUFFICIENT_MEMORY_AVAILABLE", ThreatUtil.totalMemory >= 2048 && freeMemory >= 512);
        return response;
    }
}
