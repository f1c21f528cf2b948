/*
 * Static helpers over the persistence layer and RelationalAPI for reading, counting, converting
 * and writing table rows. Most readers go through getDataObject, which picks a Persistence by the
 * first SSPPersistenceBean argument (Lite when none is given), and then turn the Rows into JSON,
 * Properties or lists. The write helpers (constructDataObject, addDataObject, updateDataObject,
 * delete) default to Default and reject Cached. addOrUpdate merges incoming Rows into the stored
 * ones per table, keeping the latest logon time, and replaces relational table rows outright. Most
 * methods log failures and return null, false, -1 or an empty result instead of throwing.
 */
package com.calvodex.adssp.server.db.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {

    public static final int DELETE_BATCH_SIZE = 200;
    
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    /**
     * Character code compared against the last char of a query in getMickeyReadOnlyQuery; 59 is
     * ';'.
     */
    public static final int SEMICOLON = 59;

    private static final Pattern JTDS_PATTERN = Pattern.compile("jdbc:jtds:sqlserver://([^:/]+)(?::([0-9]+))?;");
    /**
     * Same capture for URLs without "jtds"; parseMsSqlConnectionUrl picks between the two
     * patterns.
     */
    private static final Pattern JDBC_PATTERN = Pattern.compile("jdbc:sqlserver://([^:/]+)(?::([0-9]+))?;");
    
    /**
     * Returns the DBSync persistence only when the first flag is passed and true; no argument or
     * false gives Default, and extra flags are ignored.
     */
    public static Persistence getPersistence(boolean... dbsync) {
        if(dbsync.length>0 && dbsync[0]) {
            return (Persistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.DBSync);
        }
        return (Persistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.Default);
    }

    /**
     * getDataObject uses this read-only persistence for the Cached type.
     */
    public static ReadOnlyPersistence getCachedPersistence() {
        return (ReadOnlyPersistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.Cached);
    }

    /**
     * getDataObject uses this persistence when no type argument is given.
     */
    public static Persistence getPersistenceLite() {
        return (Persistence) PersistenceFactory.getPersistence(PersistenceFactory.SSPPersistenceBean.Lite);
    }

    /**
     * Opens a fresh connection only to test it and hands it to CommonUtil.closeResources in
     * finally; any failure to get one, or a closed one, gives false.
     */
    public static boolean isDBConnectionAlive() {
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            return !connection.isClosed();
        } catch (Exception exp) {
            return false;
        } finally {
            CommonUtil.closeResources(connection);
        }
    }

    /**
     * Closes the DataSet before its connection; a failure on the first is logged and the
     * connection is still closed. Either argument may be null.
     */
    public static void closeQuietly(Connection conn,DataSet dataSet){
        if(dataSet!=null){
            try{
                dataSet.close();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE," :: Exception in closeQuietly :: "+e.getMessage(),e);
            }
        }
        if(conn!=null){
            try{
                conn.close();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE," :: Exception in closeQuietly :: "+e.getMessage(),e);
            }
        }
    }
    
    /**
     * Same as above for a ResultSet: result set first, then the connection, each in its own try.
     */
    public static void closeQuietly(Connection conn,ResultSet resultSet){
        if(resultSet!=null){
            try{
                resultSet.close();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE," :: Exception in closeQuietly :: "+e.getMessage(),e);
            }
        }
        if(conn!=null){
            try{
                conn.close();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE," :: Exception in closeQuietly :: "+e.getMessage(),e);
            }
        }
    }
    
    /**
     * Closes in reverse order of opening: result set, statement, then connection, each in its own
     * try so one failure does not skip the rest.
     */
    public static void closeQuietly(Connection conn,ResultSet resultSet,Statement stmt){
        if(resultSet!=null){
            try{
                resultSet.close();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE," :: Exception in closeQuietly :: "+e.getMessage(),e);
            }
        }
        if(stmt!=null){
            try{
                stmt.close();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE," :: Exception in closeQuietly :: "+e.getMessage(),e);
            }
        }
        if(conn!=null){
            try{
                conn.close();
            }catch(Exception e){
                LOGGER.log(Level.SEVERE," :: Exception in closeQuietly :: "+e.getMessage(),e);
            }
        }
    }
    
    /**
     * Appends count(*) to the caller's query, so sq itself is changed and a second call adds a
     * second count column. The value is read from column 1, which is the count only when sq had no
     * select columns of its own; with several result rows the last one wins. Null comes back when
     * no row is returned or on any error.
     */
    public static Integer getCount(SelectQuery sq) {
        Connection connection = null;
        DataSet dataSet = null;
        Integer ret = null;
        try{
            Column countColumn = new Column(null, "*");
            sq.addSelectColumn(countColumn.count());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                ret = (Integer) dataSet.getValue(1);
            }
        }catch(Exception e) {
           LOGGER.log(Level.SEVERE," :: Exception in getCount :: "+e.getMessage(),e);
        }finally{
           closeQuietly(connection,dataSet);
        }
        return ret;
    }

    /**
     * True when the StartDBServer setting equals "true" ignoring case. An exception while reading
     * it also gives true, not false.
     */
    public static boolean isBundledDB() {
        try {
            String builtInDb = PersistenceInitializer.getConfigurationValue("StartDBServer");
            boolean isBuiltInDb = builtInDb != null && builtInDb.equalsIgnoreCase("true");
            if (isBuiltInDb) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in isBundledDB :: "+ex.getMessage(),ex);
        }
        return true;
    }
    
    /**
     * Also needs DBName to equal postgres ignoring case. A null DBName makes equalsIgnoreCase
     * throw inside the try, which lands in the catch and gives true like any other exception.
     */
    public static boolean isBundledPostgresDB() {
        try {
            String builtInDb = PersistenceInitializer.getConfigurationValue("StartDBServer");
            boolean isBuiltInDb = builtInDb != null && builtInDb.equalsIgnoreCase("true") && PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("postgres");
            if (isBuiltInDb) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in isBundledDB :: "+ex.getMessage(),ex);
        }
        return true;
    }
    /**
     * Compares the DBName setting to MSSQL ignoring case; there is no try here, so a null setting
     * throws to the caller.
     */
    public static boolean isMSSQL(){
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        return dbName.equalsIgnoreCase("MSSQL");
    }
    /**
     * Asks the live connection's metadata, not the configuration: true only for product name MySQL
     * with major version below 5, so 4 gives true and 5 gives false. Errors give false.
     */
    public static boolean isMySQL4() {
        Connection connection = null;
        boolean isMySQL4 = false;
        try{
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            DatabaseMetaData dbm = connection.getMetaData();
            int dbVersion = dbm.getDatabaseMajorVersion();
            String dbName = dbm.getDatabaseProductName();
            LOGGER.log(Level.INFO,"DB NAME : VERSION :::::::::::::::: " + dbName + ":" + dbVersion);
            if( ( "MySQL".equalsIgnoreCase(dbName) ) && (dbVersion < 5) ) {
                isMySQL4 = true;
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE," :: Exception in isMySQL4 :: "+e.getMessage(),e);
        } finally {
            // The null cast selects the DataSet overload, so only the connection is closed.
            closeQuietly(connection, (DataSet)null);
        }
        return isMySQL4;
    }
    /**
     * Prefixes '_' when the name starts with a digit and DBName is not mysql: "9users" becomes
     * "_9users", while on mysql it stays "9users". On any error the name comes back as given.
     */
    public static String getValidDBObjectName(String name) {
        try {
            if (Character.isDigit(name.charAt(0))) {
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                if (!dbServerName.equalsIgnoreCase("mysql")) {
                    name = new StringBuilder("_").append(name).toString();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in getValidDBObjectName :: "+e.getMessage(),e);
        }
        return name;
    }
    /**
     * False both when no row matches and on any error, so a failed lookup reads as absence.
     */
    public static boolean isRowExist(String tableName, Criteria criteria,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            DataObject dataObject = getDataObject(tableName, criteria, persistenceType);
            return !dataObject.isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in isRowExist :: "+e.getMessage(),e);
        }
        return false;
    }
    /**
     * Builds one criteria from parallel arrays: entry i uses columnNames[i], columnValues[i] and
     * comparators[i], and isAnd[i-1] joins it to everything built so far. The fold runs left to
     * right, so columns A, B, C with isAnd {true, false} give (A and B) or C. isAnd needs at least
     * columnNames.length - 1 entries.
     */
    public static boolean isRowExist(String[] columnNames, Object[] columnValues, int[] comparators, boolean[] isAnd, String tableName,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, columnNames[0]), columnValues[0], comparators[0]);
            for (int fwdIndex = 1; fwdIndex < columnNames.length; fwdIndex++) {
                Criteria criteriaToBeMerged = new Criteria(Column.getColumn(tableName, columnNames[fwdIndex]), columnValues[fwdIndex], comparators[fwdIndex]);
                crit = isAnd[fwdIndex - 1] ? crit.and(criteriaToBeMerged) : crit.or(criteriaToBeMerged);
            }
            return DBUtil.isRowExist(tableName, crit,persistenceType);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in isRowExist :: "+e.getMessage(),e);
        }
        return false;
    }
    /**
     * Null when getDataObject returns null or throws; otherwise one entry per row of tableName in
     * iteration order. A row whose columns are all null converts to null in getRowAsJSON.
     */
    public static JSONArray getTableData(String tableName, Criteria givenCriteria,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        JSONArray datasJSONArray = null;
        try {
            DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
            if (dataObject == null) {
                return datasJSONArray;
            }
            datasJSONArray = new JSONArray();
            Iterator rowIterator = dataObject.getRows(tableName);
            while (rowIterator.hasNext()) {
                Row eachRow = (Row) rowIterator.next();
                datasJSONArray.put(getRowAsJSON(eachRow));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getTableData :: "+ex.getMessage(),ex);
        }
        return datasJSONArray;
    }

    /**
     * Same as the overload above, but only the listed columns are copied from each row.
     */
    public static JSONArray getTableData(String tableName, Criteria givenCriteria, List columns,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        JSONArray datasJSONArray = null;
        try {
            DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
            if (dataObject == null) {
                return datasJSONArray;
            }
            datasJSONArray = new JSONArray();
            Iterator rowIterator = dataObject.getRows(tableName);
            while (rowIterator.hasNext()) {
                Row eachRow = (Row) rowIterator.next();
                datasJSONArray.put(getRowAsJSON(eachRow, columns));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getTableData :: "+ex.getMessage(),ex);
        }
        return datasJSONArray;
    }
    /**
     * Turns each row into Properties of column name to value.toString(), leaving null columns out
     * because Properties rejects null values. An error part way keeps the rows already added to
     * the list.
     */
    public static ArrayList getTableData(DataObject obj, String tableName) {
        ArrayList list = new ArrayList();
        try {
            Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                final List columnNames = r.getColumns();
                for(int i=0;i<columnNames.size();i++){
                    String columnName = (String)columnNames.get(i);
                    if(r.get(columnName)!=null){
                        p.put(columnName,r.get(columnName).toString());
                    }
                }
                list.add(p);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in getTableData :: "+e.getMessage(),e);
        }
        return list;
    }
    /**
     * Unlike the overload above, values are stored as the raw objects, not strings, so
     * Properties.getProperty returns null for non-String values and callers must use get. Names
     * whose value is null in a row are skipped.
     */
    public static ArrayList getTableData(DataObject obj, String tableName, String[] colArray) {
        ArrayList list = new ArrayList();
        try {
            Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Properties p = new Properties();
                for (String s : colArray) {
                    if (r.get(s) != null) {
                        p.put(s, r.get(s));
                    }
                }
                list.add(p);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in getTableData :: "+e.getMessage(),e);
        }
        return list;
    }

    /**
     * Passes a null criteria to the overload below with no persistence type, so the read goes
     * through Lite.
     */
    public static int getRowsCount(String tableName) {
        return getRowsCount(tableName, null);
    }

    /**
     * An empty result gives -1 rather than 0, the same value as an error; otherwise the count is
     * the number of tableName rows in the fetched DataObject.
     */
    public static int getRowsCount(String tableName, Criteria crit, PersistenceFactory.SSPPersistenceBean... persistenceType){
        try {
            DataObject dataObj = getDataObject(tableName, crit,persistenceType);
            if (dataObj.isEmpty()) {
                return -1;
            }
            return dataObj.size(tableName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in getRowsCount :: "+e.getMessage(),e);
        }
        return -1;
    }
    /**
     * Converts only the first matching row; null for a null DataObject, a row whose columns are
     * all null, or any error.
     */
    public static JSONObject getRowData(String tableName, Criteria givenCriteria,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
            if (dataObject == null) {
                return null;
            }
            Row row = dataObject.getFirstRow(tableName);
            return getRowAsJSON(row);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getRowData :: "+ex.getMessage(),ex);
        }
        return null;
    }

    /**
     * Copies every column of the first row into responseJSON, overwriting keys already there;
     * org.json put with a null value removes the key, so null columns end up absent. An error part
     * way leaves responseJSON partly filled.
     */
    public static void getRowData(DataObject dataObject, String tableName, JSONObject responseJSON) {
        try {
            Row firstRow = dataObject.getFirstRow(tableName);
            Iterator columnIterator = firstRow.getColumns().iterator();
            while (columnIterator.hasNext()) {
                String columnKey = (String) columnIterator.next();
                responseJSON.put(columnKey, firstRow.get(columnKey));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getRowData :: "+ex.getMessage(),ex);
        }
    }

    /**
     * Null values are skipped because Properties, being a Hashtable, throws on a null value.
     */
    public static void getRowData(DataObject dataObject, String tableName, Properties responseProps) {
        try {
            Row firstRow = dataObject.getFirstRow(tableName);
            Iterator columnIterator = firstRow.getColumns().iterator();
            while (columnIterator.hasNext()) {
                String columnKey = (String) columnIterator.next();
                if (firstRow.get(columnKey) != null) {
                    responseProps.put(columnKey, firstRow.get(columnKey));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getRowData :: "+ex.getMessage(),ex);
        }
    }

    /**
     * Returns null rather than an empty object when no listed column has a non-null value.
     */
    public static JSONObject getRowAsJSON(Row row, List columns) {
        JSONObject jsonObject = new JSONObject();
        getRowAsJSON(row, jsonObject, columns);
        if (jsonObject != null && jsonObject.length() > 0) {
            return jsonObject;
        }
        return null;
    }

    /**
     * Same as above over all of the row's columns.
     */
    public static JSONObject getRowAsJSON(Row row) {
        JSONObject jsonObject = new JSONObject();
        getRowAsJSON(row, jsonObject);
        if (jsonObject != null && jsonObject.length() > 0) {
            return jsonObject;
        }
        return null;
    }

    /**
     * Uses the row's own column list as the set of columns to copy.
     */
    public static void getRowAsJSON(Row row, JSONObject jsonObject) {
        try {
            List rowColumns = row.getColumns();
            getRowAsJSON(row, jsonObject, rowColumns);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getRowAsJSON :: "+ex.getMessage(),ex);
        }
    }

    /**
     * put replaces a key already in jsonObject, and putting a null value removes it, so a null
     * column also clears any earlier value of that key. The first failing column ends the loop;
     * columns copied before it stay.
     */
    public static void getRowAsJSON(Row row, JSONObject jsonObject, List rowColumns) {
        try {
            Iterator columnItertaor = rowColumns.iterator();
            while (columnItertaor.hasNext()) {
                String columnName = (String) columnItertaor.next();
                jsonObject.put(columnName, row.get(columnName));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getRowAsJSON :: "+ex.getMessage(),ex);
        }
    }

    /**
     * Only fills keys jsonObject does not have yet, so when several rows are merged into one
     * object the first non-null value of each column wins. A null column is not stored, so a later
     * row can still fill that key.
     */
    public static void getRowAsJSONSupressOverwrite(Row row, JSONObject jsonObject, List rowColumns) {
        try {
            Iterator columnItertaor = rowColumns.iterator();
            while (columnItertaor.hasNext()) {
                String columnName = (String) columnItertaor.next();
                if (!jsonObject.has(columnName)) {
                    jsonObject.put(columnName, row.get(columnName));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getRowAsJSONSupressOverwrite :: "+ex.getMessage(),ex);
        }
    }
    /**
     * Pairs values and columns by index, so it relies on getValues and getColumns listing in the
     * same order. Keys are upper-cased and null values skipped; a row of only nulls gives null. A
     * failing put is logged and the loop goes on.
     */
    public static JSONObject getAsJSON(Row row){
        JSONObject json=new JSONObject();
        List<Object> values=row.getValues();
        List<String> columns=row.getColumns();
        for(int i=0;i<values.size();i++){
            if(values.get(i)!=null){
                try{
                    json.put(columns.get(i).toUpperCase(), values.get(i));
                }catch(JSONException ex){
                    LOGGER.log(Level.SEVERE," :: Exception in getAsJSON :: "+ex.getMessage(),ex);
                }
            }
        }
        return json.length()==0?null:json;
    }
    /**
     * Passes a null criteria and no persistence type, so the read goes through Lite.
     */
    public static List<Object> getColumnValues(String tableName, String columnName) {
        return getColumnValues(tableName, columnName, null);
    }
    /**
     * Null when nothing matches or on error; otherwise one entry per row in iteration order, with
     * null entries where the column is null.
     */
    public static List<Object> getColumnValues(String tableName, String columnName, Criteria givenCriteria,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
            if (dataObject.isEmpty()) {
                return null;
            }
            Iterator eachRow = dataObject.getRows(tableName);
            List<Object> columnValues = new ArrayList();
            while (eachRow.hasNext()) {
                Row matchedFirstRow = (Row) eachRow.next();
                columnValues.add(matchedFirstRow.get(columnName));
            }
            return columnValues;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getColumnValues :: "+ex.getMessage(),ex);
        }
        return null;
    }

    /**
     * Null stands for no matching row, a null column value or an error alike; the caller cannot
     * tell them apart.
     */
    public static Object getColumnValue(String tableName, String columnName, Criteria givenCriteria,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row matchedFirstRow = dataObject.getFirstRow(tableName);
            return matchedFirstRow.get(columnName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getColumnValue :: "+ex.getMessage(),ex);
        }
        return null;
    }
    /**
     * Null when no row matched or every requested column was null, since put drops null values.
     */
    public static JSONObject getColumnsValue(String tableName, String[] columnNames, Criteria givenCriteria,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        JSONObject jsonObject = new JSONObject();
        getColumnsValue(tableName, columnNames, givenCriteria, jsonObject, persistenceType);
        if (jsonObject.length() > 0) {
            return jsonObject;
        }
        return null;
    }

    /**
     * Fills jsonObject from the first matching row only; with no match it is left as it was.
     */
    public static void getColumnsValue(String tableName, String[] columnNames, Criteria givenCriteria, JSONObject jsonObject,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            DataObject dataObject = getDataObject(tableName, givenCriteria, persistenceType);
            if (!dataObject.isEmpty()) {
                Row matchedFirstRow = dataObject.getFirstRow(tableName);
                for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
                    jsonObject.put(columnNames[columnIndex], matchedFirstRow.get(columnNames[columnIndex]));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getColumnsValue :: "+ex.getMessage(),ex);
        }
    }
    /**
     * Same left-to-right fold of parallel arrays as isRowExist, with isAnd[i-1] joining condition
     * i. tableName only qualifies the columns; the rows removed are whatever delete(Criteria)
     * matches through the chosen persistence, which must not be Cached.
     */
    public static void delete(String tableName, String[] columnNames, Object[] columnValues, int[] comparators, boolean[] isAnd,PersistenceFactory.SSPPersistenceBean... persistenceType) throws Exception {
        Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, columnNames[0]), columnValues[0], comparators[0]);
        for (int fwdIndex = 1; fwdIndex < columnNames.length; fwdIndex++) {
            Criteria criteriaToBeMerged = new Criteria(Column.getColumn(tableName, columnNames[fwdIndex]), columnValues[fwdIndex], comparators[fwdIndex]);
            deleteCriteria = isAnd[fwdIndex - 1] ? deleteCriteria.and(criteriaToBeMerged) : deleteCriteria.or(criteriaToBeMerged);
        }
        delete(deleteCriteria,persistenceType);
    }

    /**
     * With a single column the combining loop never runs, so the null isAnd array is never read.
     */
    public static void delete(String tableName, String columnName, Object columnValue, int comparator,PersistenceFactory.SSPPersistenceBean... persistenceType) throws Exception {
        DBUtil.delete(tableName, new String[]{columnName}, new Object[]{columnValue}, new int[]{comparator}, null,persistenceType);
    }
    /**
     * Merges rows keyed by keyColumnName across tables: tableRowMap maps a table name to a list of
     * Rows to insert or update, and relationalMap maps a table name to Rows that replace all
     * stored rows for the same keys. The base table is handled first, then the other tables of
     * tableRowMap, then every table of relationalMap. guidList entries must be Strings. An
     * exception from the base lookup skips the rest; failures inside the helpers are logged there
     * and the next step still runs.
     */
    public static void addOrUpdate(String baseTableName, String keyColumnName, ArrayList guidList, Hashtable tableRowMap, Hashtable relationalMap,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String[] guids = new String[guidList.size()];
            for (int i = 0; i < guidList.size(); i++) {
                guids[i] = (String) guidList.get(i);
            }
            Column col = new Column(baseTableName, keyColumnName);
            // Comparator 8 is applied with the whole guid array as the value; processTables and
            // processRTTables use the same form.
            Criteria crit = new Criteria(col, guids, 8);
            LOGGER.log(Level.FINE,"Checking the old Values for the table to the SIDs Count " + guidList.size());
            DataObject baseDataObj = DBUtil.getDataObject(baseTableName, crit,persistenceType);
            // Rows listed for the base table are merged into the rows just fetched and written
            // back with one update.
            DBUtil.add(baseDataObj, baseTableName, tableRowMap,persistenceType);
            DBUtil.processTables(baseTableName, keyColumnName, guids, tableRowMap,persistenceType);

            DBUtil.processRTTables(keyColumnName, guids, relationalMap,persistenceType);

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE," :: Exception in addOrUpdate :: "+exception.getMessage(),exception);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }

            } catch (Exception ee) {
                LOGGER.log(Level.SEVERE," :: Exception in addOrUpdate :: "+ee.getMessage(),ee);
            }
        }

    }

    /**
     * Any exception is reported as the table being absent, logged at INFO.
     */
    public static boolean isTablePresentInDB(String tableName) {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            connection = relationalAPI.getConnection();
            DBAdapter dbAdapter = relationalAPI.getDBAdapter();
            return dbAdapter.isTablePresentInDB(connection, null, tableName);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error in checking existence of table {0}", tableName);
            return false;
        } finally {
            closeQuietly(connection, (DataSet) null);
        }
    }

    /**
     * Failures are logged at INFO and swallowed, so the caller gets no sign that the drop did not
     * happen.
     */
    public static void dropTable(String tableName) {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        Statement statement = null;
        try {
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            DBAdapter dbAdapter = relationalAPI.getDBAdapter();
            dbAdapter.dropTable(statement, tableName, false, null);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error in dropping table", e);
        } finally {
            closeQuietly(connection, null, statement);
        }
    }

    /**
     * Skips the base table, matched ignoring case, since addOrUpdate has already merged it. Every
     * other table in h is fetched by the same key values and merged through add. An exception ends
     * the loop for the tables not yet reached.
     */
    private static void processTables(String baseTableName, String keyColumnName, String[] guids, Hashtable h, PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            Enumeration e = h.keys();
            while (e.hasMoreElements()) {
                String tableName = (String) e.nextElement();
                if (tableName.equalsIgnoreCase(baseTableName)) {
                    continue;
                }
                Criteria crit = new Criteria(new Column(tableName, keyColumnName), guids, 8);
                DataObject dataObj = DBUtil.getDataObject(tableName, crit,persistenceType);
                DBUtil.add(dataObj, tableName, h,persistenceType);
            }
        } catch (Exception ee) {
            LOGGER.log(Level.SEVERE," :: Exception in processTables :: "+ee.getMessage(),ee);
        }
    }

    /**
     * Replaces rather than merges: all rows whose key is among guids are deleted first, then the
     * listed Rows are added in a fresh DataObject. getRow skips a Row already placed in it, so a
     * duplicate in the list is added once. Delete and add are separate calls, so if the add fails
     * the old rows are already gone.
     */
    private static void processRTTables(String keyColumnName, String[] guids, Hashtable h, PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            Enumeration e = h.keys();
            while (e.hasMoreElements()) {
                String tableName = (String) e.nextElement();
                Criteria crit = new Criteria(new Column(tableName, keyColumnName), guids, 8);
                delete(crit,persistenceType);
                DataObject obj = constructDataObject(persistenceType);
                ArrayList list = (ArrayList) h.get(tableName);
                for (int i = 0; i < list.size(); i++) {
                    Row r = (Row) list.get(i);
                    Row row = obj.getRow(tableName, r);
                    if (row == null) {
                        obj.addRow(r);
                    }
                }
                LOGGER.log(Level.FINE,"Adding the new Values to the table " + tableName);
                DBUtil.addDataObject(obj,persistenceType);
                LOGGER.log(Level.FINE,"After adding the new Values to the table" + tableName);
            }
        } catch (Exception ee) {
            LOGGER.log(Level.SEVERE," :: Exception in processRTTables :: "+ee.getMessage(),ee);
        }
    }

    /**
     * Each incoming Row either updates the row in obj that getRow matches to it or is added as
     * new; then the whole obj, including fetched rows left untouched, is written in one update
     * call. If h has no list for tableName, the null list throws, is logged, and nothing is
     * written.
     */
    private static void add(DataObject obj, String tableName, Hashtable h,PersistenceFactory.SSPPersistenceBean... persistenceType) {
        try {
            ArrayList list = (ArrayList) h.get(tableName);
            for (int i = 0; i < list.size(); i++) {
                Row r = (Row) list.get(i);
                Row oldRow = obj.getRow(tableName, r);
                // For this table each value is test-converted to its column type; a value that
                // fails, including a null one whose toString throws, is set to null before the row
                // is written.
                if(tableName.equals("ADSMUserCustomDetails")) {
                	List columns = r.getColumns();
                	for (Object columnName : columns) {
                		try {
                			MetaDataUtil.convert(r.get(columnName.toString()).toString(), r.getColumnType(columnName.toString()));
                		}
                		catch (Exception e) {
							r.set(columnName.toString(), null);
							LOGGER.log(Level.FINE,"Error in converting value to corresponding type for Column "+columnName.toString());
						}
                	}
                }
                // New rows get their two logon columns aligned by updateLLT; existing rows take
                // the new values through updateRowValues, which keeps the later logon time.
                if (oldRow == null) {
                    updateLLT(r, tableName);
                    obj.addRow(r);
                } else {
                    updateRowValues(oldRow, r, tableName);
                    obj.updateRow(oldRow);
                }
            }
            LOGGER.log(Level.FINE,"Adding the new Values to the table " + tableName);
            DBUtil.updateDataObject(obj,persistenceType);
            LOGGER.log(Level.FINE,"After adding the new Values to the table" + tableName);

        } catch (Exception ee) {
            LOGGER.log(Level.SEVERE," :: Exception in add :: "+ee.getMessage(),ee);
        }
    }

    // Stores the later of the two logon times in both logon columns of a new row.
    private static void updateLLT(Row newRow, String tableName) {
        try {
            // Only acts when one of the two logon columns was set on the row; other rows pass
            // through unchanged.
            int[] changedColumns = newRow.getChangedColumnIndex();
            int lastLogonIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
            int lastLogonTimestampIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");

            if (changedColumns != null) {
                for (int i = 0; i < changedColumns.length; i++) {
                    if (changedColumns[i] == lastLogonIndex || changedColumns[i] == lastLogonTimestampIndex) {
                        // Both logon columns are read as Long; a null in either throws, is logged,
                        // and the row is left as it was.
                        long newLLT = (Long) newRow.get(lastLogonIndex);
                        long newLLTS = (Long) newRow.get(lastLogonTimestampIndex);
                        String dcLatest = (String) newRow.get("DOMAIN_CONTROLLER_NAME");
                        if (newLLT < newLLTS) {
                            newLLT = newLLTS;
                        }
                        // Example: LAST_LOGON_TIME 100 and LAST_LOGON_TIMESTAMP 250 leave both
                        // columns at 250.
                        newRow.set(lastLogonIndex, new Long(newLLT));
                        newRow.set(lastLogonTimestampIndex, new Long(newLLT));
                        newRow.set("DOMAIN_CONTROLLER_NAME", dcLatest);
                        // Returning here means the adjustment runs once even when both logon
                        // columns are among the changed ones.
                        return;
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in updateLLT :: "+e.getMessage(),e);
        }
    }

    /**
     * Copies the changed columns of newRow onto oldRow. The logon columns go through
     * checkNewValues, so an older incoming time cannot overwrite a newer stored one, and
     * DOMAIN_CONTROLLER_NAME is not copied here: checkNewValues sets it only when the incoming
     * time is not older. Columns newRow did not change keep their stored values.
     */
    private static void updateRowValues(Row oldRow, Row newRow, String tableName) {
        try {
            int[] changedColumns = newRow.getChangedColumnIndex();
            int lastLogonIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIME");
            int lastLogonTimestampIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("LAST_LOGON_TIMESTAMP");
            int domainControllerIndex = MetaDataUtil.getTableDefinitionByName(tableName).getColumnIndex("DOMAIN_CONTROLLER_NAME");
            for (int i = 0; i < changedColumns.length; i++) {
                if (changedColumns[i] == lastLogonIndex || changedColumns[i] == lastLogonTimestampIndex) {
                    // When both logon columns changed this runs twice; the second pass sees the
                    // already raised value and gives the same result.
                    checkNewValues(oldRow, newRow, lastLogonIndex, lastLogonTimestampIndex);
                } else if (changedColumns[i] != domainControllerIndex) {
                    Object obj = newRow.get(changedColumns[i]);
                    oldRow.set(changedColumns[i], obj);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in updateRowValues :: "+e.getMessage(),e);
        }
    }

    /**
     * Takes the greatest of the stored LAST_LOGON_TIME and both incoming logon values and writes
     * it to both columns. Example: stored 300 with incoming 100 and 250 gives 300 and keeps the
     * stored controller name; incoming 400 gives 400 and takes the incoming controller name. On a
     * tie the incoming name is taken.
     */
    private static void checkNewValues(Row oldRow, Row newRow, int lastLogonIndex, int lastLogonTimestampIndex) {
        long oldVal = (Long) oldRow.get(lastLogonIndex);
        long newLLT = (Long) newRow.get(lastLogonIndex);
        long newLLTS = (Long) newRow.get(lastLogonTimestampIndex);
        String dcLatest = (String) newRow.get("DOMAIN_CONTROLLER_NAME");
        String dcOldest = (String) oldRow.get("DOMAIN_CONTROLLER_NAME");

        if (newLLT < newLLTS) {
            newLLT = newLLTS;
        }
        if (newLLT < oldVal) {
            newLLT = oldVal;
        } else {
            oldRow.set("DOMAIN_CONTROLLER_NAME", dcLatest);
        }
        oldRow.set(lastLogonIndex, new Long(newLLT));
        oldRow.set(lastLogonTimestampIndex, new Long(newLLT));
    }

    
    /**
     * Builds an empty DataObject from the persistence named by the first type argument, or from
     * Default when none is given; Cached and any other type throw. DataAccessException and
     * SQLException are rethrown as a plain Exception with a fixed message, the original appearing
     * only in the log.
     */
    private static DataObject constructDataObject(PersistenceFactory.SSPPersistenceBean... persistenceType) throws Exception {
        DataObject dataObject = null;
        try {
            if (persistenceType != null && persistenceType.length > 0) {
                if (persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Default
                 || persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Lite
                 || persistenceType[0] == PersistenceFactory.SSPPersistenceBean.DBSync) {
                    dataObject = ((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).constructDataObject();
                } else {
                    throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
                }
            } else {
                dataObject = getPersistence().constructDataObject();
            }
        } catch (DataAccessException | SQLException ex) {
            LOGGER.log(Level.SEVERE," :: Exception in constructDataObject method :: "+ex.getMessage(),ex);
            throw new Exception("DB Exception occured");
        }
        return dataObject;
    }
    /**
     * Unlike the write helpers this accepts Cached, and with no type it reads through Lite rather
     * than Default; extra type arguments are ignored. DataAccessException and SQLException become
     * a plain Exception with a fixed message, while the invalid-type Exception passes through as
     * thrown.
     */
    public static DataObject getDataObject(String tableName, Criteria criteria, PersistenceFactory.SSPPersistenceBean... persistenceType) throws Exception {
        DataObject dataObject = null;
        try {
            if (persistenceType != null && persistenceType.length > 0) {
                if (persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Default ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Lite
                        ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.DBSync) {
                    dataObject = ((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).get(tableName, criteria);
                } else if (persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Cached) {
                    dataObject = getCachedPersistence().get(tableName, criteria);
                } else {
                    throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
                }
            } else {
                dataObject = getPersistenceLite().get(tableName, criteria);
            }
        } catch (DataAccessException | SQLException ex) {
            LOGGER.log(Level.SEVERE," :: Exception in getDataObject method :: "+ex.getMessage(),ex);
            throw new Exception("DB Exception occured");
        }
        return dataObject;
    }

    /**
     * Inserts the DataObject's new rows; same type rules as constructDataObject, with Default when
     * no type is given.
     */
    private static void addDataObject(DataObject dataObject, PersistenceFactory.SSPPersistenceBean... persistenceType) throws Exception {
        try {
            if (persistenceType != null && persistenceType.length > 0) {
                if (persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Default
                        ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Lite
                        ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.DBSync) {
                    ((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).add(dataObject);
                } else {
                    throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
                }
            } else {
                getPersistence().add(dataObject);
            }
        } catch (DataAccessException | SQLException ex) {
            LOGGER.log(Level.SEVERE," :: Exception in addDataObject method :: "+ex.getMessage(),ex);
            throw new Exception("DB Exception occured");
        }
    }

    /**
     * Writes changes to rows already held in the DataObject; same type rules as
     * constructDataObject.
     */
    private static void updateDataObject(DataObject dataObject, PersistenceFactory.SSPPersistenceBean... persistenceType) throws Exception {
        try {
            if (persistenceType != null && persistenceType.length > 0) {
                if (persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Default
                        ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Lite
                        ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.DBSync) {
                    ((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).update(dataObject);
                } else {
                    throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
                }
            } else {
                getPersistence().update(dataObject);
            }
        } catch (DataAccessException | SQLException ex) {
            LOGGER.log(Level.SEVERE," :: Exception in updateDataObject method :: "+ex.getMessage(),ex);
            throw new Exception("DB Exception occured");
        }
    }

    /**
     * Deletes whatever the criteria matches through the chosen writable persistence, Default when
     * no type is given; Cached throws.
     */
    public static void delete(Criteria criteria, PersistenceFactory.SSPPersistenceBean... persistenceType) throws Exception {
        try {
            if (persistenceType != null && persistenceType.length > 0) {
                if (persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Default
                        ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.Lite
                        ||persistenceType[0] == PersistenceFactory.SSPPersistenceBean.DBSync) {
                    ((Persistence) PersistenceFactory.getPersistence(persistenceType[0])).delete(criteria);
                } else {
                    throw new Exception("Invalid type for SSPPersistenceBean: " + persistenceType);
                }
            } else {
                getPersistence().delete(criteria);
            }
        } catch (DataAccessException | SQLException ex) {
            LOGGER.log(Level.SEVERE," :: Exception in delete method :: "+ex.getMessage(),ex);
            throw new Exception("DB Exception occured");
        }
    }
    
    /**
     * Selects the distinct values of one column over the whole table with a direct query, reading
     * them back by the alias columnName + "_Alias". Gives an empty list, not null, on error, and a
     * partial one if the error comes mid-read.
     */
    public static List<Object> getDistinctColumnValues(String tableName, String columnName) {
        List<Object> columnValues = new ArrayList();
        Connection con = null;
        DataSet ds = null;
        try {
            Table tab = new Table(tableName);
            SelectQuery sQuery = new SelectQueryImpl(tab);
            Column stdIdCol = Column.getColumn(tab.getTableName(), columnName).distinct();
            stdIdCol.setColumnAlias(columnName + "_Alias");
            sQuery.addSelectColumn(stdIdCol);
            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            ds = relapi.executeQuery(sQuery, con);
            while (ds.next()) {
                columnValues.add(ds.getValue(columnName + "_Alias"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in getDistinctColumnValues :: "+e.getMessage(),e);
        }
        finally {
        	closeQuietly(con, ds);
        }
        return columnValues;
    }

    /**
     * Each JSON object becomes one Row whose columns are its keys. All rows are gathered first and
     * written in a single add, so an error on any row writes none of them.
     */
    public static void addRows(String tableName, JSONArray rows){
        try {
            DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().constructDataObject();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject eachRow = rows.getJSONObject(index);

                Iterator rowIterator = eachRow.keys();
                Row newRow = new Row(tableName);
                while (rowIterator.hasNext()) {
                    String columnName = (String) rowIterator.next();
                    Object columnValue = eachRow.get(columnName);
                    newRow.set(columnName, columnValue);
                }

                dataObject.addRow(newRow);
            }

            com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,":: Exception in the addRows::"+e.getMessage(),e);
        }
    }

    public static Row getFirstRow(String tableName, Criteria criteria){
        return com.calvodex.ads.fw.common.db.DBUtil.getFirstRow(tableName,criteria);
    }

    /**
     * Drops one trailing ';' only: "select 1;" becomes "select 1", while "select 1;;" becomes
     * "select 1;". An empty string throws StringIndexOutOfBoundsException from charAt.
     */
    public static String getMickeyReadOnlyQuery(String query){
        if (query.charAt(query.length() - 1) == SEMICOLON) {
            query = query.substring(0, query.length() - 1);
        }
        return query;
    }

    /**
     * The query counts as read-only when isReadOnly says so. A null or empty query ends in the
     * catch and gives false.
     */
    public static Boolean isReadOnlyQuery(String query){
        boolean isReadOnlyQuery = false;
        try {
            // The trailing ';' is removed before the check, so "select 1;" is judged as "select
            // 1".
            query = getMickeyReadOnlyQuery(query);
            isReadOnlyQuery = FilterReadOnlyQueries.isReadOnly(query);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE," :: Exception in isReadOnlyQuery :: "+e.getMessage(),e);
        }
        return  isReadOnlyQuery;
    }
    
    /**
     * Queries tableName only when both a DataObject and a criteria are passed, replacing the given
     * object; otherwise the given DataObject is read as is. Keys and values pass through
     * String.valueOf, so nulls become "null", and a repeated key keeps the last row's value. A
     * null dataObject throws at isEmpty and the empty object is returned.
     */
    public static JSONObject getKeyVsValueObjectFromDB(String tableName, String keyColumnName, String valueColumnName, Criteria crit, DataObject dataObject, PersistenceFactory.SSPPersistenceBean... persistenceType){
        JSONObject keyVsValueObject = new JSONObject();
        
        try{
            if(dataObject != null && crit != null){
                dataObject = DBUtil.getDataObject(tableName, crit, persistenceType);
            }
            
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(tableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    keyVsValueObject.put(String.valueOf(r.get(keyColumnName)), String.valueOf(r.get(valueColumnName)));
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in getKeyVsValueObjectFromDB ",e);
        }
        
        return keyVsValueObject;
    }
    
    /**
     * Any exception while looking up the table definition also gives false.
     */
    public static boolean isColumnExists(String tableName, String columnName){
        try{
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if(!tableDef.hasColumn(columnName)){
                return false;
            }
            return true;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"::Exception occurred in isColumnExists method::"+e.getMessage(),e);
        }
        return false;
    }
    
    public static JSONObject parseMsSqlConnectionUrl(String url){
        JSONObject parameters = new JSONObject();
        try{
            Pattern serverPattern = (url.indexOf("jtds") != -1) ? JTDS_PATTERN : JDBC_PATTERN;
            Matcher serverMatcher = serverPattern.matcher(url);
            if (serverMatcher.find()) {
                parameters.put("server", serverMatcher.group(1));
                parameters.put("port", serverMatcher.group(2));
            }
            
            String paramsRegex = "([^;]+)=([^;]+)";
            Pattern paramsPattern = Pattern.compile(paramsRegex);
            Matcher paramsMatcher = paramsPattern.matcher(url);
            while (paramsMatcher.find()) {
                parameters.put(paramsMatcher.group(1).toLowerCase(), paramsMatcher.group(2) );
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"::Exception occurred in isColumnExists method::"+e.getMessage(),e);
        }
        
        return parameters;
    }
    
}
