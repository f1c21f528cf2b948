/*
 * Measures how much disk space is used by the product's home folder, its relational database and
 * its data engine, and shapes the results as JSON for an admin view. updateSizeHistoryInDB gathers
 * drive, folder, database, data engine and per-module sizes, and upserts one DspSizeHistory row
 * per calendar day. getDiskStorageInfo reads today's row back, and isOutdated reports whether that
 * row exists yet. getDiskStorageGraphData averages the stored rows per day or per month into chart
 * series. getDiskStorageTreeViewJson lists folders under the home folder on demand; the root
 * request must come first, because it stores the total size that child percentages are divided by.
 */
package com.calvodex.dsp.framework.component.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.DspModules;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FileUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. The mutable state is the canonical home path and the last measured
 * root size, and every caller shares both.
 */
public class DiskSpaceAnalysisManager {

    private static Logger logger = Logger.getLogger(DiskSpaceAnalysisManager.class.getName());


    /**
     * These are the keys of each tree node object built by setTreeJson; SIZE is also read back by
     * SizeComparator when ordering siblings.
     */
    private static final String CHILDREN = "children";
    private static final String ID = "id";
    private static final String STATE = "state";
    private static final String TEXT = "text";
    private static final String SIZE = "size";
    private static final String OPENED = "opened";
    /**
     * Placeholders are filled by plain String.replace, and every substituted value is HTML-encoded
     * first, because the result is sent out as node markup.
     */
    private static final String ROOT_DISPLAY_TEXT = "${folderName} - ${folderSize}";
    /**
     * ${folderPercentage} appears twice, once as the bar width and once as the visible label.
     * String.replace swaps every occurrence, so one call fills both.
     */
    private static final String SUBFOLDER_DISPLAY_TEXT = "${folderName} <span class=\"jstree-progress\"><em>${folderSize} </em><div class=\"progress\"><div class=\"progress-bar ${folderClass}\" role=\"progressbar\" aria-valuenow=\"\" aria-valuemin=\"\" aria-valuemax=\"\" style=\"width:${folderPercentage} ;\"></div></div><strong>   ${folderPercentage} </strong></span>";

    /**
     * This is the name of the whole database measured by pg_database_size in
     * updateSizeHistoryInDB.
     */
    private static final String DB_NAME = "fap";
    private static final String PERCENTAGE = "percentage";
    private static final String CLASS = "class";

    /**
     * Holds the total size of the home folder from the latest root tree request. Child nodes
     * divide by it, and while it is still 0, getPercentageValue returns 0 for every child.
     */
    private static Long rootFolderSize = 0L;

    /**
     * The base path comes from the server.home system property and is shared by the tree, the size
     * history and the storage info.
     */
    private static String serverhome = System.getProperty("server.home");

