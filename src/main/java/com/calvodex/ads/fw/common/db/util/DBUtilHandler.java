/*
 * Builds and runs count queries and raw reads through the relational API. Each count runs on a
 * connection that readCount opens and closes itself. The query-based count clones the caller's
 * query and strips it down to a single count column, so the caller's query is left as it was. The
 * table-based count builds its own query. A count that cannot be built or run ends as a
 * SQLException from readCount. The overloads without a throws clause log it and return -1.
 */
package com.calvodex.ads.fw.common.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counting, id generation and raw query helpers over the relational API. Counts are -1 when
 * they cannot be read.
 */
public class DBUtilHandler {

    private static final Logger LOGGER = Logger.getLogger(DBUtilHandler.class.getName());

    public static RelationalAPI getRelationalAPI() {
        return DBHandler.getRelationalAPI();
    }

    /**
     * The rows of the query, read through the given connection; the caller closes both.
     */
    public static DataSet executeQuery(SelectQuery query, Connection connection) throws Exception {
        return getRelationalAPI().executeQuery(query, connection);
    }

    /**
     * The value the table generates for the id column of a new row.
     */
    public static Object generateUniqueId(String tableName, String idColumn) throws com.adventnet.persistence.DataAccessException {
        // The row exists only so DataAccess can fill its generated values; it is not added to any
        // data object, and the id is then read from the named column.
        Row row = new Row(tableName);
        DataAccess.generateValues(row);
        return row.get(idColumn);
    }

    public static long getTotalCount(SelectQuery query) {
        try {
            // Counts every row of the query, with no column and no distinct.
            return getTotalCount(query, null, "*", false);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Count could not be read", e);
            return -1L;
        }
    }

    /**
     * The number of rows of the query, or with distinct the number of distinct values of the
     * column among them.
     */
    public static long getTotalCount(SelectQuery query, String tableName, String columnName, boolean distinct) throws SQLException {
        SelectQuery countQuery = (SelectQuery) query.clone();
        // Sorting, the select list, grouping and the range are removed. A sort adds nothing to a
        // count, a group by would give one count per group, and a range could skip the single
        // count row.
        for (Object sortColumn : new ArrayList<Object>(countQuery.getSortColumns())) {
            countQuery.removeSortColumn((SortColumn) sortColumn);
        }
        for (Object selectColumn : new ArrayList<Object>(countQuery.getSelectColumns())) {
            countQuery.removeSelectColumn((Column) selectColumn);
        }
        countQuery.setGroupByClause(null);
        countQuery.setRange(null);
        Column column = Column.getColumn(tableName, columnName);
        countQuery.addSelectColumn(distinct ? column.distinct().count() : column.count());
        return readCount(countQuery);
    }

    public static long getTotalCount(String tableName, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(null, "*").count());
        // A null criteria counts every row of the table.
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        try {
            return readCount(query);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Count of " + tableName + " could not be read", e);
            return -1L;
        }
    }

    private static long readCount(SelectQuery countQuery) throws SQLException {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = getRelationalAPI().getConnection();
            dataSet = getRelationalAPI().executeQuery(countQuery, connection);
            // Returns -1 when the query gives no row or a null count; otherwise the count is
            // parsed from the value's text form.
            return dataSet.next() && dataSet.getValue(1) != null ? Long.parseLong(dataSet.getValue(1).toString()) : -1L;
        } catch (QueryConstructionException e) {
            // Wrapped so that callers handle one checked exception type.
            throw new SQLException("The count query could not be built", e);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
    }
}
