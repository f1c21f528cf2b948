package com.calvodex.adssp.server.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plain SQL helpers of the product: statements, counts and the escaping of values that are put
 * into SQL text. executeQuery(description, statement, sql) and mickeyCriteriaEscape come from the
 * older library's QueryUtil.
 */
public class QueryUtil extends com.adventnet.sym.adsm.common.server.util.QueryUtil {

    private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());

    /** LIKE wildcards and the escape character, quoted with a backslash. */
    private static final String LIKE_SPECIAL_CHARS = "\\%_";

    /** Runs the query on the statement; with logQuery the SQL itself is logged too. */
    public static ResultSet executeQuery(String description, Statement statement, String sql, Boolean logQuery) throws SQLException {
        if (logQuery != null && logQuery) {
            LOGGER.log(Level.INFO, "{0}: {1}", new Object[] {description, sql});
        }
        return executeQuery(description, statement, sql);
    }

    /** Runs the update on the statement and gives the number of rows it changed. */
    public static int executeUpdate(String description, Statement statement, String sql) throws SQLException {
        long start = System.currentTimeMillis();
        int count = statement.executeUpdate(sql);
        LOGGER.log(Level.FINE, "{0}: {1} rows, {2} ms", new Object[] {description, count, System.currentTimeMillis() - start});
        return count;
    }

    /** The first value of the first row of the query, e.g. of a SELECT COUNT(*); 0 when none or on failure. */
    public static int getRowsCount(String sql) {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getRowsCount for " + sql, e);
            return 0;
        } finally {
            safeClose(resultSet, statement, connection);
        }
    }

    /**
     * The number of rows the query gives, without its range and sorting. The caller's query is
     * not changed; it may still lack select columns.
     */
    public static int getQueryResultCount(SelectQuery query) throws DataAccessException {
        SelectQuery countQuery = (SelectQuery) query.clone();
        countQuery.setRange(null);
        for (SortColumn sortColumn : new ArrayList<SortColumn>(countQuery.getSortColumns())) {
            countQuery.removeSortColumn(sortColumn);
        }
        Connection connection = null;
        DataSet dataSet = null;
        try {
            if (countQuery.getGroupByClause() != null || countQuery.isDistinct()) {
                String sql = RelationalAPI.getInstance().getSelectSQL(countQuery);
                return getRowsCount("SELECT COUNT(*) FROM (" + sql + ") countQuery");
            }
            for (Column column : new ArrayList<Column>(countQuery.getSelectColumns())) {
                countQuery.removeSelectColumn(column);
            }
            countQuery.addSelectColumn(new Column(null, "*").count());
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(countQuery, connection);
            if (dataSet.next()) {
                Object value = dataSet.getValue(1);
                return value == null ? 0 : ((Number) value).intValue();
            }
            return 0;
        } catch (QueryConstructionException | SQLException e) {
            throw new DataAccessException("Count of the query failed", e);
        } finally {
            safeClose(dataSet, connection);
        }
    }

    /**
     * The SQL expression that reads an encrypted column in clear; with qualified the column is
     * prefixed with its table. The caller adds the alias.
     */
    public static String getDecryptSQL(String tableName, String columnName, String dataType, boolean qualified) {
        String columnSQL = qualified ? tableName + "." + columnName : columnName;
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getDBSpecificDecryptionString(Column.getColumn(tableName, columnName), columnSQL);
    }

    /** Makes the value safe inside a quoted LIKE pattern of SQL text: quotes doubled, wildcards escaped. */
    public static String criteriaEscape(String value) {
        return escapeDBSpecificSpecialChars(value, 2);
    }

    /**
     * Makes the value safe inside a quoted SQL string. Mode 0 is for an equality: single quotes
     * are doubled. Any other mode is for a LIKE pattern: the backslash, '%' and '_' are quoted
     * with a backslash as well.
     */
    public static String escapeDBSpecificSpecialChars(String value, int mode) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (char ch : value.toCharArray()) {
            if (ch == '\'') {
                escaped.append("''");
            } else if (mode != 0 && LIKE_SPECIAL_CHARS.indexOf(ch) >= 0) {
                escaped.append('\\').append(ch);
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /** Closes each resource in turn; a failure is logged and the next close still runs. Nulls are skipped. */
    public static void safeClose(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while closing " + resource, e);
            }
        }
    }
}