    static {
        try {
            // The canonical form lets the startsWith containment test in
            // getDiskStorageTreeViewJson compare like with like. If resolving fails, the raw
            // property value is kept.
            serverhome = new File(serverhome).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the tree nodes for one level. For id "#" it returns a single root node for the home
     * folder; otherwise it returns one node per sub-folder of serverhome + id. Errors are printed,
     * and the array built so far is returned, which may be empty.
     */
    public static JSONArray getDiskStorageTreeViewJson(String id) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray treeListJsonArray = new JSONArray();
        try {
            if (id.equals("#")) {
                File rootFolder = new File(serverhome);
                if (rootFolder.exists() && rootFolder.isDirectory()) {
                    // Measuring the root here also refreshes rootFolderSize, which later child
                    // requests use as their percentage base.
                    rootFolderSize = FileUtil.getFileOrFolderSize(serverhome);
                    String displayText = ROOT_DISPLAY_TEXT.replace("${folderName}", IAMEncoder.encodeHTML(rb.getString("fap.common.text.product_name")));
                    displayText = displayText.replace("${folderSize}", IAMEncoder.encodeHTML(FileUtil.getReadableSize(rootFolderSize)));
                    // Child ids are formed by appending the separator and the folder name to the
                    // parent id. On Unix the root id "/" gives "//apps", then "//apps/data", and
                    // each id is appended to serverhome when it is expanded.
                    treeListJsonArray.put(setTreeJson(File.separator, displayText, FileUtil.hasSubFolder(serverhome), true, rootFolderSize));
                }
            } else {
                File fil = new File(serverhome + id);
                // The folder is listed only when its canonical path begins with the canonical
                // serverhome. An id that uses .. to climb above the home folder therefore gets an
                // empty array.
                if (fil.getCanonicalPath().startsWith(serverhome)) {
                    File[] files = fil.listFiles();
                    // listFiles returns null when the path is not a readable directory, which
                    // leaves the result empty.
                    if (files != null) {
                        List<JSONObject> sizeList = new ArrayList<JSONObject>();
                        for (File file : files) {
                            // Plain files are skipped; only directories become nodes.
                            if (file.exists() && file.isDirectory()) {
                                String childFolderPath = file.getCanonicalPath();
                                String childFolderName = file.getName();
                                Long childsize = FileUtil.getFileOrFolderSize(childFolderPath);
                                // The percentage is relative to the root size and truncated. A 3
                                // GB child under an 8 GB root gives 300 / 8 = 37, which
                                // getPercentClass maps to the warning class.
                                Long percent = DiskSpaceAnalysisManager.getPercentageValue(childsize, rootFolderSize);
                                String displayText = SUBFOLDER_DISPLAY_TEXT.replace("${folderName}", IAMEncoder.encodeHTML(childFolderName));
                                displayText = displayText.replace("${folderSize}", IAMEncoder.encodeHTML(FileUtil.getReadableSize(childsize)));
                                displayText = displayText.replace("${folderPercentage}", IAMEncoder.encodeHTML(percent + "%"));
                                displayText = displayText.replace("${folderClass}", IAMEncoder.encodeHTMLAttribute(DiskSpaceAnalysisManager.getPercentClass(percent)));
                                // hasSubFolder decides whether the node is offered as expandable.
                                sizeList.add(setTreeJson(id + File.separator + childFolderName, displayText, FileUtil.hasSubFolder(childFolderPath), false, childsize));
                            }
                            // The list is re-sorted and converted on each pass, so once the loop
                            // ends the array holds every sub-folder, largest first.
                            Collections.sort(sizeList, new SizeComparator());
                            treeListJsonArray = ServerUtil.getInstance().listToJSONArray(sizeList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return treeListJsonArray;
    }

    /**
     * Builds one node. CHILDREN carries a boolean rather than an array, marking whether
     * sub-folders can be fetched later by this node's id. The opened flag inside STATE controls
     * whether the node starts expanded.
     */
    private static JSONObject setTreeJson(String id, String displayText, Boolean hasChild, Boolean isOpen, Long folderSize) {
        JSONObject folderSizeMapJsnObj = new JSONObject();
        folderSizeMapJsnObj.put(ID, id);
        folderSizeMapJsnObj.put(TEXT, displayText);
        folderSizeMapJsnObj.put(SIZE, folderSize);

        JSONObject stateMapJsnObj = new JSONObject();
        stateMapJsnObj.put(OPENED, isOpen);
        folderSizeMapJsnObj.put(STATE, stateMapJsnObj);


        folderSizeMapJsnObj.put(CHILDREN, hasChild);

        return folderSizeMapJsnObj;
    }

    /**
     * Reads today's DspSizeHistory row through getStorageInfoFromDB and turns its byte counts into
     * readable sizes and module shares. It relies on updateSizeHistoryInDB having already written
     * that row.
     */
    public static JSONObject getDiskStorageInfo() throws Exception {

        JSONObject storageInfo = new JSONObject();

        HashMap<String, Long> sInfo = getStorageInfoFromDB();

        // The database and data engine totals together form the base from which every module
        // percentage is taken.
        Long totalDBSize = sInfo.get("DATABASE_SIZE") + sInfo.get("DATAENGINE_SIZE");// in bytes
        storageInfo.put("dbSize", FileUtil.getReadableSize(totalDBSize));


        JSONArray moduleMap = new JSONArray();

        // Whatever the five modules do not account for is reported as other. With 10 GB in total
        // and 7 GB across the modules, other is 3 GB, or 30%.
        Long otherSizeBytes = totalDBSize - (sInfo.get("FA_SIZE") + sInfo.get("FAN_SIZE") + sInfo.get("RA_SIZE") + sInfo.get("ENP_SIZE") + sInfo.get("CASB_SIZE"));

        // The strings c1 to c6 are passed through untouched as each entry's class.
        moduleMap.put(setJsonDataModulewise(DspModules.FILE_AUDIT.getI18nString(), sInfo.get("FA_SIZE"), totalDBSize, "c1"));
        moduleMap.put(setJsonDataModulewise(DspModules.FILE_ANALYSIS.getI18nString(), sInfo.get("FAN_SIZE"), totalDBSize, "c2"));
        moduleMap.put(setJsonDataModulewise(DspModules.RISK_ASSESSMENT.getI18nString(), sInfo.get("RA_SIZE"), totalDBSize, "c3"));
        moduleMap.put(setJsonDataModulewise(DspModules.ENDPOINT.getI18nString(), sInfo.get("ENP_SIZE"), totalDBSize, "c4"));
        moduleMap.put(setJsonDataModulewise(DspModules.CLOUD_PROTECTION.getI18nString(), sInfo.get("CASB_SIZE"), totalDBSize, "c5"));
        // Names go through rb.getString inside setJsonDataModulewise, so this entry passes a
        // bundle key directly.
        moduleMap.put(setJsonDataModulewise("fap.mail_parameter.other", otherSizeBytes, totalDBSize, "c6"));

        storageInfo.put("moduleSize", moduleMap);

        storageInfo.put("folderName", serverhome);
        storageInfo.put("folderSize", FileUtil.getReadableSize(sInfo.get("PRODUCT_SIZE")));
        storageInfo.put("driveTotalSize", FileUtil.getReadableSize(sInfo.get("TOTALDRIVE_SIZE")));
        storageInfo.put("driveFreeSize", FileUtil.getReadableSize(sInfo.get("FREEDRIVE_SIZE")));

        return storageInfo;
    }

    /**
     * Builds chart data from DspSizeHistory, with five y series of average sizes in GB. When
     * isDaily is true there is one x label per day over the 30DAYS window; otherwise there is one
     * per month over 365DAYS.
     */
    public static JSONObject getDiskStorageGraphData(Boolean isDaily) {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray xList = new JSONArray();
        JSONArray databaseList = new JSONArray();
        JSONArray rootFolderList = new JSONArray();
        JSONArray dataEngineList = new JSONArray();
        JSONArray freeDriveList = new JSONArray();
        JSONArray totalDriveList = new JSONArray();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("DspSizeHistory"));

        ArrayList<Column> colList = new ArrayList<>();
        // The select order fixes the positions read back later: 1 to 5 are the averages, 6 is the
        // year, 7 is the month and, for daily data, 8 is the day.
        colList.add(Column.getColumn("DspSizeHistory", "DATABASE_SIZE").average());
        colList.add(Column.getColumn("DspSizeHistory", "DATAENGINE_SIZE").average());
        colList.add(Column.getColumn("DspSizeHistory", "PRODUCT_SIZE").average());
        colList.add(Column.getColumn("DspSizeHistory", "FREEDRIVE_SIZE").average());
        colList.add(Column.getColumn("DspSizeHistory", "TOTALDRIVE_SIZE").average());
        colList.add(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_YEAR"));
        colList.add(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_MONTH"));

        ArrayList<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_YEAR"));
        groupList.add(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_MONTH"));

        // Sorting ascending by year, then month, then day keeps the labels and all series in time
        // order and aligned index by index.
        SortColumn sortColumn1 = new SortColumn("DspSizeHistory", "SCHEDULE_RUN_YEAR", Boolean.TRUE);
        SortColumn sortColumn2 = new SortColumn("DspSizeHistory", "SCHEDULE_RUN_MONTH", Boolean.TRUE);

        ArrayList<SortColumn> sortList = new ArrayList<>();
        sortList.add(sortColumn1);
        sortList.add(sortColumn2);

        String timePeriod = null;
        if (isDaily) {
            timePeriod = "30DAYS";
            // Adding the day to the select, grouping and sort splits each month into daily
            // buckets. Without it, rows are averaged per month.
            colList.add(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_DAY"));
            groupList.add(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_DAY"));
            sortList.add(new SortColumn("DspSizeHistory", "SCHEDULE_RUN_DAY", Boolean.TRUE));
        } else {
            timePeriod = "365DAYS";
        }

        sq.addSelectColumns(colList);

        // TimeUtil turns the period name into FROM and TO bounds, which are then compared against
        // SCHEDULE_RUN_TIME.
        Map<String, Long> timePeriodMap = TimeUtil.getTimePeriod(timePeriod);
        Criteria criteria = new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_TIME"), new Long[] {timePeriodMap.get("FROM"), timePeriodMap.get("TO")}, 14);

        sq.setCriteria(criteria);

        GroupByClause gr = new GroupByClause(groupList);
        sq.setGroupByClause(gr);

        sq.addSortColumns(sortList);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        // The connection and DataSet close on exit. A query failure is printed, and the chart is
        // still returned, with empty series.
        try (Connection connection = relationalAPI.getConnection();
                DataSet dataSet = relationalAPI.executeQuery(sq, connection);) {

            while (dataSet.next()) {
                // The month number becomes a short name in the selected locale; for example, 3
                // gives Mar in English.
                Month month = Month.of((Integer) dataSet.getValue(7));
                String monthName = month.getDisplayName(TextStyle.SHORT, LocaleSettings.getInstance().getSelectedLocale());
                if (isDaily) {
                    // Daily labels put the day first, such as "5 Mar", while monthly labels put
                    // the month name before the year.
                    xList.put(dataSet.getAsString(8) + " " + monthName);
                } else {
                    xList.put(monthName + " " + dataSet.getAsString(6));
                }
                // Each value is an average in bytes, converted to GB so that all five series share
                // one scale.
                databaseList.put(convertBytesToGB(dataSet.getAsLong(1)));
                dataEngineList.put(convertBytesToGB(dataSet.getAsLong(2)));
                rootFolderList.put(convertBytesToGB(dataSet.getAsLong(3)));
                freeDriveList.put(convertBytesToGB(dataSet.getAsLong(4)));
                totalDriveList.put(convertBytesToGB(dataSet.getAsLong(5)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Each series becomes a name and data pair, with the name taken from the resource bundle.
        ArrayList<HashMap<String, Object>> actionList = new ArrayList<HashMap<String, Object>>();
        actionList.add(createDataHashMap(databaseList, rb.getString("fap.admin.diskSpaceAnalysis.database")));
        actionList.add(createDataHashMap(dataEngineList, rb.getString("fap.admin.diskSpaceAnalysis.dataengine")));
        actionList.add(createDataHashMap(rootFolderList, rb.getString("fap.admin.diskSpaceAnalysis.installation_folder")));
        actionList.add(createDataHashMap(freeDriveList, rb.getString("fap.admin.diskSpaceAnalysis.freedrivespace")));
        actionList.add(createDataHashMap(totalDriveList, rb.getString("fap.admin.diskSpaceAnalysis.totaldrivespace")));

        JSONArray yList = ServerUtil.getInstance().listToJSONArray(actionList);

        JSONObject graphDataValue = new JSONObject();
        graphDataValue.put("xList", xList);
        graphDataValue.put("yList", yList);

        return graphDataValue;
    }

    /**
     * Measures every size and writes the results to today's DspSizeHistory row, adding the row if
     * it is absent and overwriting it otherwise. Because the method is synchronized on the class,
     * two runs in the same JVM cannot both find no row and both add one.
     */
    public synchronized static void updateSizeHistoryInDB() {
        logger.log(Level.INFO, "Going to Update Size History in DB ");
        // Takes the text before the first backslash as the drive root, so "C:\srv\home" gives
        // "C:". A path with no backslash is used whole.
        String drivePath = serverhome.split("\\\\")[0];
        File driveDir = new File(drivePath);

        // Free and total space are reported for the partition that holds that path.
        Long FreeDriveSize = driveDir.getFreeSpace();
        logger.log(Level.INFO, "Free Drive Size : " + FreeDriveSize);

        Long TotalDriveSize = driveDir.getTotalSpace();
        logger.log(Level.INFO, "Total Drive Size : " + TotalDriveSize);

        Long ProductSize = FileUtil.getFileOrFolderSize(serverhome);
        logger.log(Level.INFO, "Product Size : " + ProductSize);

        // In this call, getSizeFromDB measures the whole database named by DB_NAME rather than a
        // single table.
        Long DBSize = getSizeFromDB(DB_NAME, false, false);
        logger.log(Level.INFO, "DataBase Size : " + DBSize);

        // The data engine size is the on-disk size of its main data folder under the home folder.
        Long DESize = FileUtil.getFileOrFolderSize(serverhome + File.separator + "apps" + File.separator + "dataengine-xnode" + File.separator + "data" + File.separator + "main");
        logger.log(Level.INFO, "DataEngine Size : " + DESize);

        // getSizeFromDB and getModuleSize catch their own errors, returning 0 or a partial map, so
        // these measurements do not reach the catch below.
        HashMap<String, Long> moduleSizeInfo = getModuleSize();
        logger.log(Level.INFO, "Module Size : " + moduleSizeInfo);

        try {

            LocalDate currentDate = LocalDate.now();

            int day = currentDate.getDayOfMonth();
            int month = currentDate.getMonthValue();
            int year = currentDate.getYear();

            // Day, month and year together identify the one row kept per calendar day.
            Criteria criteria = new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_DAY"), day, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_MONTH"), month, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_YEAR"), year, 0));

            DataObject dataObj = CommonUtil.getPersistence().get("DspSizeHistory", criteria);

            Row row = null;
            if (dataObj.isEmpty()) {
                row = new Row("DspSizeHistory");
            } else {
                row = dataObj.getFirstRow("DspSizeHistory");
            }

            // The run time is stored in epoch seconds; the graph query filters on this column.
            row.set("SCHEDULE_RUN_TIME", System.currentTimeMillis() / 1000);
            row.set("SCHEDULE_RUN_DAY", day);
            row.set("SCHEDULE_RUN_MONTH", month);
            row.set("SCHEDULE_RUN_YEAR", year);
            row.set("DATABASE_SIZE", DBSize);
            row.set("DATAENGINE_SIZE", DESize);
            row.set("PRODUCT_SIZE", ProductSize);
            row.set("FREEDRIVE_SIZE", FreeDriveSize);
            row.set("TOTALDRIVE_SIZE", TotalDriveSize);

            // A module that is absent from the map, because no prefix row named it, passes null to
            // its column.
            row.set("FA_SIZE", moduleSizeInfo.get(DspModules.FILE_AUDIT.toString()));
            row.set("FAN_SIZE", moduleSizeInfo.get(DspModules.FILE_ANALYSIS.toString()));
            row.set("RA_SIZE", moduleSizeInfo.get(DspModules.RISK_ASSESSMENT.toString()));
            row.set("ENP_SIZE", moduleSizeInfo.get(DspModules.ENDPOINT.toString()));
            row.set("CASB_SIZE", moduleSizeInfo.get(DspModules.CLOUD_PROTECTION.toString()));

            // The same emptiness test chooses between insert and update, so serial calls on one
            // day keep a single row.
            if (dataObj.isEmpty()) {
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
            } else {
                dataObj.updateRow(row);
                CommonUtil.getPersistence().update(dataObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums sizes per module over the DSPTablePrefixes rows, keyed by the module enum's name.
     * Errors are printed, and whatever has been summed so far is returned.
     */
    private static HashMap<String, Long> getModuleSize() {

        HashMap<String, Long> moduleSizeInfo = new HashMap<>();
        try {
            Criteria criteria = null;
            DataObject dataObj = CommonUtil.getPersistence().get("DSPTablePrefixes", criteria);
            if (!dataObj.isEmpty()) {
                Iterator<Row> iter = dataObj.getRows("DSPTablePrefixes");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // size stays 0 for any storage type other than 1 or 2, so such rows add
                    // nothing.
                    Long size = 0L;
                    // storage type 1 is the database, 2 is the data engine
                    if (((Long) row.get("STORAGE_TYPE")).longValue() == 1) {
                        // Database-stored prefixes are measured as tables: either the single
                        // table, or every table that shares the prefix.
                        size = getSizeFromDB(row.getString("TABLE_PREFIX"), row.getBoolean("IS_SERVER_BASED_TABLE"), true);
                    } else if (((Long) row.get("STORAGE_TYPE")).longValue() == 2) {
                        size = getSizeFromDE(row.getString("TABLE_PREFIX"), row.getBoolean("IS_SERVER_BASED_TABLE"));
                    }

                    // Several rows can name the same module, in which case their sizes are added.
                    // Rows whose module id maps to no enum value are dropped.
                    DspModules moduleIdEnum = DspModules.getModuleFromId((Long) row.get("MODULE_ID"));
                    if (moduleIdEnum != null) {
                        moduleSizeInfo.put(moduleIdEnum.toString(), moduleSizeInfo.getOrDefault(moduleIdEnum.toString(), 0L) + size);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return moduleSizeInfo;
    }

    /**
     * Builds one module entry holding the localized name, the readable size, the truncated percent
     * of totalSize and the given class.
     */
    private static JSONObject setJsonDataModulewise(String moduleName, Long size, Long totalSize, String progressClass) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject moduleInfo = new JSONObject();
        moduleInfo.put("moduleName", rb.getString(moduleName));
        moduleInfo.put("size", FileUtil.getReadableSize(size));
        moduleInfo.put(PERCENTAGE, DiskSpaceAnalysisManager.getPercentageValue(size, totalSize) + "%");
        moduleInfo.put(CLASS, progressClass);
        return moduleInfo;
    }

    /**
     * Returns the disk size of data engine repositories. For a plain prefix it is the single
     * repository named by the lower-cased prefix; for a server-based prefix it is the sum over
     * repositories whose names start with the prefix and an underscore. Any error gives 0.
     */
    private static Long getSizeFromDE(String tablename, Boolean isServerBased) throws Exception {
        Long tableSize = 0L;
        try {
            if (!isServerBased) {
                CtlrDataRepository repo = DE.DR().getDataRepositoryIfExists(tablename.toLowerCase());
                if (repo != null) {
                    JSONArray nodeArray = new JSONArray().put(repo.getRepositoryName());
                    // The size is requested for one repository name and read back from
                    // dr_disk_size under that same name.
                    JSONObject mainDRSizeJsn = DE.DR().nodeActions().fetchMainDRBlocksDiskSize(nodeArray);
                    tableSize = mainDRSizeJsn.getJSONObject("dr_disk_size").getLong(repo.getRepositoryName());
                }
            } else {
                ArrayList<CtlrDataRepository> repoList = DE.DR().getDataRepositories();
                if (repoList != null) {
                    for (CtlrDataRepository repo : repoList) {
                        // The prefix abc matches abc_1 and abc_2 but not abcd, and it is not
                        // lower-cased on this path.
                        if (repo.getRepositoryName().startsWith(tablename + "_")) {
                            JSONArray nodeArray = new JSONArray().put(repo.getRepositoryName());
                            JSONObject mainDRSizeJsn = DE.DR().nodeActions().fetchMainDRBlocksDiskSize(nodeArray);
                            tableSize = tableSize + mainDRSizeJsn.getJSONObject("dr_disk_size").getLong(repo.getRepositoryName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
        return tableSize;
    }

    /**
     * Runs one PostgreSQL size query and returns its sizeInfo value in bytes, or 0 on any error.
     * With isTable false it measures a whole database. With isTable true it measures one relation,
     * or, when isServerBased is set, every user table whose name starts with the prefix and an
     * underscore.
     */
    private static Long getSizeFromDB(String tableName, Boolean isServerBased, Boolean isTable) {
        Long tableSize = 0L;
        String sizeQuery = null;
        if (isTable) {
            if (!isServerBased) {
                sizeQuery = "select pg_total_relation_size('" + tableName + "') AS sizeInfo";
            } else {
                // The backslash escapes the LIKE underscore so it matches only a literal
                // underscore, and ilike makes the match ignore case.
                sizeQuery = "select sum(pg_total_relation_size(relid)) as sizeInfo from pg_catalog.pg_statio_user_tables where relname ilike '" + tableName + "\\_%'";
            }
        } else {
            sizeQuery = "select pg_database_size('" + tableName + "') AS sizeInfo";
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sizeQuery);) {
            // Each query returns an aggregate, and the loop keeps the last value read, or 0 when
            // no row comes back.
            while (rs.next()) {
                tableSize = rs.getLong("sizeInfo");
            }
            return tableSize;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Copies today's DspSizeHistory size columns into a map keyed by column name. If there is no
     * row for today, or an error occurs, the map is empty.
     */
    private static HashMap<String, Long> getStorageInfoFromDB() {

        HashMap<String, Long> storageInfo = new HashMap<>();
        try {
            LocalDate currentDate = LocalDate.now();

            Criteria criteria = new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_DAY"), currentDate.getDayOfMonth(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_MONTH"), currentDate.getMonthValue(), 0));
            criteria = criteria.and(new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_YEAR"), currentDate.getYear(), 0));

            DataObject dataObj = CommonUtil.getPersistence().get("DspSizeHistory", criteria);

            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("DspSizeHistory");
                storageInfo.put("DATABASE_SIZE", (Long) row.get("DATABASE_SIZE"));
                storageInfo.put("DATAENGINE_SIZE", (Long) row.get("DATAENGINE_SIZE"));
                storageInfo.put("PRODUCT_SIZE", (Long) row.get("PRODUCT_SIZE"));
                storageInfo.put("FREEDRIVE_SIZE", (Long) row.get("FREEDRIVE_SIZE"));
                storageInfo.put("TOTALDRIVE_SIZE", (Long) row.get("TOTALDRIVE_SIZE"));
                storageInfo.put("FA_SIZE", (Long) row.get("FA_SIZE"));
                storageInfo.put("FAN_SIZE", (Long) row.get("FAN_SIZE"));
                storageInfo.put("RA_SIZE", (Long) row.get("RA_SIZE"));
                storageInfo.put("ENP_SIZE", (Long) row.get("ENP_SIZE"));
                storageInfo.put("CASB_SIZE", (Long) row.get("CASB_SIZE"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return storageInfo;
    }

    /**
     * Returns false only when a row for today exists. A failed lookup also returns true.
     */
    public static Boolean isOutdated() {
        try {
            LocalDate currentDate = LocalDate.now();

            Criteria criteria = new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_DAY"), currentDate.getDayOfMonth(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_MONTH"), currentDate.getMonthValue(), 0));
            criteria = criteria.and(new Criteria(Column.getColumn("DspSizeHistory", "SCHEDULE_RUN_YEAR"), currentDate.getYear(), 0));

            DataObject dataObj = CommonUtil.getPersistence().get("DspSizeHistory", criteria);

            if (!dataObj.isEmpty()) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;

    }

    /**
     * Wraps one chart series as name and data entries, the shape that listToJSONArray turns into
     * yList.
     */
    private static HashMap<String, Object> createDataHashMap(JSONArray data, String name) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", data);
        hashMap.put("name", name);
        return hashMap;
    }

    /**
     * Returns a fractional value rather than a rounded one, so 2147483648 bytes gives 2.0 and
     * 536870912 gives 0.5.
     */
    private static Double convertBytesToGB(long val) {

        Double gb = 1073741824.0; // 1024 * 1024 * 1024
        // convert bytes to GB
        return val / gb;
    }

    /**
     * Returns an integer percent truncated toward zero, so 1 of 3 gives 33. A zero or negative
     * denominator gives 0 instead of a division error.
     */
    private static Long getPercentageValue(Long numerator, Long denaminator) {
        if (denaminator > 0) {
            return (numerator * 100) / denaminator;
        }
        return 0L;
    }

    /**
     * Values below 25 get the success class, 25 to 49 the warning class, and 50 or above the
     * danger class; for example, 37 gives warning.
     */
    private static String getPercentClass(Long percent) {
        if (percent < 25) {
            return "progress-bar-success";
        } else if (percent < 50) {
            return "progress-bar-warning";
        } else {
            return "progress-bar-danger";
        }
    }

    // sorts by size, largest first
    private static class SizeComparator implements Comparator<JSONObject> {

        /**
         * Returns -1 when obj1 is larger, so larger sizes sort first and equal sizes compare as 0.
         * A read failure is printed and leaves any unread size at 0.
         */
        @Override
        public int compare(JSONObject obj1, JSONObject obj2) {
            Long size1 = 0L;
            Long size2 = 0L;
            try {
                // The casts match setTreeJson, which stores SIZE as a Long.
                size1 = (Long)obj1.get(SIZE);
                size2 = (Long)obj2.get(SIZE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(size1.equals(size2)) {
                return 0;
            }else if(size1 < size2) {
                return 1;
            }else {
                return -1;
            }
        }

    }

}
