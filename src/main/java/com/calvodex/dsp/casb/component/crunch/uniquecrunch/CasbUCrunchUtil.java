/*
 * Reads and writes the database records behind unique crunch processing. It loads a crunch type
 * with its per-grouping configuration, creates and drops per-source crunch tables, and lists
 * existing tables by time floor. It also stores and summarizes per-server run times and keeps a
 * crunch-running flag in a cache. Each crunch table has a CasbUniqueCrunchTable metadata row keyed
 * by prefix, suffix, source and fixed type and by IDs. createUniqueCrunchTable writes that row,
 * dropTableInstance deletes it, and getPurgeTables, getCrunchTables and getLatestUCrunchTable
 * query it. Run times live in CasbUCServerConfig, one row per config ID and source, and are
 * grouped by type through getCrunchConfigPID.
 */
package com.calvodex.dsp.casb.component.crunch.uniquecrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCBy;
import com.calvodex.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Unique crunch table, configuration and run time utility
 */
public class CasbUCrunchUtil {

    /**
     * Shared by every method here for drop notices, run-time mismatch notices and swallowed
     * exceptions.
     */
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Returns an empty map when no CasbUniqueCrunchType row matches the type's id, so callers must
     * not assume any key is present. Otherwise the map holds the type's columns plus a list under
     * "CasbUniqueCrunchConfig" with one entry per joined config row.
     */
    public static Map<String, Object> getCrunchDetails(CasbUCType casbUCType) throws Exception {
        Map<String, Object> crunchConfig = new HashMap();

        // Creating SelectQuery Object...
        SelectQuery sq = new SelectQueryImpl(new Table("CasbUniqueCrunchType"));

        // Adds the config rows to the same query, so one fetch returns the type row and all its
        // config rows together.
        Join join1 = new Join("CasbUniqueCrunchType", "CasbUniqueCrunchConfig", new String[]{"UNIQUE_CRUNCH_TYPE_ID"}, new String[]{"UNIQUE_CRUNCH_TYPE_ID"}, 2);
        Criteria join1Crit = new Criteria(Column.getColumn("CasbUniqueCrunchType", "UNIQUE_CRUNCH_TYPE_ID"), casbUCType.id(), 0);
        join1.setCriteria(join1Crit);
        sq.addJoin(join1);

        // A null table with "*" selects every column of every table in the query, so both joined
        // tables' rows end up in dObject.
        Column column = Column.getColumn(null, "*");
        sq.addSelectColumn(column);

        DataObject dObject = DBUtils.getPersistence().get(sq);
        Iterator<Row> ite = dObject.getRows("CasbUniqueCrunchType");
        if (ite.hasNext()) {
            Row uniqueCrunchType = ite.next();

            crunchConfig.put("UNIQUE_CRUNCH_TYPE_ID", casbUCType.id());
            // This top-level fixed ID comes from the stored row, while each config entry below
            // takes its UC_TYPE_FIXED_ID from the enum's fixedID().
            crunchConfig.put("UC_TYPE_FIXED_ID", (Long) uniqueCrunchType.get("UC_TYPE_FIXED_ID"));
            crunchConfig.put("UNIQUE_CRUNCH_TPYE", uniqueCrunchType.get("UNIQUE_CRUNCH_TPYE"));
            crunchConfig.put("CV_ID", uniqueCrunchType.get("CV_ID"));
            crunchConfig.put("CRUNCH_TABLE_PREFIX", uniqueCrunchType.get("CRUNCH_TABLE_PREFIX"));
            crunchConfig.put("DATA_SOURCE", uniqueCrunchType.get("DATA_SOURCE"));

            Criteria crit = new Criteria(Column.getColumn("CasbUniqueCrunchConfig", "UNIQUE_CRUNCH_TYPE_ID"), casbUCType.id(), 0);
            // Filters the fetched config rows again by type id, so only rows for this type go into
            // the list.
            Iterator<Row> ite1 = dObject.getRows("CasbUniqueCrunchConfig", crit);
            List<Map<String, Object>> crunchList = new ArrayList();
            while (ite1.hasNext()) {
                Map<String, Object> crunch = new HashMap();
                Row dCrunchRow = ite1.next();
                Long ucTypeId = (Long) dCrunchRow.get("UNIQUE_CRUNCH_TYPE_ID");
                Long ucById = (Long) dCrunchRow.get("UNIQUE_CRUNCH_BY_ID");
                crunch.put("UC_CONFIG_ID", dCrunchRow.get("UC_CONFIG_ID"));
                crunch.put("UNIQUE_CRUNCH_TYPE_ID", ucTypeId);
                crunch.put("UNIQUE_CRUNCH_BY_ID", ucById);
                crunch.put("GROUP_BY", dCrunchRow.get("GROUP_BY"));
                crunch.put("UC_TYPE_FIXED_ID", casbUCType.fixedID());
                // Maps the stored grouping id to its CasbUCBy enum to read the fixed ID that table
                // names and metadata rows use.
                crunch.put("UC_BY_FIXED_ID", CasbUCBy.getEnum(ucById).fixedID());
                crunchList.add(crunch);
            }
            crunchConfig.put("CasbUniqueCrunchConfig", crunchList);
        }

        return crunchConfig;
    }

