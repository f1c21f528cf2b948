package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Table helpers over the platform's persistence. Reads that take a last boolean read through the
 * cache when it is true and straight from the database when it is false.
 * <p>
 * Failures: getDataObject, getRowFromTable, getValuesFromDO and updateColumn throw
 * DataAccessException and deleteRow throws BaseStatusCode, as their callers handle; the other
 * helpers are used where no checked exception can be handled, so a database failure there is
 * logged and thrown as an IllegalStateException carrying the DataAccessException.
 */
public class DBUtil {

    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    protected DBUtil() {
    }

    public static Persistence getPersistence() {
        return DBHandler.getPersistenceObject();
    }

    private static DataObject read(String tableName, Criteria criteria, boolean... useCache) throws DataAccessException {
        if (useCache != null && useCache.length > 0) {
            if (useCache[0]) {
                return DBHandler.getCachedReadPersistence().get(tableName, criteria);
            }
            return DBHandler.getPersistenceLiteObject().get(tableName, criteria);
        }
        return DBHandler.getPersistenceObject().get(tableName, criteria);
    }

    private static Criteria equal(String tableName, String columnName, Object value) {
        return new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
    }

    /**
     * All rows of the table when the column is null, else those whose column equals the value.
     */
    public static DataObject getDataObject(String tableName, String columnName, Object value) throws DataAccessException {
        return getDataObject(getPersistence(), tableName, columnName, value);
    }

    /**
     * The rows whose column compares to the value by the comparator of QueryConstants.
     */
    public static DataObject getDataObject(String tableName, String columnName, Object value, int comparator) throws DataAccessException {
        return getDataObject(getPersistence(), tableName, columnName, value, comparator);
    }

    public static DataObject getDataObject(Persistence persistence, String tableName, String columnName, Object value) throws DataAccessException {
        return getDataObject(persistence, tableName, columnName, value, QueryConstants.EQUAL);
    }

    private static DataObject getDataObject(Persistence persistence, String tableName, String columnName, Object value, int comparator) throws DataAccessException {
        Criteria criteria = columnName == null ? null : new Criteria(Column.getColumn(tableName, columnName), value, comparator);
        return persistence.get(tableName, criteria);
    }

    /**
     * The first row whose column equals the value, null when none.
     */
    public static Row getRowFromTable(String tableName, String columnName, Object value) throws DataAccessException {
        return getRowFromTable(tableName, equal(tableName, columnName, value));
    }

    public static Row getRowFromTable(String tableName, Criteria criteria) throws DataAccessException {
        return readFirstRow(tableName, criteria);
    }

    private static Row readFirstRow(String tableName, Criteria criteria, boolean... useCache) throws DataAccessException {
        DataObject dataObject = read(tableName, criteria, useCache);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
    }

    /**
     * The first matching row, null when none matches.
     */
    public static Row getFirstRow(String tableName, Criteria criteria, boolean... useCache) {
        try {
            return readFirstRow(tableName, criteria, useCache);
        } catch (DataAccessException e) {
            throw failure("Reading " + tableName, e);
        }
    }

    public static Iterator getRows(String tableName, Criteria criteria, boolean... useCache) {
        try {
            return read(tableName, criteria, useCache).getRows(tableName);
        } catch (DataAccessException e) {
            throw failure("Reading " + tableName, e);
        }
    }

    /**
     * The value of the column in the first matching row, null when none matches.
     */
    public static Object getColumnValue(String tableName, String columnName, Criteria criteria, boolean... useCache) {
        Row row = getFirstRow(tableName, criteria, useCache);
        return row == null ? null : row.get(columnName);
    }

    /**
     * The column's values of all the table's rows in the data object.
     */
    public static Object[] getValuesFromDO(DataObject dataObject, String tableName, String columnName) throws DataAccessException {
        return getValueList(dataObject, tableName, columnName, null).toArray();
    }

