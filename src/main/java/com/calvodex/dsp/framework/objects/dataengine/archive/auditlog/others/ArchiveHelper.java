/*
 * Static helpers for audit-log data repositories and their archived blocks. They resolve
 * repository names into controller objects and count and list blocks by state through
 * DE.DR().nodeActions(). They also read the load/unload log table through the persistence layer
 * and manage archive folders on disk. Block queries share one pattern: getDEBlockMetaSearchText
 * turns a TYPES value into a state filter, and getTotalCount counts the matching blocks. That
 * count plus one is then used as the page size for fetchDRBlocksMetaInfo, so a single call returns
 * every block. Several readers catch their exceptions, log them and return an empty map, null or
 * zero instead of throwing.
 */
package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.component.datatable.query.DataTableQueryManager;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveHelper {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Sends archiveFolder as a one-element location array marked "current", the same word as
     * ARCHIVE_LOC_STATE. A null folder does nothing.
     */
    public static void updateDEArchiveLoc(String archiveFolder) throws Exception {
        if (archiveFolder != null) {
            JSONObject jLoc = new JSONObject();
            jLoc.put("path", archiveFolder);
            jLoc.put("state", "current");
            DE.DR().nodeActions().updateArchiveLocation(new JSONArray().put(jLoc), false, true);
        }
    }

    /**
     * Keeps only names of existing audit-log repositories and returns two parallel arrays with
     * matching indexes: repoList holds the names and ctrlList the controller objects. Unknown and
     * non-audit-log names are logged and dropped; for input [a, b] where only b is an audit log,
     * repoList is [b].
     */
    public static JSONObject getCtrlRepoList(JSONArray repositories) {
        JSONObject allList = new JSONObject();

        JSONArray repoList = new JSONArray();
        JSONArray ctrlRepoList = new JSONArray();

        for (int i = 0; i < repositories.length(); i++) {
            String repoName = repositories.getString(i);
            CtlrDataRepository ctrlRepo = DE.DR().getDataRepositoryIfExists(repoName);
            if (ctrlRepo != null) {
                DRType type = ctrlRepo.getRepositoryType();
                if (type == DRType.AUDIT_LOG) {
                    repoList.put(repoName);
                    ctrlRepoList.put(ctrlRepo);
                } else {
                    LOGGER.log(Level.SEVERE, "Not an Audit-Log Repository Name : {0}", repoName);
                }
            } else {
                LOGGER.log(Level.SEVERE, "Invalid Repository Name : {0}", repoName);
            }
        }

        allList.put("repoList", repoList);
        allList.put("ctrlList", ctrlRepoList);

        return allList;
    }

    /**
     * Resolves the repository from the block name's prefix, lists all its blocks and compares
     * names ignoring case. Returns null for a null name, an unknown repository or no matching
     * block.
     */
    public static String getCurrentMetaState(String blockName) throws Exception {
        String currState = null;
        if (blockName != null) {
            CtlrDataRepository dataRepo = DE.DR().getDataRepositoryWithPrefixIfExists(blockName);
            if (dataRepo != null) {

                // The count of all blocks sizes the fetch so getBlocksState gets the whole list in
                // one page.
                int range = getTotalCount(dataRepo, ArchiveConstants.TYPES.ALL);

                JSONArray allBlocks = getBlocksState(dataRepo, range);

                for (int i = 0; i < allBlocks.length(); i++) {
                    JSONObject eachRow = allBlocks.getJSONObject(i);
                    // Listed names carry the .zip or .gz suffix added in getBlocksState, so
                    // blockName must include that suffix to match.
                    if (eachRow.getString("BLOCK_NAME").equalsIgnoreCase(blockName)) {
                        currState = eachRow.getString("STATE");
                        break;
                    }
                }
            } else {
                LOGGER.log(Level.SEVERE, "Invalid Block Name : {0}", blockName);
            }
        }
        return currState;
    }

    /**
     * Builds the state filter for a TYPES value. ALL and any unknown value give null.
     */
    public static String getDEBlockMetaSearchText(int type) {
        String searchText = null;
        if (type == ArchiveConstants.TYPES.LOAD) {
            searchText = "state LIKE '" + ArchiveConstants.DE_STATES.DEFROST + "'";
        } else if (type == ArchiveConstants.TYPES.UNLOAD) {
            searchText = "state LIKE '" + ArchiveConstants.DE_STATES.FROZEN + "'";
        } else if (type == ArchiveConstants.TYPES.PROCESS) {
            searchText = "state LIKE '" + ArchiveConstants.DE_STATES.FROZEN_TO_DEFROST + "'";
        }
        return searchText;
    }

    /**
     * Counts one repository's blocks over the full time range, using the state filter for type. A
     * null repository is passed on as an empty list.
     */
    public static int getTotalCount(CtlrDataRepository ctrlRepo, int type) throws Exception {
        ArrayList<CtlrDataRepository> repoObjList = new ArrayList();
        if (ctrlRepo != null) {
            repoObjList.add(ctrlRepo);
        }

        int range = DE.DR().nodeActions().fetchDRBlocksCount(repoObjList, ArchiveConstants.START_DATE, ArchiveConstants.END_DATE, false, getDEBlockMetaSearchText(type));
        return range;
    }

    /**
     * Reports when the block's logged action ended (LOADED_AT) and that moment plus defrostDays
     * (UNLOADING_AT), both formatted with TimeUtil.getDate(). Both keys start with the same fixed
     * string and keep it when no row exists or the lookup fails. For example, an END_TIME at noon
     * on day 1 with defrostDays 7 gives UNLOADING_AT at noon on day 8.
     */
    public static JSONObject getEndTimeForBlock(String blockName, long defrostDays) {
        JSONObject returnObj = new JSONObject();
        returnObj.put(ArchiveConstants.LOADED_AT, "dsp.framework.archive_load_time_info");
        returnObj.put(ArchiveConstants.UNLOADING_AT, "dsp.framework.archive_load_time_info");
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspDELoadUnloadMetaTable"));
            Criteria criteria = new Criteria(Column.getColumn("DspDELoadUnloadMetaTable", "FILE_NAME"), blockName, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {

                Row row = dObj.getFirstRow("DspDELoadUnloadMetaTable");
                long endTime = (long) row.getLong("END_TIME");

                DateFormat dateFormat = new SimpleDateFormat(TimeUtil.getDate());

                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
                calendar.setTimeInMillis(endTime);

                String loadedAt = dateFormat.format(calendar.getTime());
                // defrostDays is cast to int first, so only values within int range are added as
                // given.
                calendar.add(Calendar.DATE, (int) defrostDays);
                String unloadingAt = dateFormat.format(calendar.getTime());

                returnObj.put(ArchiveConstants.LOADED_AT, loadedAt);
                returnObj.put(ArchiveConstants.UNLOADING_AT, unloadingAt);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getEndTimeForFile for " + blockName + " Failed : ", e);
        }
        return returnObj;
    }

    /**
     * Returns the canonical form of productHome plus DEFAULT_ARCHIVE_PATH, creating any missing
     * folders first. A failed mkdirs is not reported, and the path is returned anyway.
     */
    public static String getDefaultArchiveLocation() throws Exception {

        String path = ArchiveConstants.productHome + ArchiveConstants.DEFAULT_ARCHIVE_PATH;
        File defaultArchiveDir = new File(path);
        if (!defaultArchiveDir.exists()) {
            // create a default archive folder
            if (defaultArchiveDir.mkdirs()) {
                LOGGER.log(Level.INFO, "Default DE Archive location created {0}", defaultArchiveDir.getCanonicalPath());
            }
        }
        path = defaultArchiveDir.getCanonicalPath();

        return path;
    }

    /**
     * Collects every "path = ..." entry of the archive-locations config file as map keys, each
     * with value 0. A missing file gives an empty map, and duplicate locations collapse to one
     * key. On Unix, "path = /data/arch//" becomes /data/arch.
     */
    public static HashMap<String, Long> getHistoricalArchiveLocations() throws IOException {

        HashMap<String, Long> locationList = new HashMap();
        String filePath = ArchiveConstants.productHome + ArchiveConstants.ARCHIVE_CONF_PATH + File.separator + ArchiveConstants.ARCHIVE_LOC_CONF_FILE;
        if (new File(filePath).exists()) {
            byte[] encoded = Files.readAllBytes(Paths.get(filePath));
            String content = new String(encoded, StandardCharsets.UTF_8);

            Pattern pattern = Pattern.compile(ArchiveConstants.ARCHIVE_CONF_FILE_REGEX);
            Matcher matcher = pattern.matcher(content);

            while (matcher.find()) {
                // The match still ends with its line break; trim removes it along with spaces
                // around the value.
                String eachLocation = matcher.group().replace(ArchiveConstants.ARCHIVE_CONF_FILE_REPLACE, "").trim();

                // Loops because a value may end in more than one separator.
                while (eachLocation.lastIndexOf(File.separator) == eachLocation.length() - 1) {
                    eachLocation = eachLocation.substring(0, eachLocation.length() - 1);
                }
                locationList.put(eachLocation, 0L);
            }
        }
        return locationList;

    }

    /**
     * Returns 02:00:00 local time on the previous day. Milliseconds are not reset and keep the
     * current value.
     */
    public static GregorianCalendar getYesterdayDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        calendar.add(Calendar.DATE, -1);

        calendar.set(Calendar.HOUR_OF_DAY, 2);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        return calendar;
    }

    /**
     * Tests write access by creating and then deleting test.txt inside archivePath. Returns the
     * literal "success" or a localized error text; a missing folder gives the folders-missing
     * text. An existing test.txt makes createNewFile return false, which is reported as not
     * writable. An IOException from createNewFile is thrown to the caller.
     */
    public static String checkArchiveFolderPermission(String archivePath) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();

        String message;
        if (Files.exists(Paths.get(archivePath))) {

            File f = new File(archivePath + File.separator + "test.txt");
            if (f.createNewFile()) {
                if (f.delete()) {
                    message = "success";
                } else {
                    message = rb.getString("fap.ArchiveFileAPI.Unable_to_write_to_given_directory_kindly_change_to_necessary_permissions");
                }
            } else {
                message = rb.getString("fap.ArchiveFileAPI.Unable_to_write_to_given_directory_kindly_change_to_necessary_permissions");
            }

        } else {
            message = rb.getString("dsp.framework.archive.folders_missing");
        }
        return message;
    }

    /**
     * Maps table column names, ignoring case, to block metadata field names. Any name not listed
     * falls back to range_from.
     */
    public static String getCorrectDESortColumn(String sortColumn) {
        if (sortColumn.equalsIgnoreCase("ARCHIVE_STATE")) {
            return "state";
        } else if (sortColumn.equalsIgnoreCase("ZIP_SIZE")) {
            return "raw_size";
        } else if (sortColumn.equalsIgnoreCase("TABLE_SIZE")) {
            return "size";
        } else if (sortColumn.equalsIgnoreCase("END_TIME")) {
            return "range_to";
        } else if (sortColumn.equalsIgnoreCase("START_TIME")) {
            return "range_from";
        } else if (sortColumn.equalsIgnoreCase("ARCHIVE_FILE_NAME")) {
            return "block_name";
        }
        return "range_from";
    }

    /**
     * Drops a trailing dataengine segment, ignoring case: /mnt/arch/dataengine gives /mnt/arch,
     * while /mnt/arch stays unchanged.
     */
    public static String removeLastDEWord(String location) {
        String lastWord = location.substring(location.lastIndexOf(File.separator));
        if (lastWord.equalsIgnoreCase(File.separator + ArchiveConstants.ARCHIVE_PATH_LAST_WORD)) {
            location = location.substring(0, location.lastIndexOf(File.separator));
        }
        return location;
    }

    /**
     * Returns CV_ID from the first query row that refers to the repository. Returns null when no
     * row matches or the lookup fails.
     */
    public static Long getCvId(String repoName) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DSPDataEngineQuery"));
            Criteria criteria = new Criteria(Column.getColumn("DSPDataEngineQuery", "DE_REF_DATA_REPO"), repoName, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (dObj.size("DSPDataEngineQuery") > 0) {
                Row row = dObj.getFirstRow("DSPDataEngineQuery");
                return row.getLong("CV_ID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting getCvId for " + repoName, e);
        }
        return null;
    }

    /**
     * Counts rows from time 0 up to endDate by running the custom query for cvId with an empty
     * table filter and a custom time period input. A null cvId or any failure gives 0.
     */
    public static long getLiveBlocksDataCount(String repoName, long endDate, Long cvId) {
        long count = 0L;
        try {

            if (cvId != null) {
                DataTableQuery deQuery = DataTableQueryManager.getInstance().getCustomQuery(cvId);
                HashMap<String, Object> criteriaMap = new HashMap<>();
                criteriaMap.put("${tableFilterCriteria}", new JSONArray());

                // The input is written in loose JSON; org.json accepts the unquoted keys and
                // values when parsing.
                String timeStr = "{REPORT_INPUT:{TIME_PERIOD:{CUSTOM_TIME_PERIOD:true,DISPLAY_NAME:Custom Range,TIME_FROM:0,TIME_TO:" + endDate + ",INPUT_TYPE:TIME_PERIOD}}}";
                JSONObject reportInput = new JSONObject(timeStr);
                InputManager.setInputValue(reportInput, criteriaMap);

                count = count + deQuery.getTableCount(criteriaMap);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting live(hot, cold & defrost) blocks doc-count for repository " + repoName, e);
        }
        return count;
    }

    /**
     * Sums doc_count over the repository's DEFROST blocks listed between 0 and endDate. The page
     * size is the full DEFROST count plus one. A missing doc_count adds 0, and a failure returns
     * whatever total was reached before it.
     */
    public static long getDefrostBlocksDataCount(String repoName, long endDate) {
        long count = 0L;
        try {
         CtlrDataRepository ctrlRepo = DE.DR().getDataRepositoryIfExists(repoName);
                if (ctrlRepo != null) {
                    JSONObject nodesRespObj = DE.DR().nodeActions().fetchDRBlocksMetaInfo(ctrlRepo, 0L, endDate, 0, getTotalCount(ctrlRepo, ArchiveConstants.TYPES.LOAD) + 1, "RANGE_FROM", "DESC", getDEBlockMetaSearchText(ArchiveConstants.TYPES.LOAD), false);
                    JSONArray rowList = nodesRespObj.getJSONArray("dr_blocks_meta");
                    for (int i = 0; i < rowList.length(); i++) {
                        JSONObject rowObj = rowList.getJSONObject(i);
                        count = count + rowObj.optLong("doc_count", 0L);
                    }
                }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting defrost(loaded) blocks doc-count for repository " + repoName, e);
        }
        return count;
    }

    /**
     * Returns the epoch second of now minus days calendar days in the default zone. When days is 0
     * or negative it returns END_DATE, which means no cutoff. For example, days 30 gives the
     * moment 30 days ago, in seconds rather than milliseconds.
     */
    public static long getEpocTo(long days) {
        if (days > 0) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
            calendar.add(Calendar.DATE, (int) -days);

            Instant instant = calendar.toInstant();

            return instant.getEpochSecond();
        }
        return ArchiveConstants.END_DATE;
    }

    /**
     * Copies one block's load/unload log row into a map with formatted start and end times. An
     * empty map means no row was found or the lookup failed.
     */
    public static HashMap<String, Object> getDEMetaLog(String blockName) {
        HashMap<String, Object> log = new HashMap<>();
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspDELoadUnloadMetaTable"));
            Criteria criteria = new Criteria(Column.getColumn("DspDELoadUnloadMetaTable", "FILE_NAME"), blockName, 0);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {

                Row row = dObj.getFirstRow("DspDELoadUnloadMetaTable");

                log.put("FILE_NAME", blockName);
                log.put("ACTION", row.get("ACTION"));
                log.put("START_TIME", TimeUtil.formatDate(row.getLong("START_TIME")));
                log.put("END_TIME", TimeUtil.formatDate(row.getLong("END_TIME")));
                log.put("STATUS", row.get("STATUS"));
                log.put("MESSAGE", row.get("MESSAGE"));

            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getDEMetaLog for " + blockName + " Failed : ", e);
        }
        return log;
    }

    /**
     * Builds the same fields as getDEMetaLog for every row of the table, taking FILE_NAME from the
     * row. A failure part way through returns the rows read so far.
     */
    public static ArrayList<HashMap<String, Object>> getAllDEMetaLogs() {

        ArrayList<HashMap<String, Object>> logs = new ArrayList<>();
        try {

            DataObject dObj = CommonUtil.getPersistence().get("DspDELoadUnloadMetaTable", (Row) null);
            Iterator iterator = dObj.getRows("DspDELoadUnloadMetaTable");
            while (iterator.hasNext()) {

                HashMap<String, Object> eachRow = new HashMap();
                Row row = (Row) iterator.next();

                eachRow.put("FILE_NAME", row.get("FILE_NAME"));
                eachRow.put("ACTION", row.get("ACTION"));
                eachRow.put("START_TIME", TimeUtil.formatDate(row.getLong("START_TIME")));
                eachRow.put("END_TIME", TimeUtil.formatDate(row.getLong("END_TIME")));
                eachRow.put("STATUS", row.get("STATUS"));
                eachRow.put("MESSAGE", row.get("MESSAGE"));

                logs.add(eachRow);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getAllDEMetaLogs Failed : ", e);
        }
        return logs;
    }

    /**
     * Lists the name and state of each block, fetching range+1 rows from offset 0 with no state
     * filter, sorted by RANGE_FROM descending. The suffix depends on version: .zip for version 1
     * and .gz for any other.
     */
    private static JSONArray getBlocksState(CtlrDataRepository dataRepo, int range) throws Exception {
        JSONArray allBlocks = new JSONArray();
        JSONObject nodesRespObj = DE.DR().nodeActions().fetchDRBlocksMetaInfo(dataRepo, ArchiveConstants.START_DATE, ArchiveConstants.END_DATE, 0, range + 1, "RANGE_FROM", "DESC", getDEBlockMetaSearchText(ArchiveConstants.TYPES.ALL), false);
        JSONArray rowList = nodesRespObj.getJSONArray("dr_blocks_meta");

        for (int i = 0; i < rowList.length(); i++) {
            JSONObject rowObj = rowList.getJSONObject(i);
            JSONObject eachRow = new JSONObject();
            eachRow.put("BLOCK_NAME", rowObj.optString("block_name") + (rowObj.getInt("version") == 1 ? ".zip" : ".gz"));
            eachRow.put("STATE", rowObj.getString("state"));
            allBlocks.put(eachRow);
        }
        return allBlocks;
    }

}
