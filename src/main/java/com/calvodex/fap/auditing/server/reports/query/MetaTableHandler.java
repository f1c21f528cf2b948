/*
 * Writes and reads a metadata table that maps a base table name to the split lookup tables holding
 * its rows, with each lookup table's time range, unique-id range and flags. addMetaTableRow
 * records one new lookup table. getTableList, getTableNames and getMetaTableList read
 * DspMetaTable, and the last two also read the backup meta table, to pick lookup tables by a
 * moment in time, a FROM/TO window, or a number of days back. getTableNames uses getCriteria for
 * the window test and getActiveTableList to append the base table and its "_0" table. Failures
 * inside the query steps are printed and swallowed, so callers get partial or empty results rather
 * than exceptions.
 */
package com.calvodex.fap.auditing.server.reports.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.dashboard.FileAuditCrunchManager;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaTableHandler {

    /**
     * Inserts one DSPMETATABLE row describing newTableName as a split of tableName, using the
     * caller's Statement. That Statement is left open; only the method's own ResultSet is closed
     * in finally.
     */
    public static void addMetaTableRow(String tableName,
            String newTableName, Statement statement) {
        ResultSet resultSet = null;
        try {
            String selectQuery = null;

            // Tables whose name starts with "fapfileinfo", in any letter case, take their time
            // range from REPORT_GENERATION_ID; all other tables take it from TIME_GENERATED.
            if (tableName.toLowerCase().startsWith("fapfileinfo")) {

                selectQuery = "SELECT MIN(REPORT_GENERATION_ID) AS START_TIME,  MAX(REPORT_GENERATION_ID) AS END_TIME, MIN(UNIQUE_ID) AS START_INDEX, MAX(UNIQUE_ID) AS END_INDEX FROM " + newTableName;

            } else {

                selectQuery = "SELECT MIN(TIME_GENERATED) AS START_TIME, MAX(TIME_GENERATED) AS END_TIME, MIN(UNIQUE_ID) AS START_INDEX, MAX(UNIQUE_ID) AS END_INDEX FROM " + newTableName;

            }
            resultSet = QueryUtil.executeQuery("Get Start End Values", statement, selectQuery);

            Long startTime = 0L;
            Long endTime = 0L;
            Long startIndex = 0L;
            Long endIndex = 0L;

            // The aggregate query yields a single row. JDBC getLong returns 0 for the SQL NULLs an
            // empty table produces, so an empty newTableName is recorded with all four values 0.
            while (resultSet.next()) {
                startTime = resultSet.getLong("START_TIME");
                endTime = resultSet.getLong("END_TIME");
                startIndex = resultSet.getLong("START_INDEX");
                endIndex = resultSet.getLong("END_INDEX");
            }

            boolean containsIndexZero = false;
            // Flags names containing "_0_": "Events_0_3" gives true, while "Events_3" gives false.
            if ((newTableName != null) && (newTableName.contains("_0_"))) {
                containsIndexZero = true;
            }

            // Values are positional, so they must follow DSPMETATABLE's column order: table name,
            // start time, end time, start index, end index, lookup name, the status 'SUCCESS', the
            // zero flag and a final true. Names are spliced into the SQL between quotes.
            String insertQuery = "INSERT INTO DSPMETATABLE values('" + tableName + "'" + "," + startTime + "," + endTime + "," + startIndex + "," + endIndex + ",'" + newTableName + "'" + ", 'SUCCESS', " + containsIndexZero + "," + true + ")";

            statement.executeUpdate(insertQuery);
            // Only after the insert succeeds are names containing "FapAuditReport_" queued with
            // FileAuditCrunchManager. This check is case-sensitive, unlike the prefix check above.
            if (tableName.contains("FapAuditReport_")) {
                FileAuditCrunchManager.getInstance().addMetaTableForProcessing(newTableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }

    /**
     * Returns baseTableName first, followed by each lookup table whose START_TIME and END_TIME
     * satisfy the two comparisons against time. If the lookup fails, only the base name is
     * returned. The Criteria is built outside the try, so exceptions from building it reach the
     * caller.
     */
    public static ArrayList<String> getTableList(String baseTableName, long time) {
        ArrayList<String> tableList = new ArrayList<String>();
        tableList.add(baseTableName);

        Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "START_TIME"), time, 6);
        criteria = criteria.and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), time, 4));
        criteria = criteria.and(new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), baseTableName, 0));
        DataObject dataObject = null;
        try {
            dataObject = CommonUtil.getPersistence().get("DspMetaTable", criteria);
            Iterator rowIterator = dataObject.getRows("DspMetaTable");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                tableList.add((String) row.get("LOOKUP_TABLENAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tableList;
    }

    /**
     * Matches placeholders of the form ${TABLE:name}. group() returns the whole placeholder, which
     * is why the prefix and the closing brace are stripped below.
     */
    private static Pattern tableNamePattern = Pattern.compile("\\$\\{TABLE:([^\\}]*)\\}");

    /**
     * For each ${TABLE:...} placeholder in constructedSQL, adds one String[] to the result. The
     * array lists that name's lookup tables from both meta tables that fall in the FROM/TO window,
     * then the name itself and, if active, its "_0" table. A null or empty map yields an empty
     * list. One connection serves every query and is closed in finally.
     */
    public static ArrayList getTableNames(String constructedSQL, HashMap inputParamsMap) {
        Connection connection = null;
        DataSet dataSet = null;
        DataSet dataSet2 = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        ArrayList tableList = new ArrayList<String>();
        String[] tableNameList = null;
        try {

            connection = relAPI.getConnection();
            if (inputParamsMap != null && !inputParamsMap.isEmpty()) {
                String from = (String) inputParamsMap.get("FROM");
                String to = (String) inputParamsMap.get("TO");

                Matcher match = tableNamePattern.matcher(constructedSQL);
                String tableName = "";
                String tmpTableName = null;
                while (match.find()) {
                    String matchStr = match.group();
                    tableName = matchStr.replace("${TABLE:", "");
                    tableName = tableName.replace("}", "");
                    // Only a repeat of the immediately preceding name is skipped: "${TABLE:A}
                    // ${TABLE:B} ${TABLE:A}" still produces three arrays.
                    if (tmpTableName != null) {
                        if (tableName.equalsIgnoreCase(tmpTableName)) {
                            continue;
                        }
                    }
                    tmpTableName = tableName;
                    ArrayList<String> subTableList = new ArrayList();
                    String compareTableName = "DspMetaTable";
                    SelectQuery stquery = new SelectQueryImpl(Table.getTable(compareTableName));
                    Criteria crit = new Criteria(Column.getColumn(compareTableName, "TABLE_NAME"), tableName, 0);
                    // Matches both the base name and its "_0" form, limited to rows with
                    // ACTIVE_TABLE true. The backup query built below instead requires
                    // IS_REGENERATE_DATA true.
                    crit = crit.or(new Criteria(Column.getColumn(compareTableName, "TABLE_NAME"), tableName + "_0", 0));
                    crit = crit.and(new Criteria(Column.getColumn(compareTableName, "ACTIVE_TABLE"), true, 0));

                    String compareTableName1 = "DSPBACKUPMETATABLE";
                    SelectQuery stquery1 = new SelectQueryImpl(Table.getTable(compareTableName1));
                    Criteria crit1 = new Criteria(Column.getColumn(compareTableName1, "TABLE_NAME"), tableName, 0);
                    crit1 = crit1.or(new Criteria(Column.getColumn(compareTableName1, "TABLE_NAME"), tableName + "_0", 0));
                    crit1 = crit1.and(new Criteria(Column.getColumn(compareTableName1, "IS_REGENERATE_DATA"), true, 0));

                    // Unless both FROM and TO are non-empty, neither meta table is queried, so the
                    // array holds only what getActiveTableList adds.
                    if ((from != null) && !from.equals("") && (to != null) && !to.equals("")) {

                        crit = getCriteria(crit, compareTableName, from, to);
                        crit1 = getCriteria(crit1, compareTableName1, from, to);

                        stquery.setCriteria(crit);
                        stquery.addSelectColumn(Column.getColumn(compareTableName, "TABLE_NAME"));
                        stquery.addSelectColumn(Column.getColumn(compareTableName, "LOOKUP_TABLENAME"));
                        stquery.addSortColumn(new SortColumn(Column.getColumn(compareTableName, "END_TIME"), false));

                        stquery1.setCriteria(crit1);
                        stquery1.addSelectColumn(Column.getColumn(compareTableName1, "TABLE_NAME"));
                        stquery1.addSelectColumn(Column.getColumn(compareTableName1, "LOOKUP_TABLENAME"));
                        stquery1.addSortColumn(new SortColumn(Column.getColumn(compareTableName1, "END_TIME"), false));

                        // Active-table lookups are added to subTableList before backup-table
                        // lookups, each group in its query's END_TIME sort order.
                        dataSet = relAPI.executeQuery(stquery, connection);
                        while (dataSet.next()) {
                            String lookUpTableName = dataSet.getString("LOOKUP_TABLENAME");
                            subTableList.add(lookUpTableName);
                        }
                        dataSet2 = relAPI.executeQuery(stquery1, connection);
                        while (dataSet2.next()) {
                            String lookUpTableName = dataSet2.getString("LOOKUP_TABLENAME");
                            subTableList.add(lookUpTableName);

                        }
                    }

                    // getActiveTableList appends to and returns the same subTableList, so
                    // list.size() matches the loop below. For example, two lookup rows plus an
                    // active _0 table give an array of four: the two lookups, the base name, then
                    // name_0.
                    ArrayList<String> list = getActiveTableList(tableName, subTableList);
                    int count = 0;
                    tableNameList = new String[list.size()];
                    for (String object : subTableList) {
                        tableNameList[count] = object;
                        count++;
                    }
                    tableList.add(tableNameList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (dataSet2 != null) {
                    dataSet2.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return tableList;
    }

    /**
     * Changes and returns the passed list rather than building a new one: it appends tableName,
     * then tableName + "_0" when DspMetaTable has an active row under that name. A null list
     * throws inside the try; the exception is printed and null is returned.
     */
    public static ArrayList<String> getActiveTableList(String tableName, ArrayList<String> list) {
        ArrayList<String> tableList = list;
        try {
            tableList.add(tableName);
            Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName + "_0", 0);
            crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "ACTIVE_TABLE"), true, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("DspMetaTable", crit);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DspMetaTable");
                if (row != null) {
                    tableList.add(tableName + "_0");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tableList;
    }

    /**
     * ANDs onto crit an OR of four START_TIME/END_TIME comparison pairs against from and to, so a
     * meta row is kept when any one pair holds. The from and to bounds are passed as strings. If
     * building fails, crit is returned unchanged.
     */
    public static Criteria getCriteria(Criteria crit, String comparetableName, String from, String to) {
        try {
            //first condn
            Criteria criteria1 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), from, 4);
            criteria1 = criteria1.and(new Criteria(Column.getColumn(comparetableName, "START_TIME"), to, 6));
            //second condn
            Criteria criteria2 = new Criteria(Column.getColumn(comparetableName, "END_TIME"), from, 4);
            criteria2 = criteria2.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), to, 6));
            //3rd condn where start_date <= from && end_date >= from
            Criteria criteria4 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), from, 6);
            criteria4 = criteria4.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), from, 4));
            //4th condn where start_date >= to && end_date <= to
            Criteria criteria5 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), to, 4);
            criteria5 = criteria5.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), to, 6));
            Criteria criteria6 = criteria1.or(criteria2).or(criteria4).or(criteria5);
            crit = crit.and(criteria6);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return crit;
    }

    /**
     * Collects LOOKUP_TABLENAME values from DspMetaTable, then from DspBackUpMetaTable, where
     * END_TIME compares against a cutoff `days` back and against 0. Backup rows must also have
     * IS_REGENERATE_DATA true. A null days fails on unboxing inside the try and yields an empty
     * list.
     */
    public static List<String> getMetaTableList(Integer days) {
        List<String> tableNameList = new ArrayList();
        try {
            String[] metaTableList = {"DspMetaTable", "DspBackUpMetaTable"};
            // The cutoff is in epoch seconds: days = 7 gives 604800, so fromTime is the current
            // second minus 604800.
            Long timePeriod = days * 86400L;
            Long fromTime = ((System.currentTimeMillis() / 1000) - timePeriod);

            for (String tableName : metaTableList) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Criteria crit = new Criteria(Column.getColumn(tableName, "END_TIME"), fromTime, 7);
                crit = crit.and(new Criteria(Column.getColumn(tableName, "END_TIME"), 0, 5));
                if (tableName.equalsIgnoreCase("DspBackUpMetaTable")) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_REGENERATE_DATA"), true, 0));
                }
                selectQuery.setCriteria(crit);
                selectQuery.addSelectColumn(Column.getColumn(tableName, "TABLE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "LOOKUP_TABLENAME"));
                // If the backup table's query fails, rows already read from DspMetaTable stay in
                // the returned list.
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator iterator = dataObject.getRows(tableName);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String lookupTableName = (String) row.get("LOOKUP_TABLENAME");
                    tableNameList.add(lookupTableName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tableNameList;
    }
}