    protected static List<Object> getValueList(DataObject dataObject, String tableName, String columnName, Criteria criteria) throws DataAccessException {
        List<Object> values = new ArrayList<Object>();
        Iterator rows = criteria == null ? dataObject.getRows(tableName) : dataObject.getRows(tableName, criteria);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /**
     * The row's columns and values; null values are left out.
     */
    public static JSONObject getRowAsJSON(Row row) {
        return getRowAsJSON(row, new JSONObject());
    }

    public static JSONObject getRowAsJSON(Row row, JSONObject json) {
        if (row != null) {
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    json.put((String) column, value);
                }
            }
        }
        return json;
    }

    /**
     * Adds a row of the table with the columns and values of the JSON and returns it.
     */
    public static Row addRow(String tableName, JSONObject rowJson) {
        Row row = new Row(tableName);
        for (String column : rowJson.keySet()) {
            row.set(column, JSONObject.NULL.equals(rowJson.get(column)) ? null : rowJson.get(column));
        }
        try {
            DataObject dataObject = getPersistence().constructDataObject();
            dataObject.addRow(row);
            getPersistence().add(dataObject);
        } catch (DataAccessException e) {
            throw failure("Adding a row to " + tableName, e);
        }
        return row;
    }

    /**
     * Sets the columns of the JSON to its values in the matching rows (all rows for null).
     */
    public static void updateRow(String tableName, Criteria criteria, JSONObject columnValues) {
        try {
            update(tableName, criteria, columnValues);
        } catch (DataAccessException e) {
            throw failure("Updating " + tableName, e);
        }
    }

    private static void update(String tableName, Criteria criteria, JSONObject columnValues) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setCriteria(criteria);
        for (String column : columnValues.keySet()) {
            Object value = columnValues.get(column);
            updateQuery.setUpdateColumn(column, JSONObject.NULL.equals(value) ? null : value);
        }
        getPersistence().update(updateQuery);
    }

    public static void updateRows(String tableName, Criteria criteria, String columnName, Object value) {
        updateRow(tableName, criteria, new JSONObject().put(columnName, value));
    }

    public static void updateColumn(String tableName, Criteria criteria, String columnName, Object value) throws DataAccessException {
        update(tableName, criteria, new JSONObject().put(columnName, value));
    }

    /**
     * Deletes the matching rows, all rows of the table for null.
     *
     * @throws BaseStatusCode FAILED, with the database's message, when the rows cannot be deleted
     */
    public static void deleteRow(String tableName, Criteria criteria) throws BaseStatusCode {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        if (criteria != null) {
            deleteQuery.setCriteria(criteria);
        }
        try {
            getPersistence().delete(deleteQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Deleting from " + tableName + " failed", e);
            BaseStatusCode status = BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED, e.getMessage());
            status.initCause(e);
            throw status;
        }
    }

    private static IllegalStateException failure(String action, DataAccessException cause) {
        LOGGER.log(Level.SEVERE, action + " failed", cause);
        return new IllegalStateException(action + " failed: " + cause.getMessage(), cause);
    }

    /**
     * A query of the base table joined to the other on the two columns, selecting the columns of
     * both tables.
     */
    public static SelectQuery getJoinQuery(String baseTable, String joinTable, String baseColumn, String joinColumn, int joinType, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
        query.addJoin(new Join(baseTable, joinTable, new String[] { baseColumn }, new String[] { joinColumn }, joinType));
        query.addSelectColumn(Column.getColumn(baseTable, "*"));
        query.addSelectColumn(Column.getColumn(joinTable, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Columns of the table, each with its column name as alias.
     */
    public static List<Column> getSelectColumnListWithAlias(String tableName, String[] columnNames) {
        List<Column> columns = new ArrayList<Column>();
        for (String columnName : columnNames) {
            Column column = Column.getColumn(tableName, columnName);
            column.setColumnAlias(columnName);
            columns.add(column);
        }
        return columns;
    }

    /**
     * The range of a page, counting pages from 1.
     */
    public static Range constructRange(int pageNumber, int pageSize) {
        int page = pageNumber < 1 ? 1 : pageNumber;
        return new Range((page - 1) * pageSize + 1, pageSize);
    }

    /**
     * The number of rows the query gives without its range.
     */
    public static Integer getUnmodifiedQueryCount(SelectQuery query) {
        SelectQuery countQuery = (SelectQuery) query.clone();
        for (Object sortColumn : new ArrayList<Object>(countQuery.getSortColumns())) {
            countQuery.removeSortColumn((SortColumn) sortColumn);
        }
        for (Object selectColumn : new ArrayList<Object>(countQuery.getSelectColumns())) {
            countQuery.removeSelectColumn((Column) selectColumn);
        }
        countQuery.setRange(null);
        countQuery.addSelectColumn(Column.getColumn(null, "*").count());
        Object count;
        try {
            count = getFirstValue(countQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Counting the rows of a query failed", e);
            throw new IllegalStateException("Counting the rows of a query failed: " + e.getMessage(), e);
        }
        return count == null ? 0 : Integer.valueOf(count.toString());
    }

    /**
     * The first column of the first row the query gives, null when it gives none.
     */
    protected static Object getFirstValue(SelectQuery query) throws Exception {
        RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            return dataSet.next() ? dataSet.getValue(1) : null;
        } finally {
            safeClose(null, dataSet, null, null, connection);
        }
    }

    /**
     * Closes whichever of the given are not null, logging what cannot be closed.
     */
    public static void safeClose(ResultSet resultSet, DataSet dataSet, Statement statement, Statement preparedStatement, Connection connection) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Result set could not be closed", e);
        }
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Data set could not be closed", e);
        }
        for (Statement stmt : new Statement[] { statement, preparedStatement }) {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Statement could not be closed", e);
            }
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Connection could not be closed", e);
        }
    }

    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Stream could not be closed", e);
        }
    }
}
