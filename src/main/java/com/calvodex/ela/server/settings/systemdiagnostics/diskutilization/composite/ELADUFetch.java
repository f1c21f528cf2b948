/*
 * Turns disk-utilization data into a per-server, per-partition view for display, and builds a
 * line-chart trend of usage per disk category. fetchCurrent obtains the raw details and hands them
 * to normalizeDUCategoryInfo, which calls normCategories once for each usable category partition.
 * All those calls share one result object and one alerts array. normCategories groups each
 * category under SERVER_CATEGORIES, then DISK_PARTITION, then CATEGORIES, adding server and
 * partition entries as it meets them. fetchTrend instead loads category rows, asks each category's
 * implementation for its trend series and sums them into one series per category.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.composite;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.constants.SystemDiagnosticsConstants;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules.ELADUInterface;
import com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.util.ELADUUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELADUFetch {

    private final static Logger LOGGER = Logger.getLogger(ELADUFetch.class.getName());
    /**
     * When isToday is false nothing is fetched, and the flag makes normalizeDUCategoryInfo return
     * the object untouched. The flag is required, because normalizeDUCategoryInfo reads it with
     * getBoolean.
     */
    public static JSONObject fetchCurrent(boolean isToday){
        JSONObject duDetails = new JSONObject();
        if(isToday) {
            duDetails = ELADUUtil.fetchDUMethodInvoker(false);
            LOGGER.log(Level.INFO,"ELADU disk details" + duDetails);
            duDetails.put("handleEmptyState",false);
        }
        else{
            duDetails.put("handleEmptyState",true);
        }

        return normalizeDUCategoryInfo(duDetails);
    }

    /**
     * Files one category partition into the shared categoriesInServers tree and appends one alert
     * to alerts. Servers are matched by upper-cased name and partitions by root location, so two
     * categories on the same server and root end up in one partition's CATEGORIES array. Nothing
     * is added, not even an alert, when ATTR_INFO is empty.
     */
    public static void normCategories(JSONObject categoriesInServers,JSONObject categoryInfo,String key,JSONArray alerts) {
        boolean serverNameExists = false;
        boolean categoryPopulated = false;
        String serverName = categoryInfo.optString("SERVER_NAME").toUpperCase();
        String rootLocation = categoryInfo.optString("ROOT_LOCATION");
        boolean isShared = false;
        // An IS_SHARED that is absent or JSON null counts as false.
        if (!categoryInfo.isNull("IS_SHARED")) {
            isShared = categoryInfo.getBoolean("IS_SHARED");
        }
        String location = categoryInfo.optString("LOCATION");
        String categoryDesc = categoryInfo.optString("CATEGORY_DESC");

        // For shared categories the category's own LOCATION is used as the partition key instead
        // of ROOT_LOCATION.
        if (isShared)
            rootLocation = location;
        JSONObject attrInfo = categoryInfo.getJSONObject("ATTR_INFO");

        if(attrInfo.length()!=0){
            String freeSpaceStr = attrInfo.getString("FREE_SPACE");
            String totalSpaceStr = attrInfo.getString("TOTAL_SPACE");
            // When MSSQL_ROOT_LOCATION is present, it replaces the partition key, the server name
            // and the location with the values from ATTR_INFO.
            if (!attrInfo.isNull("MSSQL_ROOT_LOCATION")) {
                rootLocation = attrInfo.getString("MSSQL_ROOT_LOCATION");
                serverName = attrInfo.getString("SERVER_NAME").toUpperCase();
                location = attrInfo.getString("LOCATION");
            }
            // Both sizes must be numeric strings, or Long.parseLong throws NumberFormatException.
            long freeSpace = Long.parseLong(freeSpaceStr);
            long totalSpace = Long.parseLong(totalSpaceStr);
            String warningStatus = SystemDiagnosticsUtil.getWarningStatus(freeSpace,totalSpace);
            // The alert is added before the partition and server checks, so it is recorded even
            // when a 0 Bytes total keeps the category out of the tree.
            JSONObject obj = ELADUUtil.getDUAlertJson(key);
            obj.put("ROOT_LOCATION",rootLocation);
            obj.put("ALERT_LEVEL",warningStatus);
            alerts.put(obj);
            JSONObject category = new JSONObject();
            category.put("name", ELADUUtil.getDisplayName(key));
            if(categoryDesc.length() != 0)
                category.put("CATEGORY_DESC",categoryDesc);
            category.put("LOCATION_SPACE", GenericHandlerUtil.convertSizeForDisplay(attrInfo.getString("LOCATION_SPACE"), "0.00"));
            // This writes into the caller's ATTR_INFO object, which is then nested in the
            // category, so the caller's input changes too.
            attrInfo.put("LOCATION",location);
            category.put("ATTR_INFO",attrInfo);
            JSONObject locPer = ELADUUtil.getLocationPercentage(category.getString("name"),freeSpace,totalSpace,Long.parseLong(attrInfo.getString("LOCATION_SPACE")),Long.parseLong(attrInfo.getString("OTHER_USED_SPACE")));
            category.put("USAGE_PER",locPer);
            if(categoriesInServers.has("SERVER_CATEGORIES")){
                JSONArray servers = categoriesInServers.getJSONArray("SERVER_CATEGORIES");
                for(int serverCnt=0;serverCnt<servers.length();serverCnt++){
                    JSONObject serverCategories = servers.getJSONObject(serverCnt);
                    // serverName is already upper-cased, so a stored SERVER_NAME only matches if
                    // it was stored upper-cased as well, as the new-server branch below does.
                    if(serverCategories.get("SERVER_NAME").equals(serverName)){
                        JSONArray diskPartitions = serverCategories.getJSONArray("DISK_PARTITION");
                        for(int diskPartCnt=0;diskPartCnt<diskPartitions.length();diskPartCnt++){
                            JSONObject diskPartition = diskPartitions.getJSONObject(diskPartCnt);
                            if(diskPartition.get("ROOT_LOCATION").equals(rootLocation)){
                                JSONArray categoriesArr = (JSONArray) diskPartition.getJSONArray("CATEGORIES");
                                categoriesArr.put(category);
                                categoryPopulated = true;
                                break;
                            }
                        }
                        // The count is taken before any new partition is appended. For example, a
                        // server holding one partition that gets a second root stays unmarked
                        // until a later category for that server is filed.
                        if (diskPartitions.length() > 1 && diskPartitions.length() <= 4) {
                            serverCategories.put("MULTIPLE_DISK_PARTITION", "TRUE");
                        }
                        /**
                         * if totalSpace displays as 0 Bytes, do not add the partition.
                         */
                        if (!categoryPopulated && !GenericHandlerUtil.convertSizeForDisplay(totalSpaceStr,"0.00").equals("0 Bytes")) {
                            JSONObject root = new JSONObject();
                            root.put("ROOT_LOCATION", rootLocation);
                            root.put("TOTAL_SPACE", GenericHandlerUtil.convertSizeForDisplay(totalSpaceStr, "0.00"));
                            root.put("FREE_SPACE", GenericHandlerUtil.convertSizeForDisplay(freeSpaceStr, "0.00"));
                            root.put("ALERT_LEVEL",warningStatus);
                            root.put("CATEGORIES", new JSONArray().put(category));
                            diskPartitions.put(root);
                        }
                        // This is set once the server is found, even if its partition was skipped,
                        // so a matched server never gets a duplicate entry.
                        serverNameExists = true;
                        break;
                    }
                }
            }
            /**
             * if totalSpace displays as 0 Bytes, do not add the server entry.
             */
            if (!serverNameExists && !GenericHandlerUtil.convertSizeForDisplay(totalSpaceStr,"0.00").equals("0 Bytes")) {
                JSONObject root = new JSONObject();
                root.put("ROOT_LOCATION", rootLocation);
                root.put("TOTAL_SPACE", GenericHandlerUtil.convertSizeForDisplay(totalSpaceStr, "0.00"));
                root.put("FREE_SPACE", GenericHandlerUtil.convertSizeForDisplay(freeSpaceStr, "0.00"));
                root.put("ALERT_LEVEL",warningStatus);
                root.put("CATEGORIES", new JSONArray().put(category));
                JSONArray diskPartition = new JSONArray();
                diskPartition.put(root);
                JSONObject serverCategories = new JSONObject();
                serverCategories.put("SERVER_NAME",serverName.toUpperCase());
                serverCategories.put("DISK_PARTITION",diskPartition);
                // MULTIPLE_SERVER_PARTITION is set only when a second or later server is added.
                // The first server only creates the SERVER_CATEGORIES array.
                if(categoriesInServers.has("SERVER_CATEGORIES")) {
                    JSONArray servers = categoriesInServers.getJSONArray("SERVER_CATEGORIES");
                    servers.put(serverCategories);
                    categoriesInServers.put("MULTIPLE_SERVER_PARTITION", "TRUE");
                }
                else
                    categoriesInServers.put("SERVER_CATEGORIES",new JSONArray().put(serverCategories));
            }
        }
    }

    /**
     * Builds a new result object rather than changing duCurr, apart from the ATTR_INFO edits made
     * by normCategories. It holds SERVER_CATEGORIES, which is absent if nothing was filed, and
     * ALERTS, which may be empty.
     */
    public static JSONObject normalizeDUCategoryInfo(JSONObject duCurr) throws JSONException {

        if(duCurr.getBoolean("handleEmptyState"))
            return duCurr;
        JSONObject categoriesInServers = new JSONObject();
        JSONArray alerts = new JSONArray();
        // Categories are visited in the order of DUCATEGORIES, which decides the order of servers,
        // partitions and alerts in the output. Keys that are missing or JSON null are skipped.
        for (String key : SystemDiagnosticsConstants.DUCATEGORIES) {
            if (!duCurr.isNull(key)) {
                JSONArray categoryPartitions = ((JSONObject) duCurr.get(key)).getJSONArray("CATEGORY_PARTITION");
                for(int catCnt=0; catCnt<categoryPartitions.length();catCnt++){
                    JSONObject categoryInfo = categoryPartitions.getJSONObject(catCnt);
                    // Entries without SERVER_NAME or ATTR_INFO are left out quietly.
                    if(categoryInfo.has("SERVER_NAME") && categoryInfo.has("ATTR_INFO")){
                        normCategories(categoriesInServers,categoryInfo,key,alerts);
                    }
                }
            }
        }
        categoriesInServers.put("ALERTS",alerts);
        return categoriesInServers;
    }
    /**
     * Returns an object holding only chartData when it succeeds. Each ELADUCategories row becomes
     * one series with data, name and color, and the series are combined into line-chart data with
     * the y axis in GB.
     */
    public static JSONObject fetchTrend(long[] startAndEndTime){
        JSONObject duDetails = new JSONObject();
        // The series colors are taken from this fixed palette in category order.
        JSONArray defaultColors = new JSONArray().put("#189F80").put("#7E7FF0").put("#F46F8F").put
                ("#02B8C9").put("#ED3DBB").put("#08AC3F").put("#DB3E45").put("#A5D8FC").put("#00CCE9")
                .put("#FFA412").put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92")
                .put("#F3C100").put("#8B5158").put("#484848");
        try{
            int color = 0;
            JSONArray trend = new JSONArray();
            DataObject doo = ELADUUtil.getDiskCategoriesDO();
            Iterator categoryIter = doo.getRows("ELADUCategories");
            while (categoryIter.hasNext()) {
                Row categoryRow = (Row) categoryIter.next();
                        // The subcategory mapping is looked up from the category row, and the
                        // config mapping from that. Together they give the config id used to pick
                        // the subcategory ids.
                        Row subCategoryRow = (Row) doo.getRow("ELADUSubCategoryMapping",categoryRow);
                        Row configProductMapping = (Row) doo.getRow("ELADUConfigProductMapping", subCategoryRow);
                        long categoryId = (Long)categoryRow.get("CATEGORY_ID");
                        long configId = (Long)configProductMapping.get("CONFIG_ID");
                        List<Long> subCategoryIds = ELADUUtil.getSubCategoryListFromMap(configId,categoryId);
                        String categoryImpl = (String)categoryRow.get("CATEGORY_IMPLEMENTATION");
                        // The implementation class named in the row is loaded only through the
                        // whitelist from getDuSafeList. Any failure here ends the whole method in
                        // the catch block.
                        ELADUInterface du = (ELADUInterface) new WhitelistedReflectionHandler().forName(categoryImpl,ELADUUtil.getDuSafeList()).newInstance();
                        JSONObject trendObj = du.fetchTrend(subCategoryIds,startAndEndTime) ;
                        JSONArray aggTrend = new JSONArray();
                        // The arrays for all keys are summed point by point into the first array
                        // visited, which is reused in place. Each later array is read by index
                        // against it, so a later array longer than the first makes getJSONObject
                        // throw.
                        for(String key: trendObj.keySet()){
                            JSONArray keyArr = trendObj.getJSONArray(key);
                            if(aggTrend.length()>0) {
                                for (int index = 0; index < keyArr.length(); index++) {
                                    JSONObject oldTrendVal = aggTrend.getJSONObject(index);
                                    long newVal = keyArr.getJSONObject(index).getLong("USAGE");
                                    long oldVal = oldTrendVal.getLong("USAGE");
                                    oldTrendVal.put("USAGE", oldVal + newVal);
                                    // y is the summed usage in GB, rounded to two decimals. For
                                    // example, 1.234 GB becomes round(123.4) / 100.0, which is
                                    // 1.23.
                                    oldTrendVal.put("y", Math.round(GenericHandlerUtil.convertBytesToGB(oldVal + newVal) * 100.0) / 100.0);
                                    oldTrendVal.put("category", GenericHandlerUtil.convertSizeForDisplay(String.valueOf(oldVal + newVal), "0.00"));
                                }
                            }
                            else
                                aggTrend = keyArr;
                        }
                        duDetails.put("data", aggTrend);
                        duDetails.put("name",ELADUUtil.getDisplayName((String)categoryRow.get("CATEGORY_NAME")));
                        // The palette wraps around, so with 17 colors the 18th category reuses the
                        // first color.
                        duDetails.put("color", defaultColors.get(color++ % defaultColors.length()));
                        trend.put(duDetails);
                        // A fresh object is started for each series, and the last one created
                        // receives chartData after the loop.
                        duDetails = new JSONObject();
                    }
                    JSONArray categories = GenericHandlerUtil.getChartCategories(trend, true);
                    LOGGER.log(Level.INFO,"ELADU disk trend details" + trend);
                    String notationDisplay = MessageFormat.format(ProductBundle.getInstance().getString("ela.common.size.notation"), "(GB)");
                    duDetails.put("chartData",GenericHandlerUtil.getGraphData(trend, categories, "line", notationDisplay));
                }catch(Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while processing Disk fetchTrend: {0}", new Object[] { ex.getMessage() });
        }
        return duDetails;
    }
}
