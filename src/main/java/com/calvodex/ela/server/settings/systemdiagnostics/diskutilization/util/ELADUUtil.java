/*
 * Measures disk usage for storage categories, records one value per day, location and attribute in
 * the ELADUTrend table, and turns stored values into progress-bar and chart JSON. Category rows
 * and their subcategory (server and location) rows come from the ELADU tables, and each category's
 * implementation class is loaded by whitelisted reflection. populateSubCategoryMapping keeps the
 * mapping table in step with the locations those implementations report, then rebuilds two static
 * MultiKeyMaps that the lookups and the store and fetch paths read. Sizes come from a timed
 * executor task per location, from a SQL Server volume query, or from Elasticsearch node
 * statistics. The maps must be filled before the list lookups return anything but null.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ela.server.log.converters.SizeDisplayConverter;
import com.calvodex.ela.server.settings.systemdiagnostics.constants.SystemDiagnosticsConstants;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules.ELADUInterface;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;
import com.calvodex.itsf.common.database.handlers.DataBaseHandlerFactory;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.RelationalAPIUtil;
import com.zoho.za.dae.elastic.Node;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodeResponse;
import org.elasticsearch.monitor.fs.FsInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELADUUtil {
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ELADUUtil.class.getName());

    /**
     * Loaded once when the class initialises, and passed to every reflective load of a category
     * implementation name read from the database.
     */
    private static final HashSet<String> DU_SAFELIST = GenericHandlerUtil.getCategoriesImplList("ELADUCategories");
    /**
     * Seconds to wait for one size calculation. Every caller shares it. getSize doubles it after a
     * failure up to 80, and the shown code never lowers it.
     */
    private static int timerInSecs = 5;
    /**
     * Maps the key pair (server name, location) to a Long subcategory id.
     * insertTosubCategoryLocationMap replaces it with a new map and holds only active mapping
     * rows.
     */
    private static MultiKeyMap subCategoryLocationMap = new MultiKeyMap();
    /**
     * Maps the key pair (config id, category id) to the List<Long> of active subcategory ids for
     * that category. It is rebuilt together with subCategoryLocationMap.
     */
    private static MultiKeyMap categoryToSubCategoryListMap = new MultiKeyMap();
    /**
     * Maps attribute id to attribute name, read once at class initialisation. If that read fails
     * the map stays empty, and every attribute loop in this class then does nothing.
     */
    private static Map<Long, String> attributesMap = initAttrMap();
    /**
     * Cache for getMssqlDiskDetailsMap. calcAndStoreForMSSQLDUAttr also overwrites it with a fresh
     * query result.
     */
    private static Map<String, String> mssqlDiskDetailsMap = new HashMap<>();
    /**
     * Epoch milliseconds, set just before each category's calcAndStore call in store mode. After a
     * full pass it holds the start time of the last category processed.
     */
    public static Long lastDUScanTime;

    public static HashSet<String> getDuSafeList() {
        return DU_SAFELIST;
    }

    /**
     * Tries the location exactly as given, then with every backslash turned into a forward slash
     * (held in locationBackSlash), then with every forward slash turned into a backslash. For
     * example, "D:\logs\idx" is also tried as "D:/logs/idx", so paths stored with either separator
     * still resolve. Returns null when none of the three forms is mapped for that server.
     */
    private static Long getSubCategoryIdFromLocation(String serverName, String categoryLocation) {
        Long subCatId = null;
        // The regex "\\\\" matches one literal backslash, and the replacement "\\\\" writes one
        // literal backslash.
        String locationBackSlash = categoryLocation.replaceAll("\\\\", "/"), locationFrontSlash = categoryLocation.replaceAll("/", "\\\\");

        if (subCategoryLocationMap.get(serverName, categoryLocation) != null) {
            subCatId = (Long) subCategoryLocationMap.get(serverName, categoryLocation);
        } else if (subCategoryLocationMap.get(serverName, locationBackSlash) != null) {
            subCatId = (Long) subCategoryLocationMap.get(serverName, locationBackSlash);
        } else if (subCategoryLocationMap.get(serverName, locationFrontSlash) != null) {
            subCatId = (Long) subCategoryLocationMap.get(serverName, locationFrontSlash);
        }
        return subCatId;
    }

    /**
     * Scans every entry of the location map and returns key part index (0 for the server name, 1
     * for the location) of the first entry whose id equals subCategoryId. Returns null when no
     * entry matches. subCategoryId must not be null, because equals is called on it.
     */
    private static String getKeyFromSubCategoryId(Long subCategoryId, int index) {
        MapIterator it = subCategoryLocationMap.mapIterator();
        while (it.hasNext()) {
            it.next();
            Long id = (Long) it.getValue();
            if (subCategoryId.equals(id)) {
                return (String) ((MultiKey) it.getKey()).getKey(index);
            }
        }
        return null;
    }

    public static String getLocationFromSubCategoryId(Long subCategoryId) {
        return getKeyFromSubCategoryId(subCategoryId, 1);
    }

    public static String getServerNameFromSubCategoryId(Long subCategoryId) {
        return getKeyFromSubCategoryId(subCategoryId, 0);
    }

    /**
     * Returns null until the maps have been populated, or when no list was stored for this pair.
     * The cast is unchecked.
     */
    public static List<Long> getSubCategoryListFromMap(Long configID, Long categoryID) {
        return (List<Long>) categoryToSubCategoryListMap.get(configID, categoryID);
    }

    /**
     * Reads the CATEGORY_ID column of the first row where columnName equals columnVal. Both "no
     * row" and a DataAccessException give 0, so callers cannot tell a missing row from a failed
     * read.
     */
    public static long getCategoryID(String tableName, String columnName, String columnVal) {
        try {
            Criteria colCrt = new Criteria(Column.getColumn(tableName, columnName), (Object) columnVal, 0);
            DataObject dataObj = (DataObject) DBHandler.getPersistenceObject().get(tableName, colCrt);
            if (dataObj.isEmpty()) {
                return 0;
            } else {
                return ((Long) dataObj.getFirstValue(tableName, "CATEGORY_ID")).longValue();
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in getCategoryID", ex);
        }
        return 0;
    }

    /**
     * Builds the id-to-name map from every ELADUAttributes row. It runs from a static field
     * initialiser, so it runs once per class load.
     */
    private static Map<Long, String> initAttrMap() {
        Map<Long, String> attrMap = new HashMap<>();
        DataObject dataObject;
        try {
            dataObject = (DataObject) SystemDiagnosticsUtil.getSelectDO("ELADUAttributes");
            for (Iterator rows = dataObject.getRows("ELADUAttributes"); rows.hasNext();) {
                Row row = (Row) rows.next();
                attrMap.put((Long) row.get("ATTRIBUTE_ID"), (String) row.get("ATTRIBUTE_NAME"));
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in initAttrMap", ex);
        }
        return attrMap;
    }

    /**
     * Linear reverse lookup of attributesMap. If names repeat, whichever entry the HashMap yields
     * first wins. Returns null for an unknown name.
     */
    private static Long getAttributesId(String attrName) {
        for (Map.Entry<Long, String> attr : attributesMap.entrySet()) {
            if (attr.getValue().equals(attrName)) {
                return attr.getKey();
            }
        }
        return null;
    }

    /**
     * Builds the low-space alert text and recommendation link for the four known category names.
     * Any other name returns an empty object.
     */
    public static JSONObject getDUAlertJson(String categoryName) {
        ProductBundle bundle = ProductBundle.getInstance();
        JSONObject alert = new JSONObject();
        try {
            switch (categoryName) {
                case "ARCHIVE":
                    alert.put("ALERT_MESSAGE", bundle.getString("settings.diagnostics.lowspace.archive"));
                    alert.put("URL", bundle.getString("settings.diagnostics.lowspace.archive.recommend_url"));
                    break;
                case "INDEX":
                    alert.put("ALERT_MESSAGE", bundle.getString("settings.diagnostics.lowspace.index"));
                    alert.put("URL", bundle.getString("settings.diagnostics.lowspace.index.recommend_url"));
                    break;
                case "DATABASE":
                    alert.put("ALERT_MESSAGE", bundle.getString("settings.diagnostics.lowspace.database"));
                    alert.put("URL", bundle.getString("settings.diagnostics.lowspace.database.recommend_url"));
                    break;
                case "PRODUCT":
                    alert.put("ALERT_MESSAGE", bundle.getString("settings.diagnostics.lowspace.product"));
                    alert.put("URL", bundle.getString("settings.diagnostics.lowspace.product.recommend_url"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "Exception occurred in getDUAlertJson", e);
        }
        return alert;
    }

    /**
     * Chooses the CSS class from the segment type; any type other than the two named ones gets the
     * free-space class. Math.round turns the percentage into a whole long, for example 33.4
     * becomes 33 and 33.5 becomes 34.
     */
    private static JSONObject getClientProBarJson(String type, double value) throws JSONException {
        JSONObject barValue = new JSONObject();
        if (type.equals("LOCATION_SPACE")) {
            barValue.put("CLASSNAME", "progress-backup");
        } else if (type.equals("OTHER_USED_SPACE")) {
            barValue.put("CLASSNAME", "progress-other-data");
        } else {
            barValue.put("CLASSNAME", "progress-free-data");
        }
        barValue.put("VALUE", Math.round(value));
        return barValue;
    }

    /**
     * Builds three bar segments as percentages of totalSpace, in the order location, other, free.
     * For example, total 200, location 50, other 30 and free 120 give 25, 15 and 60. The tooltip
     * is an HTML table with the category name and the three sizes formatted by
     * SizeDisplayConverter, which is why IS_HTML is set.
     */
    public static JSONObject getLocationPercentage(String category, long freeSpace, long totalSpace, long locationSpace, long otherSpace) throws JSONException {
        JSONArray progressBar = new JSONArray();
        ProductBundle bundle = ProductBundle.getInstance();
        progressBar.put(getClientProBarJson("LOCATION_SPACE", ((double) locationSpace / totalSpace) * 100));
        progressBar.put(getClientProBarJson("OTHER_USED_SPACE", ((double) otherSpace / totalSpace) * 100));
        progressBar.put(getClientProBarJson("FREE_SPACE", ((double) freeSpace / totalSpace) * 100));
        JSONObject res = new JSONObject().put("VALUE", progressBar);
        res.put("IS_HTML", "true");
        res.put("PARENT_TOOLTIP", "<tr><td>"+category+"</td></tr>"+"<tr><td>" + bundle.getString("settings.diagnostics.used") + ":</td><td>" + SizeDisplayConverter.convert(String.valueOf(locationSpace)) + "</td></tr>" + "<tr><td>" + bundle.getString("settings.diagnostics.other") + ":</td><td>" + SizeDisplayConverter.convert(String.valueOf(otherSpace)) + "</td></tr>" + "<tr><td>" + bundle.getString("settings.diagnostics.free") + ":</td><td>" + SizeDisplayConverter.convert((String.valueOf(freeSpace) )) + "</td></tr>");
        return res;
    }

    /**
     * For the four known names the label comes from a fixed bundle key. Any other name is used
     * directly as the bundle key.
     */
    public static String getDisplayName(String catName) {
        ProductBundle bundle = ProductBundle.getInstance();
        String displayName;
        switch (catName) {
            case "ARCHIVE":
                displayName = bundle.getString("settings.diagnostics.diskusage.archive");
                break;
            case "INDEX":
                displayName = bundle.getString("settings.diagnostics.diskusage.index");
                break;
            case "DATABASE":
                displayName = bundle.getString("ela.common.text.database");
                break;
            case "PRODUCT":
                displayName = bundle.getString("settings.diagnostics.diskusage.product");
                break;
            default:
                displayName = bundle.getString(catName);
                break;
        }
        return displayName;
    }

    /**
     * Loads every category together with its subcategory mapping rows and their config rows in one
     * query, so callers can walk from a category row to related rows with getRow.
     */
    public static DataObject getDiskCategoriesDO() throws DataAccessException {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ELADUCategories"));
        sql.addJoin(new Join("ELADUCategories", "ELADUSubCategoryMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
        sql.addJoin(new Join("ELADUSubCategoryMapping", "ELADUConfigProductMapping", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));
        sql.addSelectColumn(Column.getColumn("ELADUCategories", "*"));
        sql.addSelectColumn(Column.getColumn("ELADUSubCategoryMapping", "*"));
        sql.addSelectColumn(Column.getColumn("ELADUConfigProductMapping", "*"));
        DataObject dataObject = (DataObject) DBHandler.getPersistenceObject().get(sql);
        return dataObject;
    }

    /**
     * Runs the store pass: today's trend rows are written and the returned object stays empty.
     */
    public static JSONObject storeDUMethodInvoker() {
        return fetchDUMethodInvoker(true);
    }

    /**
     * For each category it takes the first related mapping row and that row's config to find the
     * cached subcategory list. If the live location count differs from the cached count, it
     * resyncs that category and reads the list again. It then either stores today's values or
     * collects the implementation's current figures under the category name. Any exception ends
     * the whole loop, and the categories gathered so far are returned.
     */
    public static JSONObject fetchDUMethodInvoker(boolean storeTrendOnly) {
        JSONObject details = new JSONObject();
        try {
            DataObject doo = getDiskCategoriesDO();
            Iterator categoryIter = doo.getRows("ELADUCategories");
            // Fetched once before the loop, so every category is compared against the same
            // snapshot of live locations.
            JSONObject locations = getDiskSpaceLocations();
            while (categoryIter.hasNext()) {
                Row categoryRow = (Row) categoryIter.next();
                Row subCategoryRow = doo.getRow("ELADUSubCategoryMapping", categoryRow);
                Row configProductMapping = doo.getRow("ELADUConfigProductMapping", subCategoryRow);
                long categoryId = (long) categoryRow.get("CATEGORY_ID");
                long configId = (long) configProductMapping.get("CONFIG_ID");
                List<Long> subCategoryIds = getSubCategoryListFromMap(configId, categoryId);
                String categoryImpl = (String) categoryRow.get("CATEGORY_IMPLEMENTATION");
                if (checkNewLocationAdded(locations, categoryRow, subCategoryIds.size())) {
                    populateSubCategoryMapping((String) categoryRow.get("CATEGORY_NAME"));
                    subCategoryIds = getSubCategoryListFromMap(configId, categoryId);
                }
                // Each pass creates a new implementation instance, so nothing carries over between
                // calls on the implementation object.
                ELADUInterface du = (ELADUInterface) new WhitelistedReflectionHandler().forName(categoryImpl, DU_SAFELIST).newInstance();
                if (storeTrendOnly) {
                    lastDUScanTime = System.currentTimeMillis();
                    du.calcAndStore(TimeUtil.getTodayEpoch(), subCategoryIds);
                } else {
                    details.put((String) categoryRow.get("CATEGORY_NAME"), du.fetchCurrent(subCategoryIds));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in fetchDUMethodInvoker", ex);
        }
        return details;
    }

    /**
     * True whenever the number of live locations listed under the category description differs
     * from the cached subcategory count. A removed location and an added one both trigger a
     * resync.
     */
    private static boolean checkNewLocationAdded(JSONObject catLocations, Row categoryRow, long subCatSize) {
        return catLocations.getJSONArray((String) categoryRow.get("CATEGORY_DESCRIPTION")).length() != subCatSize;
    }

    /**
     * Asks each category implementation for its host-to-locations map and flattens it into objects
     * of the form {SERVER_NAME, LOCATION}, keyed by CATEGORY_DESCRIPTION. For example, host "h1"
     * with ["D:\a","E:\b"] yields two entries. An exception ends the loop with the categories done
     * so far.
     */
    public static JSONObject getDiskSpaceLocations() {
        JSONObject details = new JSONObject();
        try {
            DataObject doo = getDiskCategoriesDO();
            Iterator categoryIter = doo.getRows("ELADUCategories");
            while (categoryIter.hasNext()) {
                Row categoryRow = (Row) categoryIter.next();
                String categoryImpl = (String) categoryRow.get("CATEGORY_IMPLEMENTATION");
                ELADUInterface du = (ELADUInterface) new WhitelistedReflectionHandler().forName(categoryImpl, DU_SAFELIST).newInstance();
                Map<String, List<String>> locMap = du.getCatHostNameToLocationMap();
                JSONArray array = new JSONArray();
                for (Map.Entry<String, List<String>> locations : locMap.entrySet()) {
                    for (String loc : locations.getValue()) {
                        JSONObject locDet = new JSONObject();
                        locDet.put("SERVER_NAME", locations.getKey());
                        locDet.put("LOCATION", loc);
                        array.put(locDet);
                    }
                }
                details.put((String) categoryRow.get("CATEGORY_DESCRIPTION"), array);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in getDiskSpaceLocations", ex);
        }
        return details;
    }

    /**
     * Replaces both maps with new empty ones. Then, for each name in DUCATEGORIES, it finds the
     * category id with a database query per name and keeps only IS_ACTIVE mapping rows of this
     * config. Each kept row adds a (server, location) to id entry and joins the category's id
     * list. Inactive rows are left out of both maps.
     */
    private static void insertTosubCategoryLocationMap(DataObject dataObj, Long configID) throws DataAccessException {
        subCategoryLocationMap = new MultiKeyMap();
        categoryToSubCategoryListMap = new MultiKeyMap();
        for (String key : SystemDiagnosticsConstants.DUCATEGORIES) {
            List<Long> subCategoryIds = new ArrayList<>();
            // The category id is looked up by name each time rather than read from dataObj, so a
            // name missing from ELADUCategories gives id 0.
            Criteria categoryCri = new Criteria(Column.getColumn("ELADUSubCategoryMapping", "CATEGORY_ID"), (Object) getCategoryID("ELADUCategories", "CATEGORY_NAME", key), 0);
            Criteria configCri = new Criteria(Column.getColumn("ELADUSubCategoryMapping", "CONFIG_ID"), (Object) configID, 0);
            Row categoryRow = dataObj.getRow("ELADUCategories", categoryCri);
            Iterator rows = dataObj.getRows("ELADUSubCategoryMapping", categoryCri.and(configCri));
            while (rows.hasNext()) {
                Row r = (Row) rows.next();
                if ((boolean) r.get("IS_ACTIVE")) {
                    Long subCategoryId = (Long) r.get("SUBCATEGORY_ID");
                    subCategoryIds.add(subCategoryId);
                    subCategoryLocationMap.put((String) r.get("SERVER_NAME"), (String) r.get("LOCATION"), subCategoryId);
                }
            }
            categoryToSubCategoryListMap.put(configID, categoryRow.get("CATEGORY_ID"), subCategoryIds);
        }
    }

    /**
     * Reloads mapping, category and config rows in one joined query and rebuilds the in-memory
     * maps once for each config row found. An empty result leaves the current maps untouched. Any
     * failure is only logged.
     */
    private static void populateSubCategoryLocationMap() {
        try {
            LOGGER.info("populateSubCategoryLocationMap Invoked!");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ELADUSubCategoryMapping"));
            query.addJoin(new Join("ELADUSubCategoryMapping", "ELADUCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
            query.addJoin(new Join("ELADUSubCategoryMapping", "ELADUConfigProductMapping", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));
            query.addSelectColumn(Column.getColumn("ELADUSubCategoryMapping", "*"));
            query.addSelectColumn(Column.getColumn("ELADUCategories", "*"));
            query.addSelectColumn(Column.getColumn("ELADUConfigProductMapping", "*"));
            DataObject dataObj = (DataObject) DBHandler.getPersistenceObject().get(query);
            if (!dataObj.isEmpty()) {
                Iterator confRows = dataObj.getRows("ELADUConfigProductMapping");
                while (confRows.hasNext()) {
                    Row row = (Row) confRows.next();
                    long configID = (Long) row.get("CONFIG_ID");
                    insertTosubCategoryLocationMap(dataObj, configID);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred in populateSubCategoryLocationMap", e);
        }
    }

    /**
     * Brings ELADUSubCategoryMapping in line with the locations the category implementations
     * report now. With a name, only that category is handled; with null, all categories are
     * handled and all mapping rows are loaded. With no existing rows it inserts one row per
     * location. Otherwise it marks every loaded row inactive, reactivates rows whose server and
     * trimmed location match, and adds rows for new ones. Unreported locations stay inactive,
     * keeping their history while dropping out of the cached lists.
     */
    public static void populateSubCategoryMapping(String categoryName) {
        try {
            DataObject dataObject = (DataObject) SystemDiagnosticsUtil.getSelectDO("ELADUConfigProductMapping");
            Iterator rows = dataObject.getRows("ELADUConfigProductMapping");
            DataObject dObj = (DataObject) SystemDiagnosticsUtil.getSelectDO("ELADUCategories");
            Iterator categoryRows;
            // The same criterion both restricts the database query and filters the cached category
            // rows inside the loop.
            Criteria categoryCrit = new Criteria(Column.getColumn("ELADUCategories", "CATEGORY_NAME"), (Object) categoryName, 0);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ELADUSubCategoryMapping"));
            sql.addJoin(new Join("ELADUSubCategoryMapping", "ELADUCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
            sql.setCriteria(categoryCrit);
            sql.addSelectColumn(Column.getColumn("ELADUSubCategoryMapping", "*"));
            DataObject dataObj = (DataObject) PersistenceDBUtil.getPersistence().get(sql);
            // The body runs once for each config row, and every row it adds uses that config's
            // CONFIG_ID.
            while (rows.hasNext()) {
                Row prodMapRow = (Row) rows.next();

                if (categoryName != null) {
                    categoryRows = dObj.getRows("ELADUCategories", categoryCrit);
                } else {
                    categoryRows = dObj.getRows("ELADUCategories");
                    // Without a category name, the query result is replaced by all mapping rows of
                    // every category.
                    dataObj = (DataObject) SystemDiagnosticsUtil.getSelectDO("ELADUSubCategoryMapping");
                }

                if (dataObj.isEmpty()) {
                    while (categoryRows.hasNext()) {
                        Row categoryRow = (Row) categoryRows.next();
                        String categoryImpl = (String) categoryRow.get("CATEGORY_IMPLEMENTATION");
                        ELADUInterface du = (ELADUInterface) new WhitelistedReflectionHandler().forName(categoryImpl, DU_SAFELIST).newInstance();
                        Map<String, List<String>> catHostNameToLocationMap = du.getCatHostNameToLocationMap();
                        for (Map.Entry<String, List<String>> entry : catHostNameToLocationMap.entrySet()) {
                            List<String> locations = entry.getValue();
                            String hostName = entry.getKey();
                            for (String loc : locations) {
                                Row subCatMappingRow = new Row("ELADUSubCategoryMapping");
                                subCatMappingRow.set("CONFIG_ID", prodMapRow.get("CONFIG_ID"));
                                subCatMappingRow.set("CATEGORY_ID", categoryRow.get("CATEGORY_ID"));
                                subCatMappingRow.set("SERVER_NAME", hostName);
                                subCatMappingRow.set("LOCATION", loc.trim());
                                subCatMappingRow.set("IS_ACTIVE", true);
                                dataObj.addRow(subCatMappingRow);
                            }
                        }
                    }
                } else {
                    // Every loaded row is deactivated first, so that after this pass only
                    // locations reported again are active.
                    Iterator subRows = dataObj.getRows("ELADUSubCategoryMapping");
                    while (subRows.hasNext()) {
                        Row subRow = (Row) subRows.next();
                        subRow.set("IS_ACTIVE", false);
                        dataObj.updateRow(subRow);
                    }
                    while (categoryRows.hasNext()) {
                        Row categoryRow = (Row) categoryRows.next();
                        String categoryImpl = (String) categoryRow.get("CATEGORY_IMPLEMENTATION");
                        ELADUInterface du = (ELADUInterface) new WhitelistedReflectionHandler().forName(categoryImpl, DU_SAFELIST).newInstance();
                        Map<String, List<String>> catHostNameToLocationMap = du.getCatHostNameToLocationMap();
                        for (Map.Entry<String, List<String>> entry : catHostNameToLocationMap.entrySet()) {
                            List<String> locations = entry.getValue();
                            String hostName = entry.getKey();
                            for (String loc : locations) {
                                // Matching uses the trimmed location, the same form that is
                                // stored, so surrounding spaces returned by an implementation do
                                // not create duplicate rows.
                                Criteria locCri = new Criteria(Column.getColumn("ELADUSubCategoryMapping", "LOCATION"), (Object) loc.trim(), 0);
                                Criteria hostNameCri = new Criteria(Column.getColumn("ELADUSubCategoryMapping", "SERVER_NAME"), (Object) hostName, 0);
                                Row locRow = dataObj.getRow("ELADUSubCategoryMapping", locCri.and(hostNameCri));
                                if (locRow != null) {
                                    locRow.set("IS_ACTIVE", true);
                                    dataObj.updateRow(locRow);
                                } else {
                                    // New rows are built without a SUBCATEGORY_ID value.
                                    Row subCatMappingRow = new Row("ELADUSubCategoryMapping");
                                    subCatMappingRow.set("CONFIG_ID", prodMapRow.get("CONFIG_ID"));
                                    subCatMappingRow.set("CATEGORY_ID", categoryRow.get("CATEGORY_ID"));
                                    subCatMappingRow.set("SERVER_NAME", hostName);
                                    subCatMappingRow.set("LOCATION", loc.trim());
                                    subCatMappingRow.set("IS_ACTIVE", true);
                                    dataObj.addRow(subCatMappingRow);
                                }
                            }
                        }
                    }
                }
            }
            // A single update writes every added and changed row. The maps are rebuilt from the
            // database afterwards so that rows added here show up in lookups.
            DBHandler.getPersistenceObject().update(dataObj);
            populateSubCategoryLocationMap();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while populateSubCategoryMapping", e);
        }
    }

    /**
     * Returns the cached map once it has any entry. An empty result, from a failed query or no
     * rows, is not kept, so the next call queries again.
     */
    public static Map<String, String> getMssqlDiskDetailsMap() {
        if (mssqlDiskDetailsMap.size() > 0) {
            return mssqlDiskDetailsMap;
        }
        mssqlDiskDetailsMap = getMSSQLDiskDetails(DataBaseHandlerFactory.getInstance().getDataBaseHandler().getDataBaseName());
        return mssqlDiskDetailsMap;
    }

    /**
     * Runs one query over the database's files joined with their volume statistics, binding dbname
     * to both placeholders, and reads only the first row. MSSQL_ROOT_LOCATION is the mount point
     * before its first backslash, so "D:\" becomes "D:". Used space is the summed size of the data
     * and log files times 8 times 1024, because sys.master_files counts size in 8 KB pages: 1280
     * pages give 10,485,760 bytes. Other used space is total minus free minus used. Returns an
     * empty map when there are no rows or on error.
     */
    private static Map<String, String> getMSSQLDiskDetails(String dbname) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long totalSpace = 0L;
        long freeSpace = 0L;
        long usedSpace = 0L;
        Map<String, String> map = new HashMap<>();
        try {
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.prepareStatement("SELECT distinct(volume_mount_point),SERVERPROPERTY('MachineName'), SERVERPROPERTY('INSTANCEDEFAULTDATAPATH'),total_bytes, available_bytes, "
                    + "(SELECT SUM(size) FROM sys.master_files WHERE DB_NAME(database_id) = ? AND (type_desc='ROWS' OR type_desc='LOG')) FROM sys.master_files AS f CROSS APPLY sys.dm_os_volume_stats(f.database_id, f.file_id) where DB_NAME(f.database_id)=?");
            stmt.setString(1, dbname);
            stmt.setString(2, dbname);
            rs = stmt.executeQuery();

            if (rs.next()) {
                map.put("MSSQL_ROOT_LOCATION", rs.getString(1).split("\\\\")[0]);
                map.put("SERVER_NAME", rs.getString(2));
                map.put("LOCATION", rs.getString(3));
                map.put("TOTAL_SPACE", rs.getString(4));
                map.put("FREE_SPACE", rs.getString(5));
                totalSpace = rs.getLong(4);
                freeSpace = rs.getLong(5);
                usedSpace = rs.getLong(6) * 8 * (long) 1024;
                map.put("LOCATION_SPACE", String.valueOf(usedSpace));
                map.put("OTHER_USED_SPACE", String.valueOf(totalSpace - freeSpace - usedSpace));
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception occurred in getMSSQLDiskDetails", exp);
        } finally {
            // The statement and connection are closed first, then the result set.
            RelationalAPIUtil.closeStmtAndConnection(stmt, con);
            RelationalAPIUtil.closeResultSetOrDataSet(rs, null);
        }
        return map;
    }

    /**
     * Re-runs the SQL Server query, which also refreshes the shared cache. Each numeric entry is
     * stored as today's trend value and copied as text; the root location, location and server
     * name are copied unchanged. A null attribute id for a key fails on unboxing, ends the loop,
     * and returns the entries gathered so far.
     */
    public static JSONObject calcAndStoreForMSSQLDUAttr(String dbname, long subCategoryId, long categoryId, long time) {
        JSONObject duAttr = new JSONObject();
        mssqlDiskDetailsMap = getMSSQLDiskDetails(dbname);
        try {
            for (Map.Entry<String, String> attr : mssqlDiskDetailsMap.entrySet()) {
                String key = attr.getKey();
                if (!key.equals("MSSQL_ROOT_LOCATION") && !key.equals("LOCATION") && !key.equals("SERVER_NAME")) {
                    long attributeValue = Long.parseLong(attr.getValue());
                    storeDUTrend(time, subCategoryId, getCategoryAttributeId(key, categoryId), attributeValue);
                    duAttr.put(key, String.valueOf(attributeValue));
                } else {
                    duAttr.put(key, attr.getValue());
                }
            }
        } catch (NullPointerException | JSONException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in calcAndStoreForMSSQLDUAttr", ex);
        }
        return duAttr;
    }

    /**
     * Pairs the cluster-stats and node-stats node lists by position. For each filesystem path of a
     * node it records total and free bytes, and LOCATION_SPACE as the whole node's index store
     * size, which is the same for every path on that node. Other space is total minus free minus
     * store, so total 500, free 200 and store 100 give 200. Results are keyed by host name, and
     * arrays for a repeated host are merged.
     */
    public static JSONObject getAllESNodesStats() {
        JSONObject data = new JSONObject();
        List<ClusterStatsNodeResponse> cl = Node.getClient().admin().cluster().prepareClusterStats().get().getNodes();
        List<NodeStats> ns = Node.getClient().admin().cluster().prepareNodesStats().get().getNodes();
        for (int index = 0; index < ns.size(); index++) {
            JSONArray jsonArray = new JSONArray();
            Iterator<FsInfo.Path> fs1 = cl.get(index).nodeStats().getFs().iterator();
            // The host name starts as the node's "hostname" attribute.
            String hostname = (String) cl.get(index).nodeInfo().getNode().getAttributes().get("hostname");
            while (fs1.hasNext()) {
                FsInfo.Path dataPath = fs1.next();
                long sizeInBytes = ns.get(index).getIndices().getStore().getSizeInBytes();
                long totalSizeInNode = dataPath.getTotal().getBytes();
                long freeSizeInNode = dataPath.getFree().getBytes();
                long otherSize = totalSizeInNode - freeSizeInNode - sizeInBytes;
                JSONObject sizeObj = new JSONObject();
                sizeObj.put("LOCATION_SPACE", String.valueOf(sizeInBytes));
                sizeObj.put("TOTAL_SPACE", String.valueOf(totalSizeInNode));
                sizeObj.put("FREE_SPACE", String.valueOf(freeSizeInNode));
                sizeObj.put("OTHER_USED_SPACE", String.valueOf(otherSize));
                // When the path names a share server, that server replaces the host name. The
                // replacement also carries over to later paths of the same node, and the array is
                // filed under the last value.
                String hostNameFromShare = SystemDiagnosticsUtil.getServerFromLocation(dataPath.getPath(), (cl.get(index).nodeInfo().getOs().getName().toLowerCase().contains("windows")), false);
                if (hostNameFromShare.length() > 0) {
                    hostname = hostNameFromShare;
                }
                sizeObj.put("LOCATION", dataPath.getPath());
                jsonArray.put(sizeObj);
            }
            if (data.isNull(hostname)) {
                data.put(hostname, jsonArray);
            } else {
                JSONArray arrObj = data.getJSONArray(hostname);
                data.put(hostname, JSONUtil.mergeJSONArray(arrObj, jsonArray));
            }
        }
        return data;
    }

    /**
     * Finds the entry in the subcategory's server array whose LOCATION equals catLocation exactly.
     * It stores that entry's four space values as today's trend rows and stops at the first match.
     * The returned object is the last entry examined.
     */
    public static JSONObject storeIndexDUAttr(String catLocation, long subCategoryId, long categoryId, long time, JSONObject nodeStats) {
        JSONObject obj = new JSONObject();
        String serverName = getServerNameFromSubCategoryId(subCategoryId);
        JSONArray locationsObj = nodeStats.getJSONArray(serverName);
        for (int index = 0; index < locationsObj.length(); index++) {
            obj = locationsObj.getJSONObject(index);
            String loc = obj.getString("LOCATION");
            if (loc.equals(catLocation)) {
                storeDUTrend(time, subCategoryId, getCategoryAttributeId("LOCATION_SPACE", categoryId), Long.parseLong(obj.getString("LOCATION_SPACE")));
                storeDUTrend(time, subCategoryId, getCategoryAttributeId("TOTAL_SPACE", categoryId), Long.parseLong(obj.getString("TOTAL_SPACE")));
                storeDUTrend(time, subCategoryId, getCategoryAttributeId("FREE_SPACE", categoryId), Long.parseLong(obj.getString("FREE_SPACE")));
                storeDUTrend(time, subCategoryId, getCategoryAttributeId("OTHER_USED_SPACE", categoryId), Long.parseLong(obj.getString("OTHER_USED_SPACE")));
                break;
            }
        }
        return obj;
    }

    /**
     * getSize returns -1 when the measurement failed or timed out. In that case nothing is stored
     * and -1 is passed back to the caller.
     */
    private static long findAndStoreSizeForLocation(ExecutorService service, String location, long time, String attributeName, long subCategoryId, long categoryAttributeId) {
        long attributeValue = getSize(service, location, attributeName);
        if (attributeValue != -1) {
            storeDUTrend(time, subCategoryId, categoryAttributeId, attributeValue);
        }
        return attributeValue;
    }

    /**
     * Reads the VALUE of the trend row for this subcategory and attribute from an already loaded
     * DataObject. Any failure gives 0, including a null DataObject (getDiskSpaceDetails returns
     * null on error) or a missing row.
     */
    private static Long getLastStoredAttributeValue(DataObject dao, long subCategoryId, long categoryAttributeId) {
        try {
            Criteria subCategoryCri = new Criteria(Column.getColumn("ELADUTrend", "SUBCATEGORY_ID"), (Object) subCategoryId, 0);
            Criteria categoryAttributeCri = new Criteria(Column.getColumn("ELADUTrend", "CATEGORY_ATTRIBUTE_ID"), (Object) categoryAttributeId, 0);
            Row r = dao.getRow("ELADUTrend", subCategoryCri.and(categoryAttributeCri));
            return (Long) r.get("VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getLastStoredAttributeValue: {0}", new Object[]{ex.getMessage()});
        }
        return 0L;
    }

    /**
     * Returns null for an empty DataObject. Otherwise it resolves the subcategory id from server
     * and location, accepting either slash style. It takes the category id from that subcategory's
     * mapping row in the same DataObject, then returns the trend row for the named attribute, or
     * null on a DataAccessException.
     */
    public static Row getDUTrendRow(DataObject dao, String serverName, String subCategoryLocation, String attrName) {
        try {
            if (dao.isEmpty()) {
                return null;
            }
            Long subCategoryId = getSubCategoryIdFromLocation(serverName, subCategoryLocation);
            Criteria subCategoryCri = new Criteria(Column.getColumn("ELADUTrend", "SUBCATEGORY_ID"), (Object) subCategoryId, 0);
            Row subCategoryRow = dao.getRow("ELADUSubCategoryMapping", subCategoryCri);
            long categoryId = (long) subCategoryRow.get("CATEGORY_ID");
            Criteria categoryAttributeCri = new Criteria(Column.getColumn("ELADUTrend", "CATEGORY_ATTRIBUTE_ID"), (Object) getCategoryAttributeId(attrName, categoryId), 0);
            return dao.getRow("ELADUTrend", subCategoryCri.and(categoryAttributeCri));
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception while processing getDUTrendRow: {0}", new Object[]{e.getMessage()});
            return null;
        }
    }

    /**
     * Loads today's trend rows with their mapping, category and attribute-mapping rows.
     * TimeUtil.getTodayEpoch is the same time value the store methods write under, so this returns
     * the rows written by today's scans. Returns null on failure.
     */
    public static DataObject getDiskSpaceDetails() {
        long time = TimeUtil.getTodayEpoch();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ELADUTrend"));
            sql.addJoin(new Join("ELADUTrend", "ELADUSubCategoryMapping", new String[]{"SUBCATEGORY_ID"}, new String[]{"SUBCATEGORY_ID"}, 2));
            sql.addJoin(new Join("ELADUSubCategoryMapping", "ELADUCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
            sql.addJoin(new Join("ELADUCategories", "ELADUCategoryAttributeMapping", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
            sql.addSelectColumn(Column.getColumn("ELADUTrend", "*"));
            sql.addSelectColumn(Column.getColumn("ELADUSubCategoryMapping", "*"));
            sql.addSelectColumn(Column.getColumn("ELADUCategories", "*"));
            sql.addSelectColumn(Column.getColumn("ELADUCategoryAttributeMapping", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("ELADUTrend", "TIME"), (Object) time, 0));
            return DBHandler.getPersistenceObject().get(sql);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception while processing getDiskSpaceDetails: {0}", new Object[]{e.getMessage()});
        }
        return null;
    }

    /**
     * Turns the name into an attribute id through attributesMap, then reads the attribute-mapping
     * row for that attribute and category. The mapping table is loaded again on each call. Returns
     * null on a DataAccessException.
     */
    private static Long getCategoryAttributeId(String attrName, long categoryId) {
        try {
            DataObject doo = (DataObject) SystemDiagnosticsUtil.getSelectDO("ELADUCategoryAttributeMapping");
            Criteria attrCri = new Criteria(Column.getColumn("ELADUCategoryAttributeMapping", "ATTRIBUTE_ID"), (Object) getAttributesId(attrName), 0);
            Criteria categoryCri = new Criteria(Column.getColumn("ELADUCategoryAttributeMapping", "CATEGORY_ID"), (Object) categoryId, 0);
            Row row = doo.getRow("ELADUCategoryAttributeMapping", attrCri.and(categoryCri));
            return (Long) row.get("CATEGORY_ATTRIBUTE_ID");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in getCategoryAttributeId", ex);
        }
        return null;
    }

    /**
     * Measures every loaded attribute for the location, in HashMap order, and stores each one that
     * succeeds. When a measurement returns -1, it sets RESET_CACHE and reports today's stored
     * value for that attribute instead, or 0 if there is none. Values are written as strings.
     */
    public static JSONObject calcAndStoreForAllDUAttr(ExecutorService service, String location, long subCategoryId, long categoryID, long time) {
        JSONObject duAttr = new JSONObject();
        try {
            for (Map.Entry<Long, String> attr : attributesMap.entrySet()) {
                long categoryAttributeId = getCategoryAttributeId(attr.getValue(), categoryID);
                long attributeValue = findAndStoreSizeForLocation(service, location, time, attr.getValue(), subCategoryId, categoryAttributeId);
                if (attributeValue == -1) {
                    duAttr.put("RESET_CACHE", true);
                    duAttr.put(attr.getValue(), String.valueOf(getLastStoredAttributeValue(getDiskSpaceDetails(), subCategoryId, categoryAttributeId)));
                } else {
                    duAttr.put(attr.getValue(), String.valueOf(attributeValue));
                }
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in calcAndStoreForAllDUAttr", ex);
        }
        return duAttr;
    }

    /**
     * For each subcategory it starts from the implementation's own info object and adds the
     * measured attributes under ATTR_INFO. Any fallback sets the shared resetCache flag, which is
     * never cleared here. An exception stops the remaining subcategories, and the entries built so
     * far are returned.
     */
    public static JSONArray calcAndStoreForCategory(ExecutorService executor,
            long currentTime, List<Long> subCategoryIds, long categoryID, AtomicBoolean resetCache, ELADUInterface du) {
        JSONArray categoriesInfo = new JSONArray();
        try {
            for (Long subCategoryId : subCategoryIds) {
                String location = getLocationFromSubCategoryId(subCategoryId);
                JSONObject categoryInfo = du.duCategoryInfo(subCategoryId);
                JSONObject attrInfo = calcAndStoreForAllDUAttr(executor, location, subCategoryId, categoryID, currentTime);
                if (!attrInfo.isNull("RESET_CACHE")) {
                    resetCache.set(true);
                }
                categoryInfo.put("ATTR_INFO", attrInfo);
                categoriesInfo.put(categoryInfo);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "calcAndStoreForCategory failed due to exception", ex);
        }
        return categoriesInfo;
    }

    /**
     * Keeps one row per (day, subcategory, attribute): an existing row gets the new value,
     * otherwise a row is added. Repeated scans on the same day therefore overwrite, not
     * accumulate.
     */
    public static void storeDUTrend(long todayTime, long subCategoryId, long categoryAttributeId, long value) {
        try {
            SelectQuery sql = new SelectQueryImpl(new Table("ELADUTrend"));
            Criteria categoryAttributeCri = new Criteria(Column.getColumn("ELADUTrend", "CATEGORY_ATTRIBUTE_ID"), (Object) categoryAttributeId, 0);
            Criteria subCategoryCri = new Criteria(Column.getColumn("ELADUTrend", "SUBCATEGORY_ID"), (Object) subCategoryId, 0);
            Criteria timeCri = new Criteria(Column.getColumn("ELADUTrend", "TIME"), (Object) todayTime, 0);
            sql.setCriteria(categoryAttributeCri.and(subCategoryCri.and(timeCri)));
            sql.addSelectColumn(new Column("ELADUTrend", "*"));
            sql.addSortColumn(new SortColumn("ELADUTrend", "TIME", false));
            DataObject dataObject = DBHandler.getPersistenceObject().get(sql);
            if (!dataObject.isEmpty()) {
                Row duTrendRow = dataObject.getFirstRow("ELADUTrend");
                if (duTrendRow != null) {
                    duTrendRow.set("VALUE", value);
                    dataObject.updateRow(duTrendRow);
                    DBHandler.getPersistenceObject().update(dataObject);
                    return;
                }
            }
            Row duTrendRow = new Row("ELADUTrend");
            duTrendRow.set("TIME", todayTime);
            duTrendRow.set("SUBCATEGORY_ID", subCategoryId);
            duTrendRow.set("CATEGORY_ATTRIBUTE_ID", categoryAttributeId);
            duTrendRow.set("VALUE", value);
            // Only reached when the query returned no row, so the new row is added to that empty
            // DataObject and written with one update.
            dataObject.addRow(duTrendRow);
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in storeDUTrend", ex);
        }
    }

    /**
     * Loads all trend rows for the attribute, the subcategories and the time range in one query.
     * It then builds, for each subcategory, one point per distinct time in the range, and a time
     * with no row gets a zero point. Every series therefore has the same length and labels. Series
     * are keyed by the subcategory id as text. An exception returns the series finished so far.
     */
    public static JSONObject fetchTrend(String attrName, Long categoryID, List<Long> subCategoryIds, long[] startAndEndTime) {
        JSONObject subCategoryJson = new JSONObject();
        String dateFormat = "MMM dd";

        try {
            SelectQuery sql = new SelectQueryImpl(new Table("ELADUTrend"));
            sql.addJoin(new Join("ELADUTrend", "ELADUCategoryAttributeMapping", new String[]{"CATEGORY_ATTRIBUTE_ID"}, new String[]{"CATEGORY_ATTRIBUTE_ID"}, 2));
            Criteria categoryAttributeCri = new Criteria(Column.getColumn("ELADUCategoryAttributeMapping", "CATEGORY_ATTRIBUTE_ID"), (Object) getCategoryAttributeId(attrName, categoryID), 0);
            Criteria subCategoryCri = new Criteria(Column.getColumn("ELADUTrend", "SUBCATEGORY_ID"), (Object) subCategoryIds.toArray(), 8);
            Criteria timeCri = new Criteria(Column.getColumn("ELADUTrend", "TIME"), (Object) startAndEndTime, 14);
            sql.setCriteria(categoryAttributeCri.and(subCategoryCri.and(timeCri)));
            sql.addSelectColumn(new Column("ELADUTrend", "*"));
            sql.addSortColumn(new SortColumn("ELADUTrend", "TIME", true));
            DataObject dataObject = DBHandler.getPersistenceObject().get(sql);
            List<Long> distinctTimeValues = SystemDiagnosticsUtil.getDistinctTimeValues("ELADUTrend", startAndEndTime);
            for (Long subCategoryId : subCategoryIds) {
                JSONArray trend = new JSONArray();
                Criteria subCategoryIdCri = new Criteria(Column.getColumn("ELADUTrend", "SUBCATEGORY_ID"), (Object) subCategoryId, 0);
                for (Long timeV : distinctTimeValues) {
                    Criteria timeCriteria = new Criteria(Column.getColumn("ELADUTrend", "TIME"), (Object) timeV, 0);
                    Iterator duItr = dataObject.getRows("ELADUTrend", subCategoryIdCri.and(timeCriteria));
                    if (duItr.hasNext()) {
                        Row duRow = (Row) duItr.next();
                        JSONObject timeObj = new JSONObject();
                        String converted = (String) SizeDisplayConverter.convert(String.valueOf(duRow.get("VALUE")));
                        timeObj.put("name", TimeUtil.convertEpochToDate(dateFormat, (long) duRow.get("TIME")));
                        //bytestogb conversion
                        timeObj.put("y", Math.round(GenericHandlerUtil.convertBytesToGB((long) duRow.get("VALUE")) * 100.0) / 100.0);
                        timeObj.put("category", converted);
                        timeObj.put("USAGE", duRow.get("VALUE"));
                        trend.put(timeObj);
                    } else {
                        JSONObject timeObj = new JSONObject();
                        timeObj.put("name", TimeUtil.convertEpochToDate(dateFormat, timeV));
                        timeObj.put("y", 0);
                        timeObj.put("category", SizeDisplayConverter.convert(String.valueOf(0)));
                        timeObj.put("USAGE", 0);
                        trend.put(timeObj);
                    }
                }
                subCategoryJson.put(subCategoryId.toString(), trend);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in fetchDUTrend", ex);
        }

        return subCategoryJson;
    }

    /**
     * A negative result doubles the shared timeout for later calls: 5, 10, 20, 40, 80, and then it
     * stays at 80, because 80 is not below 80. A success leaves it unchanged, so one slow location
     * lengthens the waits for every later location.
     */
    public static long getSize(ExecutorService executor, String location, String attrName) {
        long size = callExecutor(executor, location, attrName, timerInSecs);
        if (size < 0) {
            timerInSecs = (timerInSecs < 80) ? timerInSecs * 2 : timerInSecs;
        }
        return size;
    }

    /**
     * A null location returns 0 without submitting a task. Otherwise it waits up to timerSeconds
     * for the calculation. A timeout, an interruption or a failure inside the task is logged and
     * returns -1, the value the callers treat as "not measured".
     */
    public static Long callExecutor(ExecutorService executor, String location, String attrName, int timerSeconds) {
        if (location == null) {
            return 0l;
        }
        Future<Long> future = executor.submit(new ELADiskSpaceCalculator(location, attrName));
        try {
            return future.get(timerSeconds, TimeUnit.SECONDS);
        } catch (Exception exp) {
            LOGGER.info("Exception in Min Timer task, Time : " + timerSeconds + " and Exception details : " + exp.getMessage());
        }
        return -1l;
    }
}
