/*
 * Offers static helpers over the persistence layer for deleting rows, counting, taking max and sum
 * values, reading distinct values and UVHValues rows, reading table metadata, creating a copy
 * table, and running one-value raw queries. Some counts are forwarded to one shared
 * RelationalAPIUtil that is created on first use. The rest build a SelectQuery, open a connection
 * from RelationalAPI, read the first column of the first row, and release the connection and
 * DataSet either in a finally block or by try-with-resources. Most failures are printed or logged
 * rather than thrown, and the method returns -1, null, false, 0 or a partial result instead.
 */
package com.adventnet.sa.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.tools.ConnectionUtil;
import com.adventnet.la.util.DBServerStatusUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DBUtil {

    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    public static final String PGSQL_CIPHER_ALGO="aes256";

    public static RelationalAPIUtil relAPIObj = null;

    /**
     * Creates the shared RelationalAPIUtil on the first call and returns that same instance on
     * every later call, unless relAPIObj has been reassigned from outside, since the field is
     * public.
     */
    public static RelationalAPIUtil getRelationalAPIUtilObject() {
        if (relAPIObj == null) {
            relAPIObj = new RelationalAPIUtil();
        }
        return relAPIObj;
    }

    /**
     * Deletes the rows of the given table that match the criteria.
     *
     * @param tableName  -- Name of the table to delete from.
     * @param flag -- (Optional) not used.
     */
    public static boolean deleteExistingRows(String tableName, Criteria criteria, boolean... flag) {
        // Returns true only if DataAccess.delete completes, and false after printing the stack
        // trace, so a caller cannot tell a failed delete apart from any other exception.
        try {
            DataAccess.delete(tableName, criteria);
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }
    }

    /**
     * for deleting rows using persistence
     */
    public static boolean deleteExistingRowsUsingPersistence(Criteria criteria) {
        // Deletes through the Persistence from PersistenceDBUtil, which is unlike
        // deleteExistingRows; the same true/false contract applies.
        try {
            PersistenceDBUtil.getPersistence().delete(criteria);
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        }   
    }

    public static void dropTable(String tableName) {
        try {
            // Any failure, including a table that does not exist, is only printed, so the caller
            // is never told whether the drop happened.
            DataAccess.dropTable(tableName);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static int getCountInt(String tableName, Criteria crit) {
        return getRelationalAPIUtilObject().getCountInt(tableName, crit);
    }

    public static long getCountLong(String tableName, Criteria crit) {
        return getRelationalAPIUtilObject().getCountLong(tableName, crit);
    }

    public static int getTotalIntCount(SelectQuery passedQuery) {
        return getRelationalAPIUtilObject().getTotalIntCount(passedQuery);
    }

    public static long getTotalCount(SelectQuery passedQuery) {
        return getRelationalAPIUtilObject().getTotalCount(passedQuery);
    }

    public static long getTotalCount(SelectQuery passedQuery, String tableName, String columnName, boolean isDistinct) {
        return getRelationalAPIUtilObject().getTotalCount(passedQuery, tableName, columnName, isDistinct);
    }

    /**
     * Uses the static RelationalAPIUtil.getCount instead of the shared instance, maps a null
     * result to -1, and otherwise parses its text form, so a value of 42 gives 42.
     */
    public static int getTotalIntCountDirect(SelectQuery passedQuery) {

        Object dummyValue = RelationalAPIUtil.getCount(passedQuery);
        return (dummyValue == null) ? -1 : Integer.parseInt(dummyValue.toString());

    }
    
    public static long getTotalCountDirect(SelectQuery passedQuery) {
        return getRelationalAPIUtilObject().getTotalCountDirect(passedQuery);
    }

    /**
     * Reads from the static RelationalAPIUtil.getRawCount, not from this class's private
     * getRawCount; null gives -1, and any text that does not parse as an int throws
     * NumberFormatException.
     */
    public static int getTotalIntCountNonMickey(SelectQuery passedQuery) {
        Object dummyValue = RelationalAPIUtil.getRawCount(passedQuery);
        return (dummyValue == null) ? -1 : Integer.parseInt(dummyValue.toString());
    }

    public static long getTotalLongCountNonMickey(SelectQuery passedQuery) {

        Object dummyValue = RelationalAPIUtil.getRawCount(passedQuery);
        return (dummyValue == null) ? -1 : Long.parseLong(dummyValue.toString());

    }

    /**
     * Returns null when no UVHValues row matches both the table name and the pattern, or when any
     * exception occurs; when rows match, the GENVALUES of the row returned by getRow is cast to
     * Long.
     */
    public static Long getUVHValue(String tableName, String uvhString) {
        Long uvh = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, 0));

            DataObject dataObject = PersistenceDBUtil.getPersistence().get("UVHValues", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("UVHValues");
                uvh = (Long) row.get("GENVALUES");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uvh;
    }

    /**
     * Runs the query through the archive adapter and reads column 1 of the first row as a long; it
     * stays -1 if the connection, the query or the read fails.
     */
    public static long getTotalLongCountArchiveTable(SelectQuery passedQuery) {
        Connection connection = null;
        DataSet dataSet = null;
        Long count = -1L;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();

            dataSet = relapi.getArchiveAdapter().getArchiveData(passedQuery, connection);

            // The result of next() is not checked, so the count is taken from whatever row the
            // DataSet is on after one advance.
            dataSet.next();
            count = dataSet.getAsLong(1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, dataSet);
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
        return count;
    }

    /**
     * Turns any query into a count over one column: sort columns, select columns and the group-by
     * are taken off the object returned by clone(), and a COUNT, or COUNT DISTINCT, of
     * tableName.columnName is added, with the criteria and joins left in place. Returns null when
     * a query or SQL exception is printed.
     */
    private static Object getTotalCountFromQuery(SelectQuery passedQuery, String tableName, String columnName, boolean isDistinct) {

        if (passedQuery == null) {
            throw new IllegalArgumentException("Invalid  parameter");
        }

        try {
            SelectQuery selectQuery = (SelectQuery) passedQuery.clone();

            ArrayList<SortColumn> sortColumns = (ArrayList) selectQuery.getSortColumns();
            for (SortColumn column : sortColumns) {
                selectQuery.removeSortColumn(column);
            }

            ArrayList<Column> selectColumns = (ArrayList) selectQuery.getSelectColumns();
            for (Column column : selectColumns) {
                selectQuery.removeSelectColumn(column);
            }

            // Clearing the group-by is needed because a grouped count would give one count per
            // group rather than a single total in the first row.
            selectQuery.setGroupByClause(null);

            if (isDistinct) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName).distinct().count());
            }
            else {
                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName).count());
            }
            return getCount(selectQuery);
        }
        catch (QueryConstructionException | SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static long getCount(String tableName, String columnName) throws QueryConstructionException, SQLException{
        return getCount(tableName, columnName, null, null);
    }

    /**
     * Builds SELECT COUNT(column) on tableName with an optional join and criteria, where null
     * skips either one; a null count maps to -1, and query or SQL errors are thrown to the caller.
     */
    public static long getCount(String tableName, String columnName, Join join, Criteria criteria)
            throws QueryConstructionException, SQLException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));

        if(null != join) {
            selectQuery.addJoin(join);
        }
        selectQuery.addSelectColumn(Column.getColumn(tableName, columnName).count());
        if(null != criteria) {
            selectQuery.setCriteria(criteria);
        }

        Object count = getCount(selectQuery);
        return (count == null) ? -1 : Long.parseLong(count.toString());
    }

    /**
     * Both the connection and the DataSet are closed by try-with-resources even when reading
     * fails; the value returned is column 1 of the first row, in whatever Java type the DataSet
     * gives.
     */
    private static Object getCount(SelectQuery selectQuery) throws SQLException, QueryConstructionException {
        final RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (final Connection connection = relationalAPI.getConnection();
             final DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection)) {
            dataSet.next();
            return dataSet.getValue(1);
        }
    }

    /**
     * The aliases GROUP_BY_COLUMN and COUNT must match the names that
     * executeCountQueryWithGroupByClause reads back. Note that setColumnAlias changes the Column
     * object the caller passed in.
     */
    public static HashMap<Object, Long> getRowsCountWithGroupByClause(String tableName, String columnName,
            Column groupByColumn) throws QueryConstructionException, SQLException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));

        GroupByColumn groupByColumnObject = new GroupByColumn(groupByColumn, true);
        List<GroupByColumn> groupList = new ArrayList<GroupByColumn>();
        groupList.add(groupByColumnObject);
        GroupByClause groupByClause = new GroupByClause(groupList);
        selectQuery.setGroupByClause(groupByClause);

        groupByColumn.setColumnAlias("GROUP_BY_COLUMN");
        selectQuery.addSelectColumn(groupByColumn);

        Column countColumn = Column.getColumn(tableName, columnName).count();
        countColumn.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(countColumn);

        return executeCountQueryWithGroupByClause(selectQuery);
    }

    /**
     * Any query passed here must select columns aliased GROUP_BY_COLUMN and COUNT. Each row
     * becomes one map entry, a repeated group key keeps the last count read, and an empty result
     * gives an empty map.
     */
    public static HashMap<Object, Long> executeCountQueryWithGroupByClause(SelectQuery selectQuery)
            throws SQLException, QueryConstructionException {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection();
             DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection);) {
            HashMap<Object, Long> countMap = new HashMap<Object, Long>();
            while (dataSet.next()) {
                Object key = dataSet.getValue("GROUP_BY_COLUMN");
                Long countValue = dataSet.getAsLong("COUNT");
                countMap.put(key, countValue);
            }
            return countMap;
        }
    }

    /**
     * A null maximum, for example when the shared utility finds no value, maps to -1; otherwise
     * the text form is parsed as a long.
     */
    public static long getMaxAsLong(String tableName, String columnName, long greaterThan) throws QueryConstructionException, SQLException {
        Object count = getMax(tableName, columnName, greaterThan);
        return (count == null) ? -1 : Long.parseLong(count.toString());
    }

    public static Object getMax(String tableName, String columnName, long greaterThan) throws QueryConstructionException, SQLException {
        return getRelationalAPIUtilObject().getMax(tableName, columnName, greaterThan);
    }

    public static JSONArray getDistinctValuesAsJSONArray(String table, String column, boolean isAscending) {
        return getDistinctValuesAsJSONArray(table, column, isAscending, null);
    }

    /**
     * Collects the DISTINCT values of one column, sorted in the order asked for and filtered by
     * criteria (null when coming from the three-argument overload). If an error occurs partway
     * through, the values read so far are still returned.
     */
    public static JSONArray getDistinctValuesAsJSONArray(String table, String column, boolean isAscending, Criteria criteria) {

        JSONArray types = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, column).distinct());
        sq.addSortColumn(new SortColumn(table, column, isAscending));
        sq.setCriteria(criteria);
        Connection con = null;
        DataSet typeDataSet = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            typeDataSet = RelationalAPI.getInstance().executeQuery(sq, con);

            while (typeDataSet.next()) {
                types.put(typeDataSet.getValue(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, typeDataSet);
            RelationalAPIUtil.closeStmtAndConnection(null,con);
        }

        return types;
    }

    /**
     * Selects every column of UVHValues for rows whose TABLE_NAME and COLUMN_NAME are each matched
     * against the given arrays, and returns the DataObject from Persistence; access errors
     * propagate.
     */
    public static DataObject getUVHDobj(String[] tableNames, String[] columnNames) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UVHValues"));
        selectQuery.addSelectColumn(Column.getColumn("UVHValues", "*"));
        Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableNames, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), columnNames, 8));
        selectQuery.setCriteria(criteria);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
        return dobj;
    }
    /**
     * Get the primary key columns of the corresponding table
     */
    public static Set<String> getPrimaryKeyColumns(String tableName) throws MetaDataException{

        // The HashSet drops the primary key's column order; a definition with no primary key would
        // make getPrimaryKey() null here.
        final TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        return new HashSet<String> (definition.getPrimaryKey().getColumnList());
    }
    
    /**
     * Takes the union of the FK columns of every foreign key on the table, so a column shared by
     * two foreign keys appears once.
     */
    public static Set<String> getForeignKeyColumns(String tableName) throws MetaDataException{
        final Set<String> allFKColumns = new HashSet<String>();
        final TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        final List foreignKeyList = definition.getForeignKeyList();
        for(final Object foreignKey : foreignKeyList){
           final List<String> fkColumns = ((ForeignKeyDefinition)foreignKey).getFkColumns();
           allFKColumns.addAll(fkColumns);
        }
        return allFKColumns;
    }
    
    /**
     * Defines a new table with the same columns as baseTableName, copying only name, description,
     * data type, max length and nullability, and creates it through getPersistenceLite under
     * "EventLogAnalyzer".
     */
    public static void createTempTable(final String baseTableName,final String newTableName,final String primaryKeySuffix) throws MetaDataException, DataAccessException, SQLException{

        final TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
        final TableDefinition tempDef = new TableDefinition(); 
        tempDef.setTableName(newTableName);

        final PrimaryKeyDefinition oldPK = tableDef.getPrimaryKey();
        final List<String> primaryCols = oldPK.getColumnList();

        //creating new Primary key
        final PrimaryKeyDefinition newPK = new PrimaryKeyDefinition();
        // The new primary key name is the old one plus the suffix, so PK_T with suffix _TMP
        // becomes PK_T_TMP.
        newPK.setName(oldPK.getName()+primaryKeySuffix);

        // Primary key columns are added in the order the table lists its columns, which may differ
        // from their order in the original key.
        for(final Object columnName : tableDef.getColumnNames()){
            final ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName.toString());
            final ColumnDefinition tempColDef = new ColumnDefinition();
            tempColDef.setColumnName(colDef.getColumnName());
            tempColDef.setDescription(colDef.getDescription());
            tempColDef.setDataType(colDef.getDataType());
            tempColDef.setMaxLength(colDef.getMaxLength());
            tempColDef.setNullable(colDef.isNullable());

            tempDef.addColumnDefinition(tempColDef);

            if(primaryCols.contains(tempColDef.getColumnName())){
                newPK.addColumnName(tempColDef.getColumnName());
            }
        }


        newPK.setTableName(newTableName);
        tempDef.setPrimaryKey(newPK);

        PersistenceDBUtil.getPersistenceLite().createTable("EventLogAnalyzer", tempDef);

    }

    /**
     * Binds each criteria string, in order, to placeholders 1..n of the raw SQL, and runs it on
     * the connection for the active database. Rows are read until the end, so the first column of
     * the last row wins. Returns null when there are no rows or when an error has been logged.
     */
    public static String getSingleValueFromTableUsingRawQuery(String queryWithoutCriteria, String...criteria) throws Exception {
        String requestedValue = null;
        String activeDatabaseName = DBServerStatusUtil.getActiveDatabaseName();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = ConnectionUtil.getConnection(activeDatabaseName).prepareStatement(queryWithoutCriteria);
            for (int i = 0; i < criteria.length; i++) {
                statement.setString(i + 1, criteria[i]);
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                requestedValue = resultSet.getString(1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Issue occurred during raw query processing due to: " + e);
        } finally {
            // Closing the ResultSet and statement here can itself throw SQLException, which leaves
            // the method through its throws clause.
            if (!Objects.isNull(resultSet)) {
                resultSet.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
        return requestedValue;
    }

    /**
     * Renders the SelectQuery to SQL text with the DB adapter's SQL generator and executes that
     * string, not the query object; any SQL or query-construction error is printed and gives null.
     */
    private static Object getRawCount(SelectQuery selectQuery) {

        Connection conn = null;
        Object count = null;
        DataSet ds = null;


        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();

            String query = relapi.getDBAdapter().getSQLGenerator().getSQLForSelect(selectQuery);

            ds = relapi.executeQuery(query, conn);

            ds.next();
            count = ds.getValue(1);
        } catch (QueryConstructionException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            RelationalAPIUtil.closeResultSetOrDataSet(null, ds);
            RelationalAPIUtil.closeStmtAndConnection(null, conn);
        }
        return count;
    }

    /**
     * Sums one column under the given alias and criteria through the private getRawCount. A null
     * result, such as SUM over no rows, becomes 0.0, and otherwise the text form is parsed, so
     * 12.5 gives 12.5.
     */
    public static Double getSumForColumn(String tableName, String columnNameForSummation, String columnNameAlias, Criteria criteriaToSet){
        SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
        selectQuery.setCriteria(criteriaToSet);
        Column column = new Column(tableName,columnNameForSummation).summation();
        column.setColumnAlias(columnNameAlias);
        selectQuery.addSelectColumn(column);
        Object count = getRawCount(selectQuery);
        return Double.valueOf((count == null) ? "0" : count.toString());
    }


}
