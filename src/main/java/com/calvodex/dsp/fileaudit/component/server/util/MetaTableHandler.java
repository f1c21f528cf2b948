/*
 * Records and looks up split-off data tables through meta tables that map a base table name to
 * lookup table names, together with their time and unique-ID ranges. addMetaTableRow writes one
 * audmetatable row for a table that MoveRecreateTableHandler has renamed. The getters query
 * AUDMetaTable, DspMetaTable or AUDBackUpMetaTable through the persistence layer and return lookup
 * table names. Most lookup errors are printed and an empty or partial list is returned;
 * getTableNames instead lets DataAccessException reach its caller.
 */
package com.calvodex.dsp.fileaudit.component.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class MetaTableHandler {

    private static Pattern tableNamePattern = Pattern.compile("\\$\\{TABLE:([^\\}]*)\\}");

    /**
     * Reads the minimum and maximum TIME_GENERATED and UNIQUE_ID of newTableName and inserts them
     * as one audmetatable row, along with both names and a SUCCESS status. The caller owns
     * statement, and it is not closed here; only the result set is. Any error is printed and
     * swallowed, so the caller cannot tell whether the row was written.
     */
    public static void addMetaTableRow(String tableName, String newTableName, Statement statement) {
        ResultSet resultSet = null;
        try {
            String selectQuery = "SELECT MIN(TIME_GENERATED) AS START_TIME, MAX(TIME_GENERATED) AS END_TIME, MIN(UNIQUE_ID) AS START_INDEX, MAX(UNIQUE_ID) AS END_INDEX FROM " + newTableName;

            resultSet = QueryUtil.executeQuery("Get Start End Values", statement, selectQuery);
            
            // These stay 0 if no row comes back. For an empty table MIN and MAX return SQL NULL,
            // which getLong reads as 0, so the recorded range is 0 to 0.
            Long startTime = 0L, endTime = 0L, startIndex = 0L, endIndex = 0L;
            
            while (resultSet.next()) {
                startTime = resultSet.getLong("START_TIME");
                endTime = resultSet.getLong("END_TIME");
                startIndex = resultSet.getLong("START_INDEX");
                endIndex = resultSet.getLong("END_INDEX");
            }
            
            // b is true only when the new name contains "_0_". For example, "EVENTS_0_1" gives
            // true and "EVENTS_1700" gives false.
            boolean b = false;
            if (newTableName != null && newTableName.contains("_0_")) {
                b = true;
            }
            // Values are concatenated in positional order with no column list, so they must match
            // audmetatable's column order. The two names are quoted, and the booleans are written
            // as the literals true or false.
            String insertQuery = "INSERT INTO " + "audmetatable" + " values('" + tableName + "'," + startTime + "," + endTime + "," + startIndex + "," + endIndex + ",'" + newTableName + "', 'SUCCESS', " + b + "," + true + ")";
            statement.executeUpdate(insertQuery);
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
     * The base name is always first in the result. It is followed by the LOOKUP_TABLENAME of each
     * AUDMetaTable row for baseTableName whose START_TIME and END_TIME pass comparator codes 6 and
     * 4 against time. If the lookup fails, the list holds only the base name.
     */
    public static ArrayList<String> getTableList(String baseTableName, long time) {
        ArrayList<String> tableList = new ArrayList<String>();
        tableList.add(baseTableName);
        Criteria criteria = new Criteria(Column.getColumn("AUDMetaTable", "START_TIME"), time, 6);
        criteria = criteria.and(new Criteria(Column.getColumn("AUDMetaTable", "END_TIME"), time, 4));
        criteria = criteria.and(new Criteria(Column.getColumn("AUDMetaTable", "TABLE_NAME"), baseTableName, 0));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("AUDMetaTable", criteria);
            Iterator rowIterator = dataObject.getRows("AUDMetaTable");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                tableList.add((String) row.get("LOOKUP_TABLENAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }//end catch
        return tableList;
    }

    /**
     * Unlike getTableList, this queries DspMetaTable and leaves tableName out of the result. It
     * applies code 4 to START_TIME and code 6 to END_TIME, against separate start and end values.
     * DataAccessException is thrown to the caller, and a table with no matching rows yields an
     * empty list.
     */
    public static ArrayList getTableNames(String tableName, Long startTime, Long endTime) throws DataAccessException {
        ArrayList<String> tableList = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0);
        criteria = criteria.and(Column.getColumn("DspMetaTable", "START_TIME"), startTime, 4);
        criteria = criteria.and(Column.getColumn("DspMetaTable", "END_TIME"), endTime, 6);
        DataObject dObj = CommonUtil.getPersistence().get("DspMetaTable", criteria);
        if (!dObj.isEmpty()) {
            Iterator<Row> rows = dObj.getRows("DspMetaTable");
            while (rows.hasNext()) {
                Row row = rows.next();
                tableList.add(row.getString("LOOKUP_TABLENAME"));
            }
        }//end if
        return tableList;
    }

    /**
     * Returns the very list instance passed in, not a copy, so any change made through either
     * reference is seen by both.
     */
    public static ArrayList<String> getActiveTableList(String tableName, ArrayList<String> list) {
        ArrayList<String> tableList = list;
        return tableList;
    }

    /**
     * Builds four two-condition criteria on comparetableName, ORs them together and ANDs the
     * result onto crit. from and to are passed as Objects, so they are compared as the given
     * strings. If crit is null, the and call throws; the error is caught and printed, and crit is
     * returned as it was.
     */
    public static Criteria getCriteria(Criteria crit, String comparetableName, String from, String to) {
        try {
            // Adds conditions matching tables whose START_TIME/END_TIME range touches the given from/to bounds
            Criteria criteria1 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), (Object) from, 4);
            criteria1 = criteria1.and(new Criteria(Column.getColumn(comparetableName, "START_TIME"), (Object) to, 6));
            Criteria criteria2 = new Criteria(Column.getColumn(comparetableName, "END_TIME"), (Object) from, 4);
            criteria2 = criteria2.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), (Object) to, 6));
            Criteria criteria4 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), (Object) from, 6);
            criteria4 = criteria4.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), (Object) from, 4));
            Criteria criteria5 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), (Object) to, 4);
            criteria5 = criteria5.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), (Object) to, 6));
            // A row matches when any one pair holds. criteria1 tests START_TIME against both
            // bounds and criteria2 tests END_TIME against both. criteria4 tests both columns
            // against from alone, and criteria5 tests both against to alone.
            Criteria criteria6 = criteria1.or(criteria2).or(criteria4).or(criteria5);
            crit = crit.and(criteria6);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return crit;

    }
    /**
     * To get the metatable which is unloaded as well as the one which is
     * yet to be unloaded
     * @param days number of days before now that a table's END_TIME must precede
     * @return the metatable which is either unloaded / which to be unloaded
     */
     public static List<String> getMetaTableList(Integer days) {
        List<String> tableNameList = new ArrayList<String>();
        try{
          
            String[] metaTableList = {"AUDMetaTable", "AUDBackUpMetaTable"};
            // days is turned into seconds and subtracted from the current epoch time in seconds.
            // For example, 7 days gives 7 * 86400 = 604800 seconds back from now. A null days
            // fails on unboxing, and the catch then returns an empty list.
            Long timePeriod=days *(24*3600L) ;
            Long fromTime = System.currentTimeMillis() / 1000L - timePeriod;
            for(String tableName:metaTableList){
               SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Criteria crit = new Criteria(Column.getColumn(tableName, "END_TIME"), fromTime, 7);
                // Both tables require this extra END_TIME condition with 0 and code 5. Only the
                // backup table also requires IS_REGENERATE_DATA to be true.
                crit = crit.and(new Criteria(Column.getColumn(tableName, "END_TIME"), 0, 5));
                if(tableName.equalsIgnoreCase("AUDBackUpMetaTable")){
                    crit= crit.and(new Criteria(Column.getColumn(tableName, "IS_REGENERATE_DATA"), true, 0));
                }
                selectQuery.setCriteria(crit);
                selectQuery.addSelectColumn(Column.getColumn(tableName, "TABLE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "LOOKUP_TABLENAME"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                // Lookup names from both tables go into one list, AUDMetaTable rows first. If the
                // second query fails, the names already collected from the first are still
                // returned.
                for (Iterator iterator = dataObject.getRows(tableName); iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    String lookupTableName = (String) row.get("LOOKUP_TABLENAME");
                    tableNameList.add(lookupTableName);
                }
             }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        return tableNameList;
     }
}