    /**
     * Uses the default persistence; see the overload below for the behavior.
     */
    public static boolean dropTableInstance(String tablePrefix, String tableSuffix) throws Exception {
        return dropTableInstance(tablePrefix, tableSuffix, DBUtils.getPersistence());
    }

    /**
     * Deletes the metadata row first and then drops the physical table only if one named
     * prefix_suffix exists. A call for a table that was never created is harmless. Exceptions
     * whose message says the table doesn't exist, does not exist or is unknown are swallowed. Any
     * other exception is rethrown. Whenever the method returns normally it returns true.
     */
    public static boolean dropTableInstance(String tablePrefix, String tableSuffix, Persistence persistence) throws Exception {
        try {
            Criteria crit = new Criteria(Column.getColumn("CasbUniqueCrunchTable", "TABLE_PREFIX"), tablePrefix, 0);
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "TABLE_SUFFIX"), tableSuffix, 0);
            persistence.delete(crit);

            if (DBUtils.isTableExists(tablePrefix + "_" + tableSuffix)) {
                LOGGER.log(Level.INFO, "Casb - Dropping Table : {0}_{1}", new Object[]{tablePrefix, tableSuffix});
                DataAccess.dropTableInstance(tablePrefix, tableSuffix);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            if (!msg.contains("doesn't exist") && !msg.contains("does not exist") && !msg.contains("Unknown table")) {
                throw e;
            }
        }
        return true;
    }

    /**
     * The suffix joins source, fixed type, fixed grouping and time floor, so repeating a call with
     * the same arguments replaces the earlier table and its metadata row instead of adding a
     * second one. Returns the full table name built from prefix and suffix.
     */
    public static String createUniqueCrunchTable(String tablePrefix, long sourceId, Long ucTypeFixedID, Long ucByFixedId, Long from) throws Exception {
        String tableSuffix = CasbCommonUtils.mergeBy_(sourceId, ucTypeFixedID, ucByFixedId, from);
        boolean dropTableInstance = false;
        String uniqueCrunchTable = "";
        try {

            // Clearing any earlier instance first keeps createTableInstance from failing on an
            // existing table and keeps a single metadata row per suffix.
            dropTableInstance = dropTableInstance(tablePrefix, tableSuffix);

            String tableName = CasbCommonUtils.mergeBy_(tablePrefix, tableSuffix);
            DataAccess.createTableInstance(tablePrefix, tableSuffix, null);

            Row crunchTableRow = new Row("CasbUniqueCrunchTable");
            crunchTableRow.set("TABLE_PREFIX", tablePrefix);
            crunchTableRow.set("SOURCE_ID", sourceId);
            // The type and grouping columns store fixed IDs, not database ids. The lookup methods
            // below must therefore be passed fixed IDs too.
            crunchTableRow.set("UNIQUE_CRUNCH_TYPE_ID", ucTypeFixedID);
            crunchTableRow.set("UNIQUE_CRUNCH_BY_ID", ucByFixedId);
            crunchTableRow.set("TIME_FLOOR", from);
            crunchTableRow.set("TABLE_SUFFIX", tableSuffix);
            crunchTableRow.set("TABLE_NAME", tableName);
            WritableDataObject writableDataObject = new WritableDataObject();
            writableDataObject.addRow(crunchTableRow);
            DBUtils.getPersistence().add(writableDataObject);
            uniqueCrunchTable = tableName;
        } catch (Exception e) {
            // dropTableInstance returns true whenever it completes. A failure after the first drop
            // therefore removes any half-created table and metadata row before the original
            // exception is rethrown. A cleanup failure is only logged, so the caller still sees
            // the first error.
            if (dropTableInstance) {
                try {
                    dropTableInstance(tablePrefix, tableSuffix);
                } catch (Exception e1) {
                    LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e1);
                }
            }
            throw e;
        }
        return uniqueCrunchTable;
    }

    /**
     * Returns the names of every matching table except the first recordsCount in TIME_FLOOR order
     * (the sort is built with false). Because of the post-decrement, with recordsCount 2 and five
     * rows the checks see 2, 1, 0, -1, -2, so rows three to five are returned. A count of zero or
     * less returns every row, and a null count throws NullPointerException on unboxing.
     */
    public static List<String> getPurgeTables(Integer recordsCount, String tablePrefix, Long sourceId, Long ucTypeFixedID, Long ucByFixedId) throws Exception {
        List<String> tableList = new ArrayList();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("CasbUniqueCrunchTable"));
        Criteria crit = new Criteria(Column.getColumn("CasbUniqueCrunchTable", "TABLE_PREFIX"), tablePrefix, 0);
        crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "SOURCE_ID"), sourceId, 0);
        crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_TYPE_ID"), ucTypeFixedID, 0);
        crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_BY_ID"), ucByFixedId, 0);
        selectQuery.setCriteria(crit);

        SortColumn sortColumn = new SortColumn(Column.getColumn("CasbUniqueCrunchTable", "TIME_FLOOR"), false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(Column.getColumn("CasbUniqueCrunchTable", "*"));
        DataObject dObject = DBUtils.getPersistence().get(selectQuery);
        Iterator<Row> ite = dObject.getRows("CasbUniqueCrunchTable");
        while (ite.hasNext()) {
            Row crunchTableRow = ite.next();
            if (recordsCount-- <= 0) {
                tableList.add((String) crunchTableRow.get("TABLE_NAME"));
            }
        }
        return tableList;
    }

    /**
     * Only the prefix is required. Each other argument that is null is left out of the filter, so
     * passing only a prefix lists every table with that prefix. The from and to values both bound
     * TIME_FLOOR, with the comparison codes 4 and 6 giving the library's comparison for each.
     */
    public static List<String> getCrunchTables(String tablePrefix, Long sourceId, Long ucTypeFixedID, Long ucByFixedId, Long from, Long to) throws Exception {
        List<String> tableList = new ArrayList();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("CasbUniqueCrunchTable"));
        Criteria crit = new Criteria(Column.getColumn("CasbUniqueCrunchTable", "TABLE_PREFIX"), tablePrefix, 0);
        if (sourceId != null) {
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "SOURCE_ID"), sourceId, 0);

        }
        if (ucTypeFixedID != null) {
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_TYPE_ID"), ucTypeFixedID, 0);

        }
        if (ucByFixedId != null) {
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_BY_ID"), ucByFixedId, 0);
        }
        if (from != null) {
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "TIME_FLOOR"), from, 4);
        }
        if (to != null) {
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "TIME_FLOOR"), to, 6);
        }

        SortColumn sortColumn = new SortColumn(Column.getColumn("CasbUniqueCrunchTable", "TIME_FLOOR"), false);
        selectQuery.setCriteria(crit);
        selectQuery.addSortColumn(sortColumn);

        // The result keeps the TIME_FLOOR sort order of the query.
        selectQuery.addSelectColumn(Column.getColumn("CasbUniqueCrunchTable", "*"));
        DataObject dObject = DBUtils.getPersistence().get(selectQuery);
        Iterator<Row> ite = dObject.getRows("CasbUniqueCrunchTable");
        while (ite.hasNext()) {
            Row crunchTableRow = ite.next();
            tableList.add((String) crunchTableRow.get("TABLE_NAME"));
        }
        return tableList;
    }

    /**
     * Reads every config row and groups the UC_CONFIG_ID values by the fixed ID of their crunch
     * type, which is the input getcrunchRunTimeForUI needs for its per-type lookups. Types with no
     * config rows get no key.
     */
    public static Map<Long, List<Long>> getCrunchConfigPID() throws Exception {
        Map<Long, List<Long>> ucConfPIDs = new HashMap();
        DataObject dObject = DBUtils.getPersistence().get("CasbUniqueCrunchConfig", (Criteria) null);
        Iterator<Row> ite = dObject.getRows("CasbUniqueCrunchConfig");
        while (ite.hasNext()) {
            Row dCrunchRow = ite.next();
            Long ucTypeId = (Long) dCrunchRow.get("UNIQUE_CRUNCH_TYPE_ID");
            CasbUCType casbUCType = CasbUCType.getEnum(ucTypeId);

            // Creates the list the first time a fixed ID appears, so later rows of the same type
            // append to it.
            if (!ucConfPIDs.containsKey(casbUCType.fixedID())) {
                ucConfPIDs.put(casbUCType.fixedID(), new ArrayList());
            }
            List<Long> ucConfPIDList = ucConfPIDs.get(casbUCType.fixedID());
            Long ucConfPID = (Long) dCrunchRow.get("UC_CONFIG_ID");
            ucConfPIDList.add(ucConfPID);
        }
        return ucConfPIDs;
    }

    /**
     * Gives every CasbUCType a zeroed entry keyed by its fixed ID as a string. Types with no
     * config or run-time rows still appear in the UI result with min and max 0 and no conflict.
     */
    private static JSONObject getDefualtRetJsn() {
        JSONObject resultJSON = new JSONObject();
        for (CasbUCType casbUCType : CasbUCType.values()) {
            JSONObject crunchRunTimeDataJSN = new JSONObject();
            crunchRunTimeDataJSN.put("minRunTime", 0L);
            crunchRunTimeDataJSN.put("maxRunTime", 0L);
            crunchRunTimeDataJSN.put("conflict", Boolean.FALSE);
            resultJSON.put(String.valueOf(casbUCType.fixedID()), crunchRunTimeDataJSN);
        }
        return resultJSON;
    }

    /**
     * For each crunch type, finds the smallest and largest RUN_TIME stored for this source across
     * the type's config IDs. It sets conflict when they differ. Any exception is logged and the
     * JSON built so far is returned, so types not yet processed keep their defaults.
     */
    public static JSONObject getcrunchRunTimeForUI(Long sourceID) {
        JSONObject resultJSON = getDefualtRetJsn();
        try {
            Map<Long, List<Long>> crunchConfig = getCrunchConfigPID();
            for (Long ucTypeFixedID : crunchConfig.keySet()) {
                String ucTypeFixedIDSTR = String.valueOf(ucTypeFixedID);
                List<Long> pidList = crunchConfig.get(ucTypeFixedID);
                JSONObject crunchRunTimeDataJSN = resultJSON.getJSONObject(ucTypeFixedIDSTR);
                Criteria crit = new Criteria(Column.getColumn("CasbUCServerConfig", "SOURCE_ID"), sourceID, 0);
                // Matches every config ID of this type at once using the array form of the
                // criteria.
                Criteria crit1 = new Criteria(Column.getColumn("CasbUCServerConfig", "UC_CONFIG_ID"), pidList.toArray(new Long[0]), 8);
                DataObject dObject = DBUtils.getPersistence().get("CasbUCServerConfig", crit.and(crit1));
                Iterator<Row> ite = dObject.getRows("CasbUCServerConfig");
                while (ite.hasNext()) {
                    Row row = ite.next();
                    Long runTime = (Long) row.get("RUN_TIME");
                    Long minRunTime = crunchRunTimeDataJSN.getLong("minRunTime");
                    Long maxRunTime = crunchRunTimeDataJSN.getLong("maxRunTime");
                    Boolean conflict = crunchRunTimeDataJSN.getBoolean("conflict");

                    // Zero doubles as "no value yet", so the first row seeds both bounds. A stored
                    // RUN_TIME of 0 makes the next row seed them again.
                    if (minRunTime == 0L) {
                        minRunTime = runTime;
                        maxRunTime = runTime;
                    }
                    // Conflict is set whenever a row differs from the current minimum. For run
                    // times 5, 3 and 7: after 5 the bounds are 5 to 5 with no conflict, after 3
                    // the minimum becomes 3 and conflict is set, and after 7 the maximum becomes
                    // 7, giving 3, 7 and true.
                    if (runTime.longValue() != minRunTime.longValue()) {
                        conflict = Boolean.TRUE;
                        if (runTime < minRunTime) {
                            minRunTime = runTime;
                        }
                    }
                    if (runTime.longValue() != maxRunTime.longValue()) {
                        if (runTime > maxRunTime) {
                            maxRunTime = runTime;
                        }
                    }
                    // Writes the running values back after each row, because the next iteration
                    // reads its bounds from the JSON.
                    crunchRunTimeDataJSN.put("minRunTime", minRunTime);
                    crunchRunTimeDataJSN.put("maxRunTime", maxRunTime);
                    crunchRunTimeDataJSN.put("conflict", conflict);
                }
                if (crunchRunTimeDataJSN.getBoolean("conflict")) {
                    LOGGER.log(Level.INFO, "Casb - {0} getcrunchRunTimeForUI - Server {1} - UC Type Fixed ID {2} - Mismatch in crunch runtime", new Object[]{CasbUCrunchUtil.class.getSimpleName(), sourceID, ucTypeFixedID});
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - {0} getcrunchRunTimeForUI - Server {1} - {2}", new Object[]{CasbUCrunchUtil.class.getSimpleName(), sourceID, CasbCommonUtils.getExLoggerPrefixText()});
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return resultJSON;
    }

    /**
     * Returns 0 when no row exists for this config ID and source, or when the read fails with
     * DataAccessException. Callers cannot tell a stored zero from a missing row.
     */
    public static Long getRunTime(Long ucConfigId, Long sourceID) {
        Long runTime = 0L;
        try {
            Criteria crit = new Criteria(Column.getColumn("CasbUCServerConfig", "UC_CONFIG_ID"), ucConfigId, 0);
            crit = crit.and(Column.getColumn("CasbUCServerConfig", "SOURCE_ID"), sourceID, 0);
            DataObject dObject = DBUtils.getPersistence().get("CasbUCServerConfig", crit);
            if (!dObject.isEmpty()) {
                Row row = dObject.getFirstRow("CasbUCServerConfig");
                runTime = (Long) row.get("RUN_TIME");
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return runTime;
    }

    /**
     * Updates RUN_TIME on the existing row for this config ID and source, or inserts a new row
     * when none exists. Errors are logged and never thrown, so a caller gets no signal that the
     * write failed.
     */
    public static void updateRunTime(Long ucConfigId, Long sourceID, Long runTime) {
    	try {
            Criteria crit = new Criteria(Column.getColumn("CasbUCServerConfig", "UC_CONFIG_ID"), ucConfigId, 0);
            crit = crit.and(Column.getColumn("CasbUCServerConfig", "SOURCE_ID"), sourceID, 0);
            DataObject dObject = DBUtils.getPersistence().get("CasbUCServerConfig", crit);
            if (!dObject.isEmpty()) {
                Row row = dObject.getFirstRow("CasbUCServerConfig");
                row.set("RUN_TIME", runTime);
                dObject.updateRow(row);
                DBUtils.getPersistence().update(dObject);
            } else {
                Row row = new Row("CasbUCServerConfig");
                row.set("UC_CONFIG_ID", ucConfigId);
                row.set("SOURCE_ID", sourceID);
                row.set("RUN_TIME", runTime);
                // The fetched DataObject is empty in this branch and is reused to carry the new
                // row to add().
                dObject.addRow(row);
                DBUtils.getPersistence().add(dObject);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - Unable to Update Unique Crunch Runtime :: UC_CONFIG_ID : " + ucConfigId + " , SOURCE_ID : " + sourceID + ", RUN_TIME : " + runTime, e);
        }
    }

    /**
     * Returns the TABLE_NAME of the first row in TIME_FLOOR order (the sort is built with false),
     * or an empty string when no table matches. Type and grouping are always filtered, even when
     * null.
     */
    public static String getLatestUCrunchTable(String tablePrefix, Long sourceId, Long ucTypeFixedID, Long ucByFixedId) throws Exception {
        String tableName = "";
        SelectQuery selectQuery = new SelectQueryImpl(new Table("CasbUniqueCrunchTable"));
        Criteria crit = new Criteria(Column.getColumn("CasbUniqueCrunchTable", "TABLE_PREFIX"), tablePrefix, 0);
        // A null source is looked up as source 0 rather than dropped from the filter as
        // getCrunchTables does.
        if (sourceId == null) {
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "SOURCE_ID"), 0L, 0);
        } else {
            crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "SOURCE_ID"), sourceId, 0);
        }
        crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_TYPE_ID"), ucTypeFixedID, 0);
        crit = crit.and(Column.getColumn("CasbUniqueCrunchTable", "UNIQUE_CRUNCH_BY_ID"), ucByFixedId, 0);
        Column column = Column.getColumn("CasbUniqueCrunchTable", "TIME_FLOOR");
        SortColumn sortColumn = new SortColumn(column, false);

        selectQuery.addSelectColumn(Column.getColumn("CasbUniqueCrunchTable", "*"));
        selectQuery.setCriteria(crit);
        selectQuery.addSortColumn(sortColumn);

        DataObject dObject = DBUtils.getPersistence().get(selectQuery);
        if (!dObject.isEmpty()) {
            Row row = dObject.getFirstRow("CasbUniqueCrunchTable");
            tableName = (String) row.get("TABLE_NAME");
        }
        return tableName;
    }

    /**
     * Returns false when the cache has no value. Otherwise it parses the value's string form, so
     * only a value reading "true", in any case, gives true.
     */
    public static boolean getCrunchStatus() {
        Object statusObj = CacheHandler.get("CasbCrunchStatus");
        Boolean status = (statusObj == null) ? false : Boolean.parseBoolean(statusObj.toString());
        return status;
    }

    /**
     * Stores a Boolean whose string form getCrunchStatus parses back.
     */
    public static void setCrunchStatus(boolean status) {
    	 CacheHandler.put("CasbCrunchStatus", status);
    }

}
