package com.calvodex.dsp.framework.utils.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

/**
 * Plain SQL on the product database: statements, counts, rows as maps, and bulk copies between
 * tables and files.
 */
public final class QueryUtil {

    private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());

    private QueryUtil() {
    }

    /** Runs the query on the statement; the caller closes the result. */
    public static ResultSet executeQuery(String description, Statement statement, String sql) throws SQLException {
        LOGGER.log(Level.FINE, "{0}: {1}", new Object[] {description, sql});
        return statement.executeQuery(sql);
    }

    /** Runs the update on the statement and gives the number of rows it changed. */
    public static int executeUpdate(String description, Statement statement, String sql) throws SQLException {
        LOGGER.log(Level.FINE, "{0}: {1}", new Object[] {description, sql});
        return statement.executeUpdate(sql);
    }

    /** Runs one statement on its own connection; true once it has run. */
    public static boolean executeSingleQuery(String description, String sql) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            LOGGER.log(Level.INFO, "{0}: {1}", new Object[] {description, sql});
            statement.execute(sql);
            return true;
        } catch (SQLException ex) {
            throw new IllegalStateException(description + " failed: " + sql, ex);
        } finally {
            close(null, statement, connection);
        }
    }

    /** The first value of the query's first row as a number, e.g. of a SELECT COUNT(*); 0 when none. */
    public static int getRowsCount(String sql) {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException ex) {
            throw new IllegalStateException("Count query failed: " + sql, ex);
        } finally {
            close(resultSet, statement, connection);
        }
    }

    /** The first value of the select query's first row (a count or sum) as a number; 0 when none. A failed query throws IllegalStateException. */
    public static int getCount(SelectQuery query) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            if (dataSet.next()) {
                Object value = dataSet.getValue(1);
                return value == null ? 0 : ((Number) value).intValue();
            }
            return 0;
        } catch (SQLException | QueryConstructionException ex) {
            throw new IllegalStateException("Count query failed", ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException ex) {
                LOGGER.log(Level.FINE, "Closing the result failed", ex);
            }
            close(null, null, connection);
        }
    }

    /** Each row of the query as a map of the listed columns to their values. */
    public static ArrayList<HashMap<String, Object>> getRows(String sql, List<String> columnNames) throws SQLException {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                for (String columnName : columnNames) {
                    row.put(columnName, resultSet.getObject(columnName.trim()));
                }
                rows.add(row);
            }
        } finally {
            close(resultSet, statement, connection);
        }
        return rows;
    }

    /** The values of one column of the query, as text. */
    public static ArrayList<String> getRowsForCustomQuery(String sql, String columnName) throws SQLException {
        ArrayList<String> values = new ArrayList<String>();
        List<String> columns = new ArrayList<String>();
        columns.add(columnName);
        for (HashMap<String, Object> row : getRows(sql, columns)) {
            Object value = row.get(columnName);
            values.add(value == null ? null : value.toString());
        }
        return values;
    }

    /**
     * Loads the file into the table. With a column list, the file is the tab-separated CSV ('"'
     * quotes) that the event collectors' file writer (FileWriterObject) writes; without one, the
     * tab-separated text the record writers write for all the table's columns. Empty fields load
     * as NULL. Gives the number of rows loaded.
     */
    public static int copyDataToDB(String tableName, String columns, String filePath) throws Exception {
        boolean withColumns = columns != null && columns.trim().length() > 0;
        return copyDataToDB(tableName, columns, filePath, false, '\t', withColumns);
    }

    /**
     * Loads the file into the table, into the listed columns (with or without parentheses) or all
     * of them. A CSV file is ','- or '^'-separated with '"' quotes; otherwise the file is
     * tab-separated text with backslash escapes. A header line is skipped when there is one.
     * Empty fields load as NULL. Gives the number of rows loaded.
     */
    public static int copyDataToDB(String tableName, String columns, String filePath, boolean hasHeader, boolean caretDelimited, boolean isCsv) throws Exception {
        return copyDataToDB(tableName, columns, filePath, hasHeader, caretDelimited ? '^' : ',', isCsv);
    }

    private static int copyDataToDB(String tableName, String columns, String filePath, boolean hasHeader, char delimiter, boolean isCsv) throws Exception {
        StringBuilder sql = new StringBuilder("COPY ").append(tableName);
        if (columns != null && columns.trim().length() > 0) {
            String columnList = columns.trim();
            sql.append(columnList.startsWith("(") ? " " + columnList : " (" + columnList + ")");
        }
        sql.append(" FROM STDIN WITH (NULL ''");
        if (isCsv) {
            sql.append(", FORMAT csv, DELIMITER '").append(delimiter).append("', ESCAPE '\"'");
            if (hasHeader) {
                sql.append(", HEADER true");
            }
        }
        sql.append(")");
        Connection connection = RelationalAPI.getInstance().getConnection();
        try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
            if (hasHeader && !isCsv) {
                skipLine(in);
            }
            LOGGER.log(Level.FINE, "{0} < {1}", new Object[] {sql, filePath});
            return (int) copyManager(connection).copyIn(sql.toString(), in);
        } finally {
            close(null, null, connection);
        }
    }

    /** Writes the table's rows, or the query's result, to the file as ','-separated CSV. */
    public static void copyDataToFile(String tableOrQuery, String fileName, boolean isQuery) throws Exception {
        copyDataToFile(tableOrQuery, fileName, isQuery, false);
    }

    /** Writes the table's rows, or the query's result, to the file as ','-separated CSV, with a header line when asked. */
    public static void copyDataToFile(String tableOrQuery, String fileName, boolean isQuery, boolean withHeader) throws Exception {
        String source = isQuery ? "(" + tableOrQuery.trim().replaceAll(";+$", "") + ")" : tableOrQuery;
        String sql = "COPY " + source + " TO STDOUT WITH (FORMAT csv" + (withHeader ? ", HEADER true" : "") + ")";
        File file = new File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Connection connection = RelationalAPI.getInstance().getConnection();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            copyManager(connection).copyOut(sql, out);
        } finally {
            close(null, null, connection);
        }
    }

    private static CopyManager copyManager(Connection connection) throws SQLException {
        return connection.unwrap(PGConnection.class).getCopyAPI();
    }

    private static void skipLine(InputStream in) throws java.io.IOException {
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            // skipped
        }
    }

    /** Closes what is given, logging instead of throwing. */
    public static void close(ResultSet resultSet, Statement statement, Connection connection) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.FINE, "Closing the result failed", ex);
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.FINE, "Closing the statement failed", ex);
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.FINE, "Closing the connection failed", ex);
        }
    }
}
